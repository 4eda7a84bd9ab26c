/*
 * Rule that supplies a Map<String,String> for parameters whose name contains "headers" or
 * "Headers", filled with one fixed header entry. create builds the only instance and passes it a
 * parameter-name predicate. supportsType accepts only Map with exactly two String type arguments.
 * generate writes a HashMap construction plus one put call per configured entry and returns the
 * map as the body's value. The static invocation handles describe HashMap<String,String> and are
 * shared by all instances.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.Body;
import com.zalviren.tir.TestWriterFactory;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class MapHeadersProvider extends Rule {

  /**
   * Type description of HashMap<String,String>, used as the owner of both the constructor and put.
   */
  private static final TirMethod hashMapType =
      TirMethod.of(
          HashMap.class,
          new TypeFactory[] {
            ModelAttributeNames.STRING, ModelAttributeNames.STRING
          });

  private static final ExecutableInvocation hashMapConstructor =
      ExecutableInvocation.ofConstructor(
          ReflectionUtils.getDeclaredConstructor(
              HashMap.class),
          hashMapType,
          Collections.emptyList());

  /**
   * put is declared with Object parameters, which matches the erased signature of Map.put.
   */
  private static final ExecutableInvocation mapPutMethod =
      ExecutableInvocation.ofMethod(
          hashMapType,
          "put",
          Arrays.asList(
              ModelAttributeNames.OBJECT,
              ModelAttributeNames.OBJECT),
          Collections.emptyList());

  /**
   * Entries written into the generated map, emitted in this map's iteration order.
   */
  private final Map<String, String> headers;

  public static List<MapHeadersProvider> create(final ClassLoaderTypes types) {
    // Only the first letter's case varies: "requestHeaders" and "headersIn" match, but "HEADERS"
    // does not.
    final String headersPattern = "^.*[Hh]eaders.*$";
    return Collections.singletonList(
        new MapHeadersProvider(
            types,
            ContextPredicates.parameterNameMatching(
                Pattern.compile(headersPattern)),
            Collections.singletonMap("Delivered-To", "alice.liddell@example.org")));
  }

  private MapHeadersProvider(
      final ClassLoaderTypes types,
      final Predicate<ContextView> matcher,
      final Map<String, String> headers) {
    // A null method-type argument and the rule name "code".
    super(types, matcher, null, "code");

    this.headers = headers;
  }

  @Override
  protected final boolean supportsType(final TypeFactory clazz) {
    // Only Map itself qualifies, so HashMap, a raw Map and Map<String,Object> are all rejected.
    return clazz.matchesClass(Map.class::equals)
        && clazz.isParameterized()
        && clazz.typeArguments().length == 2
        && Arrays.stream(clazz.typeArguments())
        .allMatch(ModelAttributeNames.STRING::equals);
  }

  @Override
  protected final Body generate(final ReferenceType type, final ContextView data) {
    final TestWriterFactory writerFactory =
        TestWriterFactory.create(this.classLoaderProvider);
    final MatcherExpression mapExpr =
        writerFactory.construct(
            hashMapConstructor);
    // Keys and values come from the same map, so zipping the two lists pairs the nth key with its
    // own value. The put calls are issued on the writer for their effect, and their returned
    // expressions go unused.
    CollectionUtils.zip(
        this.headers.keySet().stream()
            .map(writerFactory::literal)
            .collect(Collectors.toList()),
        this.headers.values().stream()
            .map(writerFactory::literal)
            .collect(Collectors.toList()))
        .forEach(
            pair ->
                writerFactory.invoke(
                    MapHeadersProvider.mapPutMethod,
                    mapExpr,
                    pair.first,
                    pair.second));
    // The body's result is the map expression itself, not the result of any put call.
    return writerFactory.build(mapExpr);
  }
}
