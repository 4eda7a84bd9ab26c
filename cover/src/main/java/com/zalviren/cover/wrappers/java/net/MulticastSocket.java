/*
 * Wraps java.net.MulticastSocket constructors and group operations in static methods that run a
 * Runtime check and then delegate to the real socket. Constructors call checkSocketListen with a
 * null socket and an empty argument array. joinGroup, leaveGroup and the TTL form of send call
 * checkMulticast with the socket and their arguments. Because each check runs first, group
 * membership changes and packets go out only after the check returns normally.
 */
package com.zalviren.cover.wrappers.java.net;

import com.zalviren.cover.agent.defender.Runtime;

public class MulticastSocket {
  public static java.net.MulticastSocket constructor() throws java.io.IOException {
    // The constructor is named <init> in the descriptor, and no socket exists yet, so the instance
    // argument is null.
    Runtime.checkSocketListen(
        "java.net.MulticastSocket.<init>:()V", (java.net.MulticastSocket) null, new Object[0]);
    return new java.net.MulticastSocket();
  }

  public static java.net.MulticastSocket constructor(final int port)
      throws java.io.IOException {
    Runtime.checkSocketListen(
        "java.net.MulticastSocket.<init>:(I)V", (java.net.MulticastSocket) null, new Object[0]);
    return new java.net.MulticastSocket(port);
  }

  public static java.net.MulticastSocket constructor(
      final java.net.SocketAddress bindAddress) throws java.io.IOException {
    Runtime.checkSocketListen(
        "java.net.MulticastSocket.<init>:(Ljava/net/SocketAddress;)V", (java.net.MulticastSocket) null, new Object[0]);
    return new java.net.MulticastSocket(bindAddress);
  }

  public static void joinGroup(
      final java.net.MulticastSocket instance, final java.net.InetAddress groupAddress)
      throws java.io.IOException {
    // The group address is the only argument given to the check, and the same reference is passed
    // on to joinGroup unchanged.
    Runtime.checkMulticast(
        "java.net.MulticastSocket.joinGroup:(Ljava/net/InetAddress;)V",
        instance,
        new Object[] {groupAddress});
    instance.joinGroup(groupAddress);
  }

  public static void joinGroup(
      final java.net.MulticastSocket instance,
      final java.net.SocketAddress groupAddress,
      final java.net.NetworkInterface networkInterface)
      throws java.io.IOException {
    // This overload adds the network interface to the checked arguments, so the check sees both
    // the group and the interface that will join it.
    Runtime.checkMulticast(
        "java.net.MulticastSocket.joinGroup:(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
        instance,
        new Object[] {groupAddress, networkInterface});
    instance.joinGroup(groupAddress, networkInterface);
  }

  public static void leaveGroup(
      final java.net.MulticastSocket instance, final java.net.InetAddress groupAddress)
      throws java.io.IOException {
    // leaveGroup mirrors joinGroup: only the multicast check runs, with the group address as its
    // sole argument.
    Runtime.checkMulticast(
        "java.net.MulticastSocket.leaveGroup:(Ljava/net/InetAddress;)V",
        instance,
        new Object[] {groupAddress});
    instance.leaveGroup(groupAddress);
  }

  public static void leaveGroup(
      final java.net.MulticastSocket instance,
      final java.net.SocketAddress groupAddress,
      final java.net.NetworkInterface networkInterface)
      throws java.io.IOException {
    Runtime.checkMulticast(
        "java.net.MulticastSocket.leaveGroup:(Ljava/net/SocketAddress;Ljava/net/NetworkInterface;)V",
        instance,
        new Object[] {groupAddress, networkInterface});
    instance.leaveGroup(groupAddress, networkInterface);
  }

  public static void send(
      final java.net.MulticastSocket instance,
      final java.net.DatagramPacket packet,
      final byte ttl)
      throws java.io.IOException {
    // The byte TTL is autoboxed to Byte in the argument array. Unlike DatagramSocket.send, only
    // the multicast check runs here, not the listen check.
    Runtime.checkMulticast(
        "java.net.MulticastSocket.send:(Ljava/net/DatagramPacket;B)V",
        instance,
        new Object[] {packet, ttl});
    instance.send(packet, ttl);
  }
}
