package com.zalviren.access;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;

/**
 * Decides whether a test written at the given position may use an executable or a field.
 */
public interface AccessChecker {

  boolean matches(Executable executable, String position);

  boolean matchesField(Class<?> owner, Field field, String position);
}
