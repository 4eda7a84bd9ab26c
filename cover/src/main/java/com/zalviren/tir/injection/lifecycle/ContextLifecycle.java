package com.zalviren.tir.injection.lifecycle;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * What runs around each test in a Spring context that has a transaction manager: the test runs in
 * a transaction that is rolled back afterwards, so that what it writes does not reach the next
 * test.
 */
public final class ContextLifecycle {

  private final Object transactionManager;
  private final Method getTransaction;
  private final Method rollback;
  @Nullable private final ClassName target;
  @Nullable private Object status;

  private ContextLifecycle(final Object transactionManager, final Method getTransaction,
      final Method rollback, @Nullable final ClassName target) {
    this.transactionManager = transactionManager;
    this.getTransaction = getTransaction;
    this.rollback = rollback;
    this.target = target;
  }

  /**
   * The lifecycle of tests of the target in the context; null where the context has no single
   * transaction manager, so that nothing runs around the tests.
   */
  @Nullable
  public static ContextLifecycle create(final ApplicationContext context, final IsolatedTypes types,
      @Nullable final ClassName target) {
    final Class<?> managerType;
    final Object manager;
    try {
      managerType = types.PlatformTransactionManager();
      // Without Spring's transaction classes on the class path the isolated types have no type.
      if (managerType == null) {
        return null;
      }
      manager = context.getBean(managerType);
    } catch (ApplicationContext.ApplicationContextException | LinkageError e) {
      return null;
    }
    if (manager == null) {
      return null;
    }
    try {
      return new ContextLifecycle(manager,
          managerType.getMethod("getTransaction", types.TransactionDefinition()),
          managerType.getMethod("rollback", types.TransactionStatus()), target);
    } catch (NoSuchMethodException | LinkageError e) {
      return null;
    }
  }

  /** Begins the transaction of the test, with the manager's default settings. */
  public void start() {
    status = invoke(getTransaction, (Object) null);
  }

  /** Rolls the transaction of the test back; nothing where none was begun. */
  public void stop() {
    if (status != null) {
      final Object begun = status;
      status = null;
      invoke(rollback, begun);
    }
  }

  private Object invoke(final Method method, final Object argument) {
    try {
      return method.invoke(transactionManager, argument);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(method + " of " + target, e);
    } catch (InvocationTargetException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new IllegalStateException(method + " of " + target, cause);
    }
  }

  @Override
  public String toString() {
    return "transaction around the tests of " + target;
  }
}
