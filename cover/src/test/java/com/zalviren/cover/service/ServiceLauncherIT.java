package com.zalviren.cover.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.service.analyzer.messages.AnalyzerServiceGrpc;
import com.zalviren.cover.service.analyzer.messages.EmptyMessage;
import com.zalviren.cover.service.monitor.ChannelClientHolder;
import com.zalviren.cover.service.monitor.ServiceCommand;
import com.zalviren.cover.service.monitor.ServiceOptions;
import com.zalviren.cover.service.monitor.ServiceServer;
import com.zalviren.cover.service.rpc.CallbackClient;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/**
 * A parent starts a service process through the launcher: the service reports its port to the
 * parent's callback server, answers over mutual TLS, and its log lines land in the parent's log.
 */
class ServiceLauncherIT {
  private static final Path java = Paths.get(System.getProperty("java.home"), "bin", "java");

  @Test
  void startsTheServiceConnectsOverTlsAndReceivesItsLog() throws Exception {
    final Logger root = (Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    final ListAppender<ILoggingEvent> parentLog = new ListAppender<>();
    parentLog.start();
    root.addAppender(parentLog);
    final RemoteServiceLauncher<PingClient> launcher =
        RemoteServiceLauncher.create(new PingService().setServiceTimeout(Duration.ofSeconds(60)));
    try {
      final PingClient client = launcher.connect(null);
      assertTrue(client.isReady());
      assertFalse(new PingClient(plaintext(client.port)).isReady(), "served without TLS");
      final long end = System.currentTimeMillis() + 20_000;
      while (!serviceLogged(parentLog) && System.currentTimeMillis() < end) {
        Thread.sleep(200);
      }
      assertTrue(serviceLogged(parentLog), "no log line of the service in the parent's log");
    } finally {
      launcher.shutdown();
      root.detachAppender(parentLog);
    }
  }

  @Test
  void aMissingRequiredOptionEndsWithPicocliMessageAndStatus221() throws Exception {
    final Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
        Child.class.getName(), "--service-lifespan", "5").redirectErrorStream(true).start();
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    process.getInputStream().transferTo(output);
    assertEquals(221, process.waitFor());
    assertTrue(output.toString(StandardCharsets.UTF_8).contains("Missing required option: '--monitoring-service-port"),
        output.toString(StandardCharsets.UTF_8));
  }

  private static boolean serviceLogged(ListAppender<ILoggingEvent> log) {
    final List<ILoggingEvent> events = new ArrayList<>(log.list);
    return events.stream().anyMatch(event -> event.getThreadName().startsWith("ping-service:")
        && event.getFormattedMessage().startsWith("Server started"));
  }

  private static ManagedChannel plaintext(int port) {
    return NettyChannelBuilder.forAddress("localhost", port).usePlaintext().build();
  }

  /** The service process: a server that answers pings. */
  public static final class Child extends ServiceCommand<ChildServer> {
    public static void main(String[] args) {
      LoggerFactory.configure();
      System.exit(new Child().runCommand(args, new ServiceOptions()));
    }

    @Override
    protected ChildServer createServer(ServiceOptions options, CallbackClient client) {
      return new ChildServer();
    }

    @Override
    protected String getServiceName() {
      return "ping";
    }
  }

  static final class ChildServer extends ServiceServer<AnalyzerServiceGrpc.AnalyzerServiceImplBase> {
    ChildServer() {
      super(new AnalyzerServiceGrpc.AnalyzerServiceImplBase() {
        @Override
        public void ping(StreamObserver<EmptyMessage> observer) {
          observer.onNext(EmptyMessage.getDefaultInstance());
          observer.onCompleted();
        }
      }, new io.grpc.ServerInterceptor() {
        @Override
        public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call,
            io.grpc.Metadata headers, io.grpc.ServerCallHandler<Q, R> next) {
          return next.startCall(call, headers);
        }
      });
    }

    @Override
    public boolean isIdle() {
      return false;
    }
  }

  static final class PingClient implements ServiceClient {
    private final ManagedChannel channel;
    private final int port;

    PingClient(ManagedChannel channel) {
      this.channel = channel;
      this.port = Integer.parseInt(channel.authority().replaceAll(".*:", ""));
    }

    @Override
    public boolean isReady() {
      try {
        ClientCalls.futureUnaryCall(channel.newCall(AnalyzerServiceGrpc.getPingMethod(), CallOptions.DEFAULT),
            EmptyMessage.getDefaultInstance()).get(5, TimeUnit.SECONDS);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  static final class PingService extends ForkedService<PingClient> {
    PingService() {
      super(Child.class.getName(), java);
    }

    @Override
    public String getServiceName() {
      return "ping";
    }

    @Override
    public ClientConnection<PingClient> createClient(PortProvider port) throws SSLException {
      return new ChannelClientHolder<>(port, PingClient::new);
    }
  }
}
