/*
 * Static replacements for the java.util.zip.ZipFile constructors. Each one calls
 * Runtime.checkFileDelete with the overload's descriptor and a null target before building the
 * real ZipFile. Every overload runs only this one check, with no create or write check, whatever
 * mode or charset is given.
 */
package com.zalviren.cover.wrappers.java.util.zip;

public class ZipFile{
	
	
	public static java.util.zip.ZipFile constructor(java.io.File file) throws java.util.zip.ZipException, java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/io/File;)V", (java.util.zip.ZipFile) null, new Object[0]);
		return new java.util.zip.ZipFile(file);
	}
	
	/**
	 * mode is boxed into an Integer unchanged, so the check receives the raw flag value. For
	 * example, the bitwise OR of ZipFile.OPEN_READ and ZipFile.OPEN_DELETE arrives as one Integer.
	 */
	public static java.util.zip.ZipFile constructor(java.io.File file, int mode) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/io/File;I)V", (java.util.zip.ZipFile) null, new Object[]{mode});
		return new java.util.zip.ZipFile(file, mode);
	}
	
	/**
	 * The array order is mode and then charset, and file is not included.
	 */
	public static java.util.zip.ZipFile constructor(java.io.File file, int mode, java.nio.charset.Charset charset) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/io/File;ILjava/nio/charset/Charset;)V", (java.util.zip.ZipFile) null, new Object[]{mode, charset});
		return new java.util.zip.ZipFile(file, mode, charset);
	}
		
	public static java.util.zip.ZipFile constructor(java.io.File file, java.nio.charset.Charset charset) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/io/File;Ljava/nio/charset/Charset;)V", (java.util.zip.ZipFile) null, new Object[]{charset});
		return new java.util.zip.ZipFile(file, charset);
	}
	
	/**
	 * The String-name overloads follow the File ones; here the array is empty because name is left
	 * out.
	 */
	public static java.util.zip.ZipFile constructor(java.lang.String name) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/lang/String;)V", (java.util.zip.ZipFile) null, new Object[0]);
		return new java.util.zip.ZipFile(name);
	}
	
	public static java.util.zip.ZipFile constructor(java.lang.String name, java.nio.charset.Charset charset) throws java.io.IOException{
		com.zalviren.cover.agent.defender.Runtime.checkFileDelete("java.util.zip.ZipFile.<init>:(Ljava/lang/String;Ljava/nio/charset/Charset;)V", (java.util.zip.ZipFile) null, new Object[]{charset});
		return new java.util.zip.ZipFile(name, charset);
	}
}
