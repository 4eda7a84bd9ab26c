/*
 * Turns generation events into text report lines: reportGenerator builds the lines and
 * reportManager writes them. Generated test files are only recorded, not logged. Lines are written
 * when generation begins, after each method group, after each class and at the end of the run.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.message.BaseMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public class ReportingTestGenerationListener implements GenerationListener {

    private final TextualReportGenerator reportGenerator;

    private final TextualReportManager reportManager;

    public ReportingTestGenerationListener(
            TextualReportManager reportManager,
            TextualReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
        this.reportManager = reportManager;
    }

    @Override
    public final void onBeginGeneration(List<MethodIdentifier> methodIds) {
        // Logs a single summary line when generation begins; the method ids are not used.
        TexualReportLine line = reportGenerator.summaryLine();
        reportManager.logLine(line.getLine());
    }

    @Override
    public final void onTestGenerated(MethodGroup info, final Path testFile) {
        reportGenerator.recordTestFile(testFile);
    }

    /**
     * Output and warning events for a method group are ignored by this listener.
     */
    @Override
    public final void onOutputTest(MethodGroup cause, Optional<BaseMessage> reason, boolean top) {
    }

    @Override
    public final void onFinishGenerationForMethodGroup(MethodGroup cause, Optional<BaseMessage> reason, boolean top) {
        List<TexualReportLine> reportLines = reportGenerator.methodGroupLines(cause);
        reportLines.forEach(line -> reportManager.logLineTo(line.getLine(), line.getLoggingDestination()));
    }

    @Override
    public final void onFinishGenerationForClass(String filePath) {
        // Empty class lines are skipped; the rest are logged as warnings regardless of their own
        // destination.
        reportGenerator.classLines(filePath)
                .stream()
                .filter(line -> !line.getLine().isEmpty())
                .forEach(line -> reportManager.logWarning(line.getLine()));
    }

    @Override
    public final void onWarningForMethodGroup(MethodGroup cause, BaseMessage message) {
    }

    @Override
    public final void onFinishGeneration(Optional<BaseMessage> cause) {
        // Switches the tracked phase to reporting before the run summary is built and written.
        PhaseTracker.setPhase(Phase.REPORTING_PHASE);
        List<TexualReportLine> reportLines = reportGenerator.runSummaryLines();
        reportLines.forEach(line -> reportManager.logWarningTo(line.getLine(), line.getLoggingDestination()));
    }
}
