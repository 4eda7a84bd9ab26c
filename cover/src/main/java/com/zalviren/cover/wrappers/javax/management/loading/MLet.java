/*
 * Each static method stands in for one javax.management.loading.MLet constructor: it runs the
 * Runtime file-create, file-write and file-delete checks in that order, then builds the MLet from
 * the same arguments and returns it. Each check gets a key made of the class name, "<init>" and
 * the JVM descriptor of the wrapped constructor, so every overload reports a different key. No
 * instance exists before construction, so the receiver passed to every check is a typed null. The
 * constructor call comes last, so an exception thrown by any check means no MLet is built.
 */
package com.zalviren.cover.wrappers.javax.management.loading;

import com.zalviren.cover.agent.defender.Runtime;
import java.net.URL;
import java.net.URLStreamHandlerFactory;

public class MLet {
  /**
   * Wraps the no-argument constructor, and with no parameters the argument array given to each
   * check is empty.
   */
  public static javax.management.loading.MLet constructor() {
    // In the key, "()V" is the JVM descriptor for no parameters and a void return, which is the
    // shape every constructor descriptor ends with.
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:()V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:()V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:()V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    // Reached only when all three checks return normally, because an exception from any of them
    // leaves the method before this point.
    return new javax.management.loading.MLet();
  }

  /**
   * Wraps MLet(URL[]); the check arrays are empty here as well, so the descriptor
   * "([Ljava/net/URL;)V" is what tells this call apart from the no-argument one.
   */
  public static javax.management.loading.MLet constructor(URL[] urls) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;)V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;)V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;)V",
        (javax.management.loading.MLet) null,
        new Object[0]);
    return new javax.management.loading.MLet(urls);
  }

  /**
   * Wraps MLet(URL[], ClassLoader); the parent loader is the single element of each check's
   * argument array.
   */
  public static javax.management.loading.MLet constructor(
      URL[] urls, ClassLoader parent) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent});
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent});
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent});
    return new javax.management.loading.MLet(urls, parent);
  }

  /**
   * Wraps the three-parameter form, and parent and factory go into the check arrays in parameter
   * order.
   */
  public static javax.management.loading.MLet constructor(
      URL[] urls,
      ClassLoader parent,
      URLStreamHandlerFactory factory) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory});
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory});
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory});
    return new javax.management.loading.MLet(urls, parent, factory);
  }

  /**
   * Wraps the four-parameter form; delegateToParent is autoboxed to a Boolean when it is placed in
   * the Object[] for the checks.
   */
  public static javax.management.loading.MLet constructor(
      URL[] urls,
      ClassLoader parent,
      URLStreamHandlerFactory factory,
      boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory, delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory, delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Ljava/net/URLStreamHandlerFactory;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, factory, delegateToParent});
    // The arguments are passed on unchanged, so the returned MLet is built exactly as a direct
    // constructor call would build it.
    return new javax.management.loading.MLet(urls, parent, factory, delegateToParent);
  }

  /**
   * Wraps MLet(URL[], ClassLoader, boolean); the trailing "Z" in its descriptor is the boolean
   * delegation flag.
   */
  public static javax.management.loading.MLet constructor(
      URL[] urls, ClassLoader parent, boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Ljava/lang/ClassLoader;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {parent, delegateToParent});
    return new javax.management.loading.MLet(urls, parent, delegateToParent);
  }

  /**
   * Wraps MLet(URL[], boolean); only the boxed delegation flag goes to the checks, and the
   * descriptor "([Ljava/net/URL;Z)V" separates it from the form that also takes a loader.
   */
  public static javax.management.loading.MLet constructor(URL[] urls, boolean delegateToParent) {
    Runtime.checkFileCreate(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {delegateToParent});
    Runtime.checkFileWrite(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {delegateToParent});
    Runtime.checkFileDelete(
        "javax.management.loading.MLet.<init>:([Ljava/net/URL;Z)V",
        (javax.management.loading.MLet) null,
        new Object[] {delegateToParent});
    return new javax.management.loading.MLet(urls, delegateToParent);
  }
}
