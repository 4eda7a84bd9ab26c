/*
 * Wraps the three javax.management.loading.PrivateMLet constructors in the same pattern as the
 * MLet wrappers: file-create, file-write and then file-delete checks run before the object is
 * built and returned. Each key joins the class name, "<init>" and the constructor's JVM
 * descriptor, and because no instance exists yet the receiver passed to each check is a typed
 * null. An exception from any check stops the method before construction.
 */
package com.zalviren.cover.wrappers.javax.management.loading;

import com.zalviren.cover.agent.defender.Runtime;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

public class PrivateMLet {
  /**
   * Wraps the four-parameter constructor; parent, factory and the boxed delegation flag form the
   * check argument array.
   */
  public static javax.management.loading.PrivateMLet constructor(
      URL[] urls,
      ClassLoader parent,
      URLStreamHandlerFactory factory,
      boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, factory, delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, factory, delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, factory, delegateToParent});
    // Runs only after all three checks have returned, and it passes the caller's arguments through
    // unchanged.
    return new javax.management.loading.PrivateMLet(
        urls, parent, factory, delegateToParent);
  }

  /**
   * Wraps PrivateMLet(URL[], ClassLoader, boolean); the descriptor ends in "Z)V" for the boolean
   * flag and the void constructor return.
   */
  public static javax.management.loading.PrivateMLet constructor(
      URL[] urls, ClassLoader parent, boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {parent, delegateToParent});
    return new javax.management.loading.PrivateMLet(urls, parent, delegateToParent);
  }

  /**
   * Wraps PrivateMLet(URL[], boolean), and the boxed flag is the only check argument.
   */
  public static javax.management.loading.PrivateMLet constructor(
      URL[] urls, boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.PrivateMLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.PrivateMLet) null,
        new Object[] {delegateToParent});
    return new javax.management.loading.PrivateMLet(urls, delegateToParent);
  }
}
