/*
 * Replaces the nine java.io.FileWriter constructors with static factory methods, covering File,
 * String and FileDescriptor targets with an optional Charset and append flag. Each method reports
 * to checkFileCreate and then checkFileWrite in the defender Runtime, using a null receiver cast
 * to FileWriter and a key that names <init> with the constructor's JVM descriptor. Only afterwards
 * does it construct the writer. The argument array lists charset and then append when the overload
 * has them and leaves out the target itself, so overloads are told apart by the key. An exception
 * from either check propagates before any writer is created.
 */
package com.zalviren.cover.wrappers.java.io;

/**
 * Wrapper for FileWriter.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public FileWriter(final File file)
 * public FileWriter(final File file, final Charset charset)
 * public FileWriter(final File file, final Charset charset, final boolean append)
 * public FileWriter(final File file, final boolean append)
 * public FileWriter(final FileDescriptor fd)
 * public FileWriter(final String fileName)
 * public FileWriter(final String fileName, final Charset charset)
 * public FileWriter(final String fileName, final Charset charset, final boolean append)
 * public FileWriter(final String fileName, final boolean append)
 * </pre></li>
 *
 */
public class FileWriter {

    /**
     * {@see java.io.FileWriter#FileWriter(java.io.File)}.
     * <br/><code>(Ljava/io/File;)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(java.io.File file) throws java.io.IOException {
        // Single-argument File form: the array is empty, so only the key and null receiver reach
        // the check.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/io/File;)V", (java.io.FileWriter)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/io/File;)V", (java.io.FileWriter)null, new Object[] {
        });
        // IOException from opening the file propagates unchanged to the caller.
        return new java.io.FileWriter(file);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.io.File, java.nio.charset.Charset)}.
     * <br/><code>(Ljava/io/File;Ljava/nio/charset/Charset;)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(java.io.File file, java.nio.charset.Charset charset) throws java.io.IOException {
        // charset goes into the array as given, so the check receives the Charset object itself.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V", (java.io.FileWriter)null, new Object[] {
            charset,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V", (java.io.FileWriter)null, new Object[] {
            charset,
        });
        return new java.io.FileWriter(file, charset);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.io.File, java.nio.charset.Charset, boolean)}.
     * <br/><code>(Ljava/io/File;Ljava/nio/charset/Charset;Z)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(java.io.File file, java.nio.charset.Charset charset, boolean append) throws java.io.IOException {
        // Three-argument File form: array order is charset then append, boxed to Boolean, matching
        // the constructor's parameter order after the file.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Z)V", (java.io.FileWriter)null, new Object[] {
            charset,
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Z)V", (java.io.FileWriter)null, new Object[] {
            charset,
            append,
        });
        return new java.io.FileWriter(file, charset, append);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.io.File, boolean)}.
     * <br/><code>(Ljava/io/File;Z)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(java.io.File file, boolean append) throws java.io.IOException {
        // No charset in this overload, so append is the only element and sits at index 0, not
        // index 1 as in the charset form.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/io/File;Z)V", (java.io.FileWriter)null, new Object[] {
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/io/File;Z)V", (java.io.FileWriter)null, new Object[] {
            append,
        });
        return new java.io.FileWriter(file, append);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.io.FileDescriptor)}.
     * <br/><code>(Ljava/io/FileDescriptor;)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(java.io.FileDescriptor fd) {
        // The FileDescriptor form passes nothing but the key and null receiver; the constructor
        // declares no checked exception, so neither does this method.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/io/FileDescriptor;)V", (java.io.FileWriter)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/io/FileDescriptor;)V", (java.io.FileWriter)null, new Object[] {
        });
        return new java.io.FileWriter(fd);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.lang.String)}.
     * <br/><code>(Ljava/lang/String;)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(String fileName) throws java.io.IOException {
        // The String name form uses its own key, distinct from the File form, with an empty array.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/lang/String;)V", (java.io.FileWriter)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/lang/String;)V", (java.io.FileWriter)null, new Object[] {
        });
        return new java.io.FileWriter(fileName);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.lang.String, java.nio.charset.Charset)}.
     * <br/><code>(Ljava/lang/String;Ljava/nio/charset/Charset;)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(String fileName, java.nio.charset.Charset charset) throws java.io.IOException {
        // charset is the only element; fileName goes only to the real constructor.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V", (java.io.FileWriter)null, new Object[] {
            charset,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V", (java.io.FileWriter)null, new Object[] {
            charset,
        });
        return new java.io.FileWriter(fileName, charset);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.lang.String, java.nio.charset.Charset, boolean)}.
     * <br/><code>(Ljava/lang/String;Ljava/nio/charset/Charset;Z)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(String fileName, java.nio.charset.Charset charset, boolean append) throws java.io.IOException {
        // Same layout as the three-argument File form: charset at index 0, append at index 1.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Z)V", (java.io.FileWriter)null, new Object[] {
            charset,
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Z)V", (java.io.FileWriter)null, new Object[] {
            charset,
            append,
        });
        return new java.io.FileWriter(fileName, charset, append);
    }

    /**
     * {@see java.io.FileWriter#FileWriter(java.lang.String, boolean)}.
     * <br/><code>(Ljava/lang/String;Z)Ljava/io/FileWriter;</code>
     */
    public static java.io.FileWriter constructor(String fileName, boolean append) throws java.io.IOException {
        // append alone, boxed, at index 0.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileWriter.<init>:(Ljava/lang/String;Z)V", (java.io.FileWriter)null, new Object[] {
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileWriter.<init>:(Ljava/lang/String;Z)V", (java.io.FileWriter)null, new Object[] {
            append,
        });
        // The new writer is returned directly; these static wrappers keep no reference to it.
        return new java.io.FileWriter(fileName, append);
    }
}
