package com.zalviren.fuzztest.shared.proxy;

/**
 * Callbacks for a coroutine-driven test run. Each one receives the symbolic test method's context
 * of type T alongside its event.
 */
public interface CoroutineSpecification<T> {
  /**
   * Consume the symbolic test object's identifier and symbolic test method's coroutine context
   *
   * @param symbolicTestObjectId The unique identifier of the symbolic test object
   * @param coroutineContext The symbolic test method's coroutine context
   */
  void consume(Object symbolicTestObjectId, T coroutineContext);

  /**
   * Report a throwable thrown during the execution of a symbolic test object
   *
   * @param throwable The throwable raised during execution
   * @param origin The origin of the throwable
   * @param coroutineContext The coroutine context of the symbolic test method
   */
  void reportThrowable(
      Throwable throwable, CoroutineExceptionOrigin origin, T coroutineContext);

  /**
   * Complete the coroutine workflow
   *
   * @param coroutineContext The coroutine context of the symbolic test method
   */
  void complete(T coroutineContext);
}
