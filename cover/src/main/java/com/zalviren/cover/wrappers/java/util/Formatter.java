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
    public static java.util.Formatter constructor(java.io.File file) throws java.io.FileNotFoundException {
        // Two checks run in a fixed order, create and then write, and both run before the
        // constructor. Opening a Formatter on a file creates it or truncates it, so if either
        // check throws, the file on disk is left untouched. The file itself is not placed in either
        // parameter array.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;)V",   /* $METHOD_ID */
                                     null,                                        /* $INSTANCE */
                                     new Object[] {});                            /* $PARAMETERS */
        // This uses the same method ID as the create check, so both calls name the one wrapped
        // constructor.
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;)V",   /* $METHOD_ID */
                                    null,                                        /* $INSTANCE */
                                    new Object[] {});                            /* $PARAMETERS */
        return new java.util.Formatter(file);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, String)
     */
    public static java.util.Formatter constructor(java.io.File file,    java.lang.String charsetName) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // The charset name is passed to both checks. An unknown name fails only inside the
        // constructor, with UnsupportedEncodingException, after both checks have already run.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                                           /* $INSTANCE */
                                     new Object[] {charsetName});                                    /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                                           /* $INSTANCE */
                                    new Object[] {charsetName});                                    /* $PARAMETERS */
        return new java.util.Formatter(file, charsetName);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, String, Locale)
     */
    public static java.util.Formatter constructor(java.io.File file,    java.lang.String charsetName,    java.util.Locale locale) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // Each check builds its own new array holding charsetName and locale, so neither call shares
        // an array with the other.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                             /* $INSTANCE */
                                     new Object[] {charsetName, locale});                                              /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                             /* $INSTANCE */
                                    new Object[] {charsetName, locale});                                              /* $PARAMETERS */
        return new java.util.Formatter(file, charsetName, locale);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(File, Charset, Locale)
     */
    public static java.util.Formatter constructor(java.io.File file,    java.nio.charset.Charset charset,    java.util.Locale locale) throws java.io.IOException {
        // This overload declares IOException instead of the narrower exceptions, matching the
        // wrapped constructor that takes a Charset object rather than a name.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                     /* $INSTANCE */
                                     new Object[] {charset, locale});                                                          /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                     /* $INSTANCE */
                                    new Object[] {charset, locale});                                                          /* $PARAMETERS */
        return new java.util.Formatter(file, charset, locale);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String)
     */
    public static java.util.Formatter constructor(java.lang.String fileName) throws java.io.FileNotFoundException {
        // A String path goes through the same two checks in the same order as a File. The path is
        // not passed to either check.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                             /* $INSTANCE */
                                     new Object[] {});                                 /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                             /* $INSTANCE */
                                    new Object[] {});                                 /* $PARAMETERS */
        return new java.util.Formatter(fileName);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, String)
     */
    public static java.util.Formatter constructor(java.lang.String fileName,    java.lang.String charsetName) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        // Method IDs differ between overloads only in their parameter list, for example
        // "(Ljava/lang/String;Ljava/lang/String;)V" for a path plus a charset name.
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",   /* $METHOD_ID */
                                     null,                                                              /* $INSTANCE */
                                     new Object[] {charsetName});                                       /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;)V",   /* $METHOD_ID */
                                    null,                                                              /* $INSTANCE */
                                    new Object[] {charsetName});                                       /* $PARAMETERS */
        return new java.util.Formatter(fileName, charsetName);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, String, Locale)
     */
    public static java.util.Formatter constructor(java.lang.String fileName,    java.lang.String charsetName,    java.util.Locale locale) throws java.io.FileNotFoundException, java.io.UnsupportedEncodingException {
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                /* $INSTANCE */
                                     new Object[] {charsetName, locale});                                                 /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/lang/String;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                /* $INSTANCE */
                                    new Object[] {charsetName, locale});                                                 /* $PARAMETERS */
        return new java.util.Formatter(fileName, charsetName, locale);
    }

    /**
     * Wrapper for constructor Formatter
     * Original method signature : Formatter(String, Charset, Locale)
     */
    public static java.util.Formatter constructor(java.lang.String fileName,    java.nio.charset.Charset charset,    java.util.Locale locale) throws java.io.IOException {
        Runtime.checkFileCreate("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                     null,                                                                                        /* $INSTANCE */
                                     new Object[] {charset, locale});                                                             /* $PARAMETERS */
        Runtime.checkFileWrite("java.util.Formatter.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;Ljava/util/Locale;)V",   /* $METHOD_ID */
                                    null,                                                                                        /* $INSTANCE */
                                    new Object[] {charset, locale});                                                             /* $PARAMETERS */
        return new java.util.Formatter(fileName, charset, locale);
    }
}
