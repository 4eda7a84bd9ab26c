/*
 * Decides which classes, under given options, and which methods, with an indexer, are selected.
 */
package com.zalviren.fuzztest.selection;

import com.zalviren.indexer.Indexer;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

public interface MemberFilter {

  public boolean matchesClass(TypeInfo ti, FilterOptions options);
  public boolean matchesMethod(MethodRef mi, Indexer indexer);
}
