package com.zalviren.cover.sandbox.execution;

/** Indicates which kind of thread is running. */
public enum ThreadDomain {
  /** The thread runs code that we control. */
  CODE_UNDER_OUR_CONTROL,

  /** The thread runs user code that has been diagnosed as good. */
  USER_CODE_GOOD,

  /** The thread runs user code that is known to be bad. */
  USER_CODE_BAD,

  /** The thread has not yet been diagnosed as one of the other types. */
  UNKNOWN,
}
