/*
 * Exposes the type term of the value a context provides for.
 */
package com.zalviren.cover.provider.context;

import com.zalviren.tir.types.terms.model.TypeTerm;

public interface TypeTermHolder {
  TypeTerm getMutTypeTerm();
}
