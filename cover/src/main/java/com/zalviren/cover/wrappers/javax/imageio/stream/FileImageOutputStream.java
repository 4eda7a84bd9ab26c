/*
 * Runs the create check and then the write check, with a null target and empty arguments, before
 * opening the file for output through FileImageOutputStream.
 */
package com.zalviren.cover.wrappers.javax.imageio.stream;

public class FileImageOutputStream {

  public static javax.imageio.stream.FileImageOutputStream constructor(java.io.File file) throws java.io.FileNotFoundException, java.io.IOException{
    com.zalviren.cover.agent.defender.Runtime.checkFileCreate("javax.imageio.stream.FileImageOutputStream.<init>:(Ljava/io/File;)V", (javax.imageio.stream.FileImageOutputStream) null, new Object[0]);
    com.zalviren.cover.agent.defender.Runtime.checkFileWrite("javax.imageio.stream.FileImageOutputStream.<init>:(Ljava/io/File;)V", (javax.imageio.stream.FileImageOutputStream) null, new Object[0]);
    return new javax.imageio.stream.FileImageOutputStream(file);
  }
}
