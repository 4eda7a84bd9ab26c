package com.zalviren.cover.k.b;

/**
 * Marker type. Only its subtypes get the __type property and pass the type validator.
 */
public interface Message {}
