package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.message.BaseMessage;

import com.github.difflib.patch.AbstractDelta;

import java.util.List;
import java.util.Optional;

/** Receives the source changes of the generated tests, one change set per test. */
public interface ChangeSetSink {

  /**
   * @param testName the test, as "TestClass.testMethod"
   * @param testClassName the qualified name of the test class that the patch changes
   * @param patch the changes to the test class file
   * @param isSkeleton whether the test is a skeleton
   * @param reason why the test is incomplete, if it is
   */
  void onChangeSet(
      String testName,
      String testClassName,
      List<AbstractDelta<String>> patch,
      boolean isSkeleton,
      Optional<BaseMessage> reason);

  /** Called once all tests of a request are processed, with the message that the run left. */
  void completeRequest(MethodGroup request, Optional<BaseMessage> message);
}
