/*
 * Drives the start and stop calls of a structured report manager from generation events. Execution
 * runs from begin to finish and is paused while verification runs as setup. Generation is stopped
 * on the first generated test.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.message.BaseMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class StructuredReportingTestGenerationListener implements GenerationListener {
    private final StructuredReportManager reportManager;
    /**
     * Ensures stopGeneration is called at most once, on the first onTestGenerated.
     */
    private boolean started;

    public StructuredReportingTestGenerationListener(
            StructuredReportManager reportManager) {
        this.reportManager = reportManager;
        this.started = false;
    }

    @Override
    public final void onBeginGeneration(List<MethodIdentifier> methodIds) {
        reportManager.startExecution();
    }

    @Override
    public final void onBeginVerification() {
        reportManager.stopExecution();
        reportManager.startSetup();
    }

    @Override
    public final void onFinishedVerification(MethodGroup cause) {
        // Setup stops before execution restarts, so the two spans do not overlap.
        reportManager.stopSetup();
        reportManager.startExecution();
    }

    @Override
    public final void onFinishGeneration(Optional<BaseMessage> cause) {
        reportManager.stopExecution();
        reportManager.stopReporting();
    }

    @Override
    public final void onTestGenerated(MethodGroup info, final Path testFile) {
        if (!started) {
            started = true;
            reportManager.stopGeneration();
        }
    }
}
