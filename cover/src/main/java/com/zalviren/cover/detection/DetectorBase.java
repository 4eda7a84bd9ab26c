package com.zalviren.cover.detection;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactProducer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.Optional;

/**
 * A base class for all detectors.
 */
public abstract class DetectorBase extends FactProducer<DetectorBase.ProgressListener> {
  protected DetectorBase(FactProducer.Builder description) {
    super(description);
  }

  /**
   * Receives the progress messages of a detector.
   */
  public interface ProgressListener {
    /**
     * Reports progress for an Fact.
     */
    void reportProgress(Fact<?> argument, ProgressInfoMessage payload);

    /**
     * Reports the final result of the detection for an Fact.
     */
    void reportDone(Fact<?> argument, ProgressInfoMessage payload);
  }

  /**
   * A present candidate becomes the fact's value. An empty one sets a FactNotUserSuppliedMessage
   * error instead, so either way the fact is assigned.
   */
  protected static <T> void assignFact(Facts factContext, Fact<T> argument, Optional<T> candidate) {
    BaseException unknownValue = new BaseException(new FactNotUserSuppliedMessage());
    if (candidate.isPresent()) {
      argument.setValue(factContext, candidate.get());
    } else {
      argument.setError(factContext, unknownValue);
    }
  }
}
