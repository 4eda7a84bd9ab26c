/*
 * Joins the inference-engine, detector, recommendation-rule and reporter listener interfaces into
 * the one callback type that ConfigDetector reports to. The interface constant initialized is
 * computed by calling initialize() once, when the interface itself is initialized; that method
 * builds an implementation whose four callbacks do nothing and then returns true.
 */
package com.zalviren.cover.config;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.InferenceEngineListener;
import com.zalviren.cover.dependencyrules.RecommendationRule;
import com.zalviren.cover.detection.DetectorBase;
import com.zalviren.cover.detector.AbstractDetector;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

import java.util.Optional;

/**
 * Callback interface used to emit progress and result messages during the
 * phases in a {@link ConfigDetector}.
 */
public interface ProgressListener
    extends InferenceEngineListener,
        DetectorBase.ProgressListener,
        RecommendationRule.Reporter,
        AbstractDetector.ProgressListener {
  /** Initialised by creating an empty implementation of this listener. */
  boolean initialized = initialize();

  static boolean initialize() {
    // The anonymous instance is created and dropped without being stored anywhere.
    new ProgressListener() {
      @Override
      public final void reportProgress(Fact<?> fact, ProgressInfoMessage message) {}

      @Override
      public final void reportDone(Fact<?> fact, ProgressInfoMessage message) {}

      @Override
      public final void addWarning(
          Fact<?> fact, Optional<BaseMessage> previous, BaseMessage message) {}

      @Override
      public final void addError(
          Fact<?> fact, Optional<BaseMessage> previous, BaseMessage message) {}
    };
    return true;
  }
}
