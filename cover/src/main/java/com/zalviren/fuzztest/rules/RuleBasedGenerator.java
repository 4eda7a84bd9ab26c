/*
 * Produces candidate values for a requested type. It asks the rule registry for that type's rules,
 * keeps those whose matches test accepts the context and jar path, and turns each into a provider
 * result ranked by baseIndex plus the rule's order. Parameterized method-factory rules are not
 * used directly: their method is resolved against the requested type if it is generic, then handed
 * to the call resolver under a child context, and the resolver's first result becomes the value.
 * Rules with a source path are logged once per distinct name over the generator's lifetime.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Executable;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Generate values from rules.
 */
public class RuleBasedGenerator extends AbstractValueProvider<ProviderContext> {
  private static final Logger LOGGER =
    LoggerFactory.getLogger(RuleBasedGenerator.class);
  private static final Marker LOG_MARKER = LoggerFactory.getMarker();
  private final Path path;
  private final InputRuleRegistry ruleRegistry;
  /**
   * Rule names already logged. The set is shared across generateValues calls, so each custom rule
   * is announced only once.
   */
  private final Set<String> reportedRules = new LinkedHashSet<>();
  private CallProvider resolver;
  /**
   * Added to each rule's order, so with baseIndex 100 a rule of order 3 yields index 103.
   */
  private int baseIndex;

  /**
   * Generate values from provided rules.
   *
   * @param jar Path to the jar file.
   * @param classLoaderProvider The class loader to use to make types.
   */
  public RuleBasedGenerator(
    Path jar,
    ClassLoaderTypes classLoaderProvider,
    int baseIndex,
    CallProvider resolver
  ) {
    super(classLoaderProvider);
    this.path = jar;
    this.baseIndex = baseIndex;
    // Building the registry loads every rule from the jar at construction time.
    this.ruleRegistry =
      new InputRuleRegistry(jar, classLoaderProvider);
    this.resolver = resolver;
  }

  @Override
  protected final Class<?> getValueClass() {
    return ProviderContext.class;
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(
    Term type, ProviderContext context
  ) {
    // Effectively-final copy so that the lambdas below can capture the context.
    ProviderContext ctx = context;
    List<Rule> matches = ruleRegistry
      .getRules(type)
      .stream()
      .filter(r -> r.matches(ctx, path))
      .collect(Collectors.toList());
    matches.stream()
      .filter(m -> m.sourcePath != null)
      .forEach(m -> {
        String fqn = m.toString();
        // Set.add returns false for a name seen before, which suppresses repeat log lines.
        if (reportedRules.add(fqn)) {
          LOGGER.info(LOG_MARKER, "Using custom input rule: {}", fqn);
        }
      });
    return matches.stream().map(m -> {
      // Runs for every matching rule, even when the branch below replaces the expression.
      Expression expression = m.generate((ReferenceType) type, ctx).getExpression();
      if (m instanceof ParameterizedMethodFactory) {
        MethodFactory methodFactory = (MethodFactory) m;
        ExecutableInvocation chosenMethod =
          methodFactory.getExpression();
        // Non-generic methods skip resolution and are passed to the resolver as they are.
        if (chosenMethod.hasTypeParameters()) {
          Executable genericMethod = methodFactory.getExpression().getExecutable();
          // resolve the generic method against the requested type
          Optional<ExecutableInvocation> resolved =
            ModelAttributeNames
              .resolveGeneric(type, genericMethod);
          if (resolved.isPresent()) {
            chosenMethod = resolved.get();
          } else {
            methodFactory.getExpression().getExecutable();
            return Pair.of((Expression) null, m.getOrder());
          }
        }
        // The child context copies the parent's construction-depth limit and call trace and links
        // back to the parent, so the resolver sees the same limits and the chain of enclosing
        // calls.
        List<CallResult> val =
          resolver.provide(
            chosenMethod,
            ProviderContext
              .<ProviderContext>builder(ctx.getMaxConstructionDepth(), chosenMethod)
              .setParent(ctx)
              .setObjectCreatorCallTrace(ctx.getObjectCreatorCallTrace())
              .build()
          );
        // Only the first resolver result is used. An empty result list gives null, which the
        // filter below drops.
        expression = val.size() > 0 ? val.get(0).term : null;
      }
      return Pair.of(expression, m.getOrder());
    })
      .filter(p -> p.first != null)
      .map(pair ->
        new ObjectProviderResult(
          (com.zalviren.tir.term.core.Term) pair.first,
          this.baseIndex + pair.second,
          this
        )
      )
      .collect(Collectors.toList());
  }
}
