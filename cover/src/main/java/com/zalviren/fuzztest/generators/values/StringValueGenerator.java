package com.zalviren.fuzztest.generators.values;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.Term;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * String values named after what they are for: a String asked for as a field or parameter gets
 * that name, capitalised ("name" gives "Name"), as a readable value.
 */
public final class StringValueGenerator extends AbstractValueProvider<ProviderContext> {

  private final int rank;

  public StringValueGenerator(final ClassLoaderTypes types, final int rank) {
    super(types);
    this.rank = rank;
  }

  @Override
  protected Class<?> getValueClass() {
    return ProviderContext.class;
  }

  @Override
  protected List<ObjectProviderResult> generateValues(
      final Term type, final ProviderContext context) {
    final String name =
        context.getFieldName() != null ? context.getFieldName() : context.getParameterName();
    if (StringUtils.isEmpty(name) || type.findClass().orElse(null) != String.class) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        TermFactory.createTerm(
            ModelAttributeNames.STRING,
            StringUtils.capitalize(name),
            rank,
            this,
            TermFactory.defaultSource));
  }
}
