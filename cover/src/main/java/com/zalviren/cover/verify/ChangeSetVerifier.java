/*
 * Contract for checking a change set for a method group, running tests through the given isolated
 * runner.
 */
package com.zalviren.cover.verify;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.cover.commons.reflect.MethodGroup;

public interface ChangeSetVerifier {

  void verifyChangeSet(MethodGroup classInfo, ChangeSet changeSet, IsolatedTestRunner testRunner);
}
