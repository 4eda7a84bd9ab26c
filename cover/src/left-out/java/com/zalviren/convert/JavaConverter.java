package com.zalviren.convert;

import com.zalviren.api.Marker;
import com.zalviren.cover.annotations.CoverAnnotation;
import com.zalviren.cover.annotations.CoverAnnotationType;
import com.zalviren.cover.annotations.registry.AnnotationRegistry;
import com.zalviren.convert.annotations.AnnotationResolver;
import com.zalviren.convert.annotations.ResolverOptions;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.AnnotationSpec;
import com.zalviren.tir.FieldSpec;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.utils.ConversionSettings;
import com.zalviren.tir.utils.SpecValidator;
import com.zalviren.tir.utils.TestNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Converts an intermediate representation of a test into a Java test using the Eclipse JDT
 * syntax tree.
 */
public final class JavaConverter implements Marker {

  private final String testName;
  private final TestNames settings;

  /** Set by #convert(); a converter converts only one test case. */
  private ResultWriter result;

  private ConversionSettings config;

  /** Whether to use mocks in the rendered test. */
  private boolean useMocks;

  /** Whether to generate verbose code */
  private boolean verbose;

  /** Whether to generate output in the rendered test. */
  private boolean generateOutput;

  /** Whether to generate asserts in the rendered test. */
  private boolean withExpectations;

  private TirSpec testCase;

  private AnnotationResolver annotationResolver;

  private JavaConverter(
      TestNames settings,
      TirSpec testCase,
      ConversionSettings config,
      boolean useMocks,
      boolean verbose,
      boolean generateOutput,
      boolean withExpectations,
      String testName,
      ResolverOptions annotationResolverOptions) {
    this.testCase = testCase;
    this.config = config;
    this.useMocks = useMocks;
    this.verbose = verbose;
    this.generateOutput = generateOutput;
    this.withExpectations = withExpectations;
    this.annotationResolver = AnnotationResolver.create(annotationResolverOptions);

    this.testName = testName;
    this.settings = settings;
  }

  /**
   * Constructs a new JavaConverter for the given test case representation (TIR), naming the test
   * class and method after the given patterns.
   */
  public JavaConverter(
      NamePattern classNamePattern,
      NamePattern methodNamePattern,
      TirSpec testCase,
      ConversionSettings config,
      boolean useMocks,
      boolean verbose,
      boolean generateOutput,
      boolean withExpectation,
      String testName,
      ResolverOptions annotationResolverOptions) {
    this(
        TestNames.create(testCase, classNamePattern, methodNamePattern),
        testCase,
        config,
        useMocks,
        verbose,
        generateOutput,
        withExpectation,
        testName,
        annotationResolverOptions);
  }

  /**
   * Constructs a new JavaConverter for the given test case representation (TIR), using mocks,
   * expectations, no output, no test name and the default annotation resolver options.
   */
  public JavaConverter(
      NamePattern classNamePattern,
      NamePattern methodNamePattern,
      TirSpec testCase,
      ConversionSettings config,
      boolean useMocks,
      boolean verbose,
      boolean generateOutput,
      boolean withExpectation) {
    this(
        classNamePattern,
        methodNamePattern,
        testCase,
        config,
        true,
        verbose,
        /*generateOutput=*/ false,
        true,
        /*testName=*/ null,
        ResolverOptions.DEFAULT);
  }

  /**
   * Constructs a new JavaConverter for the given test case representation (TIR) with the default
   * name patterns and mocking settings.
   *
   * @param testCase the test case to convert
   */
  public JavaConverter(TirSpec testCase, boolean verbose) {
    this(
        NamePattern.create("${CLASS_NAME}Tests", NamePattern.Kind.ClassName),
        NamePattern.create("test${INNER_CLASS_NAME}${METHOD_NAME}", NamePattern.Kind.MethodName),
        testCase,
        new MockingSettings(),
        true,
        verbose,
        false,
        true);
  }

  /**
   * Looks-up and removes the AssertException step from the test steps, returning its expected
   * exception type.
   *
   * @param testCase the test case where to perform the lookup.
   * @return the expected exception type or null if no assert exception step is present.
   */
  private static TypeInfo extractAssertExceptionStep(TirSpec testCase) {
    // Walks the steps once. The Act step only sets foundAct, so an AssertException before Act, or
    // a second one anywhere, throws instead of being taken.
    AssertException assertExceptionStep = null;
    boolean foundAct = false;
    for (Step step : testCase.getSteps()) {
      if (step == testCase.getAct()) {
        foundAct = true;
        continue;
      }

      if (!(step instanceof AssertException)) {
        continue;
      }

      if (assertExceptionStep != null) {
        throw new RuntimeException("Expected at most one assert-exception step");
      }
      if (!foundAct) {
        throw new RuntimeException("Expected AssertException only after the Act step");
      }
      assertExceptionStep = (AssertException) step;
    }

    // The step is removed after the loop so the list is not changed while it is being iterated.
    // This changes the caller's TirSpec, and the expected type travels on separately.
    if (assertExceptionStep != null) {
      testCase.getSteps().remove(assertExceptionStep);
      return assertExceptionStep.getTypeInfo();
    }
    return null;
  }

  /**
   * Converts the test case into an Eclipse JDT syntax tree.
   *
   * <p>After this method, the created {@link ResultWriter} instance is stored in a field, holding
   * the result.
   *
   * @param unit The compilation unit to render into
   * @param rewrite The ASTRewrite instance
   * @return this converter
   */
  public final Marker convert(CompilationUnit unit, ASTRewrite rewrite) {
    // The result is set only by convert, so any later call on the same instance throws here.
    if (result != null) {
      throw new RuntimeException(
          "JavaConverter instances are one-shot; "
              + "allocate another to convert another test case");
    }

    // This must come before validation and the visiting loops so that none of them see the
    // AssertException step; ResultWriter gets its type instead.
    TypeInfo assertExceptionType = extractAssertExceptionStep(testCase);

    // Do some validation and custom processing over the TIR
    new SpecValidator().check(testCase);
    new ArgumentTracer().trace(testCase);
    // Mock registration runs only when setup is enabled, after validation and argument tracing.
    if (config.setupEnabled) {
      new MockRegistrar().register(testCase);
    }

    StepGraph stepInfo = StepGraph.build(testCase);
    // steps holds the ImportOrdering order for class imports and rendering. The visiting loops
    // below still walk testCase.getSteps() in spec order.
    List<Step> steps = ImportOrdering.order(testCase.getSteps());

    // Imports are collected only when expectations are on; otherwise ResultWriter receives a null
    // collector.
    ImportCollector importCollector =
        withExpectations
            ? new ImportCollector(generateOutput, stepInfo, config, testCase.getTypeLookup())
            : null;
    if (importCollector != null) {
      // Add an import for types of all extra annotations.
      importCollector.addTypes(annotationResolver.getAnnotations().map(CoverAnnotation::getTypeName));

      for (Step step : testCase.getSteps()) {
        step.accept(importCollector);
      }
      // The expected exception type is no longer in the step list, so its resolved types must be
      // imported explicitly.
      if (assertExceptionType != null) {
        importCollector.addTypesOf(annotationResolver.resolve(assertExceptionType));
      }
      importCollector.addClasses(steps);

      for (FieldSpec field : testCase.getFields()) {
        importCollector.getType(field.getTypeName());

        for (AnnotationSpec annotation : field.getAnnotations()) {
          // resolveAnnotation throws AssertionError for an unsupported annotation, so a bad field
          // annotation stops the conversion here.
          importCollector.addType(resolveAnnotation(annotation.getType()).getTypeName());
        }
      }

      for (AnnotationSpec annotation : testCase.getClassAnnotations()) {
        importCollector.addType(
            resolveAnnotation(annotation.getType()).getTypeName());

        // annotations nested in the values of this annotation are rendered as well; import them
        for (CoverAnnotation value : collectAnnotations(annotation)) {
          importCollector.addType(value.getTypeName());
        }

        // user-provides @RunWith(SpringRunner.class)
        if (annotation.getType().equals(CoverAnnotationType.RUN_WITH_SPRINGRUNNER)) {
          // The resolver's runner type is imported only for this annotation type, and only when a
          // runner is present.
          annotationResolver.getRunner().ifPresent(r -> {
            importCollector.addType(r.getTypeName());
          });
        }
      }
    }

    // Render!
    result =
        new ResultWriter(
            unit,
            rewrite,
            settings.className, settings.methodName, settings.innerName,
            testCase,
            assertExceptionType,
            stepInfo,
            config,
            importCollector,
            useMocks,
            verbose,
            generateOutput,
            steps,
            testCase.getTypeLookup(),
            null,
            testName,
            annotationResolver);
    // Every step is visited before write(), so the writer holds the whole test when it emits it.
    for (Step step : testCase.getSteps()) {
      step.accept(result);
    }
    result.write();

    // Returning this lets callers use getTestName and forEachTestMethod, which read the stored
    // result.
    return this;
  }

  /**
   * Gathers annotations from every value of the annotation. An annotation with no values yields an
   * empty list.
   */
  private static List<CoverAnnotation> collectAnnotations(AnnotationSpec annotation) {
    List<CoverAnnotation> values = new ArrayList<>();
    for (Map.Entry<String, Object> annotationEntry : annotation.getValues().entrySet()) {
      values.addAll(flattenAnnotations(annotationEntry.getValue()));
    }

    return values;
  }

  /**
   * Recurses into Object[] values at any depth and drops everything that is not a CoverAnnotation.
   * For example, [A, "x", [B]] gives [A, B].
   */
  private static List<CoverAnnotation> flattenAnnotations(Object value) {
    if (value instanceof CoverAnnotation) {
      return Collections.singletonList((CoverAnnotation) value);
    }

    if (value instanceof Object[]) {
      List<CoverAnnotation> annotations = new ArrayList<>();

      for (Object item : (Object[]) value) {
        annotations.addAll(flattenAnnotations(item));
      }

      return annotations;
    }

    return Collections.emptyList();
  }

  private CoverAnnotation resolveAnnotation(CoverAnnotationType annotationType)  {
    // The registry is tried before the resolver. If neither knows the type, an AssertionError is
    // raised, which catch blocks for Exception do not catch.
    return AnnotationRegistry.find(annotationType)
         // if not in registry, try to resolve
        .orElseGet(() -> annotationResolver.resolve(annotationType)
            // if not possible to resolve, raise exception
            .orElseThrow(() -> new AssertionError(
              "Annotation " + annotationType.toString() + " not supported")));
  }

  /** Returns {@link #convert(CompilationUnit, ASTRewrite)} on a newly created, empty compilation unit. */
  public final Marker convertNew() {
    ASTParser parser = ASTParser.newParser(12);
    // An empty source gives an empty compilation unit, and the rewrite is bound to that unit's
    // AST.
    parser.setSource(new char[0]);

    CompilationUnit unit = (CompilationUnit) parser.createAST(null);
    ASTRewrite rewrite = ASTRewrite.create(unit.getAST());
    return convert(unit, rewrite);
  }

  public final String getTestName() {
    // result is null until convert has run, so calling this earlier throws NullPointerException.
    return result.getTestName();
  }

  /**
   * Allow the caller to apply changes to the test method's AST.
   *
   * @param consumer a consumer to call with the test method declaration and the ASTRewrite instance
   */
  public final void forEachTestMethod(BiConsumer<MethodDeclaration, ASTRewrite> consumer) {
    // TODO consider adding a convertAll method.
    consumer.accept(result.getClassDecl().getMethods()[0], result.getRewrite());
  }
}
