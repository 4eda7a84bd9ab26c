package com.zalviren.cover.wrappers.java.util.logging;

public class FileHandler {
	
	
	/**
	 * No-argument overload: the argument array is empty, so the checks can tell this call apart
	 * only by its descriptor.
	 */
	public static java.util.logging.FileHandler constructor() throws java.io.IOException, java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:()V", (java.util.logging.FileHandler) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:()V", (java.util.logging.FileHandler) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:()V", (java.util.logging.FileHandler) null, new Object[0]);
		return new java.util.logging.FileHandler();
	}
	
	/**
	 * The pattern is not put into the argument array, which stays empty, so the descriptor ending
	 * (Ljava/lang/String;)V is what separates this overload from the no-argument one.
	 */
	public static java.util.logging.FileHandler constructor(java.lang.String pattern) throws java.io.IOException, java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:(Ljava/lang/String;)V", (java.util.logging.FileHandler) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:(Ljava/lang/String;)V", (java.util.logging.FileHandler) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:(Ljava/lang/String;)V", (java.util.logging.FileHandler) null, new Object[0]);
		return new java.util.logging.FileHandler(pattern);
	}
	
	/**
	 * limit and count are autoboxed into Integer objects, and pattern is left out. For limit 1024
	 * and count 3, the checks receive the two-element array {1024, 3}.
	 */
	public static java.util.logging.FileHandler constructor(java.lang.String pattern, int limit, int count) throws java.io.IOException, java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:(Ljava/lang/String;II)V", (java.util.logging.FileHandler) null, new Object[]{limit, count});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:(Ljava/lang/String;II)V", (java.util.logging.FileHandler) null, new Object[]{limit, count});
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:(Ljava/lang/String;II)V", (java.util.logging.FileHandler) null, new Object[]{limit, count});
		return new java.util.logging.FileHandler(pattern, limit, count);
	}
	
	/**
	 * append is added as a boxed Boolean at the end of the array, so the array order follows the
	 * parameter order after pattern.
	 */
	public static java.util.logging.FileHandler constructor(java.lang.String pattern, int limit, int count, boolean append) throws java.io.IOException, java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:(Ljava/lang/String;IIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:(Ljava/lang/String;IIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:(Ljava/lang/String;IIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		return new java.util.logging.FileHandler(pattern, limit, count, append);
	}
	
	/**
	 * Differs from the int overload only in the type of limit. Here limit boxes to Long and the
	 * descriptor reads JIZ instead of IIZ, so code that compares descriptors or argument types
	 * must handle both forms.
	 */
	public static java.util.logging.FileHandler constructor(java.lang.String pattern, long limit, int count, boolean append) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:(Ljava/lang/String;JIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:(Ljava/lang/String;JIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:(Ljava/lang/String;JIZ)V", (java.util.logging.FileHandler) null, new Object[]{limit, count, append});
		return new java.util.logging.FileHandler(pattern, limit, count, append);
	}
	
	/**
	 * Only append is passed, which gives a one-element array such as {true}.
	 */
	public static java.util.logging.FileHandler constructor(java.lang.String pattern, boolean append) throws java.io.IOException, java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.util.logging.FileHandler.<init>:(Ljava/lang/String;Z)V", (java.util.logging.FileHandler) null, new Object[]{append});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.util.logging.FileHandler.<init>:(Ljava/lang/String;Z)V", (java.util.logging.FileHandler) null, new Object[]{append});
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.<init>:(Ljava/lang/String;Z)V", (java.util.logging.FileHandler) null, new Object[]{append});
		return new java.util.logging.FileHandler(pattern, append);
	}
	
	/**
	 * Only the delete check runs here, and its target is the live handler instead of null. The
	 * handler is closed only after that check returns.
	 */
	public static void close(java.util.logging.FileHandler instance) throws java.lang.SecurityException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.logging.FileHandler.close:()V", instance, new Object[0]);
		instance.close();
	}
}
