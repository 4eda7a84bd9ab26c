package com.zalviren.cover.commons.reflect.descriptor;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * Descriptor contains information about a class, i.e. its package, dimensions.
 */
public abstract class TypeDescriptor {
	private final String packageName;
	private final String typeName;

	public TypeDescriptor(String packageName, String typeName) {
		this.packageName = packageName;
		this.typeName = typeName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getTypeName() {
		return typeName;
	}

	public abstract boolean isArray();

	public abstract boolean isPrimitive();

	@Override
	public int hashCode() {
		return Objects.hash(packageName, typeName);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (this == o) {
			return true;
		}
		// Equality requires the same concrete class, so descriptors of different kinds never
		// compare equal, even with matching package and type names.
		if (getClass() != o.getClass()) {
			return false;
		}
		TypeDescriptor that = (TypeDescriptor) o;
		return typeName.equals(that.typeName)
				&& packageName.equals(that.packageName);
	}

	@Override
	public String toString() {
		return getTypeName();
	}

	/**
	 * Returns type descriptor.
	 */
	@JsonIgnore
	public abstract String getTypeDescriptor();

	/**
	 * Parses the input type descriptor and returns appropriated TypeDescriptor
	 * for it.
	 *
	 * @param typeDescriptor type descriptor (should not be null)
	 * @return one of {@link ClassName}, {@link ArrayDescriptor}, {@link
	 * PrimitiveDescriptor}
	 */
	public static TypeDescriptor parse(String typeDescriptor) {
		// Object types are recognised first by their 'L'…';' shape, so a lone "L" falls through
		// and is rejected. A primitive must be exactly one letter, so "II" is rejected rather than
		// read as two ints.
		if (typeDescriptor.startsWith("L") && typeDescriptor.endsWith(";")) {
			return ClassName.fromDescriptor(typeDescriptor);
		}
		if (typeDescriptor.length() == 1
				&& "BCDFIJSZV".contains(typeDescriptor)) {
			return PrimitiveDescriptor.of(typeDescriptor);
		}
		if (typeDescriptor.startsWith("[")) {
			return ArrayDescriptor.of(typeDescriptor);
		}
		throw new IllegalArgumentException(
				"Unknown format of type descriptor: " + typeDescriptor);
	}
}
