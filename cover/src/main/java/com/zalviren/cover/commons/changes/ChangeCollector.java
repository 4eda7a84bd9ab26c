package com.zalviren.cover.commons.changes;

/** Where a scenario reports the changes its tests need. */
@FunctionalInterface
public interface ChangeCollector {

  void add(PendingChange change);
}
