/*
 * Rule that matches any context and supplies a java.security.Principal by constructing a
 * UserPrincipal. The principal's name comes from the parameter name when it is present and
 * non-empty; otherwise a fixed default name is used. supportsType accepts only Principal itself.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.Body;
import com.zalviren.tir.TestWriterFactory;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

public final class PrincipalProvider extends Rule {

  public PrincipalProvider(final ClassLoaderTypes types) {
    super(
        types,
        ContextPredicates.anyContext(),
        null,
        "code");
  }

  @Override
  protected final boolean supportsType(final TypeFactory clazz) {
    // Exact match only, so subtypes of Principal are rejected.
    return clazz.matchesClass(Principal.class::equals);
  }

  @Override
  protected final Body generate(
      final ReferenceType type,
      final ContextView data) {
    final String name = data.getParameterName();

    final TestWriterFactory writerFactory =
        TestWriterFactory.create(this.classLoaderProvider);
    // Null or empty names fall back to the default; a parameter named "user" yields a principal
    // named "user".
    final CookieHandle value =
        writerFactory.value(
            ModelAttributeNames.STRING,
            name != null && !name.isEmpty() ? name : "John Smith");
    // The constructor is chosen by the descriptor for a single String parameter.
    return writerFactory.build(
        writerFactory.constructByDescriptor(
            TirMethod.of(
                UserPrincipal.class),
            "(Ljava/lang/String;)V",
            value));
  }
}
