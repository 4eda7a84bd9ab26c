/*
 * Identifies a method by name and descriptor without its owning class, for use as a sort key, a
 * hash key and a filter over MethodIdentifier values. Instances come from the of factories or
 * parse, and can be turned back into a MethodIdentifier or an Executable once a class is given.
 * Equality, hashing, ordering and test all use the name plus the value
 * Utils.extractParametersDescriptor derives from the descriptor.
 */
package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Executable;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PartialMethodIdentifier implements Comparable<PartialMethodIdentifier>, Predicate<MethodIdentifier> {

    /**
     * These constants use of rather than parse because static fields initialize in order, and the
     * pattern below is still null at this point.
     */
    public static final PartialMethodIdentifier NO_PARAM_CONSTRUCTOR = of("<init>", "()V");
    public static final PartialMethodIdentifier STATIC_INIT = of("<clinit>", "()V");
    public static final PartialMethodIdentifier EQUALS = of("equals", "(Ljava/lang/Object;)Z");
    public static final PartialMethodIdentifier HASHCODE = of("hashCode", "()I");
    public static final PartialMethodIdentifier TO_STRING = of("toString", "()Ljava/lang/String;");

    public static PartialMethodIdentifier of(String methodName, String descriptor) {
        return new PartialMethodIdentifier(methodName, descriptor);
    }

    public static PartialMethodIdentifier of(Executable executable) {
        return MethodIdentifier.of(executable).toPartialMethodIdentifier();
    }

    /**
     * Group 1 is the literal <init> or a possibly empty run of word characters, and group 2 runs
     * from the opening parenthesis to the end, so "foo:(Z)I" gives name foo and descriptor (Z)I.
     */
    private static final Pattern PARTIAL_METHOD_IDENTIFIER_PATTERN = Pattern.compile("(<init>|\\w*):(\\(.*)");

    /**
     * For example <pre>"foo:(Z)I"</pre> or <pre>"&lt;init&gt;:()V"</pre>
     */
    public static PartialMethodIdentifier parse(String methodIdentifier) {
        Matcher matcher = PARTIAL_METHOD_IDENTIFIER_PATTERN.matcher(methodIdentifier);
        // matches needs the whole string to fit, so text before or after the identifier is
        // rejected.
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Can't parse partial method identifier " + methodIdentifier);
        }
        return new PartialMethodIdentifier(matcher.group(1), matcher.group(2));
    }

    public final String name;

    public final String descriptor;

    private PartialMethodIdentifier(String name, String descriptor) {
        // A null name or descriptor throws NullPointerException here.
        this.name = Objects.requireNonNull(name);
        this.descriptor = Objects.requireNonNull(descriptor);
        this.descriptorWithoutReturnType = Utils.extractParametersDescriptor(descriptor);
    }

    private final String descriptorWithoutReturnType;

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike.
        return Objects.hash(name, descriptorWithoutReturnType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PartialMethodIdentifier)) {
            return false;
        }
        PartialMethodIdentifier other = (PartialMethodIdentifier) obj;
        return Objects.equals(this.name, other.name)
            && Objects.equals(this.descriptorWithoutReturnType, other.descriptorWithoutReturnType);
    }

    @Override
    public String toString() {
        return name + descriptor;
    }

    @Override
    public int compareTo(PartialMethodIdentifier other) {
        // Compares the name first and then the derived descriptor, in line with equals.
        int cmp = name.compareTo(other.name);
        if (cmp == 0) {
            cmp = descriptorWithoutReturnType.compareTo(other.descriptorWithoutReturnType);
        }
        return cmp;
    }

    @Override
    public boolean test(MethodIdentifier method) {
        // Derives the candidate's value in the same way so both sides are compared alike, and
        // ignores the candidate's class.
        return name.equals(method.methodName)
            && descriptorWithoutReturnType.equals(Utils.extractParametersDescriptor(method.descriptor));
    }

    public MethodIdentifier toMethodIdentifier(String className) {
        return MethodIdentifier.of(className, name, descriptor);
    }

    public Executable toExecutable(Class<?> clazz) {
        // Both the class name and the loader come from clazz.
        return toMethodIdentifier(clazz.getName()).toExecutable(clazz.getClassLoader());
    }

    public boolean isConstructor() {
        return "<init>".equals(name);
    }

    public boolean isStaticInitializer() {
        return "<clinit>".equals(name);
    }
}
