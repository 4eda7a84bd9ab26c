/*
 * Runs the create check and then the write check, with a null target and an empty argument array
 * so the File itself is not passed, before opening the file through FileImageInputStream.
 */
package com.zalviren.cover.wrappers.javax.imageio.stream;

public class FileImageInputStream {
	
	public static javax.imageio.stream.FileImageInputStream constructor(java.io.File file) throws java.io.FileNotFoundException, java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileCreate("javax.imageio.stream.FileImageInputStream.<init>:(Ljava/io/File;)V", (javax.imageio.stream.FileImageInputStream) null, new Object[0]);
		com.zalviren.cover.agent.defender.Runtime.checkFileWrite("javax.imageio.stream.FileImageInputStream.<init>:(Ljava/io/File;)V", (javax.imageio.stream.FileImageInputStream) null, new Object[0]);
		return new javax.imageio.stream.FileImageInputStream(file);
	}
}
