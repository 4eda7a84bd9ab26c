package com.zalviren.spring.isolation.framework.testng;

import com.zalviren.fuzztest.shared.proxy.testng.ITestListener;
import com.zalviren.fuzztest.shared.proxy.testng.ITestNG;
import com.zalviren.fuzztest.shared.proxy.testng.TestNGFactories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.ITestResult;
import org.testng.TestNG;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlInclude;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Implementation of TestNGFactories on the TestNG linked against this class.
 */
public class TestNGFactoriesImpl implements TestNGFactories {

  /** Collects the throwable of each failed test. */
  private static final class FailureListener implements ITestListener, org.testng.ITestListener {
    private final List<Throwable> failures = new ArrayList<>();

    @Override
    public void onTestFailure(ITestResult result) {
      failures.add(result.getThrowable());
    }

    @Override
    public List<Throwable> getFailedTests() {
      return failures;
    }
  }

  /**
   * A runner without TestNG's default reporters, so a run writes no report files.
   */
  @Override
  public ITestNG makeTestNG() {
    TestNG testNG = new TestNG(false);
    testNG.setVerbose(0);
    return new ITestNG() {
      @Override
      public void setClass(Class testClass) {
        testNG.setTestClasses(new Class[] {testClass});
      }

      @Override
      public void setMethod(Class testClass, String name) {
        XmlSuite suite = new XmlSuite();
        XmlTest test = new XmlTest(suite);
        XmlClass xmlClass = new XmlClass(testClass);
        xmlClass.setIncludedMethods(Collections.singletonList(new XmlInclude(name)));
        test.setXmlClasses(Collections.singletonList(xmlClass));
        testNG.setXmlSuites(Collections.singletonList(suite));
      }

      @Override
      public void addListener(ITestListener listener) {
        testNG.addListener((org.testng.ITestListener) listener);
      }

      @Override
      public boolean hasFailure() {
        return testNG.hasFailure();
      }

      @Override
      public void run() {
        testNG.run();
      }
    };
  }

  @Override
  public ITestListener makeTextListener() {
    return new FailureListener();
  }

  @Override
  public boolean isDisabled(Class<?> testClass) {
    Test test = testClass.getAnnotation(Test.class);
    return test != null && !test.enabled();
  }
}
