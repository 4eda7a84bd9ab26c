package com.zalviren.cover.ris.trace;

/** A type for any element that is linkable onto a trace record. */
public interface TraceElement {

   default boolean isNoCaller() {
       // This is an identity comparison: only the shared NULL_OBJECT instance counts, not an equal
       // object.
       if (this == SpringModel.NULL_OBJECT) {
           return true;
       }

       return false;
   }

   default boolean isInvocation() {
       if (this instanceof ObjectValue || this instanceof ArrayValue || this instanceof ClassValue) {
           return true;
       }

       return false;
   }

   String getDescription();
}
