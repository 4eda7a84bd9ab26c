/*
 * Mirrors one reflected alternation node. createNode copies its size, conn and atoms fields
 * through reflection, wrapping each referenced node through PatternNode.wrap, and render emits
 * text for a single path only. If any field lookup, access or cast fails, the result is an empty
 * branch with no atoms, which renders nothing.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;

final class BranchNode extends PatternNode {
  // list of single out-going edge
  private PatternNode[] atoms;
  // combined out-going edge
  private PatternNode conn;
  // number of edges.
  private int size;

  public static PatternNode createNode(Object input) {
    BranchNode branch = new BranchNode();
    // The next link is read before the other fields, so the continuation is still wrapped when the
    // later lookups fail.
    branch.next = PatternNode.readNext(input);
    Object[] atomsList;
    try {
      Field f = branchClass.getDeclaredField("size");
      f.setAccessible(true);
      branch.size = (int) f.get(input);

      f = branchClass.getDeclaredField("conn");
      f.setAccessible(true);
      branch.conn = wrap(f.get(input));

      f = branchClass.getDeclaredField("atoms");
      f.setAccessible(true);
      atomsList = (Object[]) f.get(input);
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
      // the message is built but not logged; reset to an empty branch
      new StringBuilder().append(reflectionErrorMessage).append(" ").append(e);
      branch.size = 0;
      branch.conn = null;
      branch.atoms = new PatternNode[0];
      return branch;
    }
    branch.atoms = new PatternNode[atomsList.length];
    for (int x = 0; x < atomsList.length; x++) {
      branch.atoms[x] = wrap(atomsList[x]);
    }
    return branch;
  }

  @Override
  protected final void render(StringBuilder builder) {
    // Only the first alternative is rendered, and when its slot is null, conn is rendered in its
    // place; the next link is not followed here.
    if (atoms.length != 0) {
      if (atoms[0] == null) {
        conn.render(builder);
      } else {
        atoms[0].render(builder);
      }
    }
  }

  @Override
  public final String toString() {
    if (atoms.length == 0) {
      return "uninitialized branch node";
    }
    return String.format("(%s|...) -> %s / %s", atoms[0], conn, next);
  }
}
