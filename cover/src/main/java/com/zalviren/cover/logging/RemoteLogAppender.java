/*
 * Turns each logback event into a byte array on the caller's thread and queues it for one shared
 * dispatcher thread, which passes the bytes to a RemoteLogger. The dispatcher is started by the
 * first appender constructed. It waits until setRemoteLogger supplies the logger before it drains
 * the queue. Until then, events pile up in the queue, and once 1000 are waiting, append blocks.
 * setRemoteLogger also sets a prefix that is added to each thread name recorded from then on.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.net.LoggingEventPreSerializationTransformer;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.PreSerializationTransformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A logback appender that serializes events and hands them to a dispatch thread, which forwards them to a
 * {@link RemoteLogger}.
 */
public class RemoteLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
  private static final PreSerializationTransformer<ILoggingEvent> serializationTransformer =
      new LoggingEventPreSerializationTransformer();

  /**
   * Completed by the first setRemoteLogger call; later calls leave that logger in place.
   */
  private static CompletableFuture<RemoteLogger> remoteLogger = new CompletableFuture<>();
  /**
   * Bounded to 1000 serialized events and shared by every appender instance.
   */
  private static final BlockingQueue<byte[]> eventQueue = new LinkedBlockingQueue<>(1000);
  private static Thread eventDispatcher = new EventDispatcherThread();

  @Nullable private static String threadNamePrefix = null;

  public RemoteLogAppender() {
    // One dispatcher serves every instance: logback makes a new one each time it is configured.
    synchronized (RemoteLogAppender.class) {
      // A Thread can be started only once, so later instances find it past NEW and skip the start.
      if (eventDispatcher.getState() == Thread.State.NEW) {
        eventDispatcher.start();
      }
    }
  }

  public static void setRemoteLogger(RemoteLogger remoteLogger, String processName) {
    RemoteLogAppender.remoteLogger.complete(remoteLogger);
    // For example, processName "worker" sends thread "main" as "worker-service:main"; events
    // serialized earlier keep their bare name.
    threadNamePrefix = processName + "-service:";
  }

  @Override
  protected void append(@Nullable ILoggingEvent event) {
    if (event == null) {
      return;
    }
    final byte[] eventBytes = serializeEvent(event);
    if (eventBytes == null) {
      return;
    }

    try {
      // offer does not fail on an interrupted thread; put only waits when the queue is full.
      if (!eventQueue.offer(eventBytes)) {
        // If interrupted while waiting here, the event is dropped and the interrupt flag is set
        // again below.
        eventQueue.put(eventBytes);
      }
    } catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
  }

  @Nullable
  private static byte[] serializeEvent(ILoggingEvent event) {
    // Fields are copied into a fresh event so the arguments can be replaced by strings before
    // serialization.
    final LoggingEvent processedEvent = new LoggingEvent();

    processedEvent.setLoggerName(event.getLoggerName());
    processedEvent.setLoggerContextRemoteView(event.getLoggerContextVO());
    processedEvent.setThreadName(
        (threadNamePrefix == null ? "" : threadNamePrefix) + event.getThreadName());
    processedEvent.setLevel(event.getLevel());
    processedEvent.setMessage(event.getMessage());
    processedEvent.setArgumentArray(stringifyArgumentArray(event.getArgumentArray()));
    processedEvent.setMarker(event.getMarker());
    processedEvent.setMDCPropertyMap(event.getMDCPropertyMap());
    processedEvent.setTimeStamp(event.getTimeStamp());
    processedEvent.setThrowableProxy((ThrowableProxy) event.getThrowableProxy());
    if (event.hasCallerData()) {
      processedEvent.setCallerData(event.getCallerData());
    }

    // The transformer yields the serializable value form that is written below with Java
    // serialization.
    final Serializable serializedEvent = serializationTransformer.transform(processedEvent);
    final ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();
    try (ObjectOutputStream objectStream = new ObjectOutputStream(eventBytes)) {
      objectStream.writeObject(serializedEvent);
    } catch (IOException e) {
      // The event is dropped; append checks for this null.
      return null;
    }
    return eventBytes.toByteArray();
  }

  @Nullable
  private static String[] stringifyArgumentArray(@Nullable Object[] arguments) {
    if (arguments == null) {
      return null;
    }

    final String[] result = new String[arguments.length];
    for (int i = 0; i < result.length; i++) {
      try {
        // Strings serialize whatever the argument type; a null becomes "null" and a throwing
        // toString becomes the placeholder.
        result[i] = (arguments[i] == null) ? "null" : arguments[i].toString();
      } catch (Exception e) {
        result[i] = "[FAILED toString()]";
      }
    }
    return result;
  }

  private static class EventDispatcherThread extends Thread {
    public EventDispatcherThread() {
      this.setName("Service log dispatcher");
    }

    @Override
    public void run() {
      final RemoteLogger loggerInstance;
      try {
        // If interrupted while waiting for setRemoteLogger, the thread exits and the queued events
        // are never sent.
        loggerInstance = RemoteLogAppender.remoteLogger.get();
      } catch (InterruptedException | ExecutionException ignore) {
        return;
      }
      boolean interrupted = false;
      //noinspection InfiniteLoopStatement
      while (true) {
        try {
          final byte[] eventBytes;
          // After an interrupt, the loop keeps draining with 500 ms waits and returns once the
          // queue stays empty that long.
          if (interrupted) {
            eventBytes = RemoteLogAppender.eventQueue.poll(500, TimeUnit.MILLISECONDS);
            if (eventBytes == null) {
              return;
            }
          } else {
            eventBytes = RemoteLogAppender.eventQueue.take();
          }

          // A RuntimeException from log loses only this event; the loop carries on.
          loggerInstance.log(eventBytes);
        } catch (RuntimeException ignore) {
        } catch (InterruptedException ignore) {
          interrupted = true;
        }
      }
    }
  }
}
