package com.zalviren.analysis.engine.model.values;

import com.zalviren.analysis.capture.values.visit.ValueNode;

/** A value that the symbolic model of a method gives one of its arguments or its receiver. */
public interface ModelValue extends ValueNode {}
