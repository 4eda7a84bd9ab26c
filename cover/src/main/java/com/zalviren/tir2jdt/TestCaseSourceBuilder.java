/*
 * Builds a test class from a TestCaseContext. The constructor keeps a copy of the test case, the
 * settings and a TestFramework. generate works on a second copy: it removes the receiver and setup
 * steps, reorders deltas, inlines literals, plans sections, and collects exception types and, when
 * enabled, imports. It then lets every step write code into a TestSourceTranslator. build renders
 * that translator as formatted text through SourceRenderer, and buildChanges turns it into
 * CodeGenerationCommands; both start from an empty JDT compilation unit with its own ASTRewrite.
 * When the stored failure is an ErrorMessage, generation is skipped and the test case's source is
 * returned instead.
 */
package com.zalviren.tir2jdt;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.TestAnnotation;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseContext;
import com.zalviren.tir.TestRule;
import com.zalviren.tir.TestSource;
import com.zalviren.tir.messages.ErrorMessage;
import com.zalviren.tir.steps.core.TestStep;
import com.zalviren.tir.steps.special.ReceiverStep;
import com.zalviren.tir.step.SetupStep;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Builds the source code which represents a test case from its steps.
 */
public class TestCaseSourceBuilder {
  /**
   * The builder's copy of the test case and its failure; generate and the getters read it but
   * never hand it out.
   */
  private final TestCaseContext testCase;
  /**
   * These are the given settings with section comments switched on when the test case is enabled;
   * a disabled test case keeps the settings as passed in.
   */
  private final TestGenerationConfig settings;

  static {
    LoggerFactory.getLogger(TestCaseSourceBuilder.class);
  }

  /**
   * @param testCase     tir steps, the failure message (if any), and
   *                     information about these.
   * @param info         names of the generated test.
   * @param settings     settings to control details of the generated source.
   * @param typeResolver resolves the classes used by the generated source.
   */
  public TestCaseSourceBuilder(
      final TestCaseContext testCase,
      final TestNames info,
      final TestGenerationConfig settings,
      final MethodGroup typeResolver) {
    // The copy pairs the copied steps with the same failure object, so the failure check in
    // generate sees what the caller supplied.
    this.testCase = new TestCaseContext(testCase.testCase.copy(),
                                        testCase.failure);
    this.settings = this.testCase.testCase.isEnabled()
                    ? settings.withSectionComments()
                    : settings;
    this.info = info;
    // Despite its name this is the TestFramework chosen from the JUnit and mocking framework
    // settings; it supplies the assertion class, annotations and framework imports. The
    // MethodGroup argument is kept as classResolver and only handed to the translator.
    this.typeResolver = TestFramework.create(settings.getJunitFramework(),
                                             settings.getMockingFramework());
    this.classResolver = typeResolver;
  }

  private final TestNames info;
  private TestFramework typeResolver;
  private MethodGroup classResolver;

  /**
   * Shared pipeline behind build and buildChanges. fromSource handles the error case and receives
   * the printed source; fromGenerator receives the filled translator. The same unit and astRewrite
   * go into the translator, so the caller's rendering function can read what the steps built into
   * them.
   */
  private <T> T generate(
      final CompilationUnit unit,
      final ASTRewrite astRewrite,
      final Function<String, T> fromSource,
      final Function<TestSourceTranslator, T> fromGenerator) {
    // An ErrorMessage failure short-circuits everything: the test case source is parsed and
    // printed back, and no step generates code.
    if (testCase.failure != null &&
        testCase.failure instanceof ErrorMessage) {
      return fromSource.apply(new CompilationUnitParser(testCase.getSource()).toString());
    }

    // work on a fresh copy so that the stored test case stays unchanged
    final TestCaseContext context =
        new TestCaseContext(testCase.testCase.copy(), testCase.failure);

    // Both removals must happen before reordering, inlining and section planning, so that the
    // receiver and setup steps never become statements; declaringType stays null when there is no
    // receiver step.
    TypeModel declaringType = findDeclaringTypeAndRemove(context.testCase);
    boolean hasSetupMethod = findSetupMethodAndRemove(context.testCase);
    new DeltaReorderer().reorderDeltas(context.testCase);
    new TirStatementInliner().inlineLiterals(context.testCase);

    // The planner is built after reordering and inlining, so it sees the final set and order of
    // steps.
    SectionPlanner sectionPlanner = SectionPlanner.build(context.testCase);

    List<Class<?>> exceptionTypes =
        ThrownExceptions
            .collectExceptionTypes(context.testCase.getSteps().getSteps());

    // With getByEnabled false, imports is null and that null is passed on to the translator; the
    // whole collection block below is skipped.
    final ImportCollector imports = settings.getByEnabled()
        ? new com.zalviren.tir2jdt.ImportCollector()
        : null;
    if (imports != null) {
      imports.addType(typeResolver.getAssertionClassName());
      for (TestStep step : context.testCase.getSteps().getOrderedSteps()) {
        step.collectImports(imports);
      }
      // The framework adds its own imports for the type under test only when a receiver step was
      // found.
      if (declaringType != null) {
        typeResolver.getImports(declaringType).forEach(imports::addType);
      }

      for (final Class<?> ex : exceptionTypes) {
        imports.addClass(ex);
      }

      // Each rule contributes its package and the annotation class of each of its annotations.
      for (TestRule testRule : context.testCase.getRules()) {
        imports.addPackage(testRule.getPackageName());
        for (TestAnnotation testAnnotation : testRule.getAnnotations()) {
          ClassName annotationClass =
              annotationClass(testAnnotation.getAttribute());
          imports.addType(annotationClass.getQualifiedClassName());
        }
      }
      for (TestAnnotation testAnnotation : context.testCase.getAnnotations()) {
        // A Spring runner annotation is dropped from the imports when the framework has no test
        // class annotation to offer.
        if (testAnnotation.getAttribute()
            .equals(TestAttribute.RUN_WITH_SPRINGRUNNER) &&
            !typeResolver.getTestClassAnnotation().isPresent()) {
          continue;
        }

        ClassName testAnnotationClassName =
            annotationClass(testAnnotation.getAttribute());
        imports.addType(testAnnotationClassName.getQualifiedClassName());

        // Classes named inside annotation values, gathered over all value entries, need imports of
        // their own.
        List<ClassName> classes = new ArrayList<>();
        for (Map.Entry<String, AnnotationValue> e : testAnnotation
            .getValues().entrySet()) {
          classes.addAll(e.getValue().getClasses());
        }
        for (ClassName canonicalName : classes) {
          imports.addType(canonicalName.getQualifiedClassName());
        }

        // For the Spring runner, the framework's test class annotation is imported as well, when
        // it has one.
        if (testAnnotation.getAttribute()
            .equals(TestAttribute.RUN_WITH_SPRINGRUNNER)) {
          typeResolver.getTestClassAnnotation()
              .ifPresent(testClassAnnotation -> imports
                  .addType(testClassAnnotation.getQualifiedClassName()));
        }
      }
      if (TestSourceTranslator.shouldGenerateTest(context.testCase)) {
        imports.addType(
            annotationClass(TestAttribute.DISABLED).getQualifiedClassName());
      }
    }

    // The translator receives everything gathered above, including the possibly null import
    // collector and the declaring type.
    TestSourceTranslator generator = new TestSourceTranslator(new TestSource(context.testCase),
                                                              unit,
                                                              astRewrite,
                                                              info,
                                                              settings,
                                                              declaringType,
                                                              hasSetupMethod,
                                                              sectionPlanner,
                                                              imports,
                                                              exceptionTypes,
                                                              classResolver);
    // Steps emit code in the iteration order of getSteps; finishImports runs only after every
    // step, so imports added during code generation are included.
    for (TestStep step : context.testCase.getSteps()) {
      step.generateCode(generator);
    }
    generator.finishImports();
    return fromGenerator.apply(generator);
  }

  /**
   * Extract the relevant information from the given test case in a format used
   * to generate appropriate source code.
   *
   * @return the formatted source of the test class.
   */
  public final String build() {
    // The error path returns the source as it is; otherwise the translator's output is formatted
    // with "\n" line endings.
    CompilationUnit unit = emptyUnit();
    ASTRewrite astRewrite = ASTRewrite.create(unit.getAST());
    return generate(unit, astRewrite, source -> source,
        generator -> new SourceRenderer(generator, astRewrite, unit, "\n").format());
  }

  /**
   * @return the changes that add the test case to a test class: the class declaration, its
   *     annotations, superclass, fields, the test method and helper methods.
   */
  public final List<CodeGenerationCommand> buildChanges() {
    // In the error path, the whole source becomes a single class-level command.
    CompilationUnit unit = emptyUnit();
    ASTRewrite astRewrite = ASTRewrite.create(unit.getAST());
    return generate(unit, astRewrite,
        source -> Collections.singletonList(CodeGenerationCommand.ofClass(source)),
        generator -> ChangeSetBuilder.buildChanges(generator, unit, astRewrite));
  }

  /**
   * Parsing an empty char array gives an empty CompilationUnit, at the latest language level that
   * JDTUtils reports, whose AST the rewrite and the translator build on.
   */
  private static CompilationUnit emptyUnit() {
    final ASTParser parser =
        ASTParser
            .newParser(JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
    parser.setSource(new char[0]);
    return (CompilationUnit) parser.createAST(null);
  }

  private ClassName annotationClass(
      final com.zalviren.tir.TestAttribute attribute
  ) {
    // The attribute's own class name takes precedence. Otherwise the framework's annotation is
    // used, and if neither exists an AssertionError naming the attribute is thrown.
    return attribute.getClassName()
        .orElseGet(() -> typeResolver.getAnnotationFor(attribute)
            .orElseThrow(() -> new AssertionError("Annotation " +
                                                  attribute.toString() +
                                                  " not supported")));
  }

  /**
   * @return the class name of the generated test.
   */
  public final String getName() {
    return info.testClassName;
  }

  /**
   * @return the qualified name of the generated test.
   */
  public final String getDescription() {
    return info.qualifiedName;
  }

  /**
   * @return any status message of the test case.
   */
  public final Optional<BaseMessage> getMessage() {
    return testCase.testCase.getMessage()
        .map(message -> message);
  }

  /**
   * @return whether the generated test is enabled.
   */
  public final boolean isEnabled() {
    return testCase.testCase.isEnabled();
  }

  /**
   * Removes the step receiving the declaring type of the method under test.
   *
   * @return the type of the removed step, or null if there is none.
   */
  private TypeModel findDeclaringTypeAndRemove(final TestCase tir) {
    // Only the first ReceiverStep is removed, and its type is returned.
    Optional<TestStep> receiver = tir.getSteps().getEntries().stream()
        .filter(step -> step instanceof ReceiverStep)
        .findFirst();
    if (receiver.isPresent()) {
      tir.getSteps().getEntries().remove(receiver.get());
      return receiver.get().getType();
    }
    return null;
  }

  /**
   * Removes the first SetupStep and returns at once, so the loop never goes on over the changed
   * list; the result tells whether one existed.
   */
  private boolean findSetupMethodAndRemove(final TestCase tir) {
    for (TestStep step : tir.getSteps()) {
      if (step instanceof SetupStep) {
        tir.getSteps().getEntries().remove(step);
        return true;
      }
    }
    return false;
  }

  /**
   * Puts the translator's type declaration, package and imports into the empty unit through the
   * rewrite, writes the result into a document, and then formats it.
   */
  public static final class SourceRenderer {

    private final ASTRewrite rewrite;
    private final CompilationUnit unit;
    /**
     * This string is passed to the formatter as the line delimiter; build supplies "\n".
     */
    private final String source;
    private final TestSourceTranslator generator;

    public SourceRenderer(
        TestSourceTranslator generator,
        final ASTRewrite astRewrite,
        final CompilationUnit unit,
        final String source) {
      this.generator = generator;
      this.rewrite = astRewrite;
      this.unit = unit;
      this.source = source;
    }

    /**
     * Prints a syntactically correct and formatted form of the test case.
     *
     * @return the formatted source of the test case.
     */
    public final String format() {
      // applyFormatting fills the document with the unformatted source and returns an edit;
      // applying that edit formats the document in place.
      Document document = new Document("");
      TextEdit textEdit = applyFormatting(document, source);
      try {
        textEdit.apply(document);
      } catch (BadLocationException e) {
        throw new RuntimeException(e);
      }
      // re-indents the items of javadoc lists
      return document.get()
          .replaceAll("\\* <li>", "*   <li>");
    }

    private TextEdit applyFormatting(final Document document,
                                     final String lineEnding) {

      // The generated type is appended to the unit's types, the package is set, and the imports
      // are appended in the translator's order, skipping them when it has none.
      final ListRewrite typeList = rewrite
          .getListRewrite(unit, unit.TYPES_PROPERTY);
      typeList.insertLast(generator.getTypeDeclaration(), null);

      rewrite.set(unit, unit.PACKAGE_PROPERTY,
                  generator.getPackageDeclaration(), null);

      final ListRewrite importHandler = rewrite
          .getListRewrite(unit, unit.IMPORTS_PROPERTY);
      if (generator.getImports() != null) {
        for (ImportDeclaration imp : generator.getImports()) {
          importHandler.insertLast(imp, null);
        }
      }

      try {
        // The rewrite produces edits against the empty document; applying them writes the
        // unformatted source, which is read back below.
        rewrite.rewriteAST(document, JavaCore.getDefaultOptions()).apply(document);
      } catch (BadLocationException e) {
        throw new RuntimeException(e);
      }

      // The formatter uses two-space indentation with spaces, formats Javadoc and HTML in
      // comments, leaves line comments untouched, allows block comments in the first column to be
      // indented, and keeps single-item lambda bodies on one line.
      final Hashtable<String, String> jdtOptions = JavaCore.getDefaultOptions();
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.char",
               "space");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.size",
               "2");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_html",
               "true");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_javadoc_comments","true");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.never_indent_block_comments_on_first_column",
               "false");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.new_lines_at_javadoc_boundaries",
               "true");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_line_comments",
               "false");
      jdtOptions
          .put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.keep_lambda_body_block_on_one_line",
               "one_line_if_single_item");
      final CodeFormatter formatter =
          ToolFactory.createCodeFormatter(jdtOptions, ToolFactory.M_FORMAT_NEW);
      String source = document.get();
      // The whole text is formatted from offset 0 at indentation level 0; the edit is returned
      // unapplied, and format applies it.
      final TextEdit edit = formatter.format(
          CodeFormatter.K_COMPILATION_UNIT | CodeFormatter.F_INCLUDE_COMMENTS,
          source,
          0, source.length(),
          0, lineEnding);
      return edit;
    }

  }

}
