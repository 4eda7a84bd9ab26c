package com.zalviren.cover.verify;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.cover.commons.reflect.ClassInfo;

public interface ChangeSetVerifier {

  /**
   * Checks a change set for the given class, running tests through the given runner.
   */
  void verifyChangeSet(ClassInfo classInfo, ChangeSet changeSet, IsolatedTestRunner testRunner);
}
