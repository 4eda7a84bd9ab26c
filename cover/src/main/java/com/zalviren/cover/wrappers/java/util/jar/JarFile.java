package com.zalviren.cover.wrappers.java.util.jar;

import com.zalviren.cover.agent.defender.Runtime;

/**
 * Static wrappers for the JarFile constructors. Each one runs a single check and then opens the
 * archive.
 */
public class JarFile {

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(File)
     */
    public static java.util.jar.JarFile constructor(java.io.File file) throws java.io.IOException {
        // The check runs before the archive is opened and read, so if it throws, no file handle is
        // created. Every overload in this class uses this same checkFileDelete call.
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/io/File;)V",   /* $METHOD_ID */
                                     null,                                           /* $INSTANCE */
                                     new Object[] {});                               /* $PARAMETERS */
        return new java.util.jar.JarFile(file);
    }

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(File, boolean)
     */
    public static java.util.jar.JarFile constructor(java.io.File file,    boolean verify) throws java.io.IOException {
        // The verify flag is boxed to Boolean in the parameter array, and the file is not included.
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/io/File;Z)V",   /* $METHOD_ID */
                                     null,                                              /* $INSTANCE */
                                     new Object[] {verify});                            /* $PARAMETERS */
        return new java.util.jar.JarFile(file, verify);
    }

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(File, boolean, int)
     */
    public static java.util.jar.JarFile constructor(java.io.File file,    boolean verify,    int mode) throws java.io.IOException {
        // The mode is passed to the check as it stands, after the verify flag.
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/io/File;ZI)V",   /* $METHOD_ID */
                                     null,                                             /* $INSTANCE */
                                     new Object[] {verify, mode});                     /* $PARAMETERS */
        return new java.util.jar.JarFile(file, verify, mode);
    }

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(File, boolean, int, Version)
     */
    public static java.util.jar.JarFile constructor(java.io.File file,    boolean verify,    int mode,    java.lang.Runtime.Version version) throws java.io.IOException {
        // The nested class appears with a dollar sign in the method ID,
        // "Ljava/lang/Runtime$Version;". The parameter type must be written as
        // java.lang.Runtime.Version because the imported Runtime is a different class.
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/io/File;ZILjava/lang/Runtime$Version;)V",   /* $METHOD_ID */
                                     null,                                                                       /* $INSTANCE */
                                     new Object[] {verify, mode, version});                                      /* $PARAMETERS */
        return new java.util.jar.JarFile(file, verify, mode, version);
    }

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(String)
     */
    public static java.util.jar.JarFile constructor(java.lang.String name) throws java.io.IOException {
        // The String path overload runs the same check as the File overloads and likewise leaves
        // the path out of the parameter array.
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                               /* $INSTANCE */
                                     new Object[] {});                                   /* $PARAMETERS */
        return new java.util.jar.JarFile(name);
    }

    /**
     * Wrapper for constructor JarFile
     * Original method signature : JarFile(String, boolean)
     */
    public static java.util.jar.JarFile constructor(java.lang.String name,    boolean verify) throws java.io.IOException {
        Runtime.checkFileDelete("java.util.jar.JarFile.<init>:(Ljava/lang/String;Z)V",   /* $METHOD_ID */
                                     null,                                                /* $INSTANCE */
                                     new Object[] {verify});                              /* $PARAMETERS */
        return new java.util.jar.JarFile(name, verify);
    }
}
