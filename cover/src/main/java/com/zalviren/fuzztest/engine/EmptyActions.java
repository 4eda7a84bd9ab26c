/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalviren.fuzztest.engine;

public final class EmptyActions {

}
