package com.zalviren.cover.wrappers.java.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@SuppressWarnings("unused")
public class PrintStream {

    /**
     * The descriptor uses the JVM form owner.name:(parameter types)return type, with <init> for a
     * constructor. The receiver is a typed null because no PrintStream exists yet, and this
     * overload passes an empty argument array to both checks.
     */
    public static java.io.PrintStream constructor(java.io.File file) throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/io/File;)V", (java.io.PrintStream) null, new Object[0]);
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/io/File;)V", (java.io.PrintStream) null, new Object[0]);
        return new java.io.PrintStream(file);
    }

    /**
     * The charset name is the only element of the argument array. An unsupported name surfaces as
     * UnsupportedEncodingException from the PrintStream constructor, which can only happen after
     * both checks have returned.
     */
    public static java.io.PrintStream constructor(java.io.File file, String csn)
            throws FileNotFoundException, UnsupportedEncodingException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.PrintStream) null,
                new Object[]{csn});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.PrintStream) null,
                new Object[]{csn});

        return new java.io.PrintStream(file, csn);
    }

    /**
     * Takes a Charset object instead of a name, so no charset lookup by name happens here. The
     * IOException in the throws clause is what the JDK constructor for this form declares.
     */
    public static java.io.PrintStream constructor(java.io.File file, Charset charset)
            throws IOException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V",
                (java.io.PrintStream) null,
                new Object[]{charset});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V",
                (java.io.PrintStream) null,
                new Object[]{charset});

        return new java.io.PrintStream(file, charset);
    }

    /**
     * The name is passed through as given, so a relative path resolves against the process working
     * directory when the constructor opens it.
     */
    public static java.io.PrintStream constructor(String fileName) throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/lang/String;)V", (java.io.PrintStream) null, new Object[0]);
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/lang/String;)V", (java.io.PrintStream) null, new Object[0]);
        return new java.io.PrintStream(fileName);
    }

    /**
     * Path-name twin of the File-and-charset-name overload, with the same argument array for both
     * checks and the same late failure for an unsupported name.
     */
    public static java.io.PrintStream constructor(String fileName, String csn)
            throws FileNotFoundException, UnsupportedEncodingException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.PrintStream) null,
                new Object[]{csn});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.PrintStream) null,
                new Object[]{csn});

        return new java.io.PrintStream(fileName, csn);
    }

    /**
     * Path-name twin of the File-and-Charset overload; the Charset object is the sole argument
     * handed to both checks.
     */
    public static java.io.PrintStream constructor(String fileName, Charset charset)
            throws IOException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintStream.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V",
                (java.io.PrintStream) null,
                new Object[]{charset});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintStream.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V",
                (java.io.PrintStream) null,
                new Object[]{charset});

        return new java.io.PrintStream(fileName, charset);
    }
}
