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
    public static java.net.ServerSocket constructor(int p0) throws java.io.IOException {
        // The check runs before the constructor, so if it throws, no port is bound. The instance
        // slot is null because no object exists yet. The port number p0 is not put in the
        // parameter array.
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(I)V",   /* $METHOD_ID */
                                       null,                             /* $INSTANCE */
                                       new Object[] {});                 /* $PARAMETERS */
        java.net.ServerSocket result = new java.net.ServerSocket(p0);
        return result;
    }

    /**
     * Wrapper for constructor ServerSocket
     * Original method signature : ServerSocket(int, int)
     */
    public static java.net.ServerSocket constructor(int p0,    int p1) throws java.io.IOException {
        // Only the backlog p1 is passed to the check. The method ID must match the wrapped
        // overload, here two ints as "(II)V".
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(II)V",   /* $METHOD_ID */
                                       null,                             /* $INSTANCE */
                                       new Object[] {p1});               /* $PARAMETERS */
        java.net.ServerSocket result = new java.net.ServerSocket(p0, p1);
        return result;
    }

    /**
     * Wrapper for constructor ServerSocket
     * Original method signature : ServerSocket(int, int, InetAddress)
     */
    public static java.net.ServerSocket constructor(int p0,    int p1,    java.net.InetAddress p2) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.ServerSocket.<init>:(IILjava/net/InetAddress;)V",   /* $METHOD_ID */
                                       null,                                                    /* $INSTANCE */
                                       new Object[] {p1, p2});                                  /* $PARAMETERS */
        java.net.ServerSocket result = new java.net.ServerSocket(p0, p1, p2);
        return result;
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
        java.net.Socket result = $instance.accept();
        return result;
    }

    /**
     * Wrapper for method bind
     * Original method signature : bind(SocketAddress)
     */
    public static void bind(java.net.ServerSocket $instance,    java.net.SocketAddress p0) throws java.io.IOException {
        // Unlike the constructors, bind passes the live instance and the target address, and both
        // are checked before the socket is bound.
        Runtime.checkSocketListen("java.net.ServerSocket.bind:(Ljava/net/SocketAddress;)V",   /* $METHOD_ID */
                                       $instance,                                             /* $INSTANCE */
                                       new Object[] {p0});                                    /* $PARAMETERS */
        $instance.bind(p0);
    }

    /**
     * Wrapper for method bind
     * Original method signature : bind(SocketAddress, int)
     */
    public static void bind(java.net.ServerSocket $instance,    java.net.SocketAddress p0,    int p1) throws java.io.IOException {
        Runtime.checkSocketListen("java.net.ServerSocket.bind:(Ljava/net/SocketAddress;I)V",   /* $METHOD_ID */
                                       $instance,                                              /* $INSTANCE */
                                       new Object[] {p0, p1});                                 /* $PARAMETERS */
        $instance.bind(p0, p1);
    }
}
