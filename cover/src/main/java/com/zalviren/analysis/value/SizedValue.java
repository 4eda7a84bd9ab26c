package com.zalviren.analysis.value;

import org.objectweb.asm.tree.analysis.Value;

/**
 * Base interface for ASM values that carry a size.
 */
public interface SizedValue extends Value {}
