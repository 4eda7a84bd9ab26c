/*
 * Provides gRPC clients for a service on the local machine. The constructor builds one plaintext
 * Netty channel to the loopback address at the ConnectionInfo port. Each getClient call wraps that
 * same channel in a new RemoteAssertionClient, and shutdown closes the channel.
 */
package com.zalviren.assertion.service.framework;

import com.zalviren.assertion.service.remote.RemoteAssertionClient;
import com.zalviren.cover.health.Pinger;
import com.zalviren.cover.logging.LoggerFactory;

import io.grpc.ManagedChannel;
import io.grpc.netty.NettyChannelBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class RemoteClientRetriever implements ClientRetriever {
    private static final Logger logger = LoggerFactory.getLogger(RemoteClientRetriever.class);

    public RemoteClientRetriever(ConnectionInfo connectionInfo) {
        // gRPC channels connect lazily, so building this does not contact the server; failures
        // appear on the first call.
        this.managedChannel = NettyChannelBuilder
                .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), connectionInfo.getPort()))
                .usePlaintext()
                .build();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public Pinger getClient() {
        return new RemoteAssertionClient(managedChannel);
    }

    private ManagedChannel managedChannel;

    @Override
    public void shutdown() {
        try {
            if (managedChannel != null) {
                // Shutdown waits up to three seconds for the channel to close. If interrupted, it
                // forces shutdownNow and restores the interrupt flag so callers still see it.
                managedChannel.shutdown().awaitTermination(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            managedChannel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
