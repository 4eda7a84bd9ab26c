package com.zalviren.cover.detection;

import com.zalviren.cover.commons.facts.Argument;
import com.zalviren.cover.commons.facts.FactContext;
import com.zalviren.cover.commons.facts.FactProducer;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.Optional;

/**
 * A base class for all detectors.
 */
public abstract class DetectorBase extends FactProducer<DetectorBase.ProgressListener> {
  protected DetectorBase(FactProducer.DetectorDescription description) {
    super(description);
  }

  /**
   * Receives the progress messages of a detector.
   */
  public interface ProgressListener {
    /**
     * Reports progress for an Argument.
     */
    void reportProgress(Argument<?> argument, ProgressInfoMessage payload);

    /**
     * Reports the final result of the detection for an Argument.
     */
    void reportDone(Argument<?> argument, ProgressInfoMessage payload);
  }

  /**
   * A present candidate becomes the fact's value. An empty one sets a FactNotUserSuppliedMessage
   * error instead, so either way the fact is assigned.
   */
  protected static <T> void assignFact(FactContext factContext, Argument<T> argument, Optional<T> candidate) {
    BaseException unknownValue = new BaseException(new FactNotUserSuppliedMessage());
    if (candidate.isPresent()) {
      argument.setValue(factContext, candidate.get());
    } else {
      argument.setError(factContext, unknownValue);
    }
  }
}
