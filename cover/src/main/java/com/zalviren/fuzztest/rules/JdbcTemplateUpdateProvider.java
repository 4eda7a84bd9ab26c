/*
 * Builds a test call for JdbcTemplate.update(PreparedStatementCreator, KeyHolder) that passes a
 * mock KeyHolder value. generateInputs matches the method by name, by exact JVM descriptor, and by
 * climbing the owner's superclass chain in isJdbcTemplate. It then asks the ResultMatcherSettings
 * for a mock-result object under a child ProviderContext, copies that object's steps into a new
 * writer, and passes the first CookieHandle among them as the KeyHolder argument. Any other method
 * yields an empty list.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.CaseGenerator;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.reflection.MethodArguments;
import com.zalviren.tir.TestWriterFactory;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.expression.ValueArgument;
import com.zalviren.tir.ast.statements.Call;
import com.zalviren.tir.model.ClassInfo;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public final class JdbcTemplateUpdateProvider implements CaseGenerator {

  private final SpringProxy proxy;
  private final ResultMatcherSettings settings;
  private final ClassLoaderTypes types;

  public JdbcTemplateUpdateProvider(
      final ClassLoaderTypes types,
      final SpringProxy proxy,
      final ResultMatcherSettings settings) {
    this.types = types;
    this.proxy = proxy;
    this.settings = settings;
  }

  @Override
  public final List<GeneratedInput> generateInputs(
      final ValueExpression receiver,
      final MethodInfo method,
      final ProviderContext context) {
    // JVM descriptor for two reference parameters and an int return; update overloads with any
    // other signature do not match.
    final String desc =
        "(Lorg/springframework/jdbc/core/PreparedStatementCreator;"
            + "Lorg/springframework/jdbc/support/KeyHolder;)I";
    if (method.getName().equals("update")
        && method.getDescriptor().equals(desc)
        && isJdbcTemplate(method.getOwner())) {
      final TestWriterFactory writerFactory = TestWriterFactory.create(this.types);
      // The child context reuses the parent's maximum construction depth and invocation and
      // records the parent context.
      final int argumentCount = context.getMaxConstructionDepth();
      final ExecutableInvocation invocation = context.getInvocation();
      final ProviderContext mock =
          ProviderContext.<ProviderContext>builder(argumentCount, invocation)
              .setParent(context)
              .build();
      // A missing mock object throws IllegalStateException, which aborts generation rather than
      // returning an empty list.
      final ObjectProviderResult result =
          this.settings
              .provideObject(ModelAttributeNames.MOCK_RESULT_TYPE, mock)
              .orElseThrow(IllegalStateException::new);

      final List<?> steps = result.term().steps();
      // The first CookieHandle step stands for the mock value; if there is none, the method
      // throws.
      final CookieHandle valueStep =
          (CookieHandle) steps.stream()
              .filter(l -> l instanceof CookieHandle)
              .findFirst()
              .orElseThrow(
                  () ->
                      new IllegalStateException("Could not find value step for JdbcTemplateMockProvider."));

      // The mock's steps must be included before the call is built so that the handle used as an
      // argument is defined in the same body.
      writerFactory.include(result.term());

      // The ValueArgument binds the mock handle, typed as the proxy's isolated KeyHolder type,
      // next to the arguments derived from the method.
      final Call call =
          writerFactory.call(
              ExecutableInvocation.fromMethodInfo(method),
              receiver,
              MethodArguments.of(method),
              new ValueArgument(this.proxy.getIsolatedTypes().KeyHolder(), valueStep));

      return Collections.singletonList(
          new GeneratedInput(writerFactory.build(call), 10, this));
    }
    return Collections.emptyList();
  }

  /**
   * Recursion stops at null or Object (false) or at a class named exactly JdbcTemplate (true). A
   * class two levels below JdbcTemplate matches on the third call.
   */
  private boolean isJdbcTemplate(@Nullable final ClassInfo owner) {
    if (owner == null || ClassInfo.OBJECT.equals(owner)) {
      return false;
    }
    if (owner
        .getName()
        .equals("org.springframework.jdbc.core.JdbcTemplate")) {
      return true;
    }
    return isJdbcTemplate(owner.getSuperclass().orElse(null));
  }
}
