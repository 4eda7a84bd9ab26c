package com.zalviren.analysis.size;

import org.objectweb.asm.tree.analysis.Value;

/** Is the basic universe of values distinguished by their size. */
public enum BasicSizeValue implements Value {
  /** empty place. */
  TOP,

  /** size one value. */
  SIZE1,

  /** size two value. */
  SIZE2 {
    // Only SIZE2 has size 2. TOP, NEW and NULL are size 1, like SIZE1.
    @Override
    public final int getSize() {
      return 2;
    }
  },

  /** a newly created object.*/
  NEW,

  /** null value */
  NULL;

  @Override
  public int getSize() {
    return 1;
  }
}
