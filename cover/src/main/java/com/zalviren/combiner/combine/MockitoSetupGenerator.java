/*
 * Adds TestNG lifecycle methods that set up and tear down the Mockito-annotated fields of a unit's
 * first type. addMockLifecycle resolves each field's annotations through the shared symbol
 * resolver and records every variable marked @Mock or @InjectMocks in declaration order. When any
 * are found it edits a clone, so the input unit is never changed. A setup method is added only
 * when some @Mock field exists. A teardown method is always added: it either finishes the Mockito
 * session or resets each mock, and then nulls each @InjectMocks field.
 */
package com.zalviren.combiner.combine;

import static com.zalviren.shaded.com.github.javaparser.StaticJavaParser.parseBlock;
import static com.zalviren.shaded.com.github.javaparser.StaticJavaParser.parseName;
import static com.zalviren.shaded.com.github.javaparser.ast.NodeList.nodeList;

import com.zalviren.combiner.combine.resolution.ResolverFactory;
import com.zalviren.combiner.combine.resolution.SymbolResolverFactory;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.WellKnownClassNames;
import com.zalviren.shaded.com.github.javaparser.StaticJavaParser;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.AnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.FieldAccessExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MemberValuePair;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MethodCallExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.ThisExpr;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.zalviren.shaded.com.github.javaparser.ast.stmt.BlockStmt;
import com.zalviren.shaded.com.github.javaparser.ast.stmt.ExpressionStmt;
import com.zalviren.shaded.com.github.javaparser.ast.stmt.Statement;
import com.zalviren.shaded.com.github.javaparser.ast.type.VoidType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** Generates setup and teardown methods that initialise and reset mocks. */
public class MockitoSetupGenerator implements UnitStage {

  private static final ClassName mockClassName = new ClassName("org.mockito", "Mock");

  private static final ClassName injectMocksClassName =
      new ClassName("org.mockito", "InjectMocks");
  /**
   * Searched in this order, so a field carrying both annotations is recorded as a mock, not as an
   * injection target.
   */
  private static final List<ClassName> annotations =
      Arrays.asList(mockClassName, injectMocksClassName);

  private final SymbolResolverFactory symbolResolver;
  private final TestFrameworkSetting testFramework;
  /**
   * When set, setup starts a strict-stubs Mockito session stored in this.mockitoSession and
   * teardown finishes it, instead of initMocks plus one reset per mock.
   */
  private final boolean usesMockitoSession;
  /**
   * When set, both generated methods also get the managed-by marker annotation.
   */
  private final boolean tagWithManagedBy;

  public MockitoSetupGenerator(SymbolResolverFactory symbolResolver,
                               Configuration configuration) {
    this.symbolResolver = symbolResolver;
    this.testFramework = configuration.getTestFramework();
    this.usesMockitoSession = configuration.isEnabled(Feature.MOCKITO_SESSION);
    this.tagWithManagedBy = configuration.isEnabled(Feature.TAG_WITH_MANAGED_BY_DIFFBLUE);
  }


  @Override
  public final CompilationUnit addMockLifecycle(CompilationUnit unit) {
    // Only TestNG units are changed; for any other framework the input unit is returned as is.
    if (!testFramework.equals(TestFrameworkSetting.TestNG)) {
      return unit;
    }

    // Keeps field order, so reset and null statements follow declaration order. A repeated
    // variable name takes the later annotation but keeps its first position.
    Map<String, ClassName> mocks = new LinkedHashMap<>();

    // Guards the getType(0) calls below, which would throw on a unit with no types.
    if (unit.getTypes().isEmpty()) {
        return unit;
    }

    // Only fields of the first declared type are scanned; nested or later types are ignored.
    for (FieldDeclaration field : unit.getType(0).getFields()) {
      ResolverFactory resolvers = symbolResolver.getResolver();
      // Annotations that fail to resolve are dropped by Optional::stream, so such fields are never
      // treated as mocks.
      List<ClassName> fieldAnnotations =
          field
              .getAnnotations()
              .stream()
              .map(AnnotationExpr::getName)
              .map(resolvers::resolve)
              .flatMap(Optional::stream)
              .collect(Collectors.toList());
      // The first matching annotation applies to every variable of the field, e.g. "@Mock Foo a,
      // b;" maps both a and b to Mock.
      annotations
          .stream()
          .filter(fieldAnnotations::contains)
          .findFirst()
          .ifPresent(
              s ->
                  field
                      .getVariables()
                      .stream()
                      .map(NodeWithSimpleName::getNameAsString)
                      .forEach(name -> mocks.put(name, s)));
    }

    // No annotated fields means no lifecycle methods, and the original unit is returned.
    if (mocks.isEmpty()) {
      return unit;
    }

    // Asserts run only with -ea; without them a missing annotation surfaces as
    // NoSuchElementException at the get() calls below.
    assert testFramework.getBeforeMethodAnnotation().isPresent() : "No @Before annotation";
    assert testFramework.getAfterMethodAnnotation().isPresent() : "No @After annotation";
    // All additions go into this clone, leaving the caller's unit intact.
    CompilationUnit out = unit.clone();

    // A unit whose only annotated fields are @InjectMocks gets no setup method, only the teardown.
    if (mocks.containsValue(mockClassName)) {
      SymbolResolverFactory factory = symbolResolver;
      TypeDeclaration classDeclaration = out.getType(0);
      MethodDeclaration method =
          new MethodDeclaration(
              nodeList(), new VoidType(), "testNGMockSetup");
      // Produces the framework's before-method annotation with alwaysRun = true, so setup also
      // runs when TestNG skips other configuration methods.
      method.addAnnotation(
          new NormalAnnotationExpr(
              parseName(testFramework.getBeforeMethodAnnotation().get().getQualifiedClassName()),
              nodeList(alwaysRunArgument())));
      if (tagWithManagedBy) {
        method.addAnnotation(new MarkerAnnotationExpr(WellKnownClassNames.MANAGED_BY_DIFFBLUE.getQualifiedClassName()));
      }
      if (usesMockitoSession) {
        method.setBody(parseBlock("{this.mockitoSession = org.mockito.Mockito.mockitoSession().initMocks(this).strictness(org.mockito.quality.Strictness.STRICT_STUBS).startMocking();}"));
      }
      else {
        method.setBody(parseBlock("{ org.mockito.MockitoAnnotations.initMocks(this); }"));
      }
      // The method is added to the cloned class through the resolver factory, not to the input
      // unit.
      factory.addMethod(classDeclaration, method);
    }
    SymbolResolverFactory factory = symbolResolver;
    TypeDeclaration classDeclaration = out.getType(0);
    MethodDeclaration method =
        new MethodDeclaration(
            nodeList(), new VoidType(), "testNGMockTeardown");
    method.addAnnotation(
        new NormalAnnotationExpr(
            parseName(testFramework.getAfterMethodAnnotation().get().getQualifiedClassName()),
            nodeList(alwaysRunArgument())));
    if (tagWithManagedBy) {
      method.addAnnotation(new MarkerAnnotationExpr(WellKnownClassNames.MANAGED_BY_DIFFBLUE.getQualifiedClassName()));
    }
    // Finishing the session is only valid when setup started one, which happens only if a @Mock
    // field exists; otherwise mocks are reset one by one.
    if (usesMockitoSession && mocks.containsValue(mockClassName)) {
      method.setBody(parseBlock("{this.mockitoSession.finishMocking();}"));
    }
    else {
      // With no @Mock fields this block stays empty until the @InjectMocks statements are appended
      // below.
      NodeList<Statement> statements = new NodeList<>();
      mocks
          .entrySet()
          .stream()
          .filter(f -> f.getValue().equals(mockClassName))
          .map(Map.Entry::getKey)
          .forEach(
              key -> {
                // Parsed without arguments and then given this.<name>, yielding e.g.
                // org.mockito.Mockito.reset(this.repo); for a field named repo.
                MethodCallExpr resetCall =
                    (MethodCallExpr) StaticJavaParser.parseExpression("org.mockito.Mockito.reset()");
                resetCall.addArgument(new FieldAccessExpr(new ThisExpr(), key));
                statements.add(new ExpressionStmt(resetCall));
              });
      method.setBody(new BlockStmt(statements));
    }
    // Runs after either body branch, so @InjectMocks fields are cleared after finishMocking or the
    // resets; a field svc adds this.svc = null.
    mocks
        .entrySet()
        .stream()
        .filter(f -> f.getValue().equals(injectMocksClassName))
        .map(Map.Entry::getKey)
        .forEach(
            key ->
                method
                    .getBody()
                    .get()
                    .addStatement(StaticJavaParser.parseExpression(String.format("this.%s = null", key))));
    factory.addMethod(classDeclaration, method);
    return out;
  }

  /**
   * Builds the alwaysRun = true pair shared by the setup and teardown annotations.
   */
  private static MemberValuePair alwaysRunArgument() {
    return new MemberValuePair("alwaysRun", StaticJavaParser.parseExpression("true"));
  }
}
