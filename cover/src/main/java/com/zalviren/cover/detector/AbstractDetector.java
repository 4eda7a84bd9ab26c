package com.zalviren.cover.detector;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.facts.FactProcessor;
import com.zalviren.cover.message.detector.ProgressInfoMessage;

/**
 * Parent class for all detectors. Child detectors will attempt to determine a value for one or more fact arguments
 * based on the overall Facts.
 */
public abstract class AbstractDetector extends FactProcessor<AbstractDetector.ProgressListener> {

    protected AbstractDetector(FactProcessor.Builder args) {
        super(args);
    }

    /**
     * Callback through which detectors report informational progress, tagged with the fact
     * argument it concerns.
     */
    public interface ProgressListener {

        void reportProgress(Fact<?> result, ProgressInfoMessage message);
    }
}
