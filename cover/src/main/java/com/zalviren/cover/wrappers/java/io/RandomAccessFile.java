package com.zalviren.cover.wrappers.java.io;

import java.io.FileNotFoundException;

@SuppressWarnings("unused")
public class RandomAccessFile {

    /**
     * The mode string, such as "r" or "rw", is the only argument passed to the checks. Both checks
     * run for every mode, including read-only "r", because this wrapper never inspects the mode.
     */
    public static java.io.RandomAccessFile constructor(java.io.File file, String mode)
            throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.RandomAccessFile.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.RandomAccessFile) null,
                new Object[]{mode});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.RandomAccessFile.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.RandomAccessFile) null,
                new Object[]{mode});
        return new java.io.RandomAccessFile(file, mode);
    }

    /**
     * The name is handed to the constructor unchanged, after the same two checks with the mode as
     * their argument.
     */
    public static java.io.RandomAccessFile constructor(String name, String mode)
            throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.RandomAccessFile.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.RandomAccessFile) null,
                new Object[]{mode});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.RandomAccessFile.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.RandomAccessFile) null,
                new Object[]{mode});
        return new java.io.RandomAccessFile(name, mode);
    }
}
