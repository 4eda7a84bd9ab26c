/*
 * Represents an array type built from a JVM descriptor such as "[[I". It keeps the whole
 * descriptor and the bracket count as the dimensions. Its package and type name come from the
 * element type, which TypeName parses.
 */
package com.zalviren.cover.commons.reflect.typename;

import java.util.Objects;

/**
 * Descriptor for array types.
 */
public final class ArrayTypeName extends TypeName {
	private String typeDescriptor;
	private int dimensions;

	private ArrayTypeName(String packageName, String typeName,
			String typeDescriptor, int dimensions) {
		super(packageName, typeName);
		this.typeDescriptor = typeDescriptor;
		this.dimensions = dimensions;
	}

	@Override
	public boolean isArray() {
		return true;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public String getTypeDescriptor() {
		return typeDescriptor;
	}

	/**
	 * For "[[Ljava/lang/String;" the loop stops at idx 2, so dimensions is 2 and only
	 * "Ljava/lang/String;" is parsed as the element.
	 */
	public static TypeName ofDescriptor(String typeDescriptor) {
		// Count all opening square brackets.
		int idx = 0;
		while (idx < typeDescriptor.length()
				&& typeDescriptor.charAt(idx) == '[') {
			idx++;
		}
		if (idx == 0) {
			throw new IllegalArgumentException(
					"Array descriptor must start with '[': " + typeDescriptor);
		}
		// Rejects input made only of brackets, such as "[[", which would leave an empty element
		// descriptor.
		if (idx == typeDescriptor.length()) {
			throw new IllegalArgumentException(
					"Array descriptor doesn't contain type: "
							+ typeDescriptor);
		}
		TypeName item = TypeName.ofDescriptor(typeDescriptor.substring(idx));
		return new ArrayTypeName(item.getPackageName(), item.getTypeName(),
				typeDescriptor, idx);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		ArrayTypeName that = (ArrayTypeName) o;
		// Two arrays are equal only when the base check passes and both the dimensions and the
		// full descriptor match.
		return dimensions == that.dimensions
				&& Objects.equals(typeDescriptor, that.typeDescriptor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), typeDescriptor, dimensions);
	}

	/**
	 * Appends one "[]" per dimension after the base text, e.g. two pairs for "[[I".
	 */
	@Override
	public String toString() {
		StringBuilder in = new StringBuilder();
		in.append(super.toString());
		for (int idx = 0; idx < dimensions; idx++) {
			in.append("[]");
		}
		return in.toString();
	}
}
