/*
 * Hosts a gRPC service on a free loopback port with mutual TLS, then keeps the calling thread in a
 * one-second polling loop until the parent monitor stops answering, the Watchdog expires, or the
 * subclass reports that it is idle. Calls must come in order: start binds the port, attachMonitor
 * reports that port through the callback client and stores the client, and run gives the client to
 * a background thread that pings it. Request threads get the MDC that was copied when the server
 * was built. When the watchdog expires, run also submits a telemetry event and logs a thread dump.
 */
package com.zalviren.cover.service.monitor;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.api.Telemetry;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.tls.CertificateAuthority;
import com.zalviren.cover.sandbox.tls.ServerCredentials;
import com.zalviren.cover.service.rpc.CallbackClient;

import io.grpc.BindableService;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * A base class for any remote server. It sets up an instance of a
 * grpc server based on the provided grpc base server implementation
 * and handles starting it up and monitoring it.
 */
public abstract class ServiceServer<ServiceInstance extends BindableService>
  implements MonitoredServer {
  private static final Logger
    log = LoggerFactory.getLogger(ServiceServer.class);
  private static final Marker marker = LoggerFactory.getMarker();
  private final InetAddress address;
  private final io.grpc.Server server;
  @SuppressWarnings("WeakerAccess") protected final ServiceInstance service;
  /**
   * Stays null until attachMonitor is called, which is why attachMonitor has to come before run.
   */
  private CallbackClient monitoringClient = null;

  /**
   * SneakyThrows rethrows checked exceptions from building the SSL context without declaring them.
   */
  @SneakyThrows
  protected ServiceServer(ServiceInstance service,
                          ServerInterceptor interceptor) {
    this.service = service;
    address = InetAddress.getLoopbackAddress();
    // Taken on the constructing thread so that gRPC worker threads can log with the same
    // diagnostic context.
    final Map<String, String> contextMap = MDC.getCopyOfContextMap();
    // Port 0 lets the operating system pick a free port. ClientAuth.REQUIRE rejects any client
    // that does not present a certificate the CertificateAuthority trust manager accepts.
    // ServerInterceptors.intercept runs the last interceptor in the array first, so the supplied
    // interceptor runs before ContextInterceptor.
    server =
      NettyServerBuilder.forAddress(new InetSocketAddress(address, 0))
        .sslContext(GrpcSslContexts.forServer(ServerCredentials.certChain(),
                                              ServerCredentials.privateKey())
                      .trustManager(CertificateAuthority.certificate())
                      .clientAuth(ClientAuth.REQUIRE)
                      .build())
        .addService(ServerInterceptors.intercept(this.service,
                                                 new ServerInterceptor[] {
                                                   new
                                                     ContextInterceptor(contextMap),
                                                   interceptor
                                                               }))
        .build();
  }

  private final class ContextInterceptor implements ServerInterceptor {
    private final Map<String, String> contextMap;

    public ContextInterceptor(final Map<String, String> contextMap) {
      this.contextMap = contextMap;
    }

    @Override
    public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers,
      ServerCallHandler<ReqT, RespT> next) {
      // The map is null when the constructing thread had no MDC. In that case the worker thread's
      // MDC is left as it is.
      if (contextMap != null) {
        MDC.setContextMap(contextMap);
      }
      return next.startCall(call, headers);
    }
  }

  @Override
  public final int getPort() {
    // This is only meaningful after start, because the real port is chosen when the server binds.
    return server.getPort();
  }

  private static final Duration pollInterval = Duration.ofSeconds(1);

  @Override
  @SneakyThrows
  public final void run() {
    // Start watcher for parent process.
    final ClientMonitorThread monitor =
      new ClientMonitorThread(monitoringClient);
    monitor.start();
    Watchdog.reset();
    boolean done;
    do {
      // The checks run in a fixed order, parent liveness, then watchdog, then idle, and only the
      // first one that matches is logged as the reason for stopping.
      if (!monitor.isClientAlive()) {
        log.info(marker, "Parent process has died, shutting down");
        done = true;
      } else if (Watchdog.expired()) {
        log.info(marker, "Service shutdown due to watchdog timeout");
        Telemetry.getDefault()
          .submit(new TelemetryEvent(1,
                                   "com.zalviren.cover.service-timeout",
                                   Collections.emptyMap(), Instant.now()));
        final Map<Thread, StackTraceElement[]> allStackTraces =
          Thread.getAllStackTraces();
        final String endl = System.lineSeparator();
        final StringBuilder sb = new StringBuilder();
        sb.append(endl).append("== begin thread dump ==").append(endl)
          .append(endl);
        sb.append(allStackTraces.size()).append(" threads");
        // The dump is capped at 200 threads. For example, with 250 threads the header reads "250
        // threads, dumping max 200", and after the 200th thread the dump adds "50 more
        // threads...".
        if (allStackTraces.size() > 200) {
          sb.append(", dumping max 200");
        }
        sb.append(endl).append(endl);
        int threadCount = 0;
        for (Thread t : allStackTraces.keySet()) {
          final long id = t.getId();
          final String name = t.getName();
          sb.append("Thread ").append(id).append(" '").append(name)
            .append("':").append(endl);
          for (StackTraceElement line : allStackTraces.get(t)) {
            sb.append("  ").append(line).append(endl);
          }
          if (++threadCount >= 200) {
            sb.append(allStackTraces.size() - threadCount)
              .append(" more threads...").append(endl);
            break;
          }
        }
        sb.append("== end thread dump ==").append(endl);
        log.info(marker, "{}", sb);
        done = true;
      } else if (isIdle()) {
        log.info(marker, "Service shutdown due to idle timeout");
        done = true;
      } else {
        done = false;
      }
      if (!done) {
        // Sleeping only while the loop continues means shutdown starts as soon as a reason is
        // found.
        Thread.sleep(pollInterval.toMillis());
      }
    } while (!done);
    // The interrupt ends the monitor thread's ping loop.
    monitor.interrupt();

    // Shutdown is graceful first: the server gets up to one second to finish open calls, and then
    // shutdownNow cancels anything still running.
    if (server != null && !server.isShutdown()) {
      server.shutdown();
      try {
        server.awaitTermination(1000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        //do nothing
      }
      server.shutdownNow();
    }
  }

  /**
   * run polls this once per loop pass, about once a second.
   */
  public abstract boolean isIdle();

  /**
   * Pings the monitoring client about once a second, with a ten-second timeout, and publishes the
   * result through an AtomicBoolean that the run thread reads. alive starts as true, so run does
   * not stop before the first ping has finished.
   */
  class ClientMonitorThread extends Thread {
    private final Logger log =
      LoggerFactory.getLogger(ClientMonitorThread.class);
    private final Duration interval = Duration.ofSeconds(1);
    private final Duration timeout = Duration.ofSeconds(10);
    private final AtomicBoolean alive = new AtomicBoolean(true);
    private final CallbackClient client;
    private final Map<String, String> contextMap;

    ClientMonitorThread(CallbackClient client) {
      // The assertion is checked only when the JVM runs with assertions enabled.
      assert client != null : "RemoteServiceMonitoringClient must not be null";
      this.client = client;
      this.contextMap = MDC.getCopyOfContextMap();
    }

    @Override
    public void run() {
      if (contextMap != null) {
        MDC.setContextMap(contextMap);
      }
      while (!Thread.interrupted()) {
        alive.set(client.isReachable(timeout));
        try {
          Thread.sleep(interval.toMillis());
        } catch (InterruptedException ex) {
          // Thread.interrupted clears the interrupt flag, and sleep clears it when it throws.
          // Setting it again here lets the loop condition see the interrupt and exit.
          Thread.currentThread().interrupt();
        }
      }
      log.info(marker,
               "Client monitoring thread interrupted and shutting down.");
      alive.set(false);
    }

    @SuppressWarnings("WeakerAccess")
    public final boolean isClientAlive() {
      return alive.get();
    }
  }

  @Override
  @SneakyThrows
  public final void start() {
    server.start();
    log.info(marker, "Server started, listening on {}:{}", address,
             server.getPort());
  }

  @Override
  public final void attachMonitor(CallbackClient client) {
    // The port is sent to the monitor before the client is stored for run to use.
    client.sendPort(server.getPort());
    this.monitoringClient = client;
  }
}
