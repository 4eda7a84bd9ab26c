/*
 * Appends verification expressions to a generated test and hands the result to the core assertion
 * generator of the assertion library. create reads the soft per-method timeout in milliseconds,
 * the observer index and a type-parameter instantiator from the session. These values, together
 * with the backend, owner and history method, stay fixed across addAssertions calls. Each call
 * builds a fresh core generator for its test and picks extra expressions either from a resolver of
 * owner or from Kafka MockProducer matcher calls. It appends them to the test body and passes them
 * again as a separate set to generate.
 */
package com.zalviren.fuzztest.generator.assertion;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionOptions;
import com.zalviren.assertion.generator.core.AssertionRecorder;
import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.lite.ControllerMethodRef;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.expr.ChainedExpression;
import com.zalviren.tir.expr.MatcherCall;
import com.zalviren.tir.expr.TypeMatcher;
import com.zalviren.tir.expr.VerifyExpression;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expr.node.InvocationExpression;
import com.zalviren.tir.execution.backend.BackendProvider;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Adds assertions to a fuzz test. */
public final class AssertionGenerator implements AssertionAdder {
  /**
   * The soft timeout per tested method, already converted to milliseconds, is forwarded unchanged
   * on every generate call.
   */
  private final long softTimeoutMillis;
  private final MethodIndex observerIndex;
  private final InstantiateTypeParameters typeInstantiator;
  private final BackendProvider backend;
  private final TypeFactory owner;
  /**
   * This method's "history" invocation is chained before added expressions, and it is also the
   * first argument of the VerifyExpression built in the resolver branch.
   */
  private final TirMethod historyExpr;

  private AssertionGenerator(
      long softTimeoutMillis,
      MethodIndex observerIndex,
      InstantiateTypeParameters typeInstantiator,
      BackendProvider backend,
      TypeFactory owner,
      TirMethod historyExpr) {
    this.softTimeoutMillis = softTimeoutMillis;
    this.observerIndex = observerIndex;
    this.typeInstantiator = typeInstantiator;
    this.backend = backend;
    this.owner = owner;
    this.historyExpr = historyExpr;
  }

  public static AssertionGenerator create(FuzzTestSession session,
                                          String marker,
                                          BackendProvider backend,
                                          TirMethod owner,
                                          TirMethod historyExpr) {
    return new AssertionGenerator(session.getConfiguration()
                                         .getPerMethodTimeouts()
                                         .getSoftTimeout()
                                         .toMillis(),
            session.getObserverIndex(),
            new InstantiateTypeParameters(marker,
                    session.getUserClassLoader(),
                    session.getObserverIndex()),
                backend, owner, historyExpr);
  }

  @Override
  public TestCase addAssertions(TestCase test,
                                @Nullable ResultMatcherSettings resultMatcherSettings,
                                @Nullable SpringProxy proxy) {
    // A new core generator is made per call because its AssertionContext is built from this
    // particular test.
    com.zalviren.assertion.generator.core.AssertionGenerator generator =
        new com.zalviren.assertion.generator.core.AssertionGenerator(observerIndex,
            AssertionContext.create(test, observerIndex));

    // The name is read before any statements are added and is passed through to generate.
    String testMethodName = test.getMethod().getDeclaration().getSignature().getName();

    AssertionOptions context = AssertionOptions.defaults();
    AssertionRecorder helper =
            new AssertionRecorder(context);

    // Matcher calls whose target type is Kafka's MockProducer
    List<MatcherCall> newAssertions = test.getBody()
              .getStatements()
              .stream()
              .filter(MatcherCall.class::isInstance)
              .map(MatcherCall.class::cast)
              .filter(s -> ((TypeFactory) ((InvocationExpression) s).getInvocation().getTarget()).anyMatch(c ->
                        c.getName().equals("org.apache.kafka.clients.producer.MockProducer"))
              )
              .collect(Collectors.toList());


    // Collects the expressions to append. It stays empty when there are no MockProducer matcher
    // calls and no resolver resolves owner, and in that case the test is left unchanged.
    List<Expression> newall = new LinkedList<>();

    // The resolver branch runs only when the test has no MockProducer matcher calls.
    if (newAssertions.isEmpty()) {
      for (TypeResolver resolver : test.getResolvers()) {
        if (resolver.resolves(owner)) {
          if (resolver instanceof ControllerMethodRef) {
            // Only a ControllerMethodRef resolver's tests replay in the backend's environment; the
            // three expressions are added either way.
            generator.withBackend(backend);
          }
          // The TypeMatcher is added as a statement of its own and is also wrapped by the
          // VerifyExpression, which is then added both bare and chained after the history call.
          TypeMatcher typeMatcher = new TypeMatcher(owner, null);
          newall.add(typeMatcher);
          VerifyExpression verifyExpr = new VerifyExpression(historyExpr, typeMatcher);
          newall.add(verifyExpr);
          newall.add(withHistory(verifyExpr, historyExpr));
          // Stops at the first resolver that resolves owner, so two matching resolvers still add
          // the three expressions only once.
          break;
        }
      }
    }

    // Runs when there are MockProducer calls, or with an empty stream when no resolver matched.
    // Each MockProducer call is chained after a history call on its own invocation target, so two
    // such calls give two chained expressions.
    if (newall.isEmpty()) {
      newAssertions.stream()
              .map(noVerify -> {
                TirMethod derivedOwner = ((InvocationExpression) noVerify).getInvocation().getTarget();
                return withHistory(noVerify, derivedOwner);
              })
              .forEach(newall::add);
    }

    TestCase updated = test;
    // Appends after the existing statements so the original body keeps its order.
    if (!newall.isEmpty()) {
      updated = test.withStatements(CollectionUtils.concat(test.getBody().getStatements(),
              newall.toArray(new Expression[0])));
    }

    // The added expressions go in again as a LinkedHashSet, which keeps insertion order and drops
    // equal duplicates; the boolean argument is always false here.
    return generator.generate(
            updated,
            new LinkedHashSet<>(newall),
            false,
            typeInstantiator,
            softTimeoutMillis,
            context,
            testMethodName,
            helper
    );

  }

  /**
   * Builds a ChainedExpression whose first link is a no-argument "history" invocation on the given
   * method and whose second link is the original expression.
   */
  private static Expression withHistory(Expression original, TirMethod history) {
    return new ChainedExpression(ExecutableInvocation.of(history, "history", Collections.emptyList(), Collections.emptyList()),
            original, Collections.emptyList());
  }
}
