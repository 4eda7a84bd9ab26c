package com.zalviren.spring.isolation.framework.junit4;

import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.IRunListener;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Ignore;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Implementation of JUnit4Factories on the JUnit 4 linked against this class.
 */
public class JUnit4FactoriesImpl implements JUnit4Factories {

  private static final class RequestWrapper implements IRequest {
    final Request junit;

    RequestWrapper(Request junit) {
      this.junit = junit;
    }
  }

  private static final class ListenerWrapper implements IRunListener {
    final RunListener junit;

    ListenerWrapper(RunListener junit) {
      this.junit = junit;
    }
  }

  @Override
  public IJUnitCore makeJUnitCore() {
    JUnitCore core = new JUnitCore();
    return new IJUnitCore() {
      @Override
      public void addListener(IRunListener runListener) {
        core.addListener(((ListenerWrapper) runListener).junit);
      }

      @Override
      public IResult run(IRequest runRequest) {
        Result result = core.run(((RequestWrapper) runRequest).junit);
        return new IResult() {
          @Override
          public boolean wasSuccessful() {
            return result.wasSuccessful();
          }

          @Override
          public List<IFailure> getFailures() {
            return result.getFailures().stream()
                .map(failure -> (IFailure) failure::getException)
                .collect(Collectors.toList());
          }
        };
      }
    };
  }

  @Override
  public IRequest requestClass(Class<?> testClass) {
    return new RequestWrapper(Request.aClass(testClass));
  }

  @Override
  public IRequest requestMethod(Class<?> testClass, String methodName) {
    return new RequestWrapper(Request.method(testClass, methodName));
  }

  @Override
  public IRunListener makeTextListener(PrintStream stream) {
    return new ListenerWrapper(new TextListener(stream));
  }

  @Override
  public boolean isDisabled(Class<?> testClass) {
    return testClass.isAnnotationPresent(Ignore.class);
  }
}
