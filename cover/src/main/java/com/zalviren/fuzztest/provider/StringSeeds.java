/*
 * Produces seeds for String and Object types, using the value case's current value when it is a
 * String longer than one character. For String it returns three string terms; for Object it
 * returns one string term and one int term. Other types get nothing.
 */
package com.zalviren.fuzztest.provider;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.spi.Valued;
import com.zalviren.tir.term.executable.Term;
import org.apache.commons.lang3.StringUtils;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple seed values for String and Object values.
 */
public final class StringSeeds extends AbstractValueProvider<Valued> {
  private final int depth;

  public StringSeeds(
      final int depth,
      final ClassLoaderTypes classLoaderTypes) {
    super(classLoaderTypes);
    this.depth = depth;
  }

  @Override
  protected final Class<?> getValueClass() {
    return Valued.class;
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(
      final Term type,
      final Valued valueCase) {
    final Class<?> clazz =
        (Class<?>) ModelAttributeNames.typeInfo(type).runtimeClass().orElse(null);

    final List<ObjectProviderResult> termResults;
    if (clazz == String.class) {
      // Test for existing String
      String testString = "foo";
      // Strings of length 0 or 1, null and non-String values all take the default branch. Both
      // branches build the same three-element list and differ only in the first entry.
      if (valueCase.getValue() instanceof String
          && ((String) valueCase.getValue()).length() > 1) {
        // The known value is reversed, so "hello" becomes "olleh" and takes the place of "foo" as
        // the first seed.
        testString = StringUtils.reverse((String) valueCase.getValue());
        termResults =
            TermFactory.createTermsWithDefaults(
              ModelAttributeNames.STRING,
              new String [] {testString, "42", "" },
              this.depth,
              this
            );
      } else {
        // No known String, use defaults
        termResults =
            TermFactory.createTermsWithDefaults(
              ModelAttributeNames.STRING,
              new String [] {testString, "42", "" },
              this.depth,
              this
            );
      }
    } else if (clazz == Object.class) {
      // For Object, the seeds are a string term at this.depth and the int 42 one depth lower.
      final List<ObjectProviderResult> results = new ArrayList<ObjectProviderResult>();
      final String defaultString = "42";
      final String testString;
      // Same rule as the String case, but the fallback is "42", so with no usable value both seeds
      // come from 42.
      if (valueCase.getValue() instanceof String
          && ((String) valueCase.getValue()).length() > 1) {
        testString = StringUtils.reverse((String) valueCase.getValue());
      } else {
        // No known String, use defaults
        testString = defaultString;
      }
      results.add(
          TermFactory.createTerm(
              ModelAttributeNames.STRING,
              testString,
              this.depth,
              this,
              TermFactory.defaultSource));
      // The int is parsed from defaultString, so it is 42 whatever testString is.
      results.add(
          TermFactory.createTerm(
              ModelAttributeNames.INT,
              Integer.valueOf(defaultString),
              this.depth - 1,
              this,
              TermFactory.defaultSource));
      return results;
    } else {
      termResults = Collections.emptyList();
    }
    return termResults;
  }
}
