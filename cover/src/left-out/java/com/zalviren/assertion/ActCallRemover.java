/*
 * Walks a Java syntax tree and records edits in an ASTRewrite for each act() call made on
 * GenAssertions.FAKE: a call that is a statement of its own inside a block is removed, and any
 * other such call is replaced by the placeholder text. The tree itself is untouched until the
 * caller applies the rewrite.
 */
package com.zalviren.assertion;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

final class ActCallRemover extends ASTVisitor {

  private ASTRewrite rewrite;
  private String placeholder;
  
  ActCallRemover(ASTRewrite astRewrite, String placeholder) {
    rewrite = astRewrite;
    this.placeholder = placeholder;
  }

  @Override
  public final boolean visit(MethodInvocation node) {
    
    // Only replace act() on GenAssertions.FAKE
    final Expression scope = node.getExpression();
    // Matches the written qualifier text, so a bare FAKE or any other spelling of the qualifier is
    // left alone.
    if (scope instanceof Name && ((Name) scope).getFullyQualifiedName().equals("GenAssertions.FAKE")) {

      final SimpleName methodName = node.getName();
      if (methodName.getIdentifier().equals("act")) {

        if ((node.getParent() instanceof ExpressionStatement) &&
            (node.getParent().getParent() instanceof Block)) {
          // Removing the whole ExpressionStatement from the block's statement list leaves no stray
          // statement behind.
          rewrite.getListRewrite(node.getParent().getParent(), Block.STATEMENTS_PROPERTY).remove(node.getParent(), null);
          return true;
        }

        // Otherwise replace the invocation by the placeholder text.
        rewrite.replace(node, rewrite.createStringPlaceholder(placeholder, ASTNode.SIMPLE_NAME), null);

      }
    }
    return true;
  }
}
