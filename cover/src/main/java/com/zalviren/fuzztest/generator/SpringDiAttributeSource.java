/*
 * Builds a Spring dependency-injection attribute for the method under test from a lightweight
 * Spring context around a skeleton type. The producer handler creates that skeleton once, at
 * construction. The handler's configuration decides whether actual beans are used, which
 * configuration classes load and which profiles are active.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.spring.lite.SpringLiteContext;
import com.zalviren.tir.EmptyTypeResolver;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;

public final class SpringDiAttributeSource implements DiAttributeFactory {

  private final KafkaProducerHandler producerHandler;
  private final TypeFactory producerType;

  @Override
  public final TypeResolver createDiAttribute(
      ExecutableInvocation methodUnderTest, MockingDecider mocks) {
    // When the handler reports isUnsupported as false, an empty resolver is returned and no
    // context is built.
    if (!this.producerHandler.isUnsupported()) {
      return new EmptyTypeResolver();
    }

    // The handler's implementation type takes precedence, and the receiver type of the method
    // under test is used only when it is null.
    TirMethod receiverType =
        this.producerHandler.getImplementationType() != null
            ? this.producerHandler.getImplementationType()
            : methodUnderTest.getReceiverType();

    SpringLiteContext springContext = SpringLiteContext.of(this.producerType, null);
    SpringContextBuilder builder = new SpringContextBuilder(this.producerHandler.getReporter());
    builder.useActualBeans = this.producerHandler.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS);
    builder.configurationClasses = this.producerHandler.configuration.getSpringConfigurationClasses();
    builder.activeProfiles = this.producerHandler.configuration.getActiveProfiles();
    // The predicate accepts only non-platform types, and the handler's user class loader is passed
    // to the builder along with it.
    return builder.setContextClasses(Collections.singletonList(springContext)).createAttribute(methodUnderTest, receiverType, type -> !ModelAttributeNames.isPlatformType(type), this.producerHandler.userClassLoader);
  }

  public SpringDiAttributeSource(KafkaProducerHandler producerHandler) {
    this.producerHandler = producerHandler;
    // The skeleton is created once here and shared by every later createDiAttribute call.
    this.producerType = producerHandler.createSkeleton();
  }
}
