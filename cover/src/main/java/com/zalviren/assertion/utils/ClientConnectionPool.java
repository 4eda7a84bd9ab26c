package com.zalviren.assertion.utils;

import com.zalviren.cover.logging.LoggerFactory;

import io.grpc.ManagedChannel;
import io.grpc.netty.NettyChannelBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * This caches one plaintext loopback channel per port. A channel is built on first request and
 * reused until closeChannel removes it.
 */
public class ClientConnectionPool {

  private static final Logger logger = LoggerFactory.getLogger(ClientConnectionPool.class);

  /* Default port
   * -1 until a free port has been acquired.
   */
  private volatile int currentAvailablePort = -1;

  /* Shared (or single) connection channels for a given port
   */
  private HashMap<Integer, ManagedChannel> sharedChannels = new HashMap<>();

  // default constructor, nothing happens here
  public ClientConnectionPool() {
  }

  /**
   * Get the default port for a particular client.
   */
  public synchronized int getDefaultClientPort() {
    // The first call acquires a port. If that fails, -1 stays in place and is returned.
    if (-1 == currentAvailablePort) {
      replaceDefaultPortWithNextAvailable();
    }
    return currentAvailablePort;
  }

  /**
   * Acquires the next available port, then releases it.
   *
   * @return the port that was free
   * @throws IOException if no socket could be opened
   */
  public synchronized int getFreshPort() throws IOException {
    // Port 0 asks the OS for any free port. The socket closes at once, so the port is only known
    // to be free at that instant and may be taken before it is bound again.
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  /**
   * Returns true if successful, false otherwise.
   */
  public synchronized boolean replaceDefaultPortWithNextAvailable() {
    try {

      // The new port is recorded before the old channel closes. On the first call exPort is -1, no
      // channel matches it, and nothing is closed.
      int exPort = currentAvailablePort;
      currentAvailablePort = getFreshPort();
      closeChannel(exPort);
    } catch (IOException e) {
      logger.warn(
          "Unable to find a free port for service creation.",
          e
      );
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      logger.warn(
          "Interrupted while closing the previous default port channel.",
          e
      );
    }

    return true;
  }

  /**
   * Get a client (or, optionally, the default) channel.
   */
  public synchronized ManagedChannel getChannel(int clientPort) {
    // -1 selects the default port, acquiring it if needed.
    if (-1 == clientPort) {
      clientPort = getDefaultClientPort();
    }
    if (!sharedChannels.containsKey(clientPort)) {
      sharedChannels.put(
          clientPort,
          NettyChannelBuilder.forAddress(
              new InetSocketAddress(
                  InetAddress.getLoopbackAddress(),
                  clientPort
              )
          ).usePlaintext().build()
      );
    }
    return sharedChannels.get(clientPort);
  }

  public boolean closeChannel(int port) throws InterruptedException {
    return closeChannel(
        port,
        Duration.ofSeconds(3)
    );
  }

  public synchronized boolean closeChannel(int port, Duration waitDuration)
      throws InterruptedException {
    try {
      ManagedChannel channel = sharedChannels.getOrDefault(
          port,
          null
      );
      if (null == channel) {
        return true;
      }
      // shutdown lets in-flight calls finish. The result is false if they have not finished within
      // waitDuration, and the entry is removed either way. On interrupt the entry stays and the
      // exception is rethrown.
      boolean result = channel.shutdown().awaitTermination(
          waitDuration.toMillis(), TimeUnit.MILLISECONDS
      );
      sharedChannels.remove(port);
      return result;
    } catch (InterruptedException e) {
      logger.error("Couldn't shutdown client shared connection.");
      throw e;
    }
  }
}
