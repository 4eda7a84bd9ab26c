/*
 * Builds Eclipse JDT syntax nodes for one test class from one encoded test case. The constructor
 * sets up the class shell, the test method's signature and Javadoc links to the methods under
 * test, the annotations and fields, and, for TestNG with Mockito, the setup and teardown methods.
 * The translator is then used as a step visitor. Most visit methods build an expression or
 * statement for one step and pass it to the shared TestBodyBuilder, which keeps the expressions of
 * earlier steps so later steps can refer to them. TypeNameResolver, AstBuilder and AstNodeFactory
 * create names and nodes on the single AST of the given compilation unit. After visiting,
 * finishImports must run; until then getImports returns null.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.framework.support.RestrictedFramework;
import com.zalviren.cover.framework.testng.TestNgFramework;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.message.limitation.NoMeaningfulAssertionMessage;
import com.zalviren.cover.message.limitation.RequestedSkeletonTestsOnlyMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Assignment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BooleanLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IDocElement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InfixExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InstanceofExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Javadoc;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TagElement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TextElement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.AnnotationSpec;
import com.zalviren.tir.CoveringSet;
import com.zalviren.tir.EncodedField;
import com.zalviren.tir.EnumConstant;
import com.zalviren.tir.FieldReference;
import com.zalviren.tir.Framework;
import com.zalviren.tir.NoFramework;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.TestSource;
import com.zalviren.tir.annotation.ArrayValue;
import com.zalviren.tir.annotation.ClassLiteralValue;
import com.zalviren.tir.annotation.StringValue;
import com.zalviren.tir.code.statements.VerifyMockStatement;
import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.step.DeclaredFieldStep;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.step.InstanceInvocationStep;
import com.zalviren.tir.step.LambdaParameterStep;
import com.zalviren.tir.step.LambdaStep;
import com.zalviren.tir.step.MethodReferenceStep;
import com.zalviren.tir.step.StaticInvocationStep;
import com.zalviren.tir.step.ThisStep;
import com.zalviren.tir.step.array.ArrayLengthStep;
import com.zalviren.tir.steps.array.ArrayLiteralStep;
import com.zalviren.tir.step.array.ArrayLoadStep;
import com.zalviren.tir.step.array.ArrayStoreStep;
import com.zalviren.tir.steps.array.NewArrayStep;
import com.zalviren.tir.step.assertion.ArrayEqualsAssertionStep;
import com.zalviren.tir.step.assertion.AssertionInvocationStep;
import com.zalviren.tir.step.assertion.EqualsAssertionStep;
import com.zalviren.tir.step.assertion.InstanceOfAssertionStep;
import com.zalviren.tir.step.assertion.SameAssertionStep;
import com.zalviren.tir.step.base.ComparisonAssertionStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.step.base.StubbingStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.step.field.StaticFieldReadStep;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.step.mock.ConstructionStubStep;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.mock.MockConstructionStep;
import com.zalviren.tir.step.mock.MockStaticStep;
import com.zalviren.tir.step.mock.MockedMethodStep;
import com.zalviren.tir.step.mock.StubStep;
import com.zalviren.tir.step.reflection.NewInstanceStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldReadStep;
import com.zalviren.tir.step.reflection.ReflectiveFieldWriteStep;
import com.zalviren.tir.type.ResolvedMethod;
import com.zalviren.tir.type.TypeArgument;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.TypeSystem;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.type.term.model.MethodInstance;
import com.zalviren.tir.terms.model.nodes.MethodTerm;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.jvm.MethodModel;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir2jdt.injection.FrameworkHandler;
import com.zalviren.tir2jdt.mocking.MockStatementConverter;
import com.zalviren.tir2jdt.testframework.JUnit5Framework;
import com.zalviren.tir2jdt.testframework.TestFramework;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

/** Converts Test Model to Eclipse JDT syntax nodes. */
public class TestSourceTranslator extends StepVisitor {

  static {
    LoggerFactory.getLogger(TestSourceTranslator.class);
  }

  /**
   * Class names used by the generated setup, teardown and reflective field access code. Each is
   * turned into a name through the type name resolver at the point where it is used.
   */
  private static final ClassName mockitoAnnotations =
      new ClassName("org.mockito", "MockitoAnnotations");
  private static final ClassName mockito =
      new ClassName("org.mockito", "Mockito");
  private static final ClassName reflectionTestUtils =
      new ClassName("org.springframework.test.util", "ReflectionTestUtils");

  /**
   * One allocator is shared with the test body builder and the framework handler. Names picked
   * here, such as the mock variables in visitMockConstruction and visitMockStatic, are therefore
   * drawn from the same pool as theirs.
   */
  private final UniqueNameAllocator variableNames =
      new UniqueNameAllocator();

  /**
   * Determines from the limitation message of a covering set whether the
   * generated test is to be marked as disabled.
   *
   * @param coveringSet the covering set to generate a test from
   * @return {@code true} iff the test is to be disabled
   */
  static boolean shouldGenerateTest(final CoveringSet coveringSet) {
    // Returns true exactly when the constructor adds the DISABLED annotation. No limitation
    // message gives false, and a skeleton-only request gives false. Any other message on a set
    // with steps gives true. Without steps, a missing-observer or no-meaningful-assertion message
    // gives false and any other message gives true.
    return coveringSet.limitationMessage().map(message -> {
      boolean hasSteps = coveringSet.hasSteps();
      if (message instanceof RequestedSkeletonTestsOnlyMessage) {
        return false;
      }
      if (hasSteps) {
        return true;
      }
      if (message instanceof MissingObserverMessage
          || message instanceof NoMeaningfulAssertionMessage) {
        return false;
      }
      return true;
    }).orElse(Boolean.FALSE);
  }

  private final AnnotationMapper annotationFactory;
  /**
   * Holds localised texts for the test method's Javadoc, read under the keys default_constructor,
   * methods_under_test and method_under_test.
   */
  private final ResourceBundle messages =
      ResourceBundle.getBundle("com/zalviren/jdt-translator/i18n/messages");

  private final AST ast;
  private final AstNodeFactory nodeFactory;
  private final AstBuilder typeFactory;
  private final TypeNameResolver typeNameResolver;
  private final CompilationUnit compilationUnit;
  /**
   * Stays null until finishImports runs. After that it holds the regular imports sorted by name,
   * followed by the static imports sorted by name.
   */
  private List<ImportDeclaration> imports;
  /**
   * Stays null when the class under test is in the default package, because the constructor then
   * creates no declaration.
   */
  private PackageDeclaration packageDeclaration;
  private final TypeDeclaration typeDeclaration;
  private final TestBodyBuilder statementWriter;
  private final InlineOptions mockContext;
  private final SectionPlanner argumentTypeResolver;
  /**
   * Set by addStep the first time a step is wrapped for an expected exception, so the framework's
   * expected-exception field is inserted into the class at most once.
   */
  private boolean fieldsInitialized = false;
  /**
   * These are the covering set's target steps. completeInvocation treats only the last of them
   * specially when an exception is expected, while visitConstructor treats any of them specially.
   */
  private final List<InvocationStep> steps;
  private final @Nullable TypeModel expectedExceptionType;
  private final boolean reflectionMode;
  private final boolean useVarArgsLayout;
  private final boolean expectsException;
  private final boolean simplifyEqualsCalls;
  private final boolean strictStubs;

  private final boolean mockFieldsEnabled;
  private final boolean useReflectionHelper;
  private final TestFramework frameworkConfig;
  private final FrameworkHandler mockFieldBuilder;
  private final TypeSystem typeSystem;
  private final MockStatementConverter mockConstructionBuilder;
  private final Set<String> loadedResources;
  private final MethodGroup targetMethods;

  /**
   * Keyed by assertion method name. The same map is handed to the TypeNameResolver, filled by
   * qualifiedTypeName, and turned into static import declarations by finishImports, which sorts
   * them by name.
   */
  private final Map<String, Name> staticImports = new LinkedHashMap<>();

  /**
   * Creates a new TestSourceTranslator.
   *
   * @param coveringSet the covering-set to convert to an AST
   * @param compilationUnit Empty compilation-unit containing the AST node
   *     factory for the tests
   * @param rewrite passed on to the test body builder
   * @param names contains names for the compilation unit elements
   * @param cfg options of the test generation
   * @param expectedExceptionType type of exception (if any) expected by the
   *     target invocation
   * @param reflectionMode selects how the target steps are emitted
   * @param sectionPlanner plans the sections of the test body
   * @param importCollector used to collect required imports
   * @param thrownExceptions will be added to the throws declaration of the test
   *     method
   * @param targetMethods methods under test, linked from the test's Javadoc
   */
  public TestSourceTranslator(TestSource coveringSet,
      CompilationUnit compilationUnit,
      ASTRewrite rewrite, TestNames names, TestGenerationConfig cfg,
      @Nullable TypeModel expectedExceptionType,
      boolean reflectionMode,
      SectionPlanner sectionPlanner,
      @Nullable ImportCollector importCollector,
      List<Class<?>> thrownExceptions,
      MethodGroup targetMethods) {
    // This test and mocking framework choice decides the test annotation, the before and after
    // annotations, the assertion class, the assertion argument order and whether members must be
    // public.
    final TestFramework testFramework = TestFramework.create(
        cfg.getJunitFramework(), cfg.getMockingFramework());

    // The test class goes in the package of the class under test.
    final String packageName =
        com.zalviren.cover.commons.reflect.TypeNames.packageNameOf(names.className);
    this.compilationUnit = compilationUnit;
    this.ast = compilationUnit.getAST();
    this.nodeFactory = new AstNodeFactory(ast);
    this.typeNameResolver = new TypeNameResolver(
        this.ast,
        importCollector,
        packageName,
        staticImports);
    this.typeFactory = new AstBuilder(ast, typeNameResolver, nodeFactory);
    this.expectedExceptionType = expectedExceptionType;
    this.reflectionMode = reflectionMode;
    this.typeDeclaration = ast.newTypeDeclaration();

    final MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
    this.mockContext = cfg.getStrategy();
    this.argumentTypeResolver = sectionPlanner;
    // The body builder gets the method declaration created just above, so the statements it writes
    // land in the test method. It also shares the type factory and the name allocator with this
    // class.
    this.statementWriter = new TestBodyBuilder(
        new TestContext((TestCase) coveringSet.encoded, null),
        ast, rewrite,
        sectionPlanner,
        cfg.getStrategy(),
        methodDeclaration,
        cfg.getShowSectionComments(),
        this.typeFactory,
        this.variableNames,
        cfg::getMessageFormatter);
    // The config flags are stored under these field names. useVarArgsLayout chooses whether
    // addAssertion passes the message argument. expectsException declares the expected exception
    // by annotation instead of wrapping code. simplifyEqualsCalls enables the equals rewrite in
    // visitAssertEquals, and strictStubs enables the Mockito session.
    useVarArgsLayout = cfg.getAssertionHeaders();
    expectsException = cfg.getTestngBelow695();
    simplifyEqualsCalls = cfg.getDescriptorEnabled();
    strictStubs = cfg.getMockitoSession();

    frameworkConfig = testFramework;

    // This class declares mock fields only when the framework has no Mockito extension. When any
    // framework is a RestrictedFramework, the AOT-disabled option must also be off. Example: no
    // extension and no restricted framework gives true whatever that option says.
    final boolean useMockito = !testFramework.mockitoExtension().isPresent();
    // A test that names no framework is a plain Java test.
    final List<Framework> frameworks = coveringSet.encoded.frameworks().isEmpty()
        ? Collections.singletonList(new NoFramework()) : coveringSet.encoded.frameworks();
    final boolean useJRebel = frameworks.stream()
        .anyMatch(candidate -> candidate instanceof RestrictedFramework);
    mockFieldsEnabled = useMockito
        && (!useJRebel || !cfg.getDisabledInAot());
    // When set, reflective field reads and writes call Spring's ReflectionTestUtils instead of
    // helper methods copied into the test class.
    useReflectionHelper = cfg.getSpringTestsEnabled();
    typeSystem = coveringSet.encoded.typeSystem();

    annotationFactory = new AnnotationMapper(typeNameResolver, frameworkConfig);
    mockConstructionBuilder = new MockStatementConverter(ast, typeNameResolver,
        nodeFactory,
        statementWriter,
        typeFactory,
        testFramework.getOptionalConfig()
            .orElse(null));

    steps = coveringSet.encoded.targetSteps();

    loadedResources = new LinkedHashSet<>();
    this.targetMethods = targetMethods;

    final CoveringSet encodedCoveringSet =
        coveringSet.encoded;

    // Javadoc is built only when methods under test are given. Each one is turned into an
    // Executable through the type system's class loader, so that it can be compared with the
    // executables the test body invokes.
    if (targetMethods != null && !targetMethods.getMethods().isEmpty()) {
      Set<Pair<Optional<TextElement>, TagElement>> targetJavadoc =
          new LinkedHashSet<>();
      List<Executable> methodsUnderTest =
          this.targetMethods.getMethods().stream()
              .map(descriptor -> descriptor.toExecutable(typeSystem.classLoader()))
              .collect(Collectors.toList());
      // Collects the methods under test that the test body itself invokes, so they are linked
      // besides the target. distinct drops repeated calls to the same method instance.
      List<MethodInstance> dependencies = encodedCoveringSet.body().steps().stream()
          .filter(InvocationStep.class::isInstance)
          .map(InvocationStep.class::cast)
          .map(InvocationStep::method)
          .map(MethodTerm::instance)
          // Keep only the invoked methods that are methods under test.
          .filter(dep -> methodsUnderTest.contains(dep.resolvedExecutable()))
          .distinct()
          .collect(Collectors.toList());
      // The target comes first, followed by the dependencies. Each is resolved again against the
      // erasure of the target's declaring type, and distinct on the resulting ResolvedMethod
      // values drops a dependency equal to the target.
      for (ResolvedMethod targetMethod : Stream.concat(Stream.of(
          encodedCoveringSet.target().methodInstance()),
          dependencies.stream())
          .map(t -> ResolvedMethod
              .of(encodedCoveringSet
                  .target().declaringType()
                  .erasure(),
                  t.resolvedExecutable(), t.typeArgumentList()
                      .toArray(new TypeArgument[0])))
          .distinct()
          .collect(Collectors.toList())) {
        // A constructor with no parameters that is also the class's only declared constructor is
        // linked as the class alone, preceded by the localised default-constructor text.
        if (targetMethod.isConstructor()
            && targetMethod.parameters().length == 0
            && ClassUtils.countDeclaredConstructors(targetMethod
                .owner().javaClass()) == 1) {
          TagElement linkInJavadoc = ast.newTagElement();
          linkInJavadoc.setTagName("@link");
          linkInJavadoc.fragments()
              .add(createTextElement(ast, typeNameResolver
                  .qualifiedNameOf(targetMethod
                      .owner().className())
                  .getFullyQualifiedName()));
          targetJavadoc.add(Pair
              .of(Optional.of(createTextElement(ast, messages
                  .getString("default_constructor"))),
                  linkInJavadoc));
        } else {
          Optional<TextElement> javadocText = Optional.empty();

          Executable method = targetMethod
              .method();
          // Any other method is linked as Owner#name(Param, ...). A constructor takes its
          // declaring class's simple name, and parameter types are rendered by typeDisplayName.
          // Example: run(int[], String) on Foo gives Foo#run(int[], String), with Foo and String
          // named as the resolver chooses.
          TagElement linkInJavadoc = ast.newTagElement();
          linkInJavadoc.setTagName("@link");
          StringBuilder linkBuilder = new StringBuilder();
          linkBuilder
              .append(typeNameResolver.qualifiedNameOf(targetMethod.owner().className()));
          linkBuilder.append("#");
          if (targetMethod.isConstructor()) {
            linkBuilder.append(method.getDeclaringClass().getSimpleName());
          } else {
            linkBuilder.append(method.getName());
          }
          linkBuilder.append("(");
          linkBuilder.append(Stream.of(
              targetMethod
                  .method()
                  .getParameterTypes())
              .map(this::typeDisplayName)
              .collect(Collectors.joining(", ")));
          linkBuilder.append(")");
          linkInJavadoc.fragments().add(
              createTextElement(ast,
                  linkBuilder.toString()));

          targetJavadoc.add(Pair.of(javadocText, linkInJavadoc));
        }

      }

      if (!targetJavadoc.isEmpty()) {
        List<String> javadoc;
        if (targetJavadoc.size() > 1) {
          javadoc = Stream.of(
              Stream.of(messages.getString("methods_under_test"), "<ul>"),
              targetJavadoc.stream().map(entry -> String.format("  <li>%s", entry)),
              Stream.of("</ul>")).flatMap(Function.identity())
              .collect(Collectors.toList());
        } else {
          javadoc = Collections.singletonList(
              messages.getString("method_under_test")
                  + targetJavadoc.iterator().next());
        }
        // The Javadoc is a single untagged TagElement made of text and link fragments. With
        // several entries it holds the heading text, a blank line, and an HTML list whose items
        // each hold the optional text and the link. With one entry the singular heading is
        // followed directly by that entry.
        TagElement tag = ast.newTagElement();
        tag.setTagName(null);

        List<IDocElement> fragments = tag.fragments();
        if (targetJavadoc.size() > 1) {
          fragments.add(createTextElement(ast,
              messages.getString("methods_under_test")));
          fragments.add(createTextElement(ast, "\n\n"));
          fragments.add(createTextElement(ast, "<ul>"));
          for (Pair<Optional<TextElement>, TagElement> d : targetJavadoc) {
            fragments.add(createTextElement(ast, "  <li>"));
            d.first.ifPresent(fragments::add);
            fragments.add(d.second);
          }
          fragments.add(createTextElement(ast, "</ul>"));
        } else {
          fragments.add(createTextElement(ast,
              messages.getString("method_under_test")));
          Pair<Optional<TextElement>, TagElement> d =
              targetJavadoc.iterator().next();
          d.first.ifPresent(fragments::add);
          fragments.add(d.second);
        }

        Javadoc methodJavadoc = ast.newJavadoc();
        methodJavadoc.tags().add(tag);
        methodDeclaration.setJavadoc(methodJavadoc);
      }
    }

    // An empty package name leaves packageDeclaration null, so the class lands in the default
    // package.
    if (!packageName.isEmpty()) {
      packageDeclaration = ast.newPackageDeclaration();
      packageDeclaration.setName(ast.newName(packageName));
    }

    typeDeclaration.setName(ast.newSimpleName(names.testClassName));
    // Frameworks that need public members make the class public here and the test method public
    // further down.
    if (testFramework.requiresPublicFields()) {
      typeDeclaration.modifiers()
          .add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    }
    typeDeclaration.bodyDeclarations().add(methodDeclaration);

    // With the annotation option on and an exception expected, the test annotation carries
    // expectedExceptions with the exception class. completeInvocation and visitConstructor check
    // the same flag and then write the call without a wrapper. Otherwise a plain marker test
    // annotation is used. get is called directly on the mapper's result.
    if (expectsException && expectedExceptionType != null) {
      ClassName declaredException = ClassName.of(
          expectedExceptionType.runtimeClass().get());
      Map params = new LinkedHashMap<>();
      ClassLiteralValue exceptionType = new ClassLiteralValue(declaredException);
      params.put("expectedExceptions",
          new ArrayValue(Collections.singletonList(exceptionType)));
      Optional<?> jdtAnnotation = annotationFactory.mapAnnotation(
          new AnnotationSpec(TestAttribute.TEST_WITH_EXPECTED_EXCEPTION, params), ast);
      methodDeclaration.modifiers().add(jdtAnnotation.get());
    } else {
      MarkerAnnotation annotation = ast.newMarkerAnnotation();
      annotation.setTypeName(typeNameResolver.qualifiedNameOf(testFramework.getTestAnnotation()));
      methodDeclaration.modifiers().add(annotation);
    }
    // One warning becomes a string literal value, and several become an array initializer.
    // Example: a list holding only unchecked gives the single-value form, while unchecked plus
    // rawtypes gives the braced array form.
    if (!(cfg.getWarningsToSuppress() == null || cfg.getWarningsToSuppress().isEmpty())) {
      SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
      annotation.setTypeName(typeNameResolver.nameOfClass(SuppressWarnings.class));
      Expression value;
      if (cfg.getWarningsToSuppress().size() == 1) {
        StringLiteral literal = ast.newStringLiteral();
        literal.setLiteralValue(cfg.getWarningsToSuppress().get(0));
        value = literal;
      } else {
        ArrayInitializer arrayInitializer = ast.newArrayInitializer();
        for (String s : cfg.getWarningsToSuppress()) {
          StringLiteral literal = ast.newStringLiteral();
          literal.setLiteralValue(s);
          arrayInitializer.expressions().add(literal);
        }
        value = arrayInitializer;
      }
      annotation.setValue(value);
      methodDeclaration.modifiers().add(annotation);
    }
    if (shouldGenerateTest(coveringSet.encoded)) {
      methodDeclaration.modifiers().add(annotationFactory
          .createAnnotation(ast, new AnnotationSpec(TestAttribute.DISABLED,
              new StringValue("TODO: Complete this test"))));
    }
    if (testFramework.requiresPublicFields()) {
      methodDeclaration.modifiers()
          .add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    }

    methodDeclaration.setName(ast.newSimpleName(names.testMethodName));
    // Each declared exception goes into the throws clause, under the name the resolver chooses for
    // its class.
    for (Class<?> exceptionClass : thrownExceptions) {
      methodDeclaration.thrownExceptionTypes()
          .add(ast.newSimpleType(typeNameResolver.nameOfClass(exceptionClass)));
    }

    // Need to add the declaring class field to the test if needed.
    if (DefaultConfiguration.TEST_TIMEOUT_ANNOTATIONS) {
      // Inserted at index 0 ahead of the test method. Fields inserted at index 0 later end up
      // above it.
      FieldDeclaration declaringClassField = frameworkConfig
          .createTimeoutField(ast, typeNameResolver);
      typeDeclaration.bodyDeclarations().add(0, declaringClassField);
    }

    // add fields
    SortedSet<EncodedField> encodedTypes = coveringSet.encoded.fields();
    // Fields are sorted in reverse and each is inserted at index 0, which leaves them in ascending
    // order at the top of the class. Example: A, B, C are inserted as C, B, A and read A, B, C.
    // Field annotations also go to index 0 of the modifiers, so they appear in the reverse of the
    // spec order.
    Stream<EncodedField> encoded = encodedTypes.stream().sorted(Comparator.reverseOrder());
    List<EncodedField> fields =
        encoded.collect(Collectors.toList());
    for (EncodedField type : fields) {
      final AST ast = this.ast;
      final FieldDeclaration field =
          typeFactory.createPrivateField(type.fieldType(), type.name());
      for (AnnotationSpec spec : type.annotations()) {
        annotationFactory.mapAnnotation(spec, ast)
            .ifPresent(annotation -> field.modifiers().add(0, annotation));
      }
      typeDeclaration.bodyDeclarations().add(0, field);
      Optional.of(field);
    }
    Optional.of(typeDeclaration);

    final List<AnnotationSpec> classAnnotations =
        coveringSet.encoded.typeAnnotations();
    // Each class annotation goes to index 0 of the class modifiers, so the annotations end up in
    // the reverse of the spec order.
    for (AnnotationSpec spec : classAnnotations) {
      annotationFactory.mapAnnotation(spec, ast)
          .ifPresent(annotation -> typeDeclaration.modifiers()
              .add(0, annotation));
    }

    // Add the class annotations of the frameworks
    mockFieldBuilder = FrameworkHandler.forFrameworks(frameworks,
        variableNames);
    // The first framework, or NoFramework when the list is empty, decides the class annotations
    // and the bean superclass. Framework annotations are inserted at index 0 after the class
    // annotations, so they come before them.
    Framework framework = frameworks.stream().findFirst()
        .orElse(new NoFramework());
    List<?> frameworkAnnotations = mockFieldBuilder
        .createAnnotations(annotationFactory, ast, framework, framework.isSpring(),
            testFramework);
    frameworkAnnotations.forEach(annotation -> typeDeclaration.modifiers().add(0, annotation));

    // A superclass supplied by the framework handler wins. Otherwise the encoded test class's
    // superclass is used, if it has one.
    Optional<ClassName> customSuperclass =
        mockFieldBuilder.findBeanType(framework,
            testFramework);

    Optional<ClassName> superclass =
        customSuperclass.isPresent() ? customSuperclass
            : coveringSet.encoded.testClass()
                .superclassName();
    if (superclass.isPresent()) {
      final Name name = typeNameResolver.qualifiedNameOf(superclass.get());
      final SimpleType superClass = compilationUnit.getAST().newSimpleType(name);
      typeDeclaration.setSuperclassType(superClass);
    }

    /* Now handle the mockito bits at the end */

    List<FieldDeclaration> doublesAndMocks = mockFieldsEnabled
        ? mockFieldBuilder.createFieldDeclarations(typeNameResolver, ast,
            frameworks.get(0),
            frameworks.get(0).isSpring(),
            testFramework.isLegacy())
        : new ArrayList<>();

    // Walking the mock fields backwards while inserting at index 0 keeps their own order and
    // places them ahead of every body declaration added earlier.
    for (ListIterator<FieldDeclaration> iterator =
         doublesAndMocks.listIterator(doublesAndMocks.size());
         iterator.hasPrevious();) {
      typeDeclaration.bodyDeclarations().add(0, iterator.previous());
    }

    // Under the Spring mocks option, one MockBean field is enough to append a DirtiesContext
    // annotation to the class. The loop stops at the first match, so the annotation is added once.
    if (cfg.getSpringMocksManagementFix()) {
      for (FieldDeclaration typeField : doublesAndMocks) {
        if (hasMarkerAnnotation(typeField, "MockBean")) {
          MarkerAnnotation markerAnnotation = ast.newMarkerAnnotation();
          markerAnnotation
              .setTypeName(
                  typeNameResolver
                      .qualifiedNameOf(SpringFramework.CANONICAL
                          .getDirtiesContext()));
          typeDeclaration
              .modifiers()
              .add(markerAnnotation);
          break;
        }
      }
    }

    // Setup and teardown methods are written only when some framework is TestNG and mock fields
    // are enabled.
    boolean useTestNGSetupTeardown = frameworks.stream()
        .anyMatch(candidate -> candidate instanceof TestNgFramework);

    if (useTestNGSetupTeardown && mockFieldsEnabled) {
      // The session field carries the strict-stubs Mockito session from setup to teardown.
      if (needsMockitoSession()) {
        VariableDeclarationFragment fragment =
            ast.newVariableDeclarationFragment();
        fragment.setName(ast.newSimpleName("mockitoSession"));
        FieldDeclaration mockitoSession = ast.newFieldDeclaration(fragment);
        mockitoSession.setType(
            ast.newSimpleType(typeNameResolver.qualifiedNameOf(new ClassName("org.mockito",
                "MockitoSession"))));
        mockitoSession.modifiers()
            .add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
        typeDeclaration.bodyDeclarations().add(0, mockitoSession);
      }

      // Without a before annotation from the framework config no setup method is written.
      if (frameworkConfig.getBeforeAnnotation().isPresent()) {
        final MethodDeclaration mockSetup =
            createAnnotatedMethod(ast,
                typeNameResolver,
                frameworkConfig.getBeforeAnnotation().get(),
                ast.newSimpleName("testNGMockSetup"));

        final Block setupBlock = ast.newBlock();
        mockSetup.setBody(setupBlock);

        // Builds this.mockitoSession =
        // Mockito.mockitoSession().initMocks(this).strictness(Strictness.STRICT_STUBS).startMocking().
        // Each invocation node becomes the receiver of the next, from the innermost call outward.
        if (needsMockitoSession()) {
          Name mockito = typeNameResolver
              .qualifiedNameOf(new ClassName(
                  "org.mockito",
                  "Mockito"));
          MethodInvocation methodInvocation = ast.newMethodInvocation();
          methodInvocation.setExpression(mockito);
          methodInvocation.setName(ast
              .newSimpleName("mockitoSession"));
          MethodInvocation addInitMocks = ast.newMethodInvocation();
          addInitMocks.setExpression(methodInvocation);
          addInitMocks.setName(ast.newSimpleName("initMocks"));
          addInitMocks.arguments().add(ast.newThisExpression());

          MethodInvocation addStrictness = ast.newMethodInvocation();
          addStrictness.setExpression(addInitMocks);
          addStrictness.setName(ast.newSimpleName("strictness"));

          Name strictnessName = typeNameResolver
              .qualifiedNameOf(new ClassName(
                  "org.mockito.quality", "Strictness"));
          FieldAccess fieldAccess = nodeFactory.fieldAccess(strictnessName,
              "STRICT_STUBS");
          addStrictness.arguments().add(fieldAccess);

          MethodInvocation startMocking = ast.newMethodInvocation();
          startMocking.setExpression(addStrictness);
          startMocking.setName(ast.newSimpleName("startMocking"));

          Assignment mockitoSessionAssignment = ast.newAssignment();
          FieldAccess mockitoSessionField = nodeFactory
              .fieldAccess(ast.newThisExpression(),
                  "mockitoSession");
          mockitoSessionAssignment.setLeftHandSide(mockitoSessionField);
          mockitoSessionAssignment.setRightHandSide(startMocking);
          setupBlock.statements().add(ast.newExpressionStatement(
              mockitoSessionAssignment));
        } else {
          // Without a session, the setup initialises the mocks with
          // MockitoAnnotations.initMocks(this).
          MethodInvocation initMocks = ast.newMethodInvocation();
          initMocks.setExpression(
              typeNameResolver.qualifiedNameOf(mockitoAnnotations));
          initMocks.setName(ast.newSimpleName("initMocks"));
          initMocks.arguments().addAll(Collections.singletonList(
              ast.newThisExpression()));
          setupBlock.statements().add(ast.newExpressionStatement(initMocks));
        }

        // Add the setup method to the test class
        typeDeclaration.bodyDeclarations().add(mockSetup);
      }

      // The cast below requires the TestNG framework, which the check above found somewhere in the
      // list.
      final Framework testNgFramework = frameworks.stream()
          .filter(candidate -> candidate instanceof TestNgFramework)
          .findFirst()
          .get();
      // The teardown either finishes the session or resets every field annotated Mock, then
      // assigns null to each uninitialised field the TestNG framework lists. Without an after
      // annotation no teardown is written. The TestNG lookup above always finds a match, because
      // entering this branch required one.
      if (frameworkConfig.getAfterAnnotation().isPresent()) {
        MethodDeclaration mockTearDown =
            createAnnotatedMethod(ast,
                typeNameResolver,
                frameworkConfig.getAfterAnnotation().get(),
                ast.newSimpleName("testNGMockTeardown"));

        Block tearDownBlock = ast.newBlock();
        mockTearDown.setBody(tearDownBlock);

        if (needsMockitoSession()) {
          MethodInvocation methodInvocation = nodeFactory
              .invoke(nodeFactory.fieldAccess(ast
                      .newThisExpression(),
                  "mockitoSession"),
                  "finishMocking", new Expression[0]);
          tearDownBlock.statements()
              .add(ast.newExpressionStatement(methodInvocation));
        } else {
          // Reset every @Mock field
          for (FieldDeclaration mockField : doublesAndMocks) {
            // Each matching field gets its own Mockito.reset(this.name) statement. Only the first
            // variable fragment of a declaration is used, because the loop breaks after it.
            if (hasMarkerAnnotation(mockField, "Mock")) {
              MethodInvocation reset = ast.newMethodInvocation();
              reset.setExpression(typeNameResolver.qualifiedNameOf(mockito));
              reset.setName(ast.newSimpleName("reset"));
              for (Object f : mockField.fragments()) {
                if (f instanceof VariableDeclarationFragment) {
                  Optional<SimpleName> fieldName = Optional
                      .of(((VariableDeclarationFragment) f).getName());
                  if (fieldName.isPresent()) {
                    FieldAccess mockFieldAccess = ast.newFieldAccess();
                    mockFieldAccess
                        .setName(ast.newSimpleName(
                            fieldName.get().getIdentifier()));
                    mockFieldAccess.setExpression(ast.newThisExpression());
                    reset.arguments()
                        .addAll(
                            Collections.singletonList(mockFieldAccess));
                    tearDownBlock.statements().add(ast.newExpressionStatement(
                        reset));
                  }
                  break;
                }
              }
            }
          }
        }

        // Null out the framework's uninitialised fields
        for (FieldReference uninitialisedField : ((TestNgFramework) testNgFramework)
            .uninitialisedFields()) {
          // The left side is built by the framework handler from the field's type and name, so it
          // matches the way the handler writes bean references elsewhere.
          Assignment assignment = ast.newAssignment();
          assignment.setLeftHandSide(
              mockFieldBuilder
                  .createBeanExpression(ast, uninitialisedField.type,
                      uninitialisedField.name));
          assignment.setRightHandSide(ast.newNullLiteral());
          tearDownBlock.statements().add(ast.newExpressionStatement(
              assignment));
        }
        typeDeclaration.bodyDeclarations().add(mockTearDown);
      }
    }

  }

  /**
   * A session is used only when the framework has no Mockito extension and strict stubs were
   * requested.
   */
  private boolean needsMockitoSession() {
    return !frameworkConfig.mockitoExtension().isPresent()
        && strictStubs;
  }

  /**
   * True when a marker annotation among the field's modifiers has exactly the given name as
   * written in the node. Annotations that carry values are not checked.
   */
  private static boolean hasMarkerAnnotation(FieldDeclaration f,
      String fullyQuallifiedName) {
    return ((List<?>) f.modifiers())
        .stream()
        .filter(m -> m instanceof MarkerAnnotation)
        .map(m -> (MarkerAnnotation) m)
        .map(MarkerAnnotation::getTypeName)
        .map(Name::getFullyQualifiedName)
        .filter(n -> n.equals(fullyQuallifiedName))
        .findFirst()
        .isPresent();
  }

  /**
   * Returns a method holding only the marker annotation and the name, with no body and no
   * modifiers. Callers attach the body themselves.
   */
  private static MethodDeclaration createAnnotatedMethod(AST ast,
      TypeNameResolver resolver,
      ClassName methodAnnotation,
      SimpleName name) {
    final MethodDeclaration mockSetup = ast.newMethodDeclaration();

    MarkerAnnotation testNGBeforeClassAnnotation = ast.newMarkerAnnotation();
    testNGBeforeClassAnnotation.setTypeName(
        resolver
            .qualifiedNameOf(methodAnnotation));
    mockSetup.modifiers().add(testNGBeforeClassAnnotation);
    mockSetup.setName(name);
    return mockSetup;
  }

  /**
   * Each resource path is loaded at most once per translator. Every method of the single class in
   * the resource is copied into the test class. A missing or unreadable resource throws a
   * RuntimeException.
   */
  private void addHelperMethods(String path) {
    if (loadedResources.contains(path)) {
      return;
    }

    loadedResources.add(path);

    InputStream inputStream = TestSourceTranslator.class
        .getResourceAsStream(path);
    if (inputStream == null) {
      throw new RuntimeException("Internal resource not found");
    }

    String helperClassCode;
    try (InputStream resourceStream = inputStream) {
      helperClassCode = IOUtils.toString(resourceStream,
          StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Unable to read internal resource", e);
    }

    // The source is parsed at this AST's API level. Each method is copied into this AST with
    // copySubtree, because nodes of the parser's own tree cannot be added to the test class.
    ASTParser parser = ASTParser.newParser(this.ast.apiLevel());
    parser.setSource(helperClassCode.toCharArray());
    CompilationUnit helperUnit = (CompilationUnit) parser.createAST(null);
    assert helperUnit.types().size() == 1 : String.format(
        "Expected 1 class but got %d", helperUnit.types().size());
    TypeDeclaration helperType = (TypeDeclaration) helperUnit.types().get(0);
    for (MethodDeclaration helper : helperType.getMethods()) {
      MethodDeclaration cloned =
          (MethodDeclaration) ASTNode.copySubtree(this.ast, helper);
      typeDeclaration.bodyDeclarations().add(cloned);
    }
  }

  /**
   * Once the resolver has used type names, the assertion method is registered as a static import
   * under its name and null is returned, so the call is written unqualified. Before that, the call
   * is qualified with the assertion class name. A name already in the map is not registered again.
   */
  private Name qualifiedTypeName(String packageAndTypeName) {
    if (typeNameResolver.hasUsedTypeNames()) {
      if (!staticImports.containsKey(packageAndTypeName)) {
        staticImports.put(
            packageAndTypeName,
            ast.newQualifiedName(
                ast.newName(frameworkConfig.getAssertionClassName()),
                ast.newSimpleName(
                    packageAndTypeName)));
      }
      return null;
    } else {
      return ast.newName(frameworkConfig.getAssertionClassName());
    }
  }

  /**
   * args holds the arguments plus the message, while assertionArguments holds them without it. The
   * invocation uses args only when useVarArgsLayout is set. Example: expected e, actual a and
   * message m give (a, e, m) in TestNG style and (m, e, a) otherwise. Without the flag they give
   * (a, e) and (e, a).
   */
  private void addAssertion(Step step,
      String methodName, boolean useIntegralTypeNarrowing, String message,
      Expression... arguments) {
    Expression[] args = new Expression[arguments.length + 1];
    Expression[] assertionArguments;
    if (frameworkConfig.isTestNgStyle()) {
      // The actual value comes first and the message last
      Expression[] jUnitArguments = arguments;
      // Only the first two arguments are swapped; any further ones, such as a delta, keep their
      // positions.
      if (arguments.length > 1) {
        jUnitArguments = new Expression[jUnitArguments.length];
        jUnitArguments[0] = arguments[1];
        jUnitArguments[1] = arguments[0];
        for (int i = 2; i < arguments.length; i++) {
          jUnitArguments[i] = arguments[i];
        }
      }
      assertionArguments = jUnitArguments;
      int argIndex = 0;
      for (Expression arg : jUnitArguments) {
        args[argIndex++] = arg;
      }
      args[jUnitArguments.length] = nodeFactory.stringLiteral(message);
    } else {
      assertionArguments = arguments.clone();
      args[0] = nodeFactory.stringLiteral(message);
      int argIndex = 1;
      for (Expression arg : arguments) {
        args[argIndex++] = arg;
      }
    }
    // The qualifier is null when a static import was registered, which makes nodeFactory write the
    // call without a receiver.
    final Name qualifier = qualifiedTypeName(methodName);
    final MethodInvocation invocation =
        nodeFactory.invokeFull(qualifier,
            methodName,
            useIntegralTypeNarrowing,
            useVarArgsLayout ? args : assertionArguments);
    statementWriter.addExpressionStatement(invocation, step);
  }

  /**
   * Expected and actual are taken from steps already translated, in that order. addAssertion
   * reorders them for TestNG style.
   */
  private void addBinaryAssertion(ComparisonAssertionStep step, String methodName) {
    addAssertion(step, methodName, false, step.message(),
        statementWriter.getExpression(step.expected()),
        statementWriter.getExpression(step.actual()));
  }

  /**
   * Wraps the expression in the framework's expected-exception construct, using the exception type
   * literal. Every statement the framework yields is added in order as an assertion statement for
   * the step. The framework's expected-exception field is inserted once, and only if the framework
   * supplies one.
   */
  private void addStep(Expression expression, InvocationStep step) {
    assert expectedExceptionType != null : "Expected non-null";
    TypeLiteral expectedException =
        typeFactory.createTypeLiteral(expectedExceptionType, true);
    if (!fieldsInitialized) {
      fieldsInitialized = true;

      FieldDeclaration fieldDeclaration = frameworkConfig
          .createExpectedExceptionField(ast, typeNameResolver);
      if (fieldDeclaration != null) {
        typeDeclaration.bodyDeclarations().add(0, fieldDeclaration);
      }
    }

    frameworkConfig
        .wrapThrowing(expression, expectedException, ast, this::qualifiedTypeName)
        .forEachOrdered(
            e -> statementWriter.addAssertionStatement(e, step));
  }

  /**
   * The framework may wrap the expression first. A void call that is not a constructor becomes a
   * bare statement. Anything else, constructors included, is recorded as the step's value.
   */
  private void addStepExpression(Expression expression, InvocationStep step) {
    final Expression expr =
        frameworkConfig.wrapExpression(expression, ast, this::qualifiedTypeName);
    if (!(step instanceof ConstructorStep)
        && step.type().equals(TypeNames.VOID)) {
      statementWriter.addExpressionStatement(expr, step);
    } else {
      statementWriter.addExpressionForStep(expr, step, true);
    }
  }

  /**
   * Records instance.fieldName as the step's expression without writing a statement. The same
   * method serves static reads, whose instance is a type name.
   */
  private void addFieldRead(Expression instance,
      String fieldName,
      Step step) {
    statementWriter.addExpressionForStep(
        nodeFactory.fieldAccess(instance, fieldName), step,
        false);
  }

  /**
   * Writes instance.fieldName = value as a statement. The value step must already have an
   * expression in the body builder.
   */
  private void addFieldWrite(Expression instance,
      String fieldName,
      Step value,
      Step element) {
    Expression fieldAccess = nodeFactory.fieldAccess(instance, fieldName);
    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(fieldAccess);
    assignment.setRightHandSide(statementWriter.getExpression(value));
    statementWriter.addExpressionStatement(assignment, element);
  }

  // Looks alternately forwards and backwards from start for a character
  // accepted by the test.
  private static int findBreakIndex(final String value,
      final int start,
      final Predicate<Character> test) {
    // Tries the offsets 0, 0, +1, -1, +2, -2 up to +9 and -9 from start, and returns the first
    // index whose character passes the test, or -1. Forward indexes are clamped to the last
    // character. Example: with start 100 and whitespace at 97, the offsets reach -3 at the seventh
    // try and 97 is returned.
    for (int i = 0; i < 20; i++) {
      int shift = i / 2;
      int direction = i % 2 == 0 ? 1 : -1;
      int breakAt = Integer.min(value.length() - 1, start + shift * direction);
      if (test.test(value.charAt(breakAt))) {
        return breakAt;
      }
    }
    return -1;
  }

  private static void splitLongText(final String value,
      final ArrayList<String> output) {
    // The chunk length is lowered from 100 while the remainder is under 10, but not below 24.
    // Example: length 205 gives remainders 5, 7 and 9 for 100, 99 and 98, so 97 is used and its
    // remainder is 11. Breaks prefer whitespace near the proposed end, then any non-alphanumeric
    // character, then the exact position.
    int max = 100;
    // Pick a chunk length that leaves no very short last chunk
    for (; value.length() % max < 10 && max >= 25; max--) {
      // This loop intentionally left empty
    }
    int start = 0;
    while (start < value.length()) {
      int propose = Integer.min(start + max, value.length());
      int breakAt = propose;
      // The last chunk is taken whole. A break found near propose stays more than 9 characters
      // past start, because max is at least 24, so each chunk is non-empty and the loop always
      // advances.
      if (propose != value.length()) {
        final int whitespaceSearch = findBreakIndex(value, propose,
            Character::isWhitespace);

        if (whitespaceSearch != -1) {
          breakAt = whitespaceSearch;
        } else {
          final int alnumSearch = findBreakIndex(value, propose, (c) -> {
            if (Character.isLetterOrDigit(c)) {
              return false;
            }
            return true;
          });
          if (alnumSearch != -1) {
            breakAt = alnumSearch;
          }
        }

      }
      output.add(value.substring(start, breakAt));
      start = breakAt;
    }
  }

  /**
   * When the last argument step has no expression of its own, it is taken to be the array literal
   * of a variadic call, and its elements are passed one by one. The argument types come from the
   * section planner, and the type factory then adds the casts the method and expected return type
   * need.
   */
  private List<Expression> buildArguments(InvocationStep step,
      @Nullable TypeModel expectedReturnType) {
    boolean isVariadic = false;
    List<Expression> arguments = new ArrayList<>();
    List<? extends Step> params =
        step.arguments();
    for (int i = 0; i < params.size(); i++) {
      final Step parameterTerm = params.get(i);
      if (i == params.size() - 1 && !statementWriter
          .hasExpression(parameterTerm)) {
        String message = "Step '%s' is expected to call a variadic method, "
            + "but '%s' is not variadic";
        assert step.method().executable().isVarArgs() : String
            .format(message, step, step.method());
        for (Step e :
            ((ArrayLiteralStep) parameterTerm).elements()) {
          arguments.add(statementWriter.getExpression(e));
        }
        isVariadic = true;
      } else {
        arguments.add(statementWriter.getExpression(parameterTerm));
      }
    }
    TypeModel[] argumentTypes =
        argumentTypeResolver.resolveArguments(step.arguments(), mockContext);
    final MethodModel method = step.method();
    typeFactory.castArguments(arguments, argumentTypes, method,
        isVariadic,
        expectedReturnType);
    return arguments;
  }

  /**
   * Sets the name, rejects primitive type arguments with a RuntimeException, adds the built
   * arguments, and adds explicit type arguments only when needsTypeArguments finds they cannot be
   * inferred.
   */
  private void completeInvocation(MethodInvocation invocation, InvocationStep step,
      TypeModel expectedReturnType) {
    final String methodName = step.method().name();
    invocation.setName(ast.newSimpleName(methodName));
    for (TypeArgument ta
        : step.method().instance().typeArgumentList()) {
      if (ta.isPrimitiveType()) {
        throw new RuntimeException("Type arguments must not be primitives");
      }
    }
    invocation.arguments().addAll(buildArguments(step,
        expectedReturnType));
    if (needsTypeArguments(invocation, step)) {
      List<TypeModel> typeArguments =
          step.method().typeArguments();
      List<Type> typeNodes = typeArguments.stream()
          .map(typeFactory::createGenericType)
          .collect(Collectors.toList());
      invocation.typeArguments()
          .addAll(typeNodes);
    }
    // The call is wrapped for an expected exception only when it is the last target step, an
    // exception type is known and the annotation option is off. Otherwise a target step in
    // reflection mode goes through addStepExpression, and any other step becomes a statement when
    // void or a recorded value when not.
    if (expectsException || expectedExceptionType == null
        || step != steps.get(steps.size() - 1)) {
      if (steps.contains(step) && reflectionMode) {
        addStepExpression(invocation, step);
      } else {
        if (step.type().equals(TypeNames.VOID)) {
          statementWriter.addExpressionStatement(invocation, step);
        } else {
          statementWriter.addExpressionForStep(invocation, step, true);
        }
      }
    } else {
      addStep(invocation, step);
    }
  }

  /**
   * Returns false outright for methods without type arguments, calls without arguments, and
   * variadic methods. For each argument whose generic parameter type uses type variables, the
   * variables count as available or required. A Name argument makes them available. A
   * parameterized constant makes them required. A number literal makes them available only if its
   * unboxed class matches the parameter type. Any other argument makes them available. Explicit
   * type arguments are needed when some required variable is not available.
   */
  private static boolean needsTypeArguments(MethodInvocation invocation,
      InvocationStep step) {
    MethodTerm method = step.method();
    final Set<Object> requiredImports =
        new LinkedHashSet<>();
    final Set<Object> availableImports =
        new LinkedHashSet<>();
    if (!(method.typeArguments().isEmpty()
        || invocation.arguments().isEmpty()
        || step.method().executable().isVarArgs())) {
      assert invocation.arguments().size()
          == step.arguments().size() : "Number of arguments in AST and TIR should be the same";
      for (int i = 0; i < invocation.arguments().size(); i++) {
        Expression actualArgumentExpression = (Expression) invocation
            .arguments()
            .get(i);
        Step abstractArgument =
            step.arguments().get(i);
        TypeModel parameterType = TypeModel
            .fromType(
                method.executable()
                    .getGenericParameterTypes()[i]);
        Set<?> typeArguments = parameterType.typeVariables();
        if (!typeArguments.isEmpty()) {
          if (actualArgumentExpression instanceof Name) {
            availableImports.addAll(typeArguments);
          } else if (abstractArgument.isConstant()
              && abstractArgument.type().isParameterized()) {
            requiredImports.addAll(typeArguments);
          } else if (abstractArgument instanceof ImmediateStep &&
              actualArgumentExpression instanceof NumberLiteral) {

            Object expectedTypeArgument = ReflectionUtils
                .unbox(((ImmediateStep) abstractArgument)
                    .rawValue().getClass());

            if (parameterType.matchesClass(expectedTypeArgument
                ::equals)) {
              availableImports.addAll(typeArguments);
            } else {
              requiredImports.addAll(typeArguments);
            }
          } else {
            availableImports.addAll(typeArguments);
          }
        }
      }
      if (!availableImports.containsAll(requiredImports)) {
        return true;
      }
    }
    return false;
  }

  /**
   * With the Spring option this emits ReflectionTestUtils.getField(instance, name). Otherwise it
   * emits the copied helper getField(DeclaringType.class, instance, name), unqualified, with a
   * cast to the step's type. The Spring form has no cast. The Void return lets the visitor return
   * it.
   */
  private Void buildGetFieldCall(
      ReflectiveFieldReadStep step) {
    if (useReflectionHelper) {
      Name receiver = typeNameResolver
          .qualifiedNameOf(reflectionTestUtils);
      MethodInvocation methodInvocation = nodeFactory
          .invokeOnName(receiver, "getField", new Expression[] {
              statementWriter.getExpression(step.instance()),
              nodeFactory.stringLiteral(step.fieldName())});
      statementWriter.addExpressionForStep(methodInvocation, step, false);
      return null;
    }

    addHelperMethods("/com/zalviren/jdt-translator/ReflectionHelperGetField"
        + ".java");
    // The returned name is dropped, so this call matters only through its effect on the resolver's
    // state.
    typeNameResolver.nameOfClass(Field.class);
    Expression declaringClass = typeFactory
        .createTypeLiteral(step.declaringType(), false);
    Expression target = statementWriter.getExpression(step.instance());
    Expression fieldName = nodeFactory.stringLiteral(step.fieldName());
    assert declaringClass.getAST() == ast : "declaringClass has wrong AST";
    assert target.getAST() == ast : "instance has wrong AST";
    assert fieldName.getAST() == ast : "fieldName has wrong AST";
    MethodInvocation methodInvocation = nodeFactory
        .invokeOnName(null, "getField", new Expression[] {declaringClass,
            target, fieldName});
    CastExpression cast = typeFactory
        .castToType(methodInvocation, step.type());
    statementWriter.addExpressionForStep(cast, step, false);
    return null;
  }

  /**
   * Mirrors buildGetFieldCall, with setField(instance, name, value) under the Spring option, or
   * the helper setField(DeclaringType.class, instance, name, value). In both cases it is written
   * as a plain statement rather than a value.
   */
  private Void buildSetFieldCall(
      ReflectiveFieldWriteStep step) {
    if (useReflectionHelper) {
      Name receiver = typeNameResolver
          .qualifiedNameOf(reflectionTestUtils);
      MethodInvocation methodInvocation = nodeFactory
          .invokeOnName(receiver, "setField", new Expression[] {
              statementWriter.getExpression(step.instance()),
              nodeFactory.stringLiteral(step.fieldName()),
              statementWriter.getExpression(step.value())});
      statementWriter.addExpressionStatement(methodInvocation, step);
      return null;
    }

    addHelperMethods("/com/zalviren/jdt-translator/ReflectionHelperSetField"
        + ".java");
    typeNameResolver.nameOfClass(Field.class);
    TypeLiteral declaringClass = typeFactory
        .createTypeLiteral(step.declaringType(), false);
    Expression instance = statementWriter.getExpression(step.instance());
    StringLiteral fieldName = nodeFactory.stringLiteral(step.fieldName());
    Expression value = statementWriter.getExpression(step.value());
    final MethodInvocation methodInvocation = nodeFactory
        .invokeOnName(null, "setField", new Expression[] {
            declaringClass,
            instance,
            fieldName,
            value});
    statementWriter.addExpressionStatement(methodInvocation, step);
    return null;
  }

  public final void finishImports() {
    final Function<Name, ImportDeclaration> staticImportCtor =
        (Name name) -> {
          ImportDeclaration importDeclaration = ast
              .newImportDeclaration();
          importDeclaration.setName(name);
          importDeclaration.setStatic(true);
          return importDeclaration;
        };
    this.imports =
        typeNameResolver.getImports().values().stream()
            .sorted(Comparator.comparing(declaration -> declaration.getName().toString()))
            .collect(Collectors.toList());
    staticImports.values().stream()
        .sorted(Comparator.comparing(Name::toString))
        .map(staticImportCtor)
        .forEachOrdered(this.imports::add);
    statementWriter.insertTodoComments();
  }

  private static TextElement createTextElement(AST ast, String text) {
    TextElement textElement = ast.newTextElement();
    textElement.setText(text);
    return textElement;
  }

  public final List<ImportDeclaration> getImports() {
    return this.imports;
  }

  public final PackageDeclaration getPackageDeclaration() {
    return this.packageDeclaration;
  }

  public final TypeDeclaration getTypeDeclaration() {
    return this.typeDeclaration;
  }

  /**
   * The parameter's name comes from the body builder, which assigned it in nameParameters. That
   * simple name is recorded as the step's expression, so body steps can refer to the parameter.
   */
  public Void addLambdaParameter(LambdaParameterStep parameter) {
    String name = statementWriter.getParameterName(parameter);
    SimpleName variableName = ast.newSimpleName(name);
    statementWriter.addExpressionForStep(variableName, parameter, false);
    return null;
  }

  /**
   * A fresh block is pushed so that the body steps visited here write into the lambda body. The
   * parameters are named and recorded before any body step is visited. popBlock runs in finally,
   * so the enclosing block is restored even when a visit throws. The lambda itself is recorded
   * only after that.
   */
  private Void buildLambda(LambdaStep step) {
    Block block = statementWriter.pushBlock();
    ImmutableList<LambdaParameterStep> parameters = step.parameters();
    Map<?, String> parameterNames =
        statementWriter
            .nameParameters(parameters);
    parameters.forEach(this::addLambdaParameter);
    final LambdaExpression lambda =
        nodeFactory.lambdaWithParams(parameterNames
            .values()
            .toArray(new String[0]));
    // A single parameter is written without parentheses, as in x -> ...
    if (parameters.size() == 1) {
      lambda.setParentheses(false);
    }
    try {
      lambda.setBody(block);
      Step lastStep = step.resultStep();
      // Visiting stops at the result step, so any steps after it are skipped. For a void
      // functional method the return follows the visited step. Otherwise the return statement is
      // added before the result step is visited.
      for (Step bodyStep : step.body()) {
        if (bodyStep == lastStep) {
          if (step.functionalMethod().returnType()
              .equals(TypeNames.VOID)) {
            bodyStep.accept(this);
            final ReturnStatement emptyReturn =
                ast.newReturnStatement();
            statementWriter.getStatements().add(emptyReturn);
            break;
          } else {
            final ReturnStatement valueReturn =
                ast.newReturnStatement();
            statementWriter.getStatements().add(valueReturn);
            bodyStep.accept(this);
            break;
          }
        } else {
          bodyStep.accept(this);
        }
      }
    } finally {
      statementWriter.popBlock();
    }
    statementWriter.addExpressionForStep(lambda, step, false);
    return null;
  }

  @Override
  public final Object visitLambda(LambdaStep step) {
    return buildLambda(step);
  }

  @Override
  public final Object visitLambdaParameter(LambdaParameterStep step) {
    return addLambdaParameter(step);
  }

  /**
   * Without a receiver this emits Type::name, using a copy of the owner type node. With a receiver
   * it emits expression::name. If the receiver has no expression, nothing is recorded for the
   * step.
   */
  @Override
  public final Object visitMethodReference(MethodReferenceStep step) {
    SimpleName name = ast.newSimpleName(step.target().name);
    if (step.receiver() == null) {
      TypeMethodReference reference = ast.newTypeMethodReference();
      reference.setType(nodeFactory.copy(typeFactory.createType(
          step.ownerType(), AstBuilder.TypeMode.USE_DIAMOND_OPERATOR)));
      reference.setName(name);
      statementWriter.addExpressionForStep(reference, step, false);
    } else {
      ExpressionMethodReference reference = ast.newExpressionMethodReference();
      Expression expression = statementWriter.getExpression(step.receiver());
      if (expression != null) {
        reference.setExpression(expression);
        reference.setName(name);
        statementWriter.addExpressionForStep(reference, step, false);
      }
    }
    return null;
  }

  /**
   * Emits MockedConstruction<T> mockT = mockConstruction(T.class, lambda) as a resource of the
   * body builder. The lambda is stored under the type so that later construction stubs can fill
   * it. The unique variable name, not the call, becomes the step's expression.
   */
  @Override
  public final Object visitMockConstruction(MockConstructionStep step) {
    TypeLiteral expectedException =
        typeFactory.createTypeLiteral(step.type(), true);
    LambdaExpression lambda = mockConstructionBuilder.mockContextLambda();
    MethodInvocation methodInvocation =
        mockConstructionBuilder.mockConstruction(expectedException,
            lambda);
    statementWriter.lambdas.put(step.type(), lambda);
    Name qualifiedName =
        typeNameResolver
            .qualifiedNameOf(new ClassName(
                "org.mockito", "MockedConstruction"));
    SimpleType superClass =
        ast.newSimpleType(qualifiedName);
    ParameterizedType clazz =
        ast.newParameterizedType(superClass);
    clazz.typeArguments()
        .add(typeFactory.createGenericType(step
            .type()));
    VariableDeclarationFragment fragment =
        ast.newVariableDeclarationFragment();
    String name = new StringBuilder()
        .append("mock")
        .append(TypeNames.simpleName(step
            .type()))
        .toString();
    // The allocator makes the name unique, so a second mock of the same type does not redeclare
    // the variable.
    name = variableNames.getUniqueName(name);
    final SimpleName variableName =
        ast.newSimpleName(name);
    fragment.setName(variableName);
    fragment.setInitializer(methodInvocation);
    VariableDeclarationExpression declaration =
        ast.newVariableDeclarationExpression(fragment);
    declaration.setType(clazz);
    statementWriter.addResource(declaration);

    statementWriter.putExpression(variableName, step);
    return null;
  }

  @Override
  public final Object visitConstructionStub(ConstructionStubStep step) {
    mockConstructionBuilder.mockMethodInvocation(step);
    return null;
  }

  @Override
  public final Object visitStaticFieldWrite(StaticFieldWriteStep step) {
    // A static field write is qualified with the owner type's name. The owner type is cast to
    // ClassType.
    addFieldWrite(typeNameResolver.nameOfTypeRef((ClassType) step.ownerType()),
        step.fieldName(), step.value(), step);
    return null;
  }

  @Override
  public final Object visitStaticFieldRead(StaticFieldReadStep step) {
    addFieldRead(typeNameResolver.nameOfTypeRef((ClassType) step.ownerType()),
        step.fieldName(), step);
    return null;
  }

  @Override
  public final Object visitThis(ThisStep step) {
    statementWriter.addExpressionForStep(
        ast.newThisExpression(), step, false);
    return null;
  }

  /**
   * Emits Whitebox.newInstance(T.class). A cast to T is added only when T is parameterized. The
   * step's declared type is always the copied type node.
   */
  @Override
  public final Object visitNewInstance(NewInstanceStep step) {
    TypeLiteral target = typeFactory.createTypeLiteral(step.type(),
        false);
    MethodInvocation call = this.nodeFactory.invokeFull(
        typeNameResolver.qualifiedNameOf(new ClassName(
            "org.powermock.reflect", "Whitebox")), "newInstance", false,
        new Expression[] {target});
    Expression invocation = call;
    if (target.getType().isParameterizedType()) {
      invocation = nodeFactory.castTo(call,
          nodeFactory.copy(target.getType()));
    }
    statementWriter.addExpressionWithType(invocation,
        nodeFactory.copy(target.getType()), step, false);
    return null;
  }

  @Override
  public final Object visitReflectiveFieldWrite(ReflectiveFieldWriteStep step) {
    return buildSetFieldCall(step);
  }

  @Override
  public final Object visitReflectiveFieldRead(ReflectiveFieldReadStep step) {
    return buildGetFieldCall(step);
  }

  @Override
  public final Object visitStub(StubStep step) {
    mockConstructionBuilder.mockMethodInvocation(step);
    return null;
  }

  @Override
  public final Object visitMockedMethod(MockedMethodStep step) {
    assert ((StubbingStep) step).stubbedMethod().isInstanceMethod()
        : "Instance method inconsistent";
    mockConstructionBuilder.mockMethodInvocation(step);
    return null;
  }

  /**
   * The declared type comes from the literal made with false and the mocked class from the one
   * made with true. The mock call is built by the mock statement converter.
   */
  @Override
  public final Object visitMock(CreateMockStep step) {
    TypeLiteral target = typeFactory.createTypeLiteral(step.type(),
        false);
    TypeLiteral mockedType = typeFactory.createTypeLiteral(step.type(),
        true);
    MethodInvocation methodInvocation = mockConstructionBuilder.mockInstance(mockedType);
    statementWriter.addExpressionWithType(methodInvocation,
        nodeFactory.copy(target.getType()), step, false);
    return null;
  }

  /**
   * Works like visitMockConstruction, with MockedStatic<T> and the converter's static mock call in
   * place of the construction mock.
   */
  @Override
  public final Object visitMockStatic(MockStaticStep step) {
    TypeLiteral target = typeFactory.createTypeLiteral(step.type(),
        true);
    MethodInvocation methodInvocation = mockConstructionBuilder.mockStaticInstance(target);
    Name qualifiedName =
        typeNameResolver
            .qualifiedNameOf(new ClassName(
                "org.mockito", "MockedStatic"));
    SimpleType superClass =
        ast.newSimpleType(qualifiedName);
    ParameterizedType clazz =
        ast.newParameterizedType(superClass);
    clazz.typeArguments()
        .add(typeFactory.createGenericType(step
            .type()));
    VariableDeclarationFragment fragment =
        ast.newVariableDeclarationFragment();
    String name = new StringBuilder()
        .append("mock")
        .append(TypeNames.simpleName(step
            .type()))
        .toString();
    name = variableNames.getUniqueName(name);
    final SimpleName variableName =
        ast.newSimpleName(name);
    fragment.setName(variableName);
    fragment.setInitializer(methodInvocation);
    VariableDeclarationExpression declaration =
        ast.newVariableDeclarationExpression(fragment);
    declaration.setType(clazz);
    statementWriter.addResource(declaration);

    statementWriter.putExpression(variableName, step);
    return null;
  }

  @Override
  public final Object visitStaticInvocation(StaticInvocationStep step) {
    // In the class literal form, the first argument is an immediate string naming the class. It is
    // loaded through the type system's class loader and written as T.class with type Class<T>. A
    // class that cannot be found becomes an IllegalStateException.
    if (step.isClassLiteral()) {
      final String className =
          (String) ((ImmediateStep) step.arguments().get(0))
              .value();
      final TypeModel typeTerm;
      try {
        typeTerm = typeSystem.typeArgumentOf(
            ReflectionUtils.getClassForName(className, typeSystem.classLoader()));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      TypeLiteral literal = typeFactory.createTypeLiteral(typeTerm,
          true);
      statementWriter.addExpressionForType(literal,
          new ClassTypeTerm(Class.class, new TypeModel[] {typeTerm}),
          step, false);
    } else {
      // A static call is qualified with the name of the method's declaring type.
      MethodInvocation methodInvocation = ast.newMethodInvocation();
      final ClassTypeTerm declaringType =
          step.method()
              .declaringType();
      methodInvocation.setExpression(typeNameResolver
          .nameOfTypeRef(declaringType));

      completeInvocation(methodInvocation, step, declaringType);
    }
    return null;
  }

  /** A method call made as such, such as an array's fill call: on its receiver, else static. */
  @Override
  public final Object visitMethodCall(MethodCall step) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    // With a receiver, the receiver's type is passed as the expected return type. Without one, the
    // call is made static on the declaring type, as in visitStaticInvocation.
    if (step.hasReceiver()) {
      methodInvocation.setExpression(nodeFactory.parenthesizeIfNeeded(
          statementWriter.getExpression(step.getReceiver())));
      completeInvocation(methodInvocation, step, step.getReceiver().type());
    } else {
      final ClassTypeTerm declaringType = step.method().declaringType();
      methodInvocation.setExpression(typeNameResolver.nameOfTypeRef(declaringType));
      completeInvocation(methodInvocation, step, declaringType);
    }
    return null;
  }

  @Override
  public final Object visitInstanceInvocation(InstanceInvocationStep step) {
    // The receiver is parenthesized where needed so that receiver.method(...) parses as intended.
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        nodeFactory
            .parenthesizeIfNeeded(statementWriter.getExpression(
                step.receiver())));

    completeInvocation(methodInvocation, step, step.receiver().type());
    return null;
  }

  @Override
  public final Object visitConstructor(ConstructorStep step) {
    ClassInstanceCreation allocation =
        ast.newClassInstanceCreation();

    List<Expression> arguments = buildArguments(step, null);

    // For a non-static member class, the first argument is the enclosing instance. It is written
    // as outer.new Inner(...) with the simple name and removed from the argument list. Other types
    // use the type factory's type with the diamond operator.
    boolean uninitialisedInnerClass =
        TypeNames.isMemberClass(step.type())
            && !TypeNames.isStaticClass(
                step.type());
    if (uninitialisedInnerClass) {
      allocation.setExpression(
          nodeFactory.parenthesizeIfNeeded(arguments.get(0)));
      allocation.setType(ast.newSimpleType(ast
          .newSimpleName(TypeNames.simpleName(step
              .type()))));
    } else {
      allocation.setType(nodeFactory.copy(typeFactory
          .createType(step.type(),
              AstBuilder.TypeMode.USE_DIAMOND_OPERATOR)));
    }
    if (uninitialisedInnerClass) {
      arguments.remove(0);
    }
    allocation.arguments().addAll(arguments);
    // A constructor that is a target step goes to addStep when an exception type is known and
    // the annotation option is off. This differs from method invocations in completeInvocation.
    if (steps.contains(step) && expectedExceptionType != null && !expectsException) {
      addStep(allocation, step);
    } else if (steps.contains(step) && reflectionMode) {
      addStepExpression(allocation, step);
    } else {
      statementWriter.addExpressionForStep(allocation, step, true);
    }
    return null;
  }

  @Override
  public final Object visitImmediate(ValueStep step) {
    final Expression expr;
    final TypeModel typeM = step.type();
    // Primitives become literals. Non-null boxed values become Wrapper.valueOf(literal), for
    // example Integer.valueOf(5). Non-null enums become Type.CONSTANT. Strings follow the branch
    // below, and everything else must be null.
    if (typeM.isPrimitive()) {
      expr = nodeFactory.literalOf(typeM,
          step.value());
    } else if (typeM.isBoxedPrimitive() && !step.isNull()) {
      final Expression literal = nodeFactory.literalOf(
          typeM.unboxed(),
          step.value());
      assert typeM instanceof ClassTypeTerm : "primitive objects "
          + "should be represented by ClassTypeTerm, got "
          + typeM;
      expr = nodeFactory.invokeFull(typeNameResolver
              .nameOfTypeRef((ClassTypeTerm) typeM),
          "valueOf",
          false, new Expression[] {literal});
    } else if (typeM.isEnum() && !step.isNull()) {
      final String enumValue = ((EnumConstant) step.value()).constantName();
      assert typeM instanceof ClassTypeTerm : "enums should be "
          + "represented by ClassTypeTerm, got " + typeM;
      expr = ast.newQualifiedName(
          typeNameResolver
              .nameOfTypeRef((ClassTypeTerm) typeM),
          ast.newSimpleName(enumValue));
    } else if (typeM.equals(TypeNames.STRING)
        && !step.isNull()) {
      final String stringValue = (String) step.value();
      // Strings of up to 100 characters stay one literal. Longer ones become a chain of string
      // literals joined by plus. They are split per line when the average line length is at least
      // 10, and as a whole otherwise. Example: 300 characters with 2 newlines gives an average of
      // 150, so each line is split separately.
      if (stringValue.length() <= 100) {
        expr = nodeFactory.stringLiteral(stringValue);
      } else {
        ArrayList<String> fragments = new ArrayList<>();
        long lines =
            stringValue.chars().filter(c -> c == '\n').count();
        if (lines == 0) {
          lines = 1;
        }
        // Split at the line ends unless the lines are short on average
        if (stringValue.length() / lines >= 10) {
          // The -1 limit keeps trailing empty lines. Every line but the last gets its newline
          // back, so the pieces join into the exact original text, and empty pieces are skipped.
          String[] allLines =
              stringValue.split("\n", -1);
          for (int i = 0; i < allLines.length; i++) {
            String lineText = allLines[i];
            if (i != allLines.length - 1) {
              lineText = lineText + '\n';
            }
            if (!lineText.isEmpty()) {
              splitLongText(lineText, fragments);
            }
          }
        } else {
          splitLongText(stringValue, fragments);
        }
        assert fragments.size() >= 2 : "Should have at least two text "
            + "blocks";
        // The first two fragments form the operands and the rest are extended operands. This
        // relies on a string over 100 characters always splitting into at least two fragments.
        InfixExpression stringLiteral = ast.newInfixExpression();
        stringLiteral.setOperator(InfixExpression.Operator.PLUS);
        stringLiteral
            .setLeftOperand(nodeFactory.stringLiteral(fragments.get(0)));
        stringLiteral
            .setRightOperand(nodeFactory.stringLiteral(fragments.get(1)));
        for (int i = 2; i < fragments.size(); i++) {
          stringLiteral.extendedOperands().add(
              nodeFactory.stringLiteral(fragments.get(i)));
        }
        expr = stringLiteral;
      }
    } else {
      assert step.isNull() : "Immediate step must be primitive, enum, string, "
          + "or null, but was: " + step;
      expr = ast.newNullLiteral();
    }
    statementWriter.addExpressionForStep(expr, step, false);
    return null;
  }

  @Override
  public final Object visitDeclaredField(DeclaredFieldStep step) {
    // A field declared on the test class is referenced through the framework handler, the same way
    // the teardown refers to bean fields.
    Expression field = mockFieldBuilder.createBeanExpression(ast,
        step.type(), step.fieldName());
    statementWriter.addExpressionForStep(field, step, false);
    return null;
  }

  @Override
  public final Object visitFieldWrite(FieldWriteStep step) {
    addFieldWrite(statementWriter.getExpression(step.instance()),
        step.fieldName(), step.value(), step);
    return null;
  }

  @Override
  public final Object visitFieldRead(FieldReadStep step) {
    addFieldRead(statementWriter.getExpression(step.instance()),
        step.fieldName(), step);
    return null;
  }

  @Override
  public final Object visitCast(CastStep step) {
    // The cast is stored with putExpression, as the mock variables are, instead of
    // addExpressionForStep.
    CastExpression castExpression = typeFactory
        .castToType(statementWriter.getExpression(step.operand()), step.type());
    statementWriter.putExpression(castExpression, step);
    return null;
  }

  @Override
  public final Object visitAssertSame(SameAssertionStep step) {
    // A negated step gives assertNotSame and any other gives assertSame, with the arguments in
    // expected-then-actual order.
    addBinaryAssertion(step,
        step.isNegated() ? "assertNotSame" : "assertSame");
    return null;
  }

  @Override
  public final Object visitAssertionInvocation(AssertionInvocationStep step) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        nodeFactory
            .parenthesizeIfNeeded(statementWriter.getExpression(
                step.receiver())));
    completeInvocation(methodInvocation, step, step.receiver().type());
    return null;
  }

  @Override
  public final Object visitAssertInstanceOf(InstanceOfAssertionStep step) {
    // Asserts operand instanceof Type, with assertFalse for a negated step and assertTrue
    // otherwise.
    InstanceofExpression instanceExpression = ast
        .newInstanceofExpression();
    instanceExpression.setLeftOperand(statementWriter.getExpression(step
        .operand()));
    instanceExpression.setRightOperand(typeFactory
        .createGenericType(step.type()));
    addAssertion(step,
        step.isNegated() ? "assertFalse" : "assertTrue", false,
        step.message(), instanceExpression);
    return null;
  }

  @Override
  public final Object visitAssertEquals(EqualsAssertionStep step) {
    // The simplified path applies when the actual value is a call to equals and the option is on.
    // It then asserts on the receiver and the argument directly: assertEquals when the expected
    // boolean XOR the negation is true, and assertNotEquals otherwise. Example: expected false
    // with negation gives assertEquals(receiver, argument).
    final boolean equalsComparison =
        step.actual() instanceof InstanceInvocationStep
            && NameAndDescriptor.EQUALS
            .matches(MethodIdentifier.of(
                ((InstanceInvocationStep) step.actual())
                    .method().getExecutable()));
    if (!equalsComparison || !simplifyEqualsCalls) {
      // A negated comparison against null, including a cast null, becomes assertNotNull(actual).
      // Any other negated comparison becomes assertNotEquals.
      if (step.isNegated()) {
        Expression expected = statementWriter.getExpression(step.expected());
        Expression actual = statementWriter.getExpression(step.actual());
        if (AstNodeFactory.stripCast(expected) instanceof NullLiteral) {
          addAssertion(step, "assertNotNull", false, step.message(),
              actual);
        } else {
          addAssertion(step, "assertNotEquals", false, step.message(),
              expected, actual);
        }
      } else {
        Expression expected = statementWriter.getExpression(step.expected());
        Expression actual = statementWriter.getExpression(step.actual());
        TypeModel elementType = step.expected().type();
        // A boolean literal as the expected value becomes assertTrue or assertFalse on the actual
        // value, and a null expected value becomes assertNull.
        if (expected instanceof BooleanLiteral) {
          addAssertion(step,
              ((BooleanLiteral) expected).booleanValue() ? "assertTrue" :
                  "assertFalse", false, step.message(), actual);
        } else if (AstNodeFactory.stripCast(expected) instanceof NullLiteral) {
          addAssertion(step, "assertNull", false, step.message(), actual);
        } else if ((elementType.equals(TypeNames.DOUBLE)
            || elementType.equals(TypeNames.FLOAT))
            && frameworkConfig.isMethodLevelAsserts()) {
          // Method-level float and double equality gets an explicit zero delta of matching type,
          // 0.0f for float and 0.0 for double.
          final NumberLiteral deltaExpression;
          if (elementType.equals(TypeNames.FLOAT)) {
            deltaExpression = ast.newNumberLiteral("0.0f");
          } else {
            deltaExpression = ast.newNumberLiteral("0.0");
          }
          addAssertion(step, "assertEquals", false, step.message(), expected, actual,
              deltaExpression);
        } else {
          final Step expectedStep = step.expected();
          final Step actualStep = step.actual();
          Expression actualExpression = statementWriter.getExpression(actualStep);
          boolean useIntegralTypeNarrowing = false;
          TypeModel expectedPrimitive = expectedStep.type().unboxed();
          TypeModel actualPrimitive = actualStep.type().unboxed();
          // When the framework is not JUnit5, the two types differ but unbox to the same
          // primitive, narrowing is turned on. A boxed actual value is then cast to the primitive.
          // Example: expected int and actual Integer give assertEquals(expected, (int) actual).
          if (!(frameworkConfig instanceof JUnit5Framework)
              && !expectedStep.type().equals(actualStep.type())
              && expectedPrimitive.equals(actualPrimitive)) {
            useIntegralTypeNarrowing = true;
            if (!actualStep.type().equals(actualPrimitive)) {
              Type type = typeFactory.createTypeLiteral(actualPrimitive, false).getType();
              actualExpression = nodeFactory.castTo(actualExpression,
                  nodeFactory.copy(type));
            }
          }
          addAssertion(step, "assertEquals", useIntegralTypeNarrowing, step.message(),
              statementWriter.getExpression(expectedStep), actualExpression);
        }
      }
    } else {
      Expression assertedValue = statementWriter.getExpression(step.expected());
      assert assertedValue instanceof BooleanLiteral : "comparing the result "
          + "of a call to equals method to a non-Boolean value";

      final Expression instance = statementWriter.getExpression(
          ((InstanceInvocationStep) step.actual())
              .receiver());
      final Expression argument = statementWriter.getExpression(
          ((InstanceInvocationStep) step.actual())
              .arguments().get(0));

      addAssertion(step,
          ((BooleanLiteral) assertedValue).booleanValue() ^ step.isNegated()
              ? "assertEquals"
              : "assertNotEquals", false, step.message(),
          instance, argument);
    }
    return null;
  }

  @Override
  public final Object visitAssertArrayEquals(ArrayEqualsAssertionStep step) {
    // Negated array equality is rejected with a RuntimeException.
    if (step.isNegated()) {
      throw new RuntimeException("assertArrayEquals step must not have "
          + "negation flag set");
    }
    Optional<String> deltaExpression;
    // Method-level asserts give float[] and double[] a zero delta, and other arrays use
    // assertArrayEquals with two arguments. Frameworks without method-level asserts compare the
    // arrays with assertEquals.
    if (frameworkConfig.isMethodLevelAsserts()) {
      if (step.actual().type().matchesClass(float[].class::equals)) {
        deltaExpression = Optional.of("0.0f");
      } else if (step.actual().type()
          .matchesClass(double[].class::equals)) {
        deltaExpression = Optional.of("0.0");
      } else {
        deltaExpression = Optional.empty();
      }
      if (deltaExpression.isPresent()) {
        addAssertion(step, "assertArrayEquals", false, step.message(),
            statementWriter.getExpression(step.expected()), statementWriter.getExpression(
                step.actual()),
            ast.newNumberLiteral(deltaExpression.get()));
      } else {
        addBinaryAssertion(step, "assertArrayEquals");
      }
    } else {
      addAssertion(step, "assertEquals", false, step.message(),
          statementWriter.getExpression(step.expected()), statementWriter.getExpression(
              step.actual()));
    }
    return null;
  }

  @Override
  public final Object visitArrayStore(ArrayStoreStep step) {
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess
        .setArray(statementWriter.getExpression(step.array()));
    arrayAccess
        .setIndex(statementWriter.getExpression(step.index()));
    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(arrayAccess);
    Expression value = statementWriter.getExpression(step.value());
    TypeModel targetElementType = TypeNames
        .elementType(step.array().type());
    // A cast on the stored value is dropped when it wraps a literal, or when the value step
    // already has the array's element type.
    if (AstNodeFactory.isCast(value) && (AstNodeFactory
        .isLiteral(AstNodeFactory.castOperand(value))
        || targetElementType.equals(step.value().type()))) {
      value = nodeFactory
          .copy((Expression) AstNodeFactory.castOperand(value));
    }
    assignment.setRightHandSide(value);
    statementWriter.addExpressionStatement(assignment, step);
    return null;
  }

  @Override
  public final Object visitArrayLoad(ArrayLoadStep step) {
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess
        .setArray(statementWriter.getExpression(step.array()));
    arrayAccess
        .setIndex(statementWriter.getExpression(step.index()));
    statementWriter.addExpressionForType(arrayAccess,
        TypeNames.componentType(step.array()
                .type()),
        step, false);
    return null;
  }

  @Override
  public final Object visitArrayLiteral(ArrayLiteralStep step) {
    // When the planner has a section for this array and evaluating it gives true or nothing, no
    // expression is built, because the planned section handles the array.
    final StepGroup task =
        argumentTypeResolver.getStepSection(step);
    final boolean useResolver =  task != null;
    if (useResolver && (Boolean) argumentTypeResolver
        .evaluateStep(step, mockContext)
        .orElse(Boolean.TRUE)) {
      // The planned section takes care of this array.
      return null;
    }
    ArrayCreation allocation = typeFactory
        .createArrayCreation(step.type());
    ArrayInitializer
        initializer = ast.newArrayInitializer();
    for (Step element : step
        .elements()) {
      Expression value = statementWriter.getExpression(element);
      // Casts on elements are dropped, except a cast step's cast from a type the array cannot hold.
      if (AstNodeFactory.isCast(value) && !(element instanceof CastStep
          && !TypeNames.isCompatible(((CastStep) element).operand().type(),
              TypeNames.elementType(step.type())))) {
        value = nodeFactory.copy(
            (Expression) AstNodeFactory.castOperand(value));
      }
      initializer.expressions().add(value);
    }
    allocation.setInitializer(initializer);
    statementWriter.addExpressionForStep(allocation, step, false);

    return null;
  }

  @Override
  public final Object visitArrayLength(ArrayLengthStep step) {
    // When the array comes from a cast step whose operand is already an array, the cast is removed
    // and length is read on the inner expression. This relies on the cast step's expression being
    // a CastExpression.
    AstNodeFactory args = nodeFactory;
    final Step array = step.lengthOf();
    Expression arrayExpression = statementWriter.getExpression(
        step.lengthOf());
    final Expression expression;
    if (array instanceof CastStep
        && ((CastStep) array)
        .operand().type().isArray()) {
      expression =
          nodeFactory
              .copy((Expression)
                  ((CastExpression) arrayExpression)
                      .getExpression());
    } else {
      expression = arrayExpression;
    }
    FieldAccess fieldAccess = args.fieldAccess(expression, "length");
    // Array lengths are of primitive type int.
    statementWriter.addExpressionWithType(
        fieldAccess,
        ast.newPrimitiveType(PrimitiveType.INT),
        step, false);
    return null;
  }

  @Override
  public final Object visitNewArray(NewArrayStep step) {
    // Emits new T[length], with the length step's expression as the dimension.
    ArrayCreation creation =
        typeFactory.createArrayCreation(step.type());
    creation.dimensions().add(
        statementWriter.getExpression(step.length()));
    statementWriter.addExpressionForStep(creation, step, true);
    return null;
  }

  /** A verification of a mock's calls is written by the mock statement converter. */
  @Override
  public final Object visitOther(Step step) {
    // Any other step kind reaches visitUnhandled, which throws with the step's kind.
    if (step instanceof VerifyMockStatement) {
      mockConstructionBuilder.verifyStatement((VerifyMockStatement) step);
      return null;
    }
    return visitUnhandled(step);
  }

  @Override
  protected final Object visitUnhandled(Step step) {
    throw new RuntimeException(
        "Step type " + step.kind() + " not " + "handled yet");
  }

  /**
   * Renders a parameter type for a Javadoc link. Arrays count their dimensions down to the
   * component type and append one pair of brackets per dimension. Primitives use their simple
   * name, and other classes use the resolver's name. Example: a two-dimensional int array gives
   * int[][].
   */
  private String typeDisplayName(final Class<?> clazz) {
    final StringBuilder linkBuilder = new StringBuilder();

    if (clazz.isArray()) {
      Class<?> component = clazz.getComponentType();
      int dimensions = 1;
      while (component.getComponentType() != null) {
        dimensions += 1;
        component = component.getComponentType();
      }

      if (component.isPrimitive()) {
        linkBuilder.append(component.getSimpleName());
      } else {
        linkBuilder.append(this.typeNameResolver.nameOfClass(component));
      }

      for (int i = 0; i < dimensions; i++) {
        linkBuilder.append("[]");
      }
    } else if (clazz.isPrimitive()) {
      linkBuilder.append(clazz.getSimpleName());
    } else {
      linkBuilder.append(this.typeNameResolver.nameOfClass(clazz));
    }

    return linkBuilder.toString();
  }
}
