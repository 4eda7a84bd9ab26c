package com.zalviren.cover.wrappers.javax.management.loading;

import com.zalviren.cover.agent.defender.Runtime;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

/**
 * Same shape as the MLet wrappers, covering the three PrivateMLet constructors. The file create,
 * write and delete checks run first, and the constructor runs only if all three return.
 */
public class PrivateMLet {
  public static javax.management.loading.PrivateMLet constructor(
      URL[] paramArrayOfURL,
      ClassLoader paramClassLoader,
      URLStreamHandlerFactory paramURLStreamHandlerFactory,
      boolean paramBoolean) {
    // This descriptor and the cast on the null receiver name PrivateMLet, not MLet. Reusing an
    // MLet wrapper means changing both.
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramURLStreamHandlerFactory, paramBoolean});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramURLStreamHandlerFactory, paramBoolean});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramURLStreamHandlerFactory, paramBoolean});
    return new javax.management.loading.PrivateMLet(
        paramArrayOfURL, paramClassLoader, paramURLStreamHandlerFactory, paramBoolean);
  }

  public static javax.management.loading.PrivateMLet constructor(
      URL[] paramArrayOfURL, ClassLoader paramClassLoader, boolean paramBoolean) {
    // The reported arguments are the loader and the boxed flag. The URL array is left out, as in
    // every overload here.
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramBoolean});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramBoolean});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramClassLoader, paramBoolean});
    return new javax.management.loading.PrivateMLet(paramArrayOfURL, paramClassLoader, paramBoolean);
  }

  public static javax.management.loading.PrivateMLet constructor(
      URL[] paramArrayOfURL, boolean paramBoolean) {
    // Only the boxed flag is reported for this overload.
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramBoolean});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramBoolean});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {paramBoolean});
    return new javax.management.loading.PrivateMLet(paramArrayOfURL, paramBoolean);
  }
}
