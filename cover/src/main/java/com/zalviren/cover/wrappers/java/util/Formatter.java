package com.zalviren.cover.wrappers.java.util;

import com.zalviren.cover.agent.defender.Runtime;

/**
 * Wrapper class for Formatter
 */
public class Formatter {

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File)
     */
    public static java.util.Formatter constructor(java.io.File p0) throws java.io.FileNotFoundException {
        // Two checks run in a fixed order, create and then write, and both run before the
        // constructor. Opening a Formatter on a file creates it or truncates it, so if either
        // check throws, the file on disk is left untouched. The file p0 itself is not placed in
        // either parameter array.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;)V",   /* $METHOD_ID */
                                     null,                                        /* $INSTANCE */
                                     new Object[] {});                            /* $PARAMETERS */
        // This uses the same method ID as the create check, so both calls name the one wrapped
        // constructor.
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;)V",   /* $METHOD_ID */
                                    null,                                        /* $INSTANCE */
                                    new Object[] {});                            /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, String)
     */
    public static java.util.Formatter constructor(java.io.File p0,    java.lang.String p1) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // The charset name p1 is passed to both checks. An unknown name fails only inside the
        // constructor, with UnsupportedEncodingException, after both checks have already run.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                                           /* $INSTANCE */
                                     new Object[] {p1});                                             /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                                           /* $INSTANCE */
                                    new Object[] {p1});                                             /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, String, Locale)
     */
    public static java.util.Formatter constructor(java.io.File p0,    java.lang.String p1,    java.util.Locale p2) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // Each check builds its own new array holding p1 and p2, so neither call shares an array
        // with the other.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                             /* $INSTANCE */
                                     new Object[] {p1, p2});                                                           /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                             /* $INSTANCE */
                                    new Object[] {p1, p2});                                                           /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1, p2);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, Charset, Locale)
     */
    public static java.util.Formatter constructor(java.io.File p0,    java.nio.charset.Charset p1,    java.util.Locale p2) throws java.io.IOException {
        // This overload declares IOException instead of the narrower exceptions, matching the
        // wrapped constructor that takes a Charset object rather than a name.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                     /* $INSTANCE */
                                     new Object[] {p1, p2});                                                                   /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                     /* $INSTANCE */
                                    new Object[] {p1, p2});                                                                   /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1, p2);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String)
     */
    public static java.util.Formatter constructor(java.lang.String p0) throws java.io.FileNotFoundException {
        // A String path goes through the same two checks in the same order as a File. The path p0
        // is not passed to either check.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                             /* $INSTANCE */
                                     new Object[] {});                                 /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                             /* $INSTANCE */
                                    new Object[] {});                                 /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, String)
     */
    public static java.util.Formatter constructor(java.lang.String p0,    java.lang.String p1) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // Method IDs differ between overloads only in their parameter list, for example
        // "(Ljava/lang/String;Ljava/lang/String;)V" for a path plus a charset name.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                                              /* $INSTANCE */
                                     new Object[] {p1});                                                /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                                              /* $INSTANCE */
                                    new Object[] {p1});                                                /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, String, Locale)
     */
    public static java.util.Formatter constructor(java.lang.String p0,    java.lang.String p1,    java.util.Locale p2) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                /* $INSTANCE */
                                     new Object[] {p1, p2});                                                              /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                /* $INSTANCE */
                                    new Object[] {p1, p2});                                                              /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1, p2);
        return result;
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, Charset, Locale)
     */
    public static java.util.Formatter constructor(java.lang.String p0,    java.nio.charset.Charset p1,    java.util.Locale p2) throws java.io.IOException {
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                        /* $INSTANCE */
                                     new Object[] {p1, p2});                                                                      /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                        /* $INSTANCE */
                                    new Object[] {p1, p2});                                                                      /* $PARAMETERS */
        java.util.Formatter result = new java.util.Formatter(p0, p1, p2);
        return result;
    }
}
