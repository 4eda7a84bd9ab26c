package com.zalviren.cover.wrappers.java.net;

import com.zalviren.cover.agent.defender.Runtime;

/**
 * Wrapper class for Socket
 */
public class Socket {

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(String, int)
     */
    public static java.net.Socket constructor(java.lang.String host,    int port) throws java.net.UnknownHostException, java.io.IOException {
        // This constructor also connects, so the check must stay before it; if the check throws,
        // no connection is attempted. The host string is left out of the parameter array and only
        // the port goes in.
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/lang/String;I)V",   /* $METHOD_ID */
                                       null,                                          /* $INSTANCE */
                                       new Object[] {port});                          /* $PARAMETERS */
        return new java.net.Socket(host, port);
    }

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(String, int, InetAddress, int)
     */
    public static java.net.Socket constructor(java.lang.String host,    int port,    java.net.InetAddress localAddress,    int localPort) throws java.io.IOException {
        // Arguments are copied in declaration order without the first, giving {remote port, local
        // address, local port}. The int values are boxed into the Object array.
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/lang/String;ILjava/net/InetAddress;I)V",   /* $METHOD_ID */
                                       null,                                                                 /* $INSTANCE */
                                       new Object[] {port, localAddress, localPort});                        /* $PARAMETERS */
        return new java.net.Socket(host, port, localAddress, localPort);
    }

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(String, int, boolean)
     */
    public static java.net.Socket constructor(java.lang.String host,    int port,    boolean stream) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/lang/String;IZ)V",   /* $METHOD_ID */
                                       null,                                           /* $INSTANCE */
                                       new Object[] {port, stream});                   /* $PARAMETERS */
        return new java.net.Socket(host, port, stream);
    }

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(InetAddress, int)
     */
    public static java.net.Socket constructor(java.net.InetAddress address,    int port) throws java.io.IOException {
        // This follows the same pattern with an InetAddress host: the address is not passed, only
        // the port.
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/net/InetAddress;I)V",   /* $METHOD_ID */
                                       null,                                             /* $INSTANCE */
                                       new Object[] {port});                             /* $PARAMETERS */
        return new java.net.Socket(address, port);
    }

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(InetAddress, int, InetAddress, int)
     */
    public static java.net.Socket constructor(java.net.InetAddress address,    int port,    java.net.InetAddress localAddress,    int localPort) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/net/InetAddress;ILjava/net/InetAddress;I)V",   /* $METHOD_ID */
                                       null,                                                                    /* $INSTANCE */
                                       new Object[] {port, localAddress, localPort});                           /* $PARAMETERS */
        return new java.net.Socket(address, port, localAddress, localPort);
    }

    /**
     * Wrapper for constructor Socket
     * Original method signature : Socket(InetAddress, int, boolean)
     */
    public static java.net.Socket constructor(java.net.InetAddress address,    int port,    boolean stream) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.Socket.<init>:(Ljava/net/InetAddress;IZ)V",   /* $METHOD_ID */
                                       null,                                              /* $INSTANCE */
                                       new Object[] {port, stream});                      /* $PARAMETERS */
        return new java.net.Socket(address, port, stream);
    }

    /**
     * Wrapper for method bind
     * Original method signature : bind(SocketAddress)
     */
    public static void bind(java.net.Socket $instance,    java.net.SocketAddress bindpoint) throws java.io.IOException {
        // The instance is passed because bind acts on a socket object that already exists.
        Runtime.checkSocketListen("java.net.Socket.bind:(Ljava/net/SocketAddress;)V",   /* $METHOD_ID */
                                       $instance,                                       /* $INSTANCE */
                                       new Object[] {bindpoint});                      /* $PARAMETERS */
        $instance.bind(bindpoint);
    }

    /**
     * Wrapper for method getOutputStream
     * Original method signature : getOutputStream()
     */
    public static java.io.OutputStream getOutputStream(java.net.Socket $instance) throws java.io.IOException {
        // The write check runs once, when the stream is fetched. Later writes to the returned
        // stream go straight to the socket and do not pass through this class.
        Runtime.checkSocketWrite("java.net.Socket.getOutputStream:()Ljava/io/OutputStream;",   /* $METHOD_ID */
                                      $instance,                                               /* $INSTANCE */
                                      new Object[] {});                                        /* $PARAMETERS */
        return $instance.getOutputStream();
    }

    /**
     * Wrapper for method sendUrgentData
     * Original method signature : sendUrgentData(int)
     */
    public static void sendUrgentData(java.net.Socket $instance,    int data) throws java.io.IOException {
        // The urgent byte is passed so the check sees the value before it is sent.
        Runtime.checkSocketWrite("java.net.Socket.sendUrgentData:(I)V",   /* $METHOD_ID */
                                      $instance,                          /* $INSTANCE */
                                      new Object[] {data});               /* $PARAMETERS */
        $instance.sendUrgentData(data);
    }
}
