/*
 * Wraps construction and closing of FileCacheImageOutputStream. Construction runs the create check
 * and then the write check, with the cache directory as the only argument. close runs a delete
 * check on the live stream before closing it.
 */
package com.zalviren.cover.wrappers.javax.imageio.stream;

public class FileCacheImageOutputStream {

	public static javax.imageio.stream.FileCacheImageOutputStream constructor(java.io.OutputStream stream, java.io.File cacheDir) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("javax.imageio.stream.FileCacheImageOutputStream.<init>:(Ljava/io/OutputStream;Ljava/io/File;)V", (javax.imageio.stream.FileCacheImageOutputStream) null, new Object[]{cacheDir});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("javax.imageio.stream.FileCacheImageOutputStream.<init>:(Ljava/io/OutputStream;Ljava/io/File;)V", (javax.imageio.stream.FileCacheImageOutputStream) null, new Object[]{cacheDir});
		return new javax.imageio.stream.FileCacheImageOutputStream(stream, cacheDir);
	}

	/**
	 * Unlike the constructor wrapper, this passes the existing stream rather than null as the
	 * check's target.
	 */
	public static void close(javax.imageio.stream.FileCacheImageOutputStream instance) throws java.io.IOException {
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("javax.imageio.stream.FileCacheImageOutputStream.close:()V", instance, new Object[0]);
		instance.close();
	}
}
