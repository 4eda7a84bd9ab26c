/*
 * Base for case generators that turn a target method into generated test inputs. Each entry point
 * builds a TestConverter for the class loader types and picks a hole visitor, then funnels into
 * one private generate. That generate writes a static or instance call and hands the resulting
 * term, tagged with this generator's rank, to a consumer. generateFromSeed writes the call on top
 * of a given seed body, and generateForExceptions does the same for a provided value of each
 * exception type the method index reports and the method may throw. The plain generate uses the
 * default visitor.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.CaseGenerator;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.synthesis.TestCandidates;
import com.zalviren.tir.TestBody;
import com.zalviren.tir.TestConverter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.ast.stmt.visit.ArrangeStep;
import com.zalviren.tir.ast.stmt.visit.DefaultHoleVisitor;
import com.zalviren.tir.ast.stmt.visit.ExceptionHoleVisitor;
import com.zalviren.tir.ast.stmt.visit.HoleVisitor;
import com.zalviren.tir.ast.stmt.visit.SeedHoleVisitor;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public abstract class AbstractCaseGenerator implements CaseGenerator {

  protected final ClassLoaderTypes method;
  private final MethodIndex methodIndex;
  protected final ResultMatcherSettings config;
  private final int rank;

  private static final Logger logger = LoggerFactory.getLogger(AbstractCaseGenerator.class);

  /**
   * Rejects a candidate only when its root is a CookieHandle that reports itself flagged; every
   * other root is accepted.
   */
  private static boolean isAcceptable(final TestBody candidate) {
    final Node value = candidate.root();
    if (value instanceof CookieHandle) {
      return !((CookieHandle) value).isFlagged();
    }
    return true;
  }

  public AbstractCaseGenerator(
          final ClassLoaderTypes method,
          final MethodIndex methodIndex,
          final ResultMatcherSettings config,
          final int rank) {
    this.method = method;
    this.methodIndex = methodIndex;
    this.config = config;
    this.rank = rank;
  }

  protected final void generateForExceptions(final Consumer<GeneratedInput> consumer,
      final ValueExpression node, final MethodInfo methodInvocation, final List<ArrangeStep> arrange,
      final ProviderContext context) {
    // Takes the exceptions the index reports for the method and resolves them in the class loader
    // of the test. Resolved types that are not Throwable are dropped.
    final List<Class<?>> thrownExceptions = methodIndex.thrownExceptions(
            MethodIdentifier.of(methodInvocation.getExecutable())).stream()
        .map(method::loadClass)
        .filter(Throwable.class::isAssignableFrom)
        .collect(Collectors.toList());

    // A reported exception is kept only if it is a subtype of an exception type declared by the
    // executable or of RuntimeException. For example, a reported IOException survives only when
    // the method declares IOException or a supertype of it, while an IllegalStateException always
    // survives.
    final Set<Class<?>> declaredExceptions = Stream.concat(Stream.of(methodInvocation.getExecutable().getExceptionTypes()),
        Stream.of(RuntimeException.class)).collect(StreamCollectors.toSet());
    final List<Class<?>> matchingExceptions = thrownExceptions.stream()
        .filter(r -> declaredExceptions.stream().anyMatch(d -> d.isAssignableFrom(r)))
        .collect(Collectors.toList());

    for (final Class<?> e : matchingExceptions) {
      // Of the values provided for the exception type, only the greatest in natural order is
      // tried, and it is skipped when its body fails isAcceptable, so each exception type yields
      // at most one call.
      config.provide(TypeFactory.of(e), context).stream()
          .max(Comparator.naturalOrder())
          .map(TestCandidates::toBody)
          .filter(AbstractCaseGenerator::isAcceptable)
          .ifPresent(best -> {
            // prepare runs on the seed root before the seed is added to a converter created afresh
            // for this exception, so seeds of different exceptions never share a converter.
            best.root().prepare();
            final TestConverter converter = TestConverter.create(method);
            ((TestWriter) converter).addSeed(best);
            generate(consumer, node, methodInvocation, arrange, converter,
                new ExceptionHoleVisitor(best.root()));
          });
    }
  }

  protected final void generateFromSeed(final Consumer<GeneratedInput> consumer, final ValueExpression node,
      final MethodInfo method, final List<ArrangeStep> arrange, final TestBody seed) {
    // The converter is built from this.method, the class loader types field, not from the
    // MethodInfo parameter that shadows it.
    final TestConverter converter = TestConverter.create(this.method);
    ((TestWriter) converter).addSeed(seed);
    this.generate(consumer, node, method, arrange, converter,
        new SeedHoleVisitor(seed.root()));
  }

  protected final void generate(final Consumer<GeneratedInput> consumer, final ValueExpression node,
      final MethodInfo method, final List<ArrangeStep> arrange) {
    generate(consumer, node, method, arrange, TestConverter.create(this.method),
        new DefaultHoleVisitor());
  }

  /**
   * Each call passes exactly one GeneratedInput to the consumer, carrying this generator's rank
   * and the generator itself.
   */
  private void generate(final Consumer<GeneratedInput> consumer, final ValueExpression node,
      final MethodInfo method, final List<ArrangeStep> arrange, final TestConverter converter,
      final HoleVisitor visitor) {
    Object assume;
    // A static target gets a static call, any other target an instance call.
    if (method.isStatic()) {
      assume = ((TestWriter) converter).staticCall(ExecutableInvocation.of(method), (Node) node, arrange, visitor);
    } else {
      assume = ((TestWriter) converter).instanceCall(ExecutableInvocation.of(method), (Node) node, arrange, visitor);
    }
    // The case is the steps written, with the call as its result.
    consumer.accept(new GeneratedInput(((TestWriter) converter).toTerm((Expression) assume), this.rank, this));
  }
}
