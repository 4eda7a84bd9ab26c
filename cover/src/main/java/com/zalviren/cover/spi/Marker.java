package com.zalviren.cover.spi;

/** Marker interface */
public interface Marker {}
