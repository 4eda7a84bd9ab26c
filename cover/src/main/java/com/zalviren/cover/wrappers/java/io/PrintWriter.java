package com.zalviren.cover.wrappers.java.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@SuppressWarnings("unused")
public class PrintWriter {

    /**
     * The receiver is a typed null since the writer is not built yet, and the empty array means
     * the checks get no arguments beyond the descriptor.
     */
    public static java.io.PrintWriter constructor(java.io.File file) throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/io/File;)V", (java.io.PrintWriter) null, new Object[0]);
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/io/File;)V", (java.io.PrintWriter) null, new Object[0]);
        return new java.io.PrintWriter(file);
    }

    /**
     * Both checks get the charset name as their sole argument. A name the JDK does not support is
     * rejected by the PrintWriter constructor with UnsupportedEncodingException, after the checks.
     */
    public static java.io.PrintWriter constructor(java.io.File file, String csn)
            throws FileNotFoundException, UnsupportedEncodingException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.PrintWriter) null,
                new Object[]{csn});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/io/File;Ljava/lang/String;)V",
                (java.io.PrintWriter) null,
                new Object[]{csn});

        return new java.io.PrintWriter(file, csn);
    }

    /**
     * Charset-object form: no lookup by name, and the broader IOException declared here matches
     * the JDK constructor being wrapped.
     */
    public static java.io.PrintWriter constructor(java.io.File file, Charset charset)
            throws IOException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V",
                (java.io.PrintWriter) null,
                new Object[]{charset});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V",
                (java.io.PrintWriter) null,
                new Object[]{charset});

        return new java.io.PrintWriter(file, charset);
    }

    /**
     * The file name reaches the constructor as given, so a relative name resolves against the
     * working directory at open time.
     */
    public static java.io.PrintWriter constructor(String fileName) throws FileNotFoundException {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;)V", (java.io.PrintWriter) null, new Object[0]);
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;)V", (java.io.PrintWriter) null, new Object[0]);
        return new java.io.PrintWriter(fileName);
    }

    /**
     * Same two checks in the same order, with the charset name as the argument, before the
     * path-name constructor runs.
     */
    public static java.io.PrintWriter constructor(String fileName, String csn)
            throws FileNotFoundException, UnsupportedEncodingException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.PrintWriter) null,
                new Object[]{csn});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",
                (java.io.PrintWriter) null,
                new Object[]{csn});

        return new java.io.PrintWriter(fileName, csn);
    }

    /**
     * Path-name form with a Charset object, which is passed as the single argument to both checks.
     */
    public static java.io.PrintWriter constructor(String fileName, Charset charset)
            throws IOException {

        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V",
                (java.io.PrintWriter) null,
                new Object[]{charset});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.io.PrintWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V",
                (java.io.PrintWriter) null,
                new Object[]{charset});

        return new java.io.PrintWriter(fileName, charset);
    }
}
