package com.zalviren.cover.message.refactoring;

/**
 * A microcosm of a refactoring suggestion.
 */
public abstract class RefactoringPrimitive {

   /**
    * Each subclass must call the visit overload for its own type.
    */
   public abstract <T> T accept(PrimitiveVisitor<T> primitiveVisitor);

}
