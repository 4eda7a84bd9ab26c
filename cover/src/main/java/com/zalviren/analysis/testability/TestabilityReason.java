/*
 * Enumerates the reasons a method is or is not expected to be tested, each tied to a
 * TestabilityMessage class. The message is built reflectively through that class's no-argument
 * constructor on every request, so each call returns a new instance. getCategory reads its
 * category from such an instance. A reflection failure is logged at trace level and replaced by a
 * ShouldBeTestedMessage.
 */
package com.zalviren.analysis.testability;

import com.zalviren.cover.message.testability.AbstractOrInterfaceMethodMessage;
import com.zalviren.cover.message.testability.AnonInnerClassMessage;
import com.zalviren.cover.message.testability.DeadPrivateMethodMessage;
import com.zalviren.cover.message.testability.EmptyMethodMessage;
import com.zalviren.cover.message.testability.ExcludedMethodMessage;
import com.zalviren.cover.message.testability.FrameworkConfigCallbackMessage;
import com.zalviren.cover.message.testability.GeneratedMethodMessage;
import com.zalviren.cover.message.testability.MainMethodMessage;
import com.zalviren.cover.message.testability.MutMustBeMockedMessage;
import com.zalviren.cover.message.testability.NonAbstractMethodInAbstractClassMessage;
import com.zalviren.cover.message.testability.OtherTrivialMethodMessage;
import com.zalviren.cover.message.testability.PrivateMethodMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.SyntheticMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.message.testability.TrivialGetterMessage;
import com.zalviren.cover.message.testability.TrivialSetterMessage;
import com.zalviren.cover.message.testability.UnknownMessage;

import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum TestabilityReason {
  PrivateMethod(PrivateMethodMessage.class),
  DeadPrivateMethod(DeadPrivateMethodMessage.class),
  AnonInnerClass(AnonInnerClassMessage.class),
  NonAbstractMethodInAbstractClass(NonAbstractMethodInAbstractClassMessage.class),
  TrivialConstructor(TrivialConstructorMessage.class),
  TrivialGetter(TrivialGetterMessage.class),
  TrivialSetter(TrivialSetterMessage.class),
  OtherTrivialMethod(OtherTrivialMethodMessage.class),
  FrameworkConfigCallback(FrameworkConfigCallbackMessage.class),
  MainMethod(MainMethodMessage.class),
  AbstractOrInterfaceMethod(AbstractOrInterfaceMethodMessage.class),
  EmptyMethod(EmptyMethodMessage.class),

  // No reason, the method should be tested
  ShouldBeTested(ShouldBeTestedMessage.class),

  // Methods that have to be mocked
  MustBeMocked(MutMustBeMockedMessage.class),
  SyntheticMethod(SyntheticMethodMessage.class),
  GeneratedMethod(GeneratedMethodMessage.class),
  Unknown(
    UnknownMessage.class
  ),
  Excluded(ExcludedMethodMessage.class);

  /**
   * Concrete message class to instantiate; it needs an accessible no-argument constructor,
   * otherwise the fallback below applies.
   */
  private final Class<? extends TestabilityMessage> messageClass;

  TestabilityReason(Class<? extends TestabilityMessage> messageClass) {
    this.messageClass = messageClass;
  }

  /**
   * Lombok's SneakyThrows lets checked exceptions escape without wrapping; the four reflection
   * exceptions are also declared, so the caller below can catch them by type.
   */
  @SneakyThrows
  private TestabilityMessage getInstance()
      throws InstantiationException, IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return messageClass.getDeclaredConstructor().newInstance();
  }

  /**
   * Builds a fresh message just to read its category; a class that cannot be instantiated reports
   * the ShouldBeTestedMessage category instead.
   */
  public final TestabilityMessage.Category getCategory() {
    return getTestabilityException().category();
  }

  /**
   * Returns the corresponding testability message, or a ShouldBeTestedMessage if the message
   * cannot be instantiated.
   */
  public final TestabilityMessage getTestabilityException() {
    try {
      return getInstance();
    } catch (InstantiationException
        | IllegalAccessException
        | InvocationTargetException
        | NoSuchMethodException e) {
      // The exception is passed after the single placeholder value, so SLF4J logs its stack trace
      // rather than formatting it into the message.
      log.trace(
          "cannot deserialize the testability exception for the name {}, assuming it's testable",
          name(), e);
      return new ShouldBeTestedMessage();
    }
  }
}
