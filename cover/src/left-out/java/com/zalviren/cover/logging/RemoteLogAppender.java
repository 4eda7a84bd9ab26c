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

import com.zalviren.cover.service.client.logging.LogServiceClient;

/**
 * Sends serialised logging events to a registered service through a bounded queue.
 */
public class RemoteLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
  private static final PreSerializationTransformer<ILoggingEvent> serializer =
      new LoggingEventPreSerializationTransformer();
  private static CompletableFuture<LogSink> serviceFuture = new CompletableFuture<>();
  /**
   * While the queue holds 1000 entries, put blocks the logging thread until the dispatcher takes
   * one.
   */
  private static final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(1000);
  private static Thread dispatcher = new LogDispatcher();
  @Nullable
  private static String threadPrefix;

  public RemoteLogAppender() {
    super();
    // The dispatcher thread is shared by all instances of this appender.
    synchronized (RemoteLogAppender.class) {
      if (dispatcher.getState() == Thread.State.NEW) {
        dispatcher.start();
      }
    }
  }

  /**
   * Registers a service for this appender to send logs to.
   * 
   * @param service the service receiving the logs
   * @param servicePrefix prefixes the thread names of messages received from the service
   */
  public static void registerService(LogServiceClient service, String servicePrefix) {
    // Releases the dispatcher, which waits on this future before sending anything.
    serviceFuture.complete(service);
    threadPrefix = servicePrefix + "-service:";
  }

  /**
   * Copies the event into a serialisable form and serialises it to bytes.
   * 
   * @return {@code null} if writing the serialised form fails
   */
  @Nullable
  private static byte[] toSerializedBytes(final ILoggingEvent event) {
    // prefix the thread name with the service prefix
    final LoggingEvent serializableEvent = new LoggingEvent();
    // The event is copied into a LoggingEvent so that only serialisable state is written.
    serializableEvent.setLoggerName(event.getLoggerName());
    serializableEvent.setLoggerContextRemoteView(event.getLoggerContextVO());
    serializableEvent.setThreadName(
        (threadPrefix == null ? "" : threadPrefix) + event.getThreadName());
    serializableEvent.setLevel(event.getLevel());
    serializableEvent.setMessage(event.getMessage());
    // Arguments become strings so that non-serialisable arguments cannot make writeObject fail.
    serializableEvent.setArgumentArray(argumentsToStrings(event.getArgumentArray()));
    serializableEvent.setMarker(event.getMarker());
    serializableEvent.setMDCPropertyMap(event.getMDCPropertyMap());
    serializableEvent.setTimeStamp(event.getTimeStamp());
    // The throwable proxy must be a ThrowableProxy, or this cast throws ClassCastException.
    serializableEvent.setThrowableProxy((ThrowableProxy) event.getThrowableProxy());
    // Caller data is copied only if the source event already holds it.
    if (event.hasCallerData()) {
      serializableEvent.setCallerData(event.getCallerData());
    }
    final Serializable transformedEvent = serializer.transform(serializableEvent);

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
      objectOutputStream.writeObject(transformedEvent);
    } catch (IOException e) {
      return null;
    }
    return byteArrayOutputStream.toByteArray();
  }

  /**
   * Converts each argument to a {@link String}, substituting a marker when {@code toString()}
   * fails.
   */
  @Nullable
  private static String[] argumentsToStrings(@Nullable final Object[] input) {
    if (input == null) {
      return null;
    }
    final String[] result = new String[input.length];
    for (int i = 0; i < result.length; i++) {
      try {
        result[i] = input[i] == null ? "null" : input[i].toString();
      } catch (Exception e) {
        // The marker keeps one failing argument from losing the whole event.
        result[i] = "[FAILED toString()]";
      }
    }
    return result;

  }

  @Override
  protected void append(@Nullable ILoggingEvent event) {
    if (event == null) {
      return;
    }

    final byte[] bytes = toSerializedBytes(event);
    if (bytes != null) {
      try {
        // If interrupted while waiting here, this event is dropped.
        if (!queue.offer(bytes)) {
          queue.put(bytes);
        }
      } catch (InterruptedException e) {
        // Not a problem if message is lost, but the interrupt is kept for the caller.
        Thread.currentThread().interrupt();
      }
    }
  }

  private static final class LogDispatcher extends Thread {
    public LogDispatcher() {
      setName("Service log dispatcher");
    }

    @Override
    public final void run() {
      LogSink service;
      try {
        // Blocks until registerService completes the future. If interrupted first, the thread ends
        // without sending anything.
        service = serviceFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        return;
      }
      // After an interrupt, drain the queue until it stays empty
      boolean interrupted = false;
      while (true) {
        byte[] message = null;
        try {
          if (interrupted) {
            // use polling to simplify ending detection
            message = queue.poll(500, TimeUnit.MILLISECONDS);
            if (message == null) {
              return;
            }
          } else {
            message = queue.take();
          }
          service.send(message);
        } catch (RuntimeException e) {
          // A failed send drops that message and moves on to the next one.
          continue;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    }
  }
}
