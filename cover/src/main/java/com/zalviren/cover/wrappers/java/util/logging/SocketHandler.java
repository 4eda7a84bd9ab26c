/*
 * Wraps both SocketHandler constructors. Each one runs a listen check and then a write check
 * against the defender Runtime, with a null target, before the real handler is created.
 */
package com.zalviren.cover.wrappers.java.util.logging;

public class SocketHandler {
	
	
	public static java.util.logging.SocketHandler constructor() throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkSocketListen("java.util.logging.SocketHandler.<init>:()V", (java.util.logging.SocketHandler) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkSocketWrite("java.util.logging.SocketHandler.<init>:()V", (java.util.logging.SocketHandler) null, new Object[0]);
		return new java.util.logging.SocketHandler();
	}
	
	/**
	 * The port is boxed into the array but host is not, so for port 5000 the checks receive
	 * {5000}.
	 */
	public static java.util.logging.SocketHandler constructor(java.lang.String host, int port) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkSocketListen("java.util.logging.SocketHandler.<init>:(Ljava/lang/String;I)V", (java.util.logging.SocketHandler) null, new Object[]{port});
		com.zalviren.cover.agent.defender.Runtime.checkSocketWrite("java.util.logging.SocketHandler.<init>:(Ljava/lang/String;I)V", (java.util.logging.SocketHandler) null, new Object[]{port});
		return new java.util.logging.SocketHandler(host, port);
	};
}
