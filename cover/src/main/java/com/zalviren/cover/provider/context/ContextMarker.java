package com.zalviren.cover.provider.context;

/** Marker interface. */
public interface ContextMarker {}
