/*
 * Turns a recorded step graph into Test-IR steps on the document's program. translate() checks its
 * preconditions and gathers type constraints from the graph's steps into a step resolver. It then
 * runs an arrange pass that fills a TypeMaps, and walks the graph with the nested visitor. The
 * visitor emits one TIR step per input expression and maps each expression to its step, so later
 * expressions can reuse it as an argument, receiver, element or stubbed value; the last step
 * becomes the act. In Spring mode, translate also derives context files, a dependency-ordered
 * context configuration, settings and a summary from the bean lifelines and the trace.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.codegen.spring.ClasspathProbe;
import com.zalviren.cover.codegen.spring.SpringResources;
import com.zalviren.cover.codegen.spring.SummarySettings;
import com.zalviren.cover.codegen.spring.TestSetupBuilder;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.graph.TopologicalSort;
import com.zalviren.cover.commons.naming.IdentifierPool;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.types.KnownTypes;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.SpringMode;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.extraction.model.graph.GraphVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.cover.ris.extraction.model.graph.mock.ActionOutcome;
import com.zalviren.cover.ris.extraction.model.graph.mock.ActionReturn;
import com.zalviren.cover.ris.extraction.model.graph.mock.ActionThrow;
import com.zalviren.cover.ris.extraction.model.graph.mock.ActionVoid;
import com.zalviren.cover.ris.extraction.model.graph.mock.InvocationSite;
import com.zalviren.cover.ris.extraction.model.graph.mock.MethodActions;
import com.zalviren.cover.ris.mock.MethodResolver;
import com.zalviren.cover.ris.resolution.DefaultStepResolver;
import com.zalviren.cover.ris.resolution.StepResolver;
import com.zalviren.cover.ris.resolution.TypeVariableStepResolver;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.reflection.MethodLookup;
import com.zalviren.reflection.Signatures;
import com.zalviren.tir.ConstantField;
import com.zalviren.tir.DefaultStepFactory;
import com.zalviren.tir.EmptySummary;
import com.zalviren.tir.ProgramContext;
import com.zalviren.tir.SpringContextSpec;
import com.zalviren.tir.StepFactory;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.runtime.context.ExpressionContext;
import com.zalviren.tir.types.constraint.Constraint;
import com.zalviren.tir.Unifier;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.model.unify.terms.CallTarget;
import com.zalviren.tir.model.unify.terms.TermException;
import com.zalviren.tir.steps.LiteralStep;
import com.zalviren.tir.steps.array.ArrayLiteralStep;
import com.zalviren.tir.steps.array.NewArrayStep;
import com.zalviren.tir.steps.base.AbstractInvoke;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.steps.base.behaviour.MockBehaviour;
import com.zalviren.tir.steps.base.behaviour.ReturnBehaviour;
import com.zalviren.tir.steps.base.behaviour.ThrowBehaviour;
import com.zalviren.tir.steps.base.behaviour.VoidBehaviour;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Converts a RIS step graph to a Test-IR element. Binds lifelines to constructor, method and field
 * invocations.
 */
public class TirTranslator 
{
  private static final Logger logger = com.zalviren.cover.logging.LogFactory.getLogger(
      TirTranslator.class);
  /**
   * Supplies the input graph (inputFlow), the runtime trace and its class loader, the tested
   * class, and the TIR program (tir) that the steps are appended to.
   */
  private final TestDocument context;

  /**
   * Package of the tested class; handed to the expression builder and to both step resolvers built
   * in unifyConstraints.
   */
  private final String packageName;
  private final boolean allowUndefinedSteps;
  private final ExtractionOptions runMode;
  /**
   * Created once per translator and given its type maps exactly once in translate, so a translator
   * instance supports a single translate call.
   */
  private final StepVisitor visitor;
  private final AccessChecker config;
  private final ExpressionBuilder typeResolver;
  /**
   * Shared with the visitor: mocks and beans registered during traversal land in the same builder
   * that later receives the Spring context files, settings, supports and summary.
   */
  private final TestSetupBuilder tirBuilder;

  /**
   * Creates a new translator.
   * @param context the context
   * @param options run mode options
   * @param allowUndefinedSteps ignored; undefined steps are always rejected
   */
  public TirTranslator(
      TestDocument context,
      ExtractionOptions options,
      boolean allowUndefinedSteps) 
  {

    this.context = context;
    this.packageName = context.target.testedClass.getPackage();
    this.config = context.context;

    this.runMode = options;
    this.allowUndefinedSteps = false;
    // Uses the trace's class loader, so types are resolved against the classes seen at recording
    // time rather than the translator's own loader.
    this.typeResolver = new ExpressionBuilder(packageName, this.context.trace.classLoader(), config);
    this.tirBuilder = new TestSetupBuilder();
    // Receives the same tirBuilder, so mock and bean registrations made while visiting are visible
    // to the Spring setup that follows the traversal.
    this.visitor = new StepVisitor(context, tirBuilder);
  }

  /**
   * Unify lifeline constraints to resolve TypeVariable constraints.
   * @return a step resolver, configured with type variable assignments derived from the unifier.
   */
  private static StepResolver unifyConstraints(StepGraph graph,
      ClassLoader classLoader,
      AccessChecker accessChecker,
      ExpressionBuilder builder,
      ExpressionContext expContext,
      String packageName) 
  {

    // fall back step resolver
    DefaultStepResolver fallbackResolver =
        new DefaultStepResolver(classLoader, accessChecker, builder, expContext, packageName);
    // Produces constraints for each step and records the type variables it meets; those variables
    // are later paired with the unifier's substitution.
    InitStepResolver initStepResolver = new InitStepResolver(classLoader);

    final List<Constraint> constraints = new ArrayList<>();
    // Constraints from all steps go into one list so the unifier solves the whole graph at once; a
    // type variable shared by two lifelines gets one assignment.
    for (Expr step : graph.steps())
    {
      constraints.addAll(initStepResolver.constraintsFor(step));
    }

    try 
    {
      // The substitution taken from the result maps the recorded type variables to concrete terms
      // for the TypeVariableStepResolver.
      final Unifier unifier = Unifier.unify(constraints);
      // Constraints left in unhandled do not stop translation; the resolver is still built from
      // whatever substitution was found.
      if(!unifier.unhandled.isEmpty()) 
      {
        new StringBuilder("Some constraints where not handled by unifier:\n").append(unifier);
      }

      // The default resolver is passed in as well, so this resolver is built on top of the same
      // settings as the plain fallback.
      return new TypeVariableStepResolver(
          initStepResolver.typeVariables, unifier.substitution(), classLoader, fallbackResolver);
    } 
    catch (Unifier.ConflictException | Unifier.RecursionException |
        TermException | Unifier.LimitException e) 
    {
      // We failed to unify, so fallback to default resolver to continue without constraint solving
      e.getMessage();
      // Any of the four unification failures leads here, so translation continues with a resolver
      // that has no type-variable assignments instead of aborting.
      return fallbackResolver;
    }
  }

  /**
   * Translate the document input step graph into action steps in the TestBuilder.
   */
  public final void translate() 
  {
    // These assertions hold only with -ea; they require a fresh program body and an input graph
    // with at least one step.
    assert context.tir.body().steps().isEmpty():
        String.format("Expected empty list of steps but got list of size %d", 
            context.tir.body().steps().size());
    assert visitor.typeMaps == null : "Expected a null visitor type map";
    assert !context.inputFlow.getGraphSteps().isEmpty(): "Expected at least one invocation";

    // allowUndefinedSteps is always false here, so any recorded creation makes translation fail
    // before a single step is built.
    if (!allowUndefinedSteps && !context.inputFlow.getCreations().isEmpty()) {
      throw new IllegalArgumentException("The input test has undefined steps");
    }

    // Validate constraints
    for (MethodActions mock : context.inputFlow.mocks()) 
    {
      // Checked before the arrange pass so a nameless mock fails fast with a NullPointerException
      // and a clear message, not deep inside the visitor.
      Objects.requireNonNull(
        mock.className, "Unable to generate TIR for mocks with undefined class name");
    }

    assert visitor.typeMaps == null : "The visitor type map should be initialized only once";

    // Build Arrange section
    StepResolver stepResolver = unifyConstraints(
        context.inputFlow,
        context.trace.classLoader(),
        config,
        typeResolver,
        context.tir.expressionContext(),
        packageName
    );
    // The arrange builder combines the resolver with the expression builder and access checker to
    // compute the types and methods the visitor needs.
    ArrangeSectionBuilder arrangeBuilder =
      new ArrangeSectionBuilder(typeResolver, stepResolver, config, packageName);
    // Must be assigned before accept: every visit method that reads types or methods asserts that
    // typeMaps is non-null.
    visitor.typeMaps = arrangeBuilder.arrange(context.inputFlow);

    // Traverse each lifeline, creating steps in the TestBuilder
    context.inputFlow.accept(visitor);

    // The whole Spring block runs only when springMode is not NONE; otherwise no context, settings
    // or supports are added.
    if (!runMode.springMode.equals(SpringMode.NONE)) 
    {
      Collection<BeanExpr> beanLifelines = context.inputFlow.beans();

      assert !beanLifelines.isEmpty(): "expecting arrangeFlow to have Spring Beans";

      // Collects the distinct Spring contexts of all beans; the assertion requires exactly one,
      // whose resources are then read.
      Set<TraceElement> springContexts = beanLifelines.stream()
          .map(bean -> bean.definition.springContext)
          .collect(StreamCollectors.toSet());
      assert springContexts.size() == 1 : "expecting Spring Beans to share a single Spring Context";

      // Keeps only class-path resources of that context and takes their paths as candidate context
      // files.
      List<String> resourcePaths = context.trace.resourcesOf(springContexts.iterator().next())
          .stream()
          .filter(element -> element.kind.equals(Metadata.ResourceKind.CLASS_PATH_RESOURCE))
          .map(element -> element.path)
          .collect(Collectors.toList());

      // The LinkedHashSet drops duplicates while keeping order: names derived from the profiles
      // come first, then resource paths; a path equal to a profile name appears once, at the
      // profile's position.
      Set<String> contextNames = new LinkedHashSet<>();
      contextNames.addAll(SpringResources.namesFrom(runMode.springProfiles));
      contextNames.addAll(resourcePaths);

      // Import Spring Context files automatically
      SpringResources.resolve(context.trace.classLoader(),
        new ArrayList<>(contextNames)).forEach(tirBuilder::addContextFile);



      // Maps each bean's runtime type to its declared type, or to the runtime type when no
      // declared type exists; beans sharing a runtime type collapse into one entry, the last bean
      // winning.
      Map<TraceElement, TraceElement> beanTypes = new LinkedHashMap<>();
      for (BeanExpr bean : context.inputFlow.beans()) 
      {
        TraceElement originProp = bean.definition.declaredType;
        TraceElement resolvedType = originProp == null 
          ? bean.type: originProp;
        beanTypes.put(bean.type, resolvedType);
      }

      // Add spring beans as spring context classes
      Set<TraceElement> trimmedContextTypes = beanTypes
          .values()
          .stream()
          .collect(StreamCollectors.toSet());

      // Find all type dependencies for a spring context
      Map<TraceElement, Set<TraceElement>> typeDeps = new LinkedHashMap<>();

      // Builds, per resolved bean type, the set of resolved types it depends on; dependencies are
      // translated through beanTypes, so they are keyed the same way as the map.
      for(BeanExpr bean : context.inputFlow.beans()) 
      {
        // computeIfAbsent merges the dependency sets of beans that resolve to the same type
        // instead of replacing one with another.
        typeDeps
            .computeIfAbsent(beanTypes.get(bean.type), (key) -> new LinkedHashSet<>())
            .addAll(Arrays.stream(bean.definition.dependencies)
            .map(beanTypes::get)
            .collect(Collectors.toList()));
      }

      // Filter out dependencies to non-beans
      Comparator<TraceElement> compareByType = Comparator.comparing(context.trace::sortKey);
      // A TreeMap ordered by the trace's sort key makes the input to the topological sort
      // independent of bean order; keys with equal sort keys share one entry.
      TreeMap<TraceElement, Set<TraceElement>> filteredDeps = new TreeMap<>(compareByType);

      for(Map.Entry<TraceElement, Set<TraceElement>> entry : typeDeps.entrySet())
      {
        // Keeps only dependencies that are themselves context types, so the sort sees edges
        // between beans only, each set sorted by the same key.
        Set<TraceElement> filteredValue =
          entry.getValue().stream()
            .filter(trimmedContextTypes::contains)
            .sorted(compareByType)
            .collect(StreamCollectors.toSet());
        
        filteredDeps.put(entry.getKey(), filteredValue);
      }

      // Find each dependency in topological order
      TopologicalSort topSortEdges = new TopologicalSort(filteredDeps);
      // The sort's output is reversed before use, and that reversed order decides the order of
      // contexts in the configuration.
      List<TraceElement> depTypes = topSortEdges.sort();
      Collections.reverse(depTypes);

      // Each type is mapped to its context through the trace; distinct keeps the first occurrence,
      // so a context shared by several types appears once, at its earliest type's position.
      List contexts = depTypes
          .stream()
          .map(context.trace::contextOf)
          .distinct()
          .collect(Collectors.toList());

      SpringContextSpec contextPath = SpringContextSpec.of(contexts);

      // The configuration is set once, from the ordered, de-duplicated list of contexts built
      // above.
      tirBuilder.setContextConfiguration(contextPath);

      tirBuilder.addSetting(runMode.springProfiles);

      // Set spring properties
      List<Pair<String, String>> propValues = context.trace.applicationProperties();
      // System properties are added before application properties, each as a key=value setting; a
      // pair ("server.port", "8080") becomes "server.port=8080".
      Stream.concat(context.trace.systemProperties()
          .stream(), propValues.stream())
      .forEach(property -> {
        tirBuilder.addSetting(property.first + "=" + property.second);
      });

      // A support type is added only when application properties exist; the primary one wins when
      // both are on the classpath, and none is added when neither is.
      if(!propValues.isEmpty())
      {
        if (ClasspathProbe.hasPrimarySupport(context.trace.classLoader())) 
        {
          tirBuilder.addSupport(KnownTypes.INSTANCE.primarySupport());
        } 
        else if (ClasspathProbe.hasSecondarySupport(context.trace.classLoader())) 
        {
          tirBuilder.addSupport(KnownTypes.INSTANCE.secondarySupport());
        }
      }
    }

    Object summary;
    if (runMode.springMode.equals(SpringMode.NONE)) 
    {
      summary = new EmptySummary(); // suppress summaries in non spring tests
    } 
    else 
    {
      // The method under test's signature is resolved to its parameter types for the summary; the
      // last flag is true only for SpringMode.FULL.
      ArgumentList actParameters =
          (ArgumentList) context.tir.methodUnderTest().signature();

      summary =
          tirBuilder.buildSummary(
              actParameters.resolve(), new SummarySettings(), runMode.springMode.equals(SpringMode.FULL));
    }

    // Exactly one summary is stored in every mode: an EmptySummary without Spring, a built one
    // with it.
    context.tir.setSummaries(Collections.singletonList(summary));

    Object[] statistics = {
        context.tir.body().stepCount(),
        context.tir.instrumentedClasses().size(),
        context.tir.mocks().size(),
        ((TypeReference) context.tir.act()).typeName(),
        System.lineSeparator(),
        context.tir};
  }

  /**
   * Emits TIR steps through the step factory and records, per input expression, the step it
   * produced. Lookups go through stepMap, so the graph must visit an expression before any
   * expression that uses it. begin and end bracket the walk, and end turns the last emitted step
   * into the act.
   */
  private static final class StepVisitor implements GraphVisitor 
  {
    /**
     * The document's TIR program; steps created by the factory end up in its body, which end reads
     * to pick the act.
     */
    private final ProgramContext testBuilder;
    private final DefaultStepFactory factory;
    private final AccessChecker config;
    /**
     * Class name of the tested class; field assignments that match it use direct setters, others
     * go through reflection.
     */
    private final String className;
    private final TestSetupBuilder tirBuilder;
    private final IdentifierPool identifierPool;
    /**
     * Package-private and null until translate assigns the arrange result; assigned once per
     * translator.
     */
    @Nullable
    TypeMaps typeMaps = null;

    /**
     * Insertion-ordered map from input expression to the TIR step that produced its value.
     */
    private Map<Expr, TypeReference> stepMap;
    /**
     * Call target for Class.forName(String), resolved once when the class is initialised and
     * reused by every variable visit.
     */
    private static final Invocation classForName =
        Invocation
            .ofDeclared(((ArgumentList) ArgumentList.ofClass(Class.class)).resolve(),
                ClassSetUtils.getMethod(Class.class,
                    "forName",
                    new Class<?>[]{String.class}),
                new ClassRef[0]);

    public StepVisitor(TestDocument context, TestSetupBuilder tirBuilder) 
    {
      this.testBuilder = context.tir;
      this.tirBuilder = tirBuilder;
      ExpressionContext expressionContext = testBuilder.expressionContext();
      this.factory = DefaultStepFactory.create(testBuilder);
      this.stepMap = new LinkedHashMap<>();
      this.config = context.context;
      this.className = NameUtils.toClassName(context.target.testedClass.binaryName);
      this.identifierPool = new IdentifierPool();
    }

    @Override
    public final void begin() 
    {
      // Requires the type maps to be set and no step recorded yet, so a visitor is not reused
      // across walks.
      assert this.typeMaps != null: "Expected non-null";
      assert this.stepMap.isEmpty(): "Expected empty stepMap";
    }

    @Override
    public final void end() 
    {
      // The act is the last step in the program body, so the graph must end with an invocation;
      // with assertions off, any other step makes the cast throw.
      List<TypeReference> steps = testBuilder.body().steps();
      assert !steps.isEmpty(): "Expected at least one step";
      TypeReference last = steps.get(steps.size() - 1);
      assert last instanceof AbstractInvoke: "Expected act instanceof AbstractInvoke";
      testBuilder.setAct((AbstractInvoke) last);
    }

    /**
     * Emits nothing and records nothing, so a later stepFor on such an expression fails its
     * assertion or yields null.
     */
    @Override
    public final void visit(Expr step) 
    {
    }

    @Override
    public final void visit(MethodInvocationExpr input)
    {
      // The invocation's target comes from the type maps; requireNonNull makes a missing entry
      // fail with a NullPointerException.
      assert this.typeMaps != null: "the visitor should only be used after type map initialization";

      CallTarget callableExpression =
          CallTarget.of(Objects.requireNonNull(typeMaps.methods.get(input)));
      // Arguments are read with stepMap.get instead of stepFor, so an unrecorded argument becomes
      // a null entry in the array rather than tripping an assertion.
      TypeReference[] argSteps = Arrays.stream(input.arguments).map(this.stepMap::get).toArray(TypeReference[]::new);

      // Three shapes: a constructor becomes a new-instance step, a static call an invoke-static
      // step, and anything else an instance call on the receiver's recorded step.
      if(callableExpression.isConstructor())
      {
        TypeReference neuStep = ((StepFactory) factory).newInstance(callableExpression,
            argSteps);
        this.recordStep(input, neuStep);
      }
      else if(input.isStatic())
      {
        TypeReference neuStep = ((StepFactory) factory).invokeStatic(callableExpression, argSteps);
        recordStep(input, neuStep);
      }
      else
      {
        assert input.this_ != null : "Expected non-null step.this_";

        // The receiver must already have a step; an unrecorded receiver throws here.
        TypeReference thisStep = Objects.requireNonNull(this.stepMap.get(input.this_));

        // The method is resolved again against the receiver step, and the call targets that
        // declaring method rather than the one from the type maps.
        Invocation declaringMethod = MethodResolver.findDeclaringMethod(
          thisStep, callableExpression.method());

        TypeReference neuRoot = ((StepFactory) factory).invoke(
            CallTarget.of(declaringMethod),
            thisStep,
            argSteps
        );

        recordStep(input, neuRoot);
      }
    }

    @Override
    public final void visit(LiteralExpr expr) 
    {
      // A null literal has no runtime class, so its type comes from the type maps and it becomes a
      // typed null step.
      if (expr.value == null) 
      {
        ClassRef type = typeOf(expr);
        recordStep(expr, ((StepFactory) factory).nullValue(ArgumentList.of(type)));
        return;
      }
      // Non-null literals are typed by the value's runtime class; an Integer 5 gets the Integer
      // class reference, not int.
      recordStep(expr,
          ((StepFactory) factory).literal(
              ClassSetUtils.classRefOf(expr.value.getClass()), expr.value));
    }

    @Override
    public final void visit(VariableExpr variable) 
    {
      // Loads the class by name through Class.forName
      LiteralStep nameStep = ((StepFactory) factory).stringValue(variable.variable.name);
      // The recorded value is the Class returned by forName, built only from the variable's name.
      TypeReference declaringStep  = ((StepFactory) factory).invokeStatic(
          CallTarget.of(classForName), new TypeReference[]{nameStep});
      recordStep(variable, declaringStep);
    }

    @Override
    public final void visit(ArrayExpr arrayExpr) 
    {
      // The array's type comes from the type maps; the element type for the literal is its
      // component type.
      ClassRef type = typeOf(arrayExpr);
      assert type.isArray(): 
          String.format("Expected array type but got %s",
          type.toClass().getName());
      ClassRef elementType = type.componentType();
      List<TypeReference> arguments = Arrays.stream(arrayExpr.arguments)
          .map(this::stepFor)
          .collect(Collectors.toList());
      // A literal array is always built from the already-recorded element steps, even when a
      // longer array is recorded below.
      ArrayLiteralStep newArrayStep =
          factory.newArray(ArgumentList.of(elementType), arguments);
      // When fewer elements were recorded than the array's length, a sized array is recorded and
      // filled by System.arraycopy; with 2 elements and length 5, positions 0 and 1 are copied and
      // 2 to 4 keep their default values.
      if (arguments.size() < arrayExpr.arrayType.length) 
      {
        // Create a longer array and copy contents over
        LiteralStep size = factory.intValue(arrayExpr.arrayType.length);
        NewArrayStep verticalizedStep =
            factory.newArrayOfSize(
                ArgumentList.of(typeOf(arrayExpr).componentType()), size);
        // The sized array, not the literal, is what later expressions referring to this array
        // receive.
        recordStep(arrayExpr, verticalizedStep);

        int lastIndex = arguments.size();
        TypeReference sourceIndex = factory.intValue(0);
        TypeReference targetIndex = factory.intValue(0);
        // The copy length equals the number of recorded elements, copied from index 0 of the
        // literal to index 0 of the sized array.
        TypeReference copyLength = factory.intValue(lastIndex);

        Invocation systemArraycopy = Invocation.of(MethodLookup.find(System.class,
                "arraycopy",
                new Class<?>[]{Object.class, int.class, Object.class, int.class, int.class}),
            new ClassRef[0]
        );

        // The arraycopy step is emitted only for its effect and is not recorded against any
        // expression.
        factory.invokeStatic(CallTarget.of(systemArraycopy),
            new TypeReference[] {newArrayStep, sourceIndex, verticalizedStep, targetIndex, copyLength});
      } 
      else 
      {
        recordStep(arrayExpr, newArrayStep);
      }
    }

    @Override
    public final void visit(FieldAccessExpr fieldAccess) 
    {
      ClassRef subjectType = typeOf(fieldAccess);

      // For a constant type, the field's value is read through ConstantField and emitted as a
      // literal instead of a static-field read.
      if(subjectType.isConstantType()) {
        ConstantField fieldType = new ConstantField(fieldAccess.field.getFieldName(), subjectType.toClass());
        TypeReference resolved = factory.literal(ArgumentList.of(subjectType), fieldType.value());
        recordStep(fieldAccess, resolved);
        return;
      }

      // Otherwise the owner class comes from the field's declaring class name and the value is
      // read as a static field.
      ClassRef fieldOwner = ((StepFactory)factory).context().classRef(fieldAccess.field.getClassName());

      TypeReference subject = factory.getStaticField(
          ArgumentList.of(fieldOwner), fieldAccess.field.getFieldName(), true);

      recordStep(fieldAccess, subject);
    }

    @Override
    public final void visit(InstanceFieldExpr instanceField) 
    {
      ExpressionContext expressionContext = ((StepFactory)factory).context();
      ClassLoader classLoader = expressionContext.classLoader();
      // The field is resolved reflectively with the expression context's class loader, the same
      // loader that resolves the owner's class reference.
      Field reflectField = instanceField.field.resolve(classLoader);
      // Decides between a direct assignment and a reflective one, based on the access checker and
      // the tested class name.
      boolean isTargetField = ExecutableLookup.matchesField(
          config, reflectField, className);
      // The assigned value must already have a step; it is looked up before any cast is added.
      TypeReference value = this.stepFor(instanceField.value);

      ClassRef fieldOwner = expressionContext.classRef(instanceField.field.getClassName());
      ClassRef fieldType = fieldOwner.fieldType(reflectField);

      // A cast step is inserted when the value's resolved type is not assignable to the field's
      // type, for example an Object-typed value stored into a String field.
      if(!fieldType.isAssignableFrom(value.resultType().resolve())) 
      {
        value = factory.cast(ArgumentList.of(fieldType), value);
      }

      Object assignment;

      assert !ClassSetUtils.isFinal(reflectField): "Cannot set final fields";

      // Matching fields are set directly: static ones on the owner class, instance ones on the
      // recorded step of this_, typed by this_'s type.
      if (isTargetField) 
      {
        if(instanceField.isStatic())
        {
          assignment = factory.setStaticField(
            ArgumentList.of(fieldOwner), instanceField.field.getFieldName(), value);
        }
        else
        {
          TypeReference owningStep = this.stepFor(instanceField.this_);
          ClassRef owningType = this.typeOf(instanceField.this_);

          assignment = ((StepFactory) factory).setField(
            ArgumentList.of(owningType), instanceField.field.getFieldName(), owningStep, value);
        }
      } 
      else 
      {
        // Non-matching fields are set reflectively; for a static field a typed null stands in for
        // the receiver, as reflection needs no instance for static fields.
        TypeReference owningStep;

        ClassRef owningType = instanceField.isStatic()? 
          fieldOwner : this.typeOf(instanceField.this_);
        
        if(instanceField.isStatic())
        {
          owningStep = factory.nullValue(ArgumentList.of(owningType));
        }
        else
        {
          owningStep = this.stepFor(instanceField.this_);
        }

        assignment = factory.setFieldReflectively(
              ArgumentList.of(owningType),
              instanceField.field.getFieldName(),
              owningStep,
              value
          );
      }

      // The assignment step is recorded against the field expression, so later references to it
      // resolve to this step.
      recordStep(instanceField, (TypeReference) assignment);
    }

    @Override
    public final void visit(MethodActions mockedInvocation) 
    {
      ClassRef type = typeOf(mockedInvocation);

      // A named mock is registered with the setup builder and referenced by its name; an unnamed
      // one becomes a fresh mock step.
      if (mockedInvocation.name != null) 
      {
        tirBuilder.registerMock(type.toClass(), mockedInvocation.name);

        recordStep(
            mockedInvocation,
            factory.namedValue(ArgumentList.of(type),
                mockedInvocation.name));
      } else {

        TypeReference mockStep =
            factory
                .mock(
                    ArgumentList.of(type));

        recordStep(mockedInvocation, mockStep);
      }
    }

    @Override
    public final void visit(InvocationSite mockInvocation) 
    {
      assert this.typeMaps != null: "the visitor should only be used after type map initialization";

      // The mocked object's step must already be recorded; the stub is attached to that step.
      TypeReference object = this.stepFor(mockInvocation.mock);

      // The stubbed method comes from the type maps; a missing entry throws instead of stubbing an
      // unknown method.
      Invocation executable =
          Objects.requireNonNull(this.typeMaps.actionMethods.get(mockInvocation));

      List parameterTypes = Signatures.parameterTypes(executable);

      // Actions are converted in their recorded order, and the stub receives them as one list.
      List<MockBehaviour> issues = mockInvocation.actions()
              .stream()
              .map(this::convertAction)
              .collect(Collectors.toList());

      ((StepFactory) factory).stub(
              CallTarget.of(executable),
              object,
              parameterTypes,
              issues
          );
    }

    /**
     * A void action carries no value; return and throw actions require a non-null value expression
     * whose step is already recorded.
     */
    private MockBehaviour convertAction(ActionOutcome action) 
    {
      if(action instanceof ActionVoid) 
      {
        return new VoidBehaviour();
      }
      else 
      {
        TypeReference typeReference = this.stepFor(Objects.requireNonNull(action.value()));

        if (action instanceof ActionReturn) 
        {
          return new ReturnBehaviour(typeReference);
        } 
        else 
        {
          // With assertions off, any non-void action that is not a return is treated as a throw.
          assert action instanceof ActionThrow:
              String.format("Unexpected action type: %s", action.getClass().getName());
          return new ThrowBehaviour(typeReference);
        }
      }
    }

    @Override
    public final void visit(BeanExpr bean) 
    {
      ClassRef type = typeOf(bean);

      // The bean is registered under its definition name and referenced by that name rather than
      // built by a constructor.
      tirBuilder.registerBean(type, bean.definition.name);
      recordStep(bean,
          factory.namedValue(
              ArgumentList.of(type),
              bean.definition.name));
    }

    /**
     * Visit array element access step
     * @param access array element access step
     */
    @Override
    public final void visit(ArrayAccessExpr access) 
    {
      // Both the array and the index must already have steps; the element read uses them directly.
      TypeReference array = stepFor(access.array);
      TypeReference index = stepFor(access.index);
      recordStep(access, ((StepFactory) factory).arrayElement(array, index));
    }

    /**
     * Provides a default value for undefined steps.
     */
    @Override
    public final void visit(UnknownExpr unknown) 
    {
      // An undefined expression becomes a null of its mapped type, so its users still get a typed
      // value.
      ClassRef type = typeOf(unknown);
      recordStep(unknown, ((StepFactory) factory).nullValue(ArgumentList.of(type)));
    }

    /**
     * @return the type from {@link TypeMaps#types} associated with a step
     */
    private ClassRef typeOf(Expr step) 
    {
      assert typeMaps != null: "the visitor should only be used after type map initialization";

      // Returns null for an expression absent from the map; only the assertion turns that into an
      // error.
      final ClassRef type = typeMaps.typeOf(step);

      assert type != null: "Input step '" + step + 
          "' has no associated type, type maps are wrongly initialized";

      return type;
    }

    /**
     * @return a {@link TypeReference} associated with a step
     */
    private TypeReference stepFor(Expr input) 
    {
      // Returns null for an unrecorded expression when assertions are off.
      final TypeReference resolved = stepMap.get(input);
      assert resolved != null: "InitStep '" + input + "' has no associated TIR step";
      return resolved;
    }

    /**
     * Record an association between a step and its action.
     *
     * @param input step
     * @param resolved action
     */
    private void recordStep(Expr input, TypeReference resolved) 
    {
      // put replaces any earlier entry, so an expression visited twice keeps the step from its
      // latest visit.
      this.stepMap.put(input, resolved);
    }
  }
}
