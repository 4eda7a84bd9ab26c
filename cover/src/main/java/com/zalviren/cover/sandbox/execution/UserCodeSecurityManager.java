package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The security manager installed while tests are written. User code on a {@link WorkerThread}
 * may not end the JVM; every attempt is refused with a {@link ForbiddenByPolicyException} and kept
 * as a violation, by which failures of user code are explained. Everything else is permitted.
 */
public final class UserCodeSecurityManager extends SecurityManager {

  public static final UserCodeSecurityManager INSTANCE = new UserCodeSecurityManager();

  private final List<String> violations = Collections.synchronizedList(new ArrayList<>());

  private UserCodeSecurityManager() {}

  /** Takes this security manager away if it is installed, as a closed engine no longer needs it. */
  public static void uninstall() {
    if (System.getSecurityManager() == INSTANCE) {
      System.setSecurityManager(null);
    }
  }

  /** The violations of the policy so far, oldest first. */
  public List<String> getViolations() {
    synchronized (violations) {
      return new ArrayList<>(violations);
    }
  }

  @Override
  public void checkPermission(Permission permission) {
    if (permission instanceof RuntimePermission
        && permission.getName().startsWith("exitVM")
        && Thread.currentThread() instanceof WorkerThread
        && !UserCodeExecutionPolicy.isRelaxed()) {
      String violation = "User code tried to end the JVM (" + permission.getName() + ")";
      violations.add(violation);
      throw new ForbiddenByPolicyException(
          new BaseException(new SandboxingPolicyViolationMessage(violation)));
    }
  }

  @Override
  public void checkPermission(Permission permission, Object context) {
    checkPermission(permission);
  }
}
