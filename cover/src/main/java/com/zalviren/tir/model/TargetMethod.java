package com.zalviren.tir.model;

import java.lang.reflect.Executable;

/** The method under test as the case generators see it. Every executable term is one. */
public interface TargetMethod {

  Executable getExecutable();

  boolean isStatic();
}
