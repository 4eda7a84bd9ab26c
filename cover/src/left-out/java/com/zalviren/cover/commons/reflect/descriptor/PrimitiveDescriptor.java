/*
 * Provides one shared descriptor instance for each primitive type and for void. Each instance
 * holds the package and simple name taken from the Java class literal, plus its one-letter JVM
 * descriptor code. The of method maps a code back to the matching instance, so callers always get
 * these same objects. Equality comes from the base class, which compares package and type name
 * only.
 */
package com.zalviren.cover.commons.reflect.descriptor;

import com.zalviren.cover.commons.reflect.TypeNames;

import java.util.Arrays;
import java.util.List;

/**
 * Descriptor for primitive types.
 */
public final class PrimitiveDescriptor extends TypeDescriptor {
	private static PrimitiveDescriptor BYTE = new PrimitiveDescriptor(
			TypeNames.packageOf(byte.class), byte.class.getSimpleName(), "B");
	public static final PrimitiveDescriptor CHAR = new PrimitiveDescriptor(
			TypeNames.packageOf(char.class), char.class.getSimpleName(), "C");
	private static PrimitiveDescriptor DOUBLE = new PrimitiveDescriptor(
			TypeNames.packageOf(double.class), double.class.getSimpleName(), "D");
	private static PrimitiveDescriptor FLOAT = new PrimitiveDescriptor(
			TypeNames.packageOf(float.class), float.class.getSimpleName(), "F");
	public static final PrimitiveDescriptor INT = new PrimitiveDescriptor(
			TypeNames.packageOf(int.class), int.class.getSimpleName(), "I");
	private static PrimitiveDescriptor LONG = new PrimitiveDescriptor(
			TypeNames.packageOf(long.class), long.class.getSimpleName(), "J");
	private static PrimitiveDescriptor SHORT = new PrimitiveDescriptor(
			TypeNames.packageOf(short.class), short.class.getSimpleName(), "S");
	public static final PrimitiveDescriptor BOOLEAN = new PrimitiveDescriptor(
			TypeNames.packageOf(boolean.class), boolean.class.getSimpleName(), "Z");
	private static PrimitiveDescriptor VOID = new PrimitiveDescriptor(
			TypeNames.packageOf(void.class), void.class.getSimpleName(), "V");

	/**
	 * Holds eight of the nine instances; VOID is not listed, so it is reached only through of.
	 */
	public static final List<PrimitiveDescriptor> PRIMITIVES = Arrays.asList(
			BYTE, BOOLEAN, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT
	);

	/**
	 * The one-letter code returned by getTypeDescriptor, e.g. "J" for long.
	 */
	private String descriptor;

	/**
	 * Private, so the constants above are the only instances.
	 */
	private PrimitiveDescriptor(String packageName, String typeName,
			String descriptor) {
		super(packageName, typeName);
		this.descriptor = descriptor;
	}

	@Override
	public boolean isArray() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public String getTypeDescriptor() {
		return descriptor;
	}

	/**
	 * Accepts exactly one code letter: "I" returns INT, while "L" or "II" fall to the default and
	 * throw IllegalArgumentException.
	 */
	public static TypeDescriptor of(String typeDescriptor) {
		switch (typeDescriptor) {
		case "B":
			return BYTE;
		case "C":
			return CHAR;
		case "D":
			return DOUBLE;
		case "F":
			return FLOAT;
		case "I":
			return INT;
		case "J":
			return LONG;
		case "S":
			return SHORT;
		case "Z":
			return BOOLEAN;
		case "V":
			return VOID;
		default:
			throw new IllegalArgumentException(
					"Unexpected primitive type descriptor: " + typeDescriptor);
		}
	}

}
