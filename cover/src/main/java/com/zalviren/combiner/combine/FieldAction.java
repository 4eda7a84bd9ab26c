package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;

import javax.annotation.Nullable;

/**
 * Action that adds a field to the test class: at its position when it has one, else after the
 * last field.
 */
final class FieldAction extends ChangeSetAction<BodyDeclaration<?>> {

  FieldAction(CodeGenerationCommand command) {
    super(command);
  }

  @Override
  ParseResult<BodyDeclaration<?>> parseSnippet(
      JavaParser parser, String body, @Nullable TestMerger merger) {
    return parser.parseBodyDeclaration(body);
  }

  @Override
  void applyTo(@Nullable TestMerger merger) {
    assert merger != null : "Can't call getTestClassDeclaration when no processing is active";
    NodeList<BodyDeclaration<?>> members = merger.getClassDeclaration().getMembers();
    if (getLocation().getRelativePosition().isValid()) {
      insertSorted(members, getNode());
    } else {
      int lastField = -1;
      for (int i = 0; i < members.size(); i++) {
        if (members.get(i).isFieldDeclaration()) {
          lastField = i;
        }
      }
      members.add(lastField + 1, getNode());
    }
  }
}
