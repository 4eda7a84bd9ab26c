/*
 * Proposes extra request values for a MockMvc request builder under test, covering query
 * parameters, parameters taken from the request's bindings, headers and cookies described by the
 * ControllerCallInfo. generate first confirms that the target is a request builder whose only use
 * is MockMvc.perform. It then builds one step for each value not already set along the builder's
 * call chain, using matchesAlongChain with firstArgEquals or matchesCookie to detect duplicates.
 * Values come from the ResultMatcherSettings source, and createCandidateValue also consults
 * MethodIndex setters. Instances come from create, which copies the source, types and depth from
 * the engine.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.spring.SpringTestClasses;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.action.ActionGenerator;
import com.zalviren.fuzztest.action.CookieStep;
import com.zalviren.fuzztest.action.HeaderStep;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.action.ParamStep;
import com.zalviren.fuzztest.generators.values.HttpHeaderGenerator;
import com.zalviren.fuzztest.mockmvc.request.ControllerCallInfo;
import com.zalviren.fuzztest.mockmvc.request.MockMvcRequestBuilder;
import com.zalviren.fuzztest.binding.params.ObjectParam;
import com.zalviren.fuzztest.binding.params.WildcardParam;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.ExpressionFactory;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.utils.UseCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Token generator for request values. Provides lookup and generation of values such as headers,
 * request params, cookies, etc...
 */
public class RequestValueCandidates implements ActionGenerator {

  private final ControllerCallInfo spec;
  /**
   * Supplies the qualified names of the request builder and MockMvc classes that generate and
   * matchesAlongChain compare against; no code in this class reassigns it.
   */
  private SpringTestClasses config = SpringTestClasses.DEFAULT;
  /**
   * Value provider for parameter, header and cookie candidates; it stays null until create assigns
   * it.
   */
  private ResultMatcherSettings valueSource;
  private final MethodIndex methodIndex;
  private ClassLoaderTypes types;
  /**
   * Depth passed to every ProviderContext and findCandidate call; create copies it from the
   * engine.
   */
  private int depth;

  /**
   * Private, so create is the only way to build an instance, and create sets the remaining fields
   * afterwards.
   */
  private RequestValueCandidates(ControllerCallInfo spec, MethodIndex methodIndex) {
    this.spec = spec;
    this.methodIndex = methodIndex;
  }

  /**
   * Yields nothing unless target is a request builder used exactly once, by MockMvc.perform. Every
   * step gets the same test id, depth, clock, root, end time, limit and progress map; only header
   * steps change the score, raising it to the candidate's rank when that is higher.
   */
  @Override
  public final void generate(TestCase testCase, Term target, int testId, int startDepth,
      int clock, InitialAction root, int endTime, int score, int limit,
      Map<Integer, Integer> progress, Consumer<Action> yield) {

    // Primitive types are excluded before matchesClass, and the class is compared by canonical
    // name.
    boolean isRequestBuilder =
        !target.getType().isPrimitive()
            && target.getType().matchesClass(
                (Predicate<Class>) type ->
                    type.getCanonicalName().equals(config.requestBuilder().getQualifiedClassName()));

    // Only a request builder whose single use is a call to MockMvc.perform is extended.
    boolean matchedInvoke = false;
    if (isRequestBuilder) {
      Map uses = new LinkedHashMap<>();
      // Maps each expression to the set of its users; the builder must have exactly one user, so a
      // builder that is also used elsewhere is left alone.
      UseCollector.collect(testCase.getBody().getStatements(), null, uses);
      Set<?> users = (Set<?>) uses.get(target);
      if (users != null && users.size() == 1) {
        Object user = users.iterator().next();
        // The single user must be a call named perform whose owner's canonical name is the
        // configured MockMvc class.
        matchedInvoke =
            user instanceof MethodCall
                && ((ClassType) ((MethodCall) user).getTarget().getOwner())
                    .getJavaClass()
                    .getCanonicalName()
                    .equals(config.mockMvc().getQualifiedClassName())
                && ((MethodCall) user).getTarget().getMember().getName().equals("perform");
      }
    }

    // params, pathVariables and cookies are lazy streams, so createCandidateValue and
    // provideObject run only during the final forEach, while header steps are built eagerly into a
    // list. Binding entries whose value holds a CookieHandle reuse that handle directly.
    if (matchedInvoke) {
      // Query parameters
      Stream<Action> params =
          spec.results
              .expression
              .parameters
              .stream()
              .filter(
                  p ->
                      !matchesAlongChain(target, p.key, "param",
                          RequestValueCandidates::firstArgEquals))
              .map(
                  p ->
                      new ParamStep(
                          testCase,
                          target.getHandle(),
                          p.key,
                          createCandidateValue(p),
                          testId,
                          startDepth,
                          clock,
                          root,
                          endTime,
                          score,
                          limit,
                          progress));

      // Path variables
      Stream<Action> pathVariables =
          spec.results
              .bindings
              .entrySet()
              .stream()
              .filter(b -> b.getValue().value instanceof CookieHandle)
              .filter(b -> !matchesAlongChain(target, b.getKey(), "param",
                  RequestValueCandidates::firstArgEquals))
              .map(
                  p ->
                      new ParamStep(
                          testCase,
                          target.getHandle(),
                          p.getKey(),
                          (CookieHandle) p.getValue().value,
                          testId,
                          startDepth,
                          clock,
                          root,
                          endTime,
                          score,
                          limit,
                          progress));

      // Headers; a wildcard stands for every known header that is not named explicitly
      List<Action> headerSteps = new ArrayList<>();
      // Explicitly named headers are collected first so that a wildcard does not propose them
      // again.
      Set<String> namedHeaders =
              spec.results
                  .expression
                  .annotations
                  .stream()
                  .filter(w -> !w.value.equals("*"))
                  .map(w -> w.value)
                  .collect(StreamCollectors.toSet());
      for (WildcardParam h : spec.results.expression.annotations) {
        // Required named headers get no step; only optional named headers and wildcards produce
        // steps.
        if (h.required && !h.value.equals("*")) {
          continue;
        }
        List<String> headerCandidates = new ArrayList<>();

        if (h.value.equals("*")) {
          for (String header : HttpHeaderGenerator.headers.keySet()) {
            if (!namedHeaders.contains(header)) {
              // Adding the header here makes any later wildcard annotation skip it, so each known
              // header is proposed at most once across all wildcards.
              namedHeaders.add(header);

              if (!matchesAlongChain(target, header, "header",
                  RequestValueCandidates::firstArgEquals)) {
                headerCandidates.add(header);
              }
            }
          }
        } else if (!matchesAlongChain(target, h.value, "header",
            RequestValueCandidates::firstArgEquals)) {
          headerCandidates.add(h.value);
        }

        // Add all header candidates to the list of actions
        for (String headerKey : headerCandidates) {
          final ObjectProviderResult candidate = MockMvcRequestBuilder.findCandidate(
              headerKey, h.target,
              valueSource, depth, spec.expression);

          // A header whose lookup returns null gets no step. Example: with a score of 3 and a
          // candidate of rank 5, the step's score is 5.
          if (candidate != null) {
            headerSteps.add(
                new HeaderStep(
                    testCase,
                    target.getHandle(),
                    headerKey,
                    (CookieHandle) candidate.term().expression(),
                    testId,
                    startDepth,
                    clock,
                    root,
                    endTime,
                    Math.max(score, candidate.rank()),
                    limit,
                    progress));
          }
        }
      }

      // Cookies
      Stream<Action> cookies =
          spec.results
              .expression
              .pathVariables
              .stream()
              .filter(c -> !c.required || (c.defaultValue != null))
              .filter(c -> !matchesAlongChain(target, c.name, "cookie",
                  RequestValueCandidates::matchesCookie))
              .map(
                  p -> {
                    // Only cookies that are optional or carry a default value reach this point,
                    // and cookies already added by a cookie call with a matching Cookie
                    // constructor have been filtered out. Non-simple parameter types are requested
                    // as String.
                    final Expression.Handle var = target.getHandle();
                    final String key = p.name;
                    final Optional<ObjectProviderResult> candidate =
                        valueSource.provideObject(
                            ModelAttributeNames.isSimple(p.target) ? p.target : ModelAttributeNames.STRING,
                            ProviderContext.<ProviderContext>builder(depth, spec.expression)
                                .setParameterName(p.name)
                                .build());
                    // Both checks are assertions. With assertions disabled, an empty candidate
                    // throws NoSuchElementException at get, and a value that is not a CookieHandle
                    // throws ClassCastException at the cast below.
                    assert candidate.isPresent()
                        : "Could not find a cookie candidate value";
                    final Term value = candidate.get().term();
                    assert value.getExpression() instanceof CookieHandle
                        : "Cookie candidate value not immediate";
                    return new CookieStep(
                        testCase,
                        var,
                        key,
                        (CookieHandle) value.getExpression(),
                        testId,
                        startDepth,
                        clock,
                        root,
                        endTime,
                        score,
                        limit,
                        progress);
                  });

      // The actions are yielded in this order: query parameters, then binding parameters, then
      // headers, then cookies.
      Stream.concat(
          Stream.concat(
              Stream.concat(params, pathVariables),
              headerSteps.stream()),
          cookies)
          .forEach(yield);
    }
  }

  /**
   * True only for a non-empty argument list whose first argument is a CookieHandle with a value
   * equal to targetParam; Objects.equals lets a null value match a null key.
   */
  private static boolean firstArgEquals(String targetParam, List<Expression> arguments) {
    return !arguments.isEmpty()
        && arguments.get(0) instanceof CookieHandle
        && Objects.equals(((CookieHandle) arguments.get(0)).getValue(), targetParam);
  }

  /**
   * Looks through the arguments for new javax.servlet.http.Cookie(name, value) with exactly two
   * String-typed children, where the first child is a CookieHandle equal to key; the first such
   * argument returns true.
   */
  private static boolean matchesCookie(String key, List<Expression> methodArguments) {
    for (final Expression argument : methodArguments) {
      if (argument instanceof ConstructorCall &&
          ModelAttributeNames.nameOf(((ConstructorCall) (argument)).getType())
          .equals("javax.servlet.http.Cookie") &&
          ((ConstructorCall) (argument)).getChildren().size() == 2 &&
          ((Object) ((Expression) (((ConstructorCall) (argument)).getChildren().get(0))).getType())
              .equals(ModelAttributeNames.STRING) &&
          ((Object) ((Expression) (((ConstructorCall) (argument)).getChildren().get(1))).getType())
              .equals(ModelAttributeNames.STRING) &&
          firstArgEquals(key, Collections.singletonList((Expression) ((ConstructorCall) (argument))
              .getChildren().get(0)))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check the parent side chain for occurrences of a key, to avoid generating duplicates.
   *
   * @param target The expression being extended.
   * @param key The identifier of the candidate action to add.
   * @param matcherKey The name of the method being called.
   * @param matching A function to check each chain link for containing an action equivalent to the
   *                 given key.
   * @return <ul>
   *            <li><code>true</code> if the key is already present.
   *            <li><code>false</code> otherwise.
   *         </ul>
   */
  private boolean matchesAlongChain(Expression target, String key, String matcherKey,
      BiPredicate<String, List<Expression>> matching) {
    // Walks receivers outward from target as long as each link is a MethodCall. Example: for
    // get(u).param("a", "1").header("h", "v") with key "a" and matcherKey "param", the header call
    // is passed over, the param call matches, and the result is true.
    Expression chain = target;
    while (chain instanceof MethodCall) {
      MethodCall step = (MethodCall) chain;
      // A call with the matcher's name on a class other than the request builder ends the search
      // with false, so the part of the chain beyond it is never checked.
      if (!((ClassType) step.getTarget().getOwner()).getJavaClass().getCanonicalName()
          .equals(config.requestBuilder().getQualifiedClassName()) &&
          step.getTarget().getMember().getName().equals(matcherKey)) {
        break;
      }
      if (step.getTarget().getMember().getName().equals(matcherKey)
          && matching.test(key, step.getArguments())) {
        return true;
      }
      chain = step.getReceiver();
    }
    return false;
  }

  /**
   * Returns the first CookieHandle the value source offers for a String-typed setter argument, and
   * falls back to stringValue of the key itself. The query builder is mutated by its setters, so
   * it serves a single lookup.
   */
  private CookieHandle createCandidateValue(ObjectParam p) {
    final ResultMatcherSettings source = valueSource;
    final ReferenceType member = ModelAttributeNames.STRING;
    final ProviderContext.Builder<ProviderContext> query =
        ProviderContext.builder(depth, spec.expression);

    // Prefer a known setter whose property name resembles the key, else assume a conventional one.
    Map.Entry<NameAndDescriptor, String> def = null;
    // Setters of the mapped class, keyed by name and descriptor, with property names as values.
    Map<NameAndDescriptor, String> fields = methodIndex.getSetters(p.mappedClass.getType().getName());
    String lowerKey = p.key.toLowerCase();
    for (Map.Entry<NameAndDescriptor, String> e : fields.entrySet()) {
      String fieldName = e.getValue().toLowerCase();
      // Containment is checked both ways without regard to case, and the first hit in the map's
      // iteration order wins. Example: key userId matches property id because "userid" contains
      // "id".
      if (fieldName.contains(lowerKey) || lowerKey.contains(fieldName)) {
        def = e;
        break;
      }
    }

    // Without a match, a conventional setter is assumed: key page gives setPage with descriptor
    // (T)V, where T is the descriptor of the parameter's target type. An empty key would throw at
    // charAt(0).
    MethodIdentifier setter =
        (def != null)
            ? MethodIdentifier.of(p.mappedClass.getType().getName(), def.getKey().name, def
            .getKey().descriptor)
            : MethodIdentifier.of(p.mappedClass.getType().getName(), "set" + Character.toUpperCase(p.key
                    .charAt(0)) + p.key.substring(1),
                "(" + ModelAttributeNames.descriptorOf(p.target) + ")V");

    // Candidates whose expression is not a CookieHandle are skipped.
    for (ObjectProviderResult candidate : source.provide(member,
        query.setMethodIdentifier(setter).setParameterName(p.key).build())) {
      final Expression value = candidate.term().expression();
      if (value instanceof CookieHandle) {
        return (CookieHandle) value;
      }
    }
    // Reached when no candidate is a CookieHandle, including when the source offers none.
    return ((TestWriter) ExpressionFactory.forTypes(types)).stringValue(
        p.key);
  }

  /**
   * Copies the value source, types and depth from the engine; generate relies on these fields
   * being set before it runs.
   */
  public static RequestValueCandidates create(ControllerCallInfo spec, FuzzTestEngine engine) {
    RequestValueCandidates candidates = new RequestValueCandidates(spec,
        engine.getMethodIndex());
    candidates.valueSource = engine.getResultMatcherSettings();
    candidates.types = engine.getTypes();
    candidates.depth = engine.getDepth();
    return candidates;
  }
}
