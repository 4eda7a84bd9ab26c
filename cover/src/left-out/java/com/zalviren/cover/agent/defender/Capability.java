/*
 * Defines the kinds of guarded operation, each pairing a dotted name, which is what toString
 * returns and what the defender properties list, with a readable default reason. getCapability
 * turns a dotted name back into its constant.
 */
package com.zalviren.cover.agent.defender;

import java.util.Locale;

/**
 * Declaration order sets the ordinals, and Runtime sorts a method's capabilities by them, so
 * reordering constants changes the order in which policies are consulted.
 */
public enum Capability {

    SYSTEM_EXIT("system.exit", "exiting the JVM"),

    SYSTEM_EXEC("system.exec", "executing a command"),

    SYSTEM_PRINT_JOB_ACCESS("system.print.job.access", "printing"),

    SYSTEM_LINK("system.link", "linking a library"),
    
    NETWORK_SOCKET_ACCEPT("network.socket.accept", "accepting network connections"),

    FILE_WRITE("file.write", "writing"),

    FILE_DELETE("file.delete", "deleting"),

    NETWORK_SOCKET_CONNECT("network.socket.connect", "connecting to a socket"),

    NETWORK_SOCKET_LISTEN("network.socket.listen", "listening for a connection"),

    NETWORK_MULTICAST("network.multicast", "creating, leaving, or joining a multicast group"),

    NETWORK_SOCKET_WRITE("network.socket.write", "writing to a socket"),

    UNSAFE_CALL("unsafe.call", "calling sun.misc.Unsafe methods"),

    MBEAN_CALL("mbean.call", "requesting MBeanPermission permission");

    private final String capability;
    private final String defaultReason;

    Capability(String capability, String defaultReason) {
        this.capability = capability;
        this.defaultReason = defaultReason;
    }

    /** Maps a dotted name such as "system.exit" to its constant. */
    public static Capability getCapability(String name) {
        // Dots become underscores and the result is upper-cased with Locale.ROOT, so
        // "network.socket.accept" gives NETWORK_SOCKET_ACCEPT under any default locale; a name
        // with no matching constant makes valueOf throw IllegalArgumentException.
        return Capability.valueOf(name.replace(".", "_").toUpperCase(Locale.ROOT));
    }

    /**
     * The default reason, used when there isn't a more specific reason for the user action.
     *
     * @return the default reason
     */
    public final String getDefaultReason() {
        return defaultReason;
    }

    @Override
    public final String toString() {
        return capability;
    }

}
