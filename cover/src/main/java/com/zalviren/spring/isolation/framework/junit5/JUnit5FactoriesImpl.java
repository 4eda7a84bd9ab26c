package com.zalviren.spring.isolation.framework.junit5;

import com.zalviren.fuzztest.shared.proxy.CoroutineSpecification;
import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherConfig;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherConfigBuilder;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequestBuilder;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestEngine;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestMethodListener;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestEngine;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.vintage.engine.VintageTestEngine;

/**
 * Implementation of JUnit5Factories on the JUnit Platform linked against this class. Each
 * wrapper holds the JUnit object, which is taken out again when the wrapper is passed back in.
 */
public class JUnit5FactoriesImpl implements JUnit5Factories {

  /** Holder of the JUnit object behind a wrapper. */
  private static class Wrapper<T> {
    final T junit;

    Wrapper(T junit) {
      this.junit = junit;
    }
  }

  private static final class Engine extends Wrapper<TestEngine> implements ITestEngine {
    Engine(TestEngine junit) {
      super(junit);
    }
  }

  private static final class Selector extends Wrapper<DiscoverySelector>
      implements IDiscoverySelector {
    Selector(DiscoverySelector junit) {
      super(junit);
    }
  }

  private static final class Config extends Wrapper<LauncherConfig> implements ILauncherConfig {
    Config(LauncherConfig junit) {
      super(junit);
    }
  }

  private static final class Request extends Wrapper<LauncherDiscoveryRequest>
      implements ILauncherDiscoveryRequest {
    Request(LauncherDiscoveryRequest junit) {
      super(junit);
    }
  }

  private static class Listener extends Wrapper<TestExecutionListener>
      implements ITestExecutionListener {
    Listener(TestExecutionListener junit) {
      super(junit);
    }
  }

  private static final class SummaryListener extends Listener
      implements ISummaryGeneratingListener {
    SummaryListener(SummaryGeneratingListener junit) {
      super(junit);
    }

    @Override
    public ITestExecutionSummary getSummary() {
      TestExecutionSummary summary = ((SummaryGeneratingListener) junit).getSummary();
      return new ITestExecutionSummary() {
        @Override
        public long getTestsFoundCount() {
          return summary.getTestsFoundCount();
        }

        @Override
        public long getTotalFailureCount() {
          return summary.getTotalFailureCount();
        }

        @Override
        public long getTestsFailedCount() {
          return summary.getTestsFailedCount();
        }

        @Override
        public List<ITestExecutionSummaryFailure> getFailures() {
          return summary.getFailures().stream()
              .map(failure -> (ITestExecutionSummaryFailure) failure::getException)
              .collect(Collectors.toList());
        }
      };
    }
  }

  @Override
  @Deprecated
  public ILauncherConfigBuilder launcherConfigBuilder() {
    LauncherConfig.Builder builder = LauncherConfig.builder();
    return new ILauncherConfigBuilder() {
      @Override
      public ILauncherConfigBuilder enableTestEngineAutoRegistration(boolean enable) {
        builder.enableTestEngineAutoRegistration(enable);
        return this;
      }

      @Override
      public ILauncherConfigBuilder addTestEngines(ITestEngine... testEngines) {
        builder.addTestEngines(
            Arrays.stream(testEngines).map(e -> ((Engine) e).junit).toArray(TestEngine[]::new));
        return this;
      }

      @Override
      public ILauncherConfig build() {
        return new Config(builder.build());
      }
    };
  }

  @Override
  @Deprecated
  public ILauncher launcherFactoryCreate(ILauncherConfig launcherConfig) {
    return launcher(LauncherFactory.create(((Config) launcherConfig).junit));
  }

  @Override
  public ILauncher launcherFactoryCreate() {
    return launcher(LauncherFactory.create());
  }

  private static ILauncher launcher(Launcher launcher) {
    return new ILauncher() {
      @Override
      public void registerTestExecutionListeners(ITestExecutionListener... listeners) {
        launcher.registerTestExecutionListeners(
            Arrays.stream(listeners)
                .map(l -> ((Listener) l).junit)
                .toArray(TestExecutionListener[]::new));
      }

      @Override
      public void execute(ILauncherDiscoveryRequest discoveryRequest) {
        launcher.execute(((Request) discoveryRequest).junit);
      }
    };
  }

  @Override
  public ILauncherDiscoveryRequestBuilder launcherDiscoveryRequestBuilderRequest() {
    LauncherDiscoveryRequestBuilder builder = LauncherDiscoveryRequestBuilder.request();
    return new ILauncherDiscoveryRequestBuilder() {
      @Override
      public ILauncherDiscoveryRequestBuilder selectors(IDiscoverySelector... selectors) {
        builder.selectors(
            Arrays.stream(selectors)
                .map(s -> ((Selector) s).junit)
                .toArray(DiscoverySelector[]::new));
        return this;
      }

      @Override
      public ILauncherDiscoveryRequest build() {
        return new Request(builder.build());
      }
    };
  }

  @Override
  public ISummaryGeneratingListener makeSummaryGeneratingListener() {
    return new SummaryListener(new SummaryGeneratingListener());
  }

  /**
   * The delegate hears of each test, not of the containers around it.
   */
  @Override
  public ITestExecutionListener makeTestExecutionListener(ITestMethodListener delegate) {
    return new Listener(new TestExecutionListener() {
      @Override
      public void executionStarted(TestIdentifier testIdentifier) {
        if (testIdentifier.isTest()) {
          delegate.beforeTest();
        }
      }

      @Override
      public void executionFinished(
          TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        if (testIdentifier.isTest()) {
          delegate.afterTest();
        }
      }
    });
  }

  @Override
  public IDiscoverySelector selectClass(Class<?> javaClass) {
    return new Selector(DiscoverySelectors.selectClass(javaClass));
  }

  @Override
  public IDiscoverySelector selectMethod(Class<?> javaClass, String methodName) {
    return new Selector(DiscoverySelectors.selectMethod(javaClass, methodName));
  }

  @Override
  public ITestEngine makeJupiterTestEngine() {
    return new Engine(new JupiterTestEngine());
  }

  /**
   * NoClassDefFoundError when the user's class path has no Vintage engine.
   */
  @Override
  public ITestEngine makeVintageTestEngine() {
    return new Engine(new VintageTestEngine());
  }

  /**
   * Nothing calls this: there is no coroutine engine to make.
   */
  @Override
  public <T> ITestEngine makeCoroutineTestEngine(
      CoroutineSpecification<T> specification, BlockingQueue<T> queue) {
    throw new UnsupportedOperationException("No coroutine test engine");
  }

  @Override
  public boolean isDisabled(Class<?> testClass) {
    return testClass.isAnnotationPresent(Disabled.class);
  }
}
