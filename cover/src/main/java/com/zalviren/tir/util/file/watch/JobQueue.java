package com.zalviren.tir.util.file.watch;

import com.zalviren.scanner.ScanSource;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The scan jobs a directory watcher has still to run, in the order they were added. */
public final class JobQueue {

  private final BlockingQueue<ScanSource> jobs = new LinkedBlockingQueue<>();

  public void add(final ScanSource job) {
    jobs.add(job);
  }

  /** Drops every job not yet taken. */
  public void clear() {
    jobs.clear();
  }

  /** The next job, waiting up to the timeout; null if none came. */
  public ScanSource poll(final long timeout, final TimeUnit unit) throws InterruptedException {
    return jobs.poll(timeout, unit);
  }

  /** The next job, waiting as long as it takes. */
  public ScanSource take() throws InterruptedException {
    return jobs.take();
  }
}
