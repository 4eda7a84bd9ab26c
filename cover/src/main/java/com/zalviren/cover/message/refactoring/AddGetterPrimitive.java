/*
 * Describes a refactoring step that adds getters for the listed fields, storing the list as
 * passed. accept hands this instance to the matching visit overload of a PrimitiveVisitor.
 */
package com.zalviren.cover.message.refactoring;

import com.zalviren.cover.commons.reflect.FieldIdentifier;

import java.util.List;

/**
 * Adds getters for the given class fields.
 */
public class AddGetterPrimitive extends RefactoringPrimitive {

    public final List<FieldIdentifier> fields;

    public AddGetterPrimitive(
            final List<FieldIdentifier> fields) {
        this.fields = fields;
    }

    public List<FieldIdentifier> getFields() {
        return fields;
    }

    @Override
    public <T> T accept(PrimitiveVisitor<T> primitiveVisitor) {
        return primitiveVisitor.visit(this);
    }
}
