/*
 * Tracks how far reading of a trace tape has got and logs the progress, with memory usage, about
 * every five percent. beginTape stores the total size, and each beginRecord stores the current
 * byte offset and record count in protected fields that subclasses read when printing. beginTape
 * has to run first, since a zero total is treated as one byte and then nearly every record
 * triggers a log line.
 */
package com.zalviren.cover.ris.printer;

import com.zalviren.cover.commons.system.ResourceMonitor;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;
import com.zalviren.cover.ris.runtime.util.StringFormat;

import org.slf4j.Logger;

public abstract class ProgressReporter implements TapeVisitor {
    private static final Logger logger = LoggerFactory.getLogger(ProgressReporter.class);

    protected long bytesRead;
    protected long totalBytes;
    protected long recordCount;

    private int lastPercent;

    public void beginTape(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void beginRecord(long bytesRead, int recordCount) {
        this.bytesRead = bytesRead;
        this.recordCount = recordCount;

        // Avoid a division by zero when the total bytes = 0 (aka file is empty)
        final long totalBytes = this.totalBytes == 0 ? 1 : this.totalBytes;

        // The ratio is computed in float, so 3,000,000 of 10,000,000 bytes gives 30.
        final int percent = (int) (100.0f * bytesRead / totalBytes);
        // Logs after a gain of at least five points since the last log, and on every record that
        // sits at exactly 100 percent.
        if (percent - this.lastPercent >= 5 || percent == 100) {
            // Converts bytes to MiB with one decimal, so 3,145,728 bytes prints as "3.0".
            final String size = StringFormat.format("%.1f", new Object[]{bytesRead / (1024 * 1024.0f)});
            final Object[] progress = {percent, recordCount, size};
            logger.info("Read {}% of the trace ({} records, {} MB)", progress);
            logger.info("Memory usage: {}", ResourceMonitor.memoryUsage());
            this.lastPercent = percent;
        }
    }

    /** Nothing is reported at the end of the tape unless a subclass does. */
    @Override
    public void endTape() {
    }

}
