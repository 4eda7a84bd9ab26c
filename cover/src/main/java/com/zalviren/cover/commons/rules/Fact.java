/*
 * Names one piece of information that rules read and write in a Facts map, where it is stored as
 * either a value or an error. A Fact keeps no per-run state: every read and write takes the Facts
 * to use, and the Fact instance itself is the map key. Many later methods only forward to get,
 * find, failure, setValue, setError or the marker setters, so every path ends at the same map
 * entry. Reports read a fact through getSummaryValue, which prefers an error's special message
 * over the printed value.
 */
package com.zalviren.cover.commons.rules;

import com.zalviren.cover.commons.adt.Result;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.DetectionMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.environment.HealthCheckValue;
import com.zalviren.cover.message.environment.HealthCheckValueMessage;

import java.util.Optional;
import java.util.function.Function;

public class Fact<Value> {

  /**
   * Returned by toString, so logs and assertion messages show the name, while reports use the
   * title.
   */
  private final String name;
  private final String title;
  private final Function<Value, String> valuePrinter;
  private final boolean isAlwaysInSummary;

  public Fact(String name, boolean isAlwaysInSummary) {
    // Uses the name as the title and a printer that ignores the value, so the summary for any
    // value is the name itself.
    this(name, name, any -> name, isAlwaysInSummary);
  }

  public Fact(
      String name, String title, Function<Value, String> valuePrinter, boolean isAlwaysInSummary) {
    this.name = name;
    this.title = title;
    this.valuePrinter = valuePrinter;
    this.isAlwaysInSummary = isAlwaysInSummary;
  }

  /** The name shown for the fact in reports: its title. */
  public String getName() {
    return title;
  }

  /** A setting is a fact that the user specifies, as opposed to one that is detected. */
  public boolean isSetting() {
    // Decided by the name prefix alone: for example "SPECIFIED_X" is a setting and "X" is not.
    return name.startsWith("SPECIFIED_");
  }

  public String getTitle() {
    return title;
  }

  /**
   * Empty when the fact has not been set; a set fact yields its Result whether that Result holds a
   * value or an error.
   */
  @SuppressWarnings("unchecked")
  public Optional<Result<Value, Throwable>> get(Facts facts) {
    // Facts keeps each fact's result under the fact itself, so it has the fact's value type.
    return Optional.ofNullable((Result<Value, Throwable>) facts.get(this));
  }

  /**
   * Requires the fact to be set. With assertions enabled an unset fact fails the assert; otherwise
   * container.get() throws NoSuchElementException. A set fact holding an error yields an empty
   * Optional.
   */
  public Optional<Value> getValue(Facts facts) {
    Optional<Result<Value, Throwable>> container = get(facts);
    assert container.isPresent() : "expected value for fact " + name;
    return container.get().optionalValue();
  }

  /**
   * Checks the error first, so a fact set with a BaseException carrying a DetectionMessage shows
   * that message. A value is passed through valuePrinter and wrapped in a HealthCheckValueMessage,
   * and any other error gives an empty result. Like getValue, this needs the fact to be set.
   */
  public Optional<BaseMessage> getSummaryValue(Facts facts) {
    Optional<BaseMessage> specialValue = checkForSpecialValue(facts);
    if (specialValue.isPresent()) {
      return specialValue;
    }
    Optional<Value> value = getValue(facts);
    if (value.isPresent()) {
      return value.map(valuePrinter).map(HealthCheckValueMessage::new);
    }
    return Optional.empty();
  }

  private Optional<BaseMessage> checkForSpecialValue(Facts facts) {
    // Only errors that are BaseExceptions are examined, and only two message kinds count: a
    // HealthCheckValue is rewrapped from its check value, and a DetectionMessage is returned as it
    // is.
    Optional<BaseException> error =
        getError(facts)
            .filter(e -> e instanceof BaseException)
            .map(BaseException.class::cast);

    if (error.isPresent()) {
      BaseMessage message = error.get().getBaseMessage();
      if (message instanceof HealthCheckValue) {
        return Optional.of(
            new HealthCheckValueMessage(((HealthCheckValue) message).getCheckValue()));
      }
      if (message instanceof DetectionMessage) {
        return Optional.of(message);
      }
    }
    return Optional.empty();
  }

  /**
   * False when the fact is unset, holds an error, or holds anything other than Boolean.TRUE;
   * isFalse mirrors this, so a fact with an error is neither true nor false.
   */
  public boolean isTrue(Facts facts) {
    Optional<Result<Value, Throwable>> container = get(facts);
    return container.isPresent()
        && container.get().optionalValue().isPresent()
        && Boolean.TRUE.equals(container.get().optionalValue().get());
  }

  public boolean isFalse(Facts facts) {
    Optional<Result<Value, Throwable>> container = get(facts);
    return container.isPresent()
        && container.get().optionalValue().isPresent()
        && Boolean.FALSE.equals(container.get().optionalValue().get());
  }

  public Optional<Throwable> getError(Facts facts) {
    Optional<Result<Value, Throwable>> container = get(facts);
    assert container.isPresent() : "expected error for fact " + name;
    return container.get().optionalRight();
  }

  /**
   * Facts.put asserts that the fact is not yet set, so each fact takes one value or error per
   * Facts.
   */
  public void setValue(Facts facts, Value value) {
    facts.put(this, Result.ofValue(value));
  }

  public void setDetectionSkippedError(Facts facts) {
    setError(facts, new FactDetectionSkippedMessage());
  }

  public void setNotDetectedError(Facts facts) {
    setError(facts, new FactNotDetectedMessage());
  }

  public void setNotUserSuppliedError(Facts facts) {
    setError(facts, new FactNotUserSuppliedMessage());
  }

  public void setError(Facts facts, BaseMessage message) {
    // Wraps the message in a BaseException so that checkForSpecialValue can later read the message
    // back.
    setError(facts, new BaseException(message));
  }

  public void setError(Facts facts, Throwable error) {
    facts.put(this, Result.ofError(error));
  }

  public void copyTo(Facts facts, Fact<Value> otherFact) {
    // Stores this fact's Result object, shared rather than copied, under otherFact. If this fact
    // is unset, null is stored, and get then reports otherFact as unset.
    facts.put(otherFact, facts.get(this));
  }

  // The names under which the environment checks read and set facts.

  /** The value, if the fact is set and holds one. */
  public Optional<Value> find(Facts facts) {
    // Unlike getValue, this has no assertion and returns empty for an unset fact.
    return get(facts).flatMap(Result::optionalValue);
  }

  public Optional<Throwable> getFailure(Facts facts) {
    return failure(facts);
  }

  public Optional<Value> getSuppliedValue(Facts facts) {
    return find(facts);
  }

  public Optional<Value> getDetectedValue(Facts facts) {
    return find(facts);
  }

  public Optional<Value> value(Facts facts) {
    return find(facts);
  }

  public Optional<Value> lookupValue(Facts facts) {
    return find(facts);
  }

  /** The error, if the fact is set and holds one. */
  public Optional<Throwable> failure(Facts facts) {
    return get(facts).flatMap(Result::optionalRight);
  }

  /** The message that shows the fact in progress reports: its summary value once it is set. */
  public Optional<BaseMessage> getProgressMessage(Facts facts) {
    // Returns empty for an unset fact, which keeps getSummaryValue's assertion from being reached.
    return get(facts).isPresent() ? getSummaryValue(facts) : Optional.empty();
  }

  public Optional<BaseMessage> origin(Facts facts) {
    return getProgressMessage(facts);
  }

  public Optional<BaseMessage> getOrigin(Facts facts) {
    return getProgressMessage(facts);
  }

  public boolean isEnabled(Facts facts) {
    return isTrue(facts);
  }

  public boolean holds(Facts facts) {
    return isTrue(facts);
  }

  public void set(Facts facts, Value value) {
    setValue(facts, value);
  }

  public void set(Facts facts, BaseMessage message) {
    setError(facts, message);
  }

  public void set(Facts facts, Throwable error) {
    setError(facts, error);
  }

  public void succeed(Facts facts, Value value) {
    setValue(facts, value);
  }

  public void failWith(Facts facts, BaseMessage message) {
    setError(facts, message);
  }

  public void fail(Facts facts, Throwable error) {
    setError(facts, error);
  }

  public void failWithMessage(Facts facts, BaseMessage message) {
    setError(facts, message);
  }

  public void setErrorMessage(Facts facts, BaseMessage message) {
    setError(facts, message);
  }

  public void failWithError(Facts facts, Throwable error) {
    setError(facts, error);
  }

  public void setFailure(Facts facts, Throwable error) {
    setError(facts, error);
  }

  public void setFailure(Facts facts, BaseMessage message) {
    setError(facts, message);
  }

  /**
   * This method, setAbsent and markAbsent all store a BaseException with a FactNotDetectedMessage.
   */
  public void markNotDetected(Facts facts) {
    setNotDetectedError(facts);
  }

  public void setAbsent(Facts facts) {
    setNotDetectedError(facts);
  }

  public void markAbsent(Facts facts) {
    setNotDetectedError(facts);
  }

  public void markNotUserSupplied(Facts facts) {
    setNotUserSuppliedError(facts);
  }

  /**
   * This method, markSkipped, skip and dispose all store a BaseException with a
   * FactDetectionSkippedMessage.
   */
  public void markNotApplicable(Facts facts) {
    setDetectionSkippedError(facts);
  }

  public void markSkipped(Facts facts) {
    setDetectionSkippedError(facts);
  }

  public void skip(Facts facts) {
    setDetectionSkippedError(facts);
  }

  /** Sets the fact as not applicable, so that it counts as provided. */
  public void dispose(Facts facts) {
    setDetectionSkippedError(facts);
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * InferenceEngine reports a fact's summary to its listener only when this is true and the fact
   * holds a value.
   */
  public boolean isAlwaysInSummary() {
    return isAlwaysInSummary;
  }
}
