/*
 * Identifies a field by its declaring class's binary name and the field name, serializable with
 * Jackson through the annotated constructor. `toField` turns it back into a reflective `Field` by
 * loading the class from a given loader. Equality and hashing use both parts, so identifiers work
 * as set and map keys.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Objects;

public class FieldIdentifier {
    private final String className;
    private final String fieldName;

    @JsonCreator
    public FieldIdentifier(
            @JsonProperty("className") String className,
            @JsonProperty("fieldName") String fieldName) {
        // Checked only with assertions enabled; internal names such as a/B are rejected, so a
        // nested class must be written a.B$C.
        assert !className.contains("/") : "Field Identifiers should use the binary class name";
        this.className = className;
        this.fieldName = fieldName;
    }

    public String getClassName() {
        return className;
    }

    @JsonIgnore
    public String getSimpleClassName() {
        return Utils.extractSimpleClassName(className);
    }

    public String getFieldName() {
        return fieldName;
    }

    public static FieldIdentifier ofField(Field f) {
        // `getName` on the declaring class gives the binary name, which satisfies the
        // constructor's assertion.
        return new FieldIdentifier(f.getDeclaringClass().getName(), f.getName());
    }

    public Field toField(ClassLoader classLoader) throws ReflectionException {
        try {
            // Passing false loads the class without initializing it. `getDeclaredField` finds only
            // fields declared directly in that class, not inherited ones.
            Class<?> clazz = Class.forName(className, false, classLoader);
            return clazz.getDeclaredField(fieldName);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            String msg = "Cannot load field '" + fieldName + "' from declaring class '" + className + "'";
            throw new ReflectionException(msg, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldIdentifier)) return false;
        FieldIdentifier that = (FieldIdentifier) o;
        return className.equals(that.className) && fieldName.equals(that.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, fieldName);
    }

    @Override
    public String toString() {
        return className + "." + fieldName;
    }
}
