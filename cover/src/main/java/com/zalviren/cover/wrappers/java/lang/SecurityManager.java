/*
 * Wrappers for java.lang.SecurityManager check methods that put a defender Runtime check in front
 * of the manager's own check. Each forwards the SecurityManager instance and the original
 * arguments, boxed into an Object array, along with a descriptor for the wrapped method. It then
 * calls the same method on that instance. An operation must therefore get past the defender check
 * before the installed manager is consulted at all.
 */
package com.zalviren.cover.wrappers.java.lang;

import java.io.FileDescriptor;
import java.net.InetAddress;

@SuppressWarnings("unused")
public class SecurityManager {

    /**
     * Host and port go to the defender as separate array elements, with the int port boxed to
     * Integer.
     */
    public static void checkAccept(java.lang.SecurityManager instance, String host, int port) {
        com.zalviren.cover.agent.defender.Runtime.checkAccept(
                "java.lang.SecurityManager.checkAccept:(Ljava/lang/String;I)V",
                instance, new Object[]{host, port});
        instance.checkAccept(host, port);
    }

    /**
     * The path string is the single argument, and the delete check here is the only one in these
     * wrappers that is not a create or write check.
     */
    public static void checkDelete(java.lang.SecurityManager instance, String file) {
        com.zalviren.cover.agent.defender.Runtime.checkFileDelete(
                "java.lang.SecurityManager.checkDelete:(Ljava/lang/String;)V",
                instance, new Object[]{file});
        instance.checkDelete(file);
    }

    /**
     * The manager's checkExit also goes through the defender's exit check, the same one used by
     * the Runtime and System exit wrappers.
     */
    public static void checkExit(java.lang.SecurityManager instance, int status) {
        com.zalviren.cover.agent.defender.Runtime.checkExit(
                "java.lang.SecurityManager.checkExit:(I)V",
                instance, new Object[]{status});
        instance.checkExit(status);
    }

    public static void checkListen(java.lang.SecurityManager instance, int port) {
        com.zalviren.cover.agent.defender.Runtime.checkSocketListen(
                "java.lang.SecurityManager.checkListen:(I)V",
                instance, new Object[]{port});
        instance.checkListen(port);
    }

    /**
     * The single-address overload carries only the address, while the overload below adds the TTL.
     */
    public static void checkMulticast(java.lang.SecurityManager instance, InetAddress maddr) {
        com.zalviren.cover.agent.defender.Runtime.checkMulticast(
                "java.lang.SecurityManager.checkMulticast:(Ljava/net/InetAddress;)V",
                instance, new Object[]{maddr});
        instance.checkMulticast(maddr);
    }

    /**
     * The byte TTL is boxed to Byte in the argument array, so a check can tell this overload apart
     * by descriptor and by array length.
     */
    public static void checkMulticast(java.lang.SecurityManager instance, InetAddress maddr, byte ttl) {
        com.zalviren.cover.agent.defender.Runtime.checkMulticast(
                "java.lang.SecurityManager.checkMulticast:(Ljava/net/InetAddress;B)V",
                instance, new Object[]{maddr, ttl});
        instance.checkMulticast(maddr, ttl);
    }

    /**
     * A write to a FileDescriptor is treated like opening a file for writing, so both the create
     * check and the write check run before the manager's own check.
     */
    public static void checkWrite(java.lang.SecurityManager instance, FileDescriptor fd) {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.lang.SecurityManager.checkWrite:(Ljava/io/FileDescriptor;)V",
                instance, new Object[]{fd});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.lang.SecurityManager.checkWrite:(Ljava/io/FileDescriptor;)V",
                instance, new Object[]{fd});
        instance.checkWrite(fd);
    }

    /**
     * The path-string form runs the same create-then-write pair, with the file name as the
     * argument for both.
     */
    public static void checkWrite(java.lang.SecurityManager instance, String file) {
        com.zalviren.cover.agent.defender.Runtime.checkFileCreate(
                "java.lang.SecurityManager.checkWrite:(Ljava/lang/String;)V",
                instance, new Object[]{file});
        com.zalviren.cover.agent.defender.Runtime.checkFileWrite(
                "java.lang.SecurityManager.checkWrite:(Ljava/lang/String;)V",
                instance, new Object[]{file});
        instance.checkWrite(file);
    }
}
