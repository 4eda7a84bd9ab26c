/*
 * Exposes the name of the type of the value being provided.
 */
package com.zalviren.cover.provider.methodname;

public interface MutTypeNameHolder {
  String getMutTypeName();
}
