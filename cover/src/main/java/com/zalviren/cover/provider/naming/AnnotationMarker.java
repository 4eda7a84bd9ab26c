/*
 * Empty interface with no members; implementing it adds no behaviour.
 */
package com.zalviren.cover.provider.naming;

public interface AnnotationMarker {}
