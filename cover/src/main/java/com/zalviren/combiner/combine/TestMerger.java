/*
 * Runs one test unit through a pipeline of rewriters and stages to build merged test source.
 * create wires a shared type registry, symbol resolver and stages, and the constructor clones the
 * input and runs each rewriter's scan then finish. Each generated snippet goes through
 * transformLocation, where rewriters in list order may change or disable it. prepareOutput then
 * clones the working unit through the unit stages, and print renders that clone through the print
 * transforms. setUnit replaces the working unit and drops prepared output, so prepareOutput must
 * run again before print returns text.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.naming.NameTransform;
import com.zalviren.combiner.combine.resolution.SymbolResolverFactory;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.frameworks.JerseyFramework;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.DefaultConfigurationOption;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.Indentation;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.PrinterConfiguration;
import com.zalviren.shaded.com.github.javaparser.resolution.TypeSolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Merges tests together into one CompilationUnit, using a list of rewriters and stages that
 * perform the transformations needed.
 */
class TestMerger {

  /**
   * Called in this order by the constructor, initialize and transformLocation.
   */
  private final List<TestRewriter> unitTransforms;
  /**
   * Applied in order by prepareOutput, each receiving the previous stage's result.
   */
  private final List<UnitStage> postTransforms;
  private final List<StringTransform> stringTransforms;
  private final List<PrintTransform> printTransforms;

  private final NamingStrategy typeRegistry;

  /**
   * Working unit that snippets are merged into; outputUnit stays null until prepareOutput and
   * again after setUnit.
   */
  private CompilationUnit unit;
  private CompilationUnit outputUnit;

  private String className;

  /** Clones the given unit and runs it through every unit transform. */
  @VisibleForTesting
  private TestMerger(
      CompilationUnit unit,
      NamingStrategy typeRegistry,
      List<TestRewriter> unitTransforms,
      List<UnitStage> postTransforms,
      List<StringTransform> stringTransforms,
      List<PrintTransform> printTransforms) {
    this.typeRegistry = typeRegistry;
    this.unitTransforms = unitTransforms;
    this.postTransforms = postTransforms;
    this.stringTransforms = stringTransforms;
    this.printTransforms = printTransforms;

    // Cloned so the rewriters never mutate the caller's unit.
    unit = unit.clone();

    // Each rewriter scans the unit as left by the previous one, and finish may return a
    // replacement unit that the next rewriter sees.
    for (TestRewriter transform : unitTransforms) {
      transform.scan(unit);
      unit = transform.finish(unit);
    }

    this.unit = unit;
  }

  /** Create a new TestMerger for the given test. */
  static TestMerger create(
      CompilationUnit unit,
      Configuration configuration,
      TypeSolver baseResolver,
      Supplier<MethodGroup> originalClassLoaderHolderSupplier,
      BiConsumer<String, String> nameRewriteReport) {

    // This one instance goes to the resolver factory, FieldRenamer and UniqueTestNamePass, and is
    // what getTypeRegistry returns.
    DefaultTypeRegistry typeRegistry = new DefaultTypeRegistry();

    // Symbol resolver built over the registry and the base type solver.
    SymbolResolverFactory resolverFactory = new SymbolResolverFactory(typeRegistry, baseResolver);

    // The method reference binds the resolver obtained here once, not a fresh one per call.
    TypeResolutionStage typeResolution =
        new TypeResolutionStage(resolverFactory.getResolver()::resolve);
    MockitoSetupGenerator mockitoSetup = new MockitoSetupGenerator(resolverFactory, configuration);
    MockMethodDeduplicator mockMethodDedup = new MockMethodDeduplicator();

    Optional<JerseyFramework> jerseyFramework = configuration.getJerseyFramework();
    // The check pass falls back to JAKARTA when no Jersey framework is configured, while the
    // inserter receives null.
    JerseyConfigureCheckPass jerseyRewriter =
        new JerseyConfigureCheckPass(jerseyFramework.orElse(JerseyFramework.JAKARTA));
    JerseyConfigureInserter classLoaderStage =
        new JerseyConfigureInserter(resolverFactory, originalClassLoaderHolderSupplier,
                             jerseyFramework.orElse(null));
    ClassNameStage classNameStage = new ClassNameStage();
    SeenFieldFilter seenFieldFilter = new SeenFieldFilter();
    FieldRenamer fieldRenamer = new FieldRenamer(typeRegistry);
    UniqueTestNamePass resolverRewriter = new UniqueTestNamePass(typeRegistry);

    DeclarationRewriter declarationRewriter = new DeclarationRewriter();
    // transformLocation calls these in list order and stops once one disables the action. A
    // duplicate testNGMock helper disabled by MockMethodDeduplicator never reaches the rewriters
    // after it.
    List<TestRewriter> testRewriters =
        new ArrayList<>(
            Arrays.asList(
                PassAdapter.adapt(resolverFactory),
                fieldRenamer,
                declarationRewriter,
                mockMethodDedup,
                jerseyRewriter,
                seenFieldFilter,
                PassAdapter.adapt(typeResolution),
                PassAdapter.adapt(mockitoSetup),
                PassAdapter.adapt(classLoaderStage),
                resolverRewriter));
    // A mutable ArrayList allows this optional pass, which runs last, after UniqueTestNamePass.
    if (configuration.isEnabled(Feature.HAS_METHOD_GROUP_ANNOTATION)) {
      testRewriters.add(new TestMethodAnnotationPass(resolverFactory));
    }
    // Mockito lifecycle methods are added first, so the stages after it see them.
    List<UnitStage> unitStages =
        Arrays.asList(
            mockitoSetup,
            classLoaderStage,
            typeResolution,
            classNameStage,
            resolverFactory,
            new ReportStage(nameRewriteReport));

    // The same instance serves as both a string transform and a print transform.
    final NameTransform nameTransform = new NameTransform();
    List<StringTransform> stringTransforms = Collections.singletonList(nameTransform);

    List<PrintTransform> printTransforms =
        Arrays.asList(
            nameTransform,
            new HeaderTransform());

    return new TestMerger(
        unit, typeRegistry, testRewriters, unitStages, stringTransforms, printTransforms);
  }

  /**
   * Runs the string through each string transform in turn, stopping once a transform yields
   * null.
   */
  final String transformString(final String input) {
    String output = input;
    DefaultPrinterConfiguration configuration = createPrinterConfiguration();
    for (StringTransform stringTransform : stringTransforms) {
      // A transform that yields null ends the chain, and null is returned.
      if (output == null) {
        break;
      }
      output = stringTransform.transform(output);
    }
    return output;
  }

  /**
   * Apply unit transformations to the input.
   *
   * <p>Stops as soon as the action is no longer enabled.
   */
  final void transformLocation(ChangeSetAction<? extends Node> action) {
    for (TestRewriter rewriter : unitTransforms) {
      if (!action.isEnabled()) {
        break;
      }

      // Read on each pass because a rewriter may return a different action.
      BasicCodeGenerationLocation originCandidate =
          action.getLocation().getUnderlyingLocation();
      rewriter.beforeVisit(originCandidate, action.getNode());
      // The returned action replaces the local one, so the next rewriter and the enabled check use
      // it.
      action = rewriter.visit(originCandidate, action);
    }
  }

  final void prepareOutput() {
    // Stages work on a clone, so prepareOutput can run again after further merges.
    outputUnit = unit.clone();
    for (UnitStage unitStage : postTransforms) {
      outputUnit = unitStage.addMockLifecycle(outputUnit);
    }
  }

  final NodeList<TypeDeclaration<?>> getTypes() {
    return unit.getTypes();
  }

  final String print(PrinterConfiguration configuration) {
    // Null until prepareOutput has run, or after setUnit cleared the output.
    if (outputUnit == null) {
      return null;
    }

    outputUnit.printer(new ConfigPrinter(configuration));

    // The printed text then passes through each print transform in turn, ending early if one
    // yields null.
    String result = outputUnit.toString(configuration);
    for (PrintTransform printTransform : printTransforms) {
      if (result == null) {
        break;
      }
      result = printTransform.transformPrinted(result, configuration);
    }
    return result;
  }

  final NamingStrategy getTypeRegistry() {
    return typeRegistry;
  }

  /**
   * The unit is used as given, without cloning, and any prepared output is discarded.
   */
  public final void setUnit(CompilationUnit unit) {
    this.unit = unit;
    outputUnit = null;
  }

  final DefaultPrinterConfiguration createPrinterConfiguration() {
    DefaultPrinterConfiguration defaultPrinterConfiguration = new DefaultPrinterConfiguration();
    // Two-space indentation; the line separator follows the source unit.
    defaultPrinterConfiguration.addOption(
        new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.INDENTATION,
            new Indentation(Indentation.IndentType.SPACES, 2)));
    String lineSeparator = getLineSeparator();
    defaultPrinterConfiguration.addOption(
        new DefaultConfigurationOption(DefaultPrinterConfiguration.ConfigOption.END_OF_LINE_CHARACTER,
            lineSeparator));
    return defaultPrinterConfiguration;
  }

  private String getLineSeparator() {
    String separator =
        (unit.containsData(Node.LINE_SEPARATOR_KEY))
            ? unit.getData(Node.LINE_SEPARATOR_KEY).asRawString()
            : System.lineSeparator();
    // An empty stored separator falls back to the platform separator, e.g. "\n" on Linux.
    if (separator.isEmpty()) {
      separator = System.lineSeparator();
    }
    return separator;
  }

  final ClassOrInterfaceDeclaration getClassDeclaration() {
    // get(0) throws on a unit with no types; with assertions off, an enum or annotation type fails
    // at the cast.
    TypeDeclaration declaration = unit.getTypes().get(0);
    assert declaration instanceof ClassOrInterfaceDeclaration : "No class declaration in test source file";
    return (ClassOrInterfaceDeclaration) declaration;
  }

  void setClassName(final String className) {
    this.className = className;
  }

  final String getClassName() {
    return className;
  }

  public final void initialize() {
    // Prepares each rewriter in list order.
    unitTransforms.forEach(TestRewriter::initialize);
  }

  /** Returns the index of the node among the parent's children, or empty if it is not one. */
  private static Optional<Integer> indexOfChild(Node node, Node parent) {
    int i = parent.getChildNodes().indexOf(node);
    // indexOf uses equals, so an equal but distinct child also yields an index.
    return (i == -1) ? Optional.empty() : Optional.of(i);
  }
}
