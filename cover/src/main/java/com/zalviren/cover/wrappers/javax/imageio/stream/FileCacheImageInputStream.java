/*
 * Wraps the FileCacheImageInputStream constructor. The create check and then the write check
 * receive the cache directory, not the source stream, before the stream that caches its data in
 * that directory is built.
 */
package com.zalviren.cover.wrappers.javax.imageio.stream;

public class FileCacheImageInputStream {
	
	public static javax.imageio.stream.FileCacheImageInputStream constructor(java.io.InputStream stream, java.io.File cacheDir) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("javax.imageio.stream.FileCacheImageInputStream.<init>:(Ljava/io/InputStream;Ljava/io/File;)V", (javax.imageio.stream.FileCacheImageInputStream) null, new Object[]{cacheDir});
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("javax.imageio.stream.FileCacheImageInputStream.<init>:(Ljava/io/InputStream;Ljava/io/File;)V", (javax.imageio.stream.FileCacheImageInputStream) null, new Object[]{cacheDir});
		return new javax.imageio.stream.FileCacheImageInputStream(stream, cacheDir);
	}
}
