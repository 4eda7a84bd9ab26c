/*
 * Gives each local variable declared by a statement in one method a fresh name from UniqueNames,
 * using the prefix that VariableNames gives that statement. run walks the method once. Entering a
 * declaration statement records old to new in a map. Leaving each SimpleName rewrites it when its
 * identifier is in the map, which covers both the declared name and the uses visited after it.
 */
package com.zalviren.cover.tir2jdt.naming;

import com.zalviren.cover.commons.names.UniqueNames;
import com.zalviren.cover.tir2jdt.ast.variables.VariableNames;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool to rename all the variables in a method declaration.
 *
 * <p>Note the restriction that no variables from surrounding scopes (namely method under test
 * calls, method parameters, the result and fields) may be used in the method, or else they may
 * be renamed incorrectly.
 */
public class VariableRenamer implements Runnable {
  /**
   * Shared by every declaration the visitor meets, so each scratch.next call draws from the same
   * pool.
   */
  private final UniqueNames scratch = new UniqueNames();
  private final MethodDeclaration method;

  public VariableRenamer(final MethodDeclaration method) {
    this.method = method;
  }

  @Override
  public void run() {
    method.accept(new VariableRenamer.RenamingVisitor());
  }

  private final class RenamingVisitor extends ASTVisitor {
    private final Map<String, String> renames = new LinkedHashMap<>();

    @Override
    public final boolean visit(VariableDeclarationStatement statement) {
      final String prefix = VariableNames.namePrefix(statement);
      assert prefix != null : "Variable declaration statement should have a variable name prefix";
      final List<VariableDeclarationFragment> fragments = statement.fragments();
      assert fragments.size() == 1 : "fragment size should be 1, but was " + fragments.size();
      final VariableDeclarationFragment fragment = fragments.get(0);
      // Recorded on entry, before children are visited, so the fragment's own name is renamed in
      // endVisit. A repeated identifier overwrites the entry, and later uses then follow the
      // newest name.
      renames.put(fragment.getName().getIdentifier(), scratch.next(prefix));
      return true;
    }

    @Override
    public final void endVisit(final SimpleName name) {
      // Method names in calls and field names in this.x-style accesses keep their identifier even
      // when a local shares it.
      if (name.getParent() instanceof MethodInvocation
          && ((MethodInvocation) name.getParent()).getName().equals(name)) {
        return;
      }
      if (name.getParent() instanceof FieldAccess
          && ((FieldAccess) name.getParent()).getName().equals(name)) {
        return;
      }

      String newName;
      // Names missing from the map, such as types or parameters, are left unchanged.
      if ((newName = renames.get(name.getIdentifier())) != null
          && !name.getIdentifier().equals(newName)) {
        name.setIdentifier(newName);
      }
    }
  }
}
