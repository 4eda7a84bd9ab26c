/*
 * Builds a single mutual-TLS gRPC channel to a port on the loopback address, then hands that same
 * channel to the supplied factory every time a client is requested, so all clients share one
 * connection. The channel presents the ClientCredentials certificate chain and private key, and
 * checks the server against the CertificateAuthority certificate. The port is read from the
 * PortProvider once, in the constructor. Closing shuts the shared channel down.
 */
package com.zalviren.cover.service.monitor;

import com.zalviren.cover.sandbox.tls.CertificateAuthority;
import com.zalviren.cover.sandbox.tls.ClientCredentials;
import com.zalviren.cover.service.ClientHandle;
import com.zalviren.cover.service.PortProvider;
import com.zalviren.cover.service.ServiceClient;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LoggerFactory;

/**
 * Holds a grpc channel and a factory to produce clients that use the
 * channel. This can be used to repeatedly create clients for a specific server.
 */
public class ChannelClientHolder<Client extends ServiceClient>
  implements ClientHandle<Client> {
  private static final Logger log =
    LoggerFactory.getLogger(ChannelClientHolder.class);
  private final ManagedChannel channel;
  private final Function<ManagedChannel, Client> clientFactory;

  /**
   * Building the SSL context can fail with SSLException, which is passed on to the caller.
   */
  public ChannelClientHolder(final PortProvider portProvider,
                             final Function<ManagedChannel, Client>
                               clientFactory) throws SSLException {
    channel =
      NettyChannelBuilder.forAddress(new InetSocketAddress(
        InetAddress.getLoopbackAddress(), portProvider.getPort()))
        .sslContext(GrpcSslContexts.forClient()
                      .keyManager(ClientCredentials.certChain(),
                                  ClientCredentials.privateKey())
                      .trustManager(CertificateAuthority.certificate())

                      .build())
        .build();
    this.clientFactory = clientFactory;
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  public final Client newClient() {
    // No new connection is opened here: each call wraps the existing channel in a new client
    // object.
    return clientFactory.apply(channel);
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  public final void close() {
    try {
      if (channel != null) {
        // shutdown lets calls already in flight finish. awaitTermination then waits at most three
        // seconds, and close returns whether or not the channel has terminated by then.
        channel.shutdown().awaitTermination(3, TimeUnit.SECONDS);
      }
    } catch (InterruptedException e) {
      // End gracefully anyway.
    }
  }
}
