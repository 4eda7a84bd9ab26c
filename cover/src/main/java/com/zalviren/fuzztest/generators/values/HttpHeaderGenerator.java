package com.zalviren.fuzztest.generators.values;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.Term;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values of HTTP request headers: for a String asked for under the name of a common header, the
 * header's typical value.
 */
public final class HttpHeaderGenerator extends AbstractValueProvider<ProviderContext> {

  /** Common request headers, each with a typical value; a wildcard header takes each name. */
  public static final Map<String, String> headers;

  static {
    final Map<String, String> map = new LinkedHashMap<>();
    map.put("Accept", "application/json");
    map.put("Accept-Language", "en-US");
    map.put("Authorization", "Bearer token");
    map.put("Cache-Control", "no-cache");
    map.put("Content-Type", "application/json");
    map.put("User-Agent", "Mozilla/5.0");
    headers = Collections.unmodifiableMap(map);
  }

  private final int rank;

  public HttpHeaderGenerator(final ClassLoaderTypes types, final int rank) {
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
    final String name = context.getParameterName();
    if (name == null || type.findClass().orElse(null) != String.class) {
      return Collections.emptyList();
    }
    // Header names are case-insensitive.
    return headers.entrySet().stream()
        .filter(header -> header.getKey().equalsIgnoreCase(name))
        .map(
            header ->
                TermFactory.createTerm(
                    ModelAttributeNames.STRING,
                    header.getValue(),
                    rank,
                    this,
                    TermFactory.defaultSource))
        .collect(java.util.stream.Collectors.toList());
  }
}
