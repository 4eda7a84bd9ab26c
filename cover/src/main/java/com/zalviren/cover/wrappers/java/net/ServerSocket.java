package com.zalviren.cover.wrappers.java.net;

import com.zalviren.cover.agent.defender.Runtime;

/**
 * Wrapper class for ServerSocket
 */
public class ServerSocket {

    /**
     * Wrapper for constructor ServerSocket
     * Original method signature : ServerSocket(int)
     */
    public static java.net.ServerSocket constructor(int port) throws java.io.IOException {
        // The check runs before the constructor, so if it throws, no port is bound. The instance
        // slot is null because no object exists yet. The port number is not put in the parameter
        // array.
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(I)V",   /* $METHOD_ID */
                                       null,                             /* $INSTANCE */
                                       new Object[] {});                 /* $PARAMETERS */
        return new java.net.ServerSocket(port);
    }

    /**
     * Wrapper for constructor ServerSocket
     * Original method signature : ServerSocket(int, int)
     */
    public static java.net.ServerSocket constructor(int port,    int backlog) throws java.io.IOException {
        // Only the backlog is passed to the check. The method ID must match the wrapped
        // overload, here two ints as "(II)V".
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(II)V",   /* $METHOD_ID */
                                       null,                             /* $INSTANCE */
                                       new Object[] {backlog});          /* $PARAMETERS */
        return new java.net.ServerSocket(port, backlog);
    }

    /**
     * Wrapper for constructor ServerSocket
     * Original method signature : ServerSocket(int, int, InetAddress)
     */
    public static java.net.ServerSocket constructor(int port,    int backlog,    java.net.InetAddress bindAddress) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(IILjava/net/InetAddress;)V",   /* $METHOD_ID */
                                       null,                                                    /* $INSTANCE */
                                       new Object[] {backlog, bindAddress});                    /* $PARAMETERS */
        return new java.net.ServerSocket(port, backlog, bindAddress);
    }

    /**
     * Wrapper for method accept
     * Original method signature : accept()
     */
    public static java.net.Socket accept(java.net.ServerSocket $instance) throws java.io.IOException {
        // The check comes before accept(), which blocks until a client connects, so a call that
        // the check throws on never waits. A null $instance still reaches the check, and the
        // NullPointerException comes only from the call below.
        Runtime.checkAccept("java.net.ServerSocket.accept:()Ljava/net/Socket;",   /* $METHOD_ID */
                                       $instance,                                  /* $INSTANCE */
                                       new Object[] {});                           /* $PARAMETERS */
        return $instance.accept();
    }

    /**
     * Wrapper for method bind
     * Original method signature : bind(SocketAddress)
     */
    public static void bind(java.net.ServerSocket $instance,    java.net.SocketAddress endpoint) throws java.io.IOException {
        // Unlike the constructors, bind passes the live instance and the target address, and both
        // are checked before the socket is bound.
        Runtime.checkSocketListen("java.net.ServerSocket.bind:(Ljava/net/SocketAddress;)V",   /* $METHOD_ID */
                                       $instance,                                             /* $INSTANCE */
                                       new Object[] {endpoint});                              /* $PARAMETERS */
        $instance.bind(endpoint);
    }

    /**
     * Wrapper for method bind
     * Original method signature : bind(SocketAddress, int)
     */
    public static void bind(java.net.ServerSocket $instance,    java.net.SocketAddress endpoint,    int backlog) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.ServerSocket.bind:(Ljava/net/SocketAddress;I)V",   /* $METHOD_ID */
                                       $instance,                                              /* $INSTANCE */
                                       new Object[] {endpoint, backlog});                      /* $PARAMETERS */
        $instance.bind(endpoint, backlog);
    }
}
