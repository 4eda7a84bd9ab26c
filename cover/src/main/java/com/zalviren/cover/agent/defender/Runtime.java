/*
 * Sends guarded operations to per-capability policies. At class load it reads the
 * defender.properties resource and maps each method name to the capabilities listed for it, while
 * policies holds one Policy per capability, each starting as Policy.NULL until setPolicy replaces
 * it. The check overloads and track look up a method's capabilities and call each one's policy;
 * the checkX methods go straight to one fixed capability with its default reason. isClean and
 * clean run once over each distinct TrackerStore held by the current policies.
 */
package com.zalviren.cover.agent.defender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class Runtime {

    /**
     * Holds an entry for every constant from the start, and entries are only replaced, so get
     * never returns null here.
     */
    private static final EnumMap<Capability, Policy> policies = nullPolicyPerCapability();
    /**
     * Keys are method names as written in the properties file, and each list holds that method's
     * capabilities in ordinal order; it is filled only in the static block.
     */
    private static final Map<String, List<Capability>> methodCapabilities = new LinkedHashMap<>();

    public static final String DEFENDER_PROPERTIES = "defender.properties";

    static {
        // The leading slash makes the lookup absolute on the classpath. If the resource is
        // missing, the stream is null and load throws; an IOException is rethrown unchecked, so
        // either way the class fails to initialise.
        try (InputStream resourceAsStream = Runtime.class.getResourceAsStream("/" + DEFENDER_PROPERTIES)) {
            Properties p = new Properties();
            p.load(resourceAsStream);
            for (Map.Entry<Object, Object> capabilities : p.entrySet()) {
                // Each value is a comma-separated list of dotted names with no spaces;
                // "file.delete,system.exec" becomes [SYSTEM_EXEC, FILE_DELETE] after sorting,
                // since SYSTEM_EXEC is declared first. An unknown name throws and fails class
                // initialisation.
                methodCapabilities.put(
                        (String) capabilities.getKey(),
                        Arrays.stream(((String) capabilities.getValue()).split(","))
                                .map(Capability::getCapability).sorted().collect(Collectors.toList()));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static EnumMap<Capability, Policy> nullPolicyPerCapability() {
        EnumMap<Capability, Policy> result = new EnumMap<>(Capability.class);
        for (Capability capability : Capability.values()) {
            result.put(capability, Policy.NULL);
        }
        return result;
    }

    /** Sets the permissive null policy for every capability. */
    public static void makePermissive() {
        setPolicy(Policy.NULL);
    }

    public static void setPolicy(Policy policy) {
        setPolicy(policy, Capability.values());
    }

    /**
     * Only the given capabilities change; the others keep their current policy, and an empty
     * argument list changes nothing.
     */
    public static void setPolicy(Policy policy, Capability... capabilities) {
        for (Capability capability : capabilities) {
            policies.put(capability, policy);
        }
    }

    /**
     * Checks every capability mapped to the method against its policy.
     */
    public static void check(String methodName, String description, @Nullable Object instance) {
        check0(methodName, description, instance);
    }

    /**
     * Each fixed-arity overload forwards its arguments in order, so a policy receives arg1 as
     * args[0].
     */
    public static void check(String methodName, String description, @Nullable Object instance, Object arg1) {
        check0(methodName, description, instance, arg1);
    }

    public static void check(
            String methodName, String description, @Nullable Object instance, Object arg1, Object arg2) {
        check0(methodName, description, instance, arg1, arg2);
    }

    public static void check(
            String methodName, String description, @Nullable Object instance, Object arg1, Object arg2, Object arg3) {
        check0(methodName, description, instance, arg1, arg2, arg3);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6,
            Object arg7) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6,
            Object arg7,
            Object arg8) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6,
            Object arg7,
            Object arg8,
            Object arg9) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6,
            Object arg7,
            Object arg8,
            Object arg9,
            Object arg10) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
    }

    public static void check(
            String methodName,
            String description,
            @Nullable Object instance,
            Object arg1,
            Object arg2,
            Object arg3,
            Object arg4,
            Object arg5,
            Object arg6,
            Object arg7,
            Object arg8,
            Object arg9,
            Object arg10,
            Object arg11) {
        check0(methodName, description, instance, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11);
    }

    private static void check0(String methodName, String description, @Nullable Object instance, Object... args) {
        // A method name missing from the properties makes get return null and the loop throw
        // NullPointerException. Capabilities are checked in ordinal order, and if one policy's
        // check throws, the later ones are skipped and the exception reaches the caller.
        for (Capability capability : methodCapabilities.get(methodName)) {
            policies.get(capability).check(capability, methodName, description, instance, args);
        }
    }

    /**
     * The checks that the sandbox wrappers ({@code com.zalviren.cover.wrappers}) run before they
     * call the wrapped method: each asks the policy set for its capability, the one whose
     * {@link Capability#getMethodName()} it bears. The method is given as
     * {@code owner.name:descriptor}, the instance is null for static methods and constructors, and
     * the arguments are those the policy may look at.
     */
    public static void checkExit(String method, @Nullable Object instance, Object[] args) {
        check(Capability.SYSTEM_EXIT, method, instance, args);
    }

    public static void checkFileCreate(String method, @Nullable Object instance, Object[] args) {
        check(Capability.FILE_CREATE, method, instance, args);
    }

    public static void checkFileWrite(String method, @Nullable Object instance, Object[] args) {
        check(Capability.FILE_WRITE, method, instance, args);
    }

    public static void checkFileDelete(String method, @Nullable Object instance, Object[] args) {
        check(Capability.FILE_DELETE, method, instance, args);
    }

    public static void checkMulticast(String method, @Nullable Object instance, Object[] args) {
        check(Capability.NETWORK_MULTICAST, method, instance, args);
    }

    public static void checkSocketListen(String method, @Nullable Object instance, Object[] args) {
        check(Capability.NETWORK_SOCKET_LISTEN, method, instance, args);
    }

    public static void checkSocketWrite(String method, @Nullable Object instance, Object[] args) {
        check(Capability.NETWORK_SOCKET_WRITE, method, instance, args);
    }

    public static void checkAccept(String method, @Nullable Object instance, Object[] args) {
        check(Capability.NETWORK_SOCKET_ACCEPT, method, instance, args);
    }

    private static void check(
            Capability capability, String method, @Nullable Object instance, Object[] args) {
        // The caller's array is passed through as the varargs array, not wrapped, and the
        // description is the capability's default reason; checkExit(m, null, new Object[]{0})
        // gives the SYSTEM_EXIT policy "exiting the JVM" and args [0]. The properties mapping is
        // not used here.
        policies.get(capability).check(capability, method, capability.getDefaultReason(), instance, args);
    }

    public static void track(String methodName, String description, Object val) {
        // The lookup is the same as in check0, including the NullPointerException for an unmapped
        // method, and a policy set for several of the method's capabilities receives the value
        // once per capability.
        for (Capability capability : methodCapabilities.get(methodName)) {
            policies.get(capability).track(methodName, description, val);
        }
    }

    public static void isClean() {
        apply(TrackerStore::isClean);
    }

    public static void clean() {
        apply(TrackerStore::clean);
    }

    private static void apply(Consumer<TrackerStore<?>> fun) {
        // distinct compares stores with equals, so a store shared by several policies is visited
        // once; while every policy is still NULL, only TrackerStore.NULL is visited.
        policies.values().stream().map(Policy::getTrackerStore).distinct().forEach(fun);
    }

    public static Set<String> getDangerousMethods() {
        // The result is the map's live key set in insertion order, so removing from it also drops
        // that method's mapping.
        return methodCapabilities.keySet();
    }
}
