/*
 * Builds MethodReference keys with slash-separated internal class names, so they match the owner
 * names ASM passes to visitors.
 */
package com.zalviren.cover.classloading.fileleaks;

import com.zalviren.cover.commons.reflect.MethodReference;

import java.util.Map;
import java.util.Set;

/**
 * Helpers for registering tracked methods by owner class, name and
 * descriptor.
 * 
 */
public final class FileLeaksRegistry {

    /**
     * put replaces any existing entry with the same key, and the owner class is stored as the
     * value.
     */
    public static void registerMethod(
        Map<MethodReference, Class<?>> methods,
        Class<?> owner,
        String name,
        String descriptor) {
        methods.put(
            new MethodReference(
                owner.getName().replace('.', '/'),
                name,
                descriptor),
            owner);
    }

    /**
     * A duplicate reference leaves the set unchanged.
     */
    public static void registerMethod(
        Set<MethodReference> methods,
        Class<?> owner,
        String name,
        String descriptor) {
        methods.add(
            new MethodReference(
                owner.getName().replace('.', '/'),
                name,
                descriptor));
    }
}
