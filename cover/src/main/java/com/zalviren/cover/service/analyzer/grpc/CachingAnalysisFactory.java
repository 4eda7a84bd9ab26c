/*
 * Builds analyses that ask a CallbackClient for a method's testability and for a class's methods,
 * and fall back to the inherited DefaultAnalysis computation when that is switched off or the
 * remote call fails. The factory only stores the client and two switches and passes them to each
 * CachingAnalysis it creates. Each analysis has its own Cache instances, so caching is per
 * analysis and never shared through the factory.
 */
package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.analysis.Analysis;
import com.zalviren.analysis.AnalysisFactory;
import com.zalviren.analysis.Cache;
import com.zalviren.analysis.DefaultAnalysis;
import com.zalviren.analysis.context.AnalysisContext;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.rpc.CallbackClient;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Analysis factory whose analyses consult the launching process (its callback server) before computing testability and
 * method sets themselves.
 */
public final class CachingAnalysisFactory extends AnalysisFactory {

  /**
   * Client for the callback server, handed to every analysis this factory creates.
   */
  private final CallbackClient cache;
  private final boolean testabilityCaching;
  /**
   * When false, methodsOf never contacts the client and always uses the inherited lookup.
   */
  private final boolean methodCaching;

  public CachingAnalysisFactory(CallbackClient cache, boolean isJUnit5, boolean methodCaching) {
    this.cache = cache;
    // Testability caching is always enabled.
    this.testabilityCaching = true;
    this.methodCaching = methodCaching;
  }

  @Override
  protected final Analysis createAnalysis(Classpath classpath, MethodSpecification specification) {
    // Each call yields a new analysis with fresh, empty caches.
    return new CachingAnalysis(classpath, specification, cache, testabilityCaching, methodCaching);
  }

  final class CachingAnalysis extends DefaultAnalysis {
    private final CallbackClient cache;
    private final Cache<MethodIdentifier, Optional<TestabilityMessage>> testabilityByMethod = new Cache<>();
    private final boolean cacheTestability;
    private final Cache<String, Set<MethodIdentifier>> methodsByName = new Cache<>();
    private final boolean cacheMethods;

    public CachingAnalysis(Classpath classpath,
      MethodSpecification specification,
      CallbackClient cache,
      boolean cacheTestability,
      boolean cacheMethods) {
      // The context is read once here, so the analysis keeps the context current when the factory
      // creates it.
      super(classpath, specification, AnalysisContext.CURRENT.get(), true);
      this.cache = cache;
      this.cacheTestability = cacheTestability;
      this.cacheMethods = cacheMethods;
    }

    @Override
    public final Optional<TestabilityMessage> testabilityOf(MethodIdentifier method) {
      // With caching off, every call goes straight to the inherited computation and nothing is
      // stored.
      if (!cacheTestability) {
        return super.testabilityOf(method);
      } else {
        // The remote fetch runs only inside getOrCompute for this key. On an I/O, execution or
        // interruption error the locally computed testability is returned instead, and that is the
        // value handed back to the cache.
        return testabilityByMethod.getOrCompute(method, m -> {
          try {
            return cache.fetchTestability(m);
          } catch (IOException | ExecutionException | InterruptedException e) {
            return super.testabilityOf(m);
          }
        });
      }
    }

    @Override
    public final Set<MethodIdentifier> methodsOf(String clazz) {
      if (!cacheMethods) {
        return super.methodsOf(clazz);
      } else {
        // Only execution and interruption errors fall back to the local method set; any unchecked
        // exception from the client propagates out of methodsOf.
        return methodsByName.getOrCompute(clazz, c -> {
          try {
            return cache.findMethods(c);
          } catch (ExecutionException | InterruptedException e) {
            return super.methodsOf(c);
          }
        });
      }
    }
  }

}
