/*
 * Wraps each listed java.net.DatagramSocket constructor and instance method in a static method
 * that first runs one or more Runtime checks and then makes the same call on the real socket. Each
 * check receives a JVM-style member name and descriptor string, the socket (null for constructors,
 * since none exists yet) and an Object array of arguments. The checks come before the delegated
 * call, so if any check throws, the real socket is never created or touched and the caller sees
 * that exception.
 */
package com.zalviren.cover.wrappers.java.net;

import com.zalviren.cover.agent.defender.Runtime;

public class DatagramSocket {
  public static java.net.DatagramSocket constructor()
      throws java.net.SocketException {
    // Constructors appear as <init> in the descriptor string, here with ()V for the no-argument
    // form; with no socket yet, the instance argument is null.
    Runtime.checkSocketListen("java.net.DatagramSocket.<init>:()V", (java.net.DatagramSocket) null, new Object[0]);
    return new java.net.DatagramSocket();
  }

  public static java.net.DatagramSocket constructor(final int port)
      throws java.net.SocketException {
    Runtime.checkSocketListen("java.net.DatagramSocket.<init>:(I)V", (java.net.DatagramSocket) null, new Object[0]);
    return new java.net.DatagramSocket(port);
  }

  public static java.net.DatagramSocket constructor(
      final int port, final java.net.InetAddress localAddress)
      throws java.net.SocketException {
    // Among the constructors, only this one forwards an argument to the check: the local address
    // goes in, while the port does not.
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.<init>:(ILjava/net/InetAddress;)V",
        (java.net.DatagramSocket) null,
        new Object[] {localAddress});
    return new java.net.DatagramSocket(port, localAddress);
  }

  public static java.net.DatagramSocket constructor(
      final java.net.SocketAddress bindAddress) throws java.net.SocketException {
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.<init>:(Ljava/net/SocketAddress;)V", (java.net.DatagramSocket) null, new Object[0]);
    return new java.net.DatagramSocket(bindAddress);
  }

  public static void bind(
      final java.net.DatagramSocket instance, final java.net.SocketAddress address)
      throws java.net.SocketException {
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.bind:(Ljava/net/SocketAddress;)V",
        instance,
        new Object[] {address});
    // Here the socket already exists, so it is passed as the instance, and the address given to
    // the check is the same one bound on the next step.
    instance.bind(address);
  }

  public static void connect(
      final java.net.DatagramSocket instance,
      final java.net.InetAddress address,
      final int port) {
    // Three checks run in a fixed order (accept, listen, multicast), each with identical
    // arguments, and the int port is autoboxed to Integer in the array. This overload declares no
    // checked exception, as the wrapped connect(InetAddress, int) declares none.
    Runtime.checkAccept(
        "java.net.DatagramSocket.connect:(Ljava/net/InetAddress;I)V",
        instance,
        new Object[] {address, port});
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.connect:(Ljava/net/InetAddress;I)V",
        instance,
        new Object[] {address, port});
    Runtime.checkMulticast(
        "java.net.DatagramSocket.connect:(Ljava/net/InetAddress;I)V",
        instance,
        new Object[] {address, port});
    instance.connect(address, port);
  }

  public static void connect(
      final java.net.DatagramSocket instance, final java.net.SocketAddress address)
      throws java.net.SocketException {
    // Same three-check sequence as the InetAddress overload, but a single SocketAddress carries
    // both host and port.
    Runtime.checkAccept(
        "java.net.DatagramSocket.connect:(Ljava/net/SocketAddress;)V",
        instance,
        new Object[] {address});
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.connect:(Ljava/net/SocketAddress;)V",
        instance,
        new Object[] {address});
    Runtime.checkMulticast(
        "java.net.DatagramSocket.connect:(Ljava/net/SocketAddress;)V",
        instance,
        new Object[] {address});
    instance.connect(address);
  }

  public static void receive(
      final java.net.DatagramSocket instance, final java.net.DatagramPacket packet)
      throws java.io.IOException {
    // Receive runs the accept and listen checks but not the multicast one, and the checks see the
    // packet before receive fills it.
    Runtime.checkAccept(
        "java.net.DatagramSocket.receive:(Ljava/net/DatagramPacket;)V",
        instance,
        new Object[] {packet});
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.receive:(Ljava/net/DatagramPacket;)V",
        instance,
        new Object[] {packet});
    instance.receive(packet);
  }

  public static void send(
      final java.net.DatagramSocket instance, final java.net.DatagramPacket packet)
      throws java.io.IOException {
    // Send runs the listen and multicast checks but not accept, and the checks see the packet with
    // its outgoing data before it is sent.
    Runtime.checkSocketListen(
        "java.net.DatagramSocket.send:(Ljava/net/DatagramPacket;)V",
        instance,
        new Object[] {packet});
    Runtime.checkMulticast(
        "java.net.DatagramSocket.send:(Ljava/net/DatagramPacket;)V",
        instance,
        new Object[] {packet});
    instance.send(packet);
  }
}
