/*
 * Replaces the five java.io.FileOutputStream constructors with static factory methods. Each
 * reports the construction to checkFileCreate and then checkFileWrite in the defender Runtime,
 * then builds and returns the stream. The receiver is a null cast to FileOutputStream because no
 * stream exists while the checks run, and the key names the constructor as <init> with a void
 * descriptor. The target file, name or descriptor is left out of every argument array; only
 * append, where present, is passed, boxed to Boolean.
 */
package com.zalviren.cover.wrappers.java.io;

/**
 * Wrapper for FileOutputStream.
 *
 * <br>This wrapper wraps the following methods:
 * <li><pre>
 * public FileOutputStream(final File file)
 * public FileOutputStream(final File file, final boolean append)
 * public FileOutputStream(final FileDescriptor fdObj)
 * public FileOutputStream(final String name)
 * public FileOutputStream(final String name, final boolean append)
 * </pre></li>
 *
 */
public class FileOutputStream {

    /**
     * {@see java.io.FileOutputStream#FileOutputStream(java.io.File)}.
     * <br/><code>(Ljava/io/File;)Ljava/io/FileOutputStream;</code>
     */
    public static java.io.FileOutputStream constructor(java.io.File file) throws java.io.FileNotFoundException {
        // Empty array: the check gets the key and the null receiver, with nothing identifying the
        // file.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileOutputStream.<init>:(Ljava/io/File;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileOutputStream.<init>:(Ljava/io/File;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        // FileNotFoundException from the constructor propagates; it can only arise after both
        // checks have returned.
        return new java.io.FileOutputStream(file);
    }

    /**
     * {@see java.io.FileOutputStream#FileOutputStream(java.io.File, boolean)}.
     * <br/><code>(Ljava/io/File;Z)Ljava/io/FileOutputStream;</code>
     */
    public static java.io.FileOutputStream constructor(java.io.File file, boolean append) throws java.io.FileNotFoundException {
        // append is boxed; true and false reach the same checks with the same key.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileOutputStream.<init>:(Ljava/io/File;Z)V", (java.io.FileOutputStream)null, new Object[] {
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileOutputStream.<init>:(Ljava/io/File;Z)V", (java.io.FileOutputStream)null, new Object[] {
            append,
        });
        return new java.io.FileOutputStream(file, append);
    }

    /**
     * {@see java.io.FileOutputStream#FileOutputStream(java.io.FileDescriptor)}.
     * <br/><code>(Ljava/io/FileDescriptor;)Ljava/io/FileOutputStream;</code>
     */
    public static java.io.FileOutputStream constructor(java.io.FileDescriptor fdObj) {
        // Wrapping an already open descriptor is checked the same way as opening a path, although
        // the constructor declares no checked exception.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileOutputStream.<init>:(Ljava/io/FileDescriptor;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileOutputStream.<init>:(Ljava/io/FileDescriptor;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        return new java.io.FileOutputStream(fdObj);
    }

    /**
     * {@see java.io.FileOutputStream#FileOutputStream(java.lang.String)}.
     * <br/><code>(Ljava/lang/String;)Ljava/io/FileOutputStream;</code>
     */
    public static java.io.FileOutputStream constructor(String name) throws java.io.FileNotFoundException {
        // The String overloads use their own keys, so the checks can tell a name-based open from a
        // File-based one.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileOutputStream.<init>:(Ljava/lang/String;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileOutputStream.<init>:(Ljava/lang/String;)V", (java.io.FileOutputStream)null, new Object[] {
        });
        return new java.io.FileOutputStream(name);
    }

    /**
     * {@see java.io.FileOutputStream#FileOutputStream(java.lang.String, boolean)}.
     * <br/><code>(Ljava/lang/String;Z)Ljava/io/FileOutputStream;</code>
     */
    public static java.io.FileOutputStream constructor(String name, boolean append) throws java.io.FileNotFoundException {
        // Array holds only append; name reaches just the real constructor.
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate("java.io.FileOutputStream.<init>:(Ljava/lang/String;Z)V", (java.io.FileOutputStream)null, new Object[] {
            append,
        });
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite("java.io.FileOutputStream.<init>:(Ljava/lang/String;Z)V", (java.io.FileOutputStream)null, new Object[] {
            append,
        });
        return new java.io.FileOutputStream(name, append);
    }
}
