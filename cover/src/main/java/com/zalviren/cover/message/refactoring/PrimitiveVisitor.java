/*
 * Declares one visit overload per primitive type. Each accept implementation picks its overload
 * statically and returns the visitor's T.
 */
package com.zalviren.cover.message.refactoring;

/**
 * Visitor for visiting {@link RefactoringPrimitive}s.
 */
public interface PrimitiveVisitor<T> {

    T visit(AddGetterPrimitive addGetterPrimitive);

    T visit(AddDependencyPrimitive addDependencyPrimitive);

    T visit(AdjustDependencyPrimitive adjustDependencyPrimitive);
}
