/*
 * Builds the statements of one test method body in a JDT AST, step by step, from the test model in
 * the given context. The constructor installs a root block as the method body and fills its head
 * with comment placeholders for quality rating and partial-result messages. Callers then add
 * expressions, statements and assertions for each step. Each expression is either stored for
 * inlining or declared as a named local variable. recordStatement puts every statement into the
 * block on top of the block stack, writes Arrange/Act/Assert stage comments as the stage moves
 * forward, adds blank lines around constructors, and can wrap a resource's declaration and
 * everything after it in a try-with-resources. nameParameters must run before getParameterName.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.commons.text.Uniquifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.RequestedSkeletonTestsOnlyMessage;
import com.zalviren.cover.utils.StringUtils;
import com.zalviren.cover.utils.TextUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TryStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.SectionPlan;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.TestSection;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.steps.InstanceMethodStep;
import com.zalviren.tir.steps.ParameterStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.base.CallStep;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.utils.JavaKeywords;
import com.zalviren.tir.utils.ResourceSteps;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Holds the state for building the body of a single test method.
 */
public class TestBodyBuilder {
  private final AST ast;
  private final ASTRewrite rewriter;
  private final AstNodeFactory expressionCopier;
  private final TestContext context;
  private AstBuilder typeFactory;

  /**
   * New statements always go to the block on top of this stack; the bottom block is created in the
   * constructor and becomes the method body.
   */
  private final Stack<Block> blockStack = new Stack<>();

  /** Expressions that stand for the value of each step. */
  private final Map<Step,
      Expression> expressionsByStep = new LinkedHashMap<>();
  /**
   * Gives the step group of a step, its preferred variable name and its inlining decision;
   * recordStatement and recordExpression both rely on it.
   */
  private final SectionPlanner sectionMap;
  private final InlineOptions valueMap;
  private final SectionPlan sectionPlan;
  private final boolean addStageComments;
  private final UniqueNameAllocator nameGenerator;
  private final boolean assertUnchanged;
  private final boolean addTodoComments;
  private final String className;
  /**
   * Begins at Start and is only ever moved forward by recordStatement, so each stage comment is
   * written at most once.
   */
  private Stage stage = Stage.Start;
  @Nullable
  private final Supplier<MessageFormatter> messageFormatter;
  @Nullable
  private QualityRatingMessages qualityRatingFormatter;
  /**
   * Holds the statement each step produced, so recordStatement can later find the declaration of a
   * resource's issuer and rewrite it into a try resource.
   */
  private final Map<Step, Statement> statementsByStep = new LinkedHashMap<>();
  private final MethodDeclaration method;
  /**
   * Stays null until the first addResource call, which wraps the whole body in this try and reuses
   * it for later resources.
   */
  private TryStatement tryStatement = null;

  /**
   * Creates a builder for the body of one test method.
   *
   * @param context Model state plus configuration settings.
   * @param ast The main AST object for the entire test file.
   * @param rewriter The ASTRewrite for this method.
   * @param sectionMap The section groups of the steps.
   * @param valueMap The inlining options.
   */
  public TestBodyBuilder(
      final TestContext context,
      final AST ast,
      final ASTRewrite rewriter,
      final SectionPlanner sectionMap,
      final InlineOptions valueMap,
      final MethodDeclaration method,
      final boolean addStageComments,
      final AstBuilder typeFactory,
      final UniqueNameAllocator nameGenerator,
      final Supplier<MessageFormatter> messageFormatter) {
    this.context = context;
    this.ast = ast;
    this.rewriter = rewriter;
    this.expressionCopier = new AstNodeFactory(ast);
    this.sectionMap = sectionMap;
    this.valueMap = valueMap;
    this.sectionPlan = context.model.sectionPlan();
    this.addStageComments = addStageComments;
    this.typeFactory = typeFactory;
    // The root block must be on the stack before setBody below, because currentBlock() reads the
    // top of the stack.
    this.blockStack.push(ast.newBlock());
    this.assertUnchanged = context.model.assertUnchanged();
    this.addTodoComments = context.model.addTodoComments();
    this.nameGenerator = nameGenerator;
    this.messageFormatter = messageFormatter;
    // The formatter needs the message texts, so it is asked for only when there is something to
    // describe.
    if (context.rating != null && messageFormatter.get() != null) {
      this.qualityRatingFormatter =
          new QualityRatingMessages(messageFormatter.get());
    }
    this.method = method;
    method.setBody(currentBlock());

    // Only the first call's executable is kept, so signature is null when the model has no calls
    // and otherwise describes that single call for the partial-result message.
    final List<MethodIdentifier> parameters = context.model.calls().stream()
        .map(CallStep::method)
        .map(call -> MethodIdentifier.of(call.getExecutable()))
        .limit(1)
        .collect(Collectors.toList());
    final MethodGroup signature = parameters.isEmpty() ? null : new MethodGroup(parameters);

    // Add the quality rating messages as comments.
    if (context.rating != null && this.qualityRatingFormatter != null) {
      assert this.qualityRatingFormatter != null
          : "qualityRatingFormatter should have been initialized";
      List<String> lines =
          this.qualityRatingFormatter.getQualityRatingMessages(
              context.rating);
      if (!lines.isEmpty()) {
        List<String> commentedLines = new ArrayList<>();
        for (final String line : lines) {
          // Each rating line becomes a "//   " comment placeholder; the placeholders are
          // EmptyStatement nodes, which is how insertTodoComments later skips past them.
          commentedLines.add("//   " + line + "\n");
        }
        // The extra "\n" placeholder leaves a blank line between the comments and the first
        // generated statement.
        commentedLines.add("\n");
        for (final String line : commentedLines) {
          currentBlock().statements().add(
              this.rewriter.createStringPlaceholder(line,
                  ASTNode.EMPTY_STATEMENT));
        }
      }
    }

    // Comment out any message explaining that only a partial result was generated.
    Optional<BaseMessage> message = context.model.partialMessage();
    if (message.isPresent()
        && !(message.get() instanceof RequestedSkeletonTestsOnlyMessage)
        && messageFormatter.get() != null) {
      String[] lines = TextUtils.splitLines(
          this.messageFormatter.get().formatAllMultiLineForTestSourceComment(message.get(), signature));
      List<String> commentedLines = new ArrayList<>();
      commentedLines.add(
          "// TODO: Autotest Generator was only able to create a partial test"
          + " for this method:\n");
      for (final String line : lines) {
        commentedLines.add("//   " + line + "\n");
      }
      commentedLines.add("\n");
      for (final String line : commentedLines) {
        currentBlock().statements().add(
            this.rewriter.createStringPlaceholder(line,
                ASTNode.EMPTY_STATEMENT));
      }
    }

    // Holds the package of the class declaring the method under test; isAccessible compares each
    // type's package against it.
    this.className =
        com.zalviren.cover.commons.reflect.TypeNames.packageOf(
            context.model.methodUnderTest().executable().getDeclaringClass());
  }

  public final void insertTodoComments() {
    if (!addTodoComments) {
      return;
    }

    String message = "\n// TODO: Add assertions on result";
    if (!sectionPlan.hasSection(TestSection.ASSERT)) {
      message = "\n\n// Assert" + message;
    }
    // The loop moves past the leading comment placeholders and then steps back one, so the insert
    // lands just before the first real statement; if every statement is a placeholder, the insert
    // goes at the end.
    ListIterator statements =
        currentBlock().statements().listIterator();
    while (statements.hasNext()) {
      final Object statement = statements.next();
      if (!(statement instanceof EmptyStatement)) {
        statements.previous();
        break;
      }
    }
    statements.add(
        rewriter.createStringPlaceholder(
            "\n// TODO: Populate arranged inputs",
            ASTNode.EMPTY_STATEMENT));
    // Moves the iterator to the end so the second placeholder is appended after every statement,
    // including the one just inserted.
    while (statements.hasNext()) {
      statements.next();
    }
    statements.add(
        rewriter.createStringPlaceholder(
            message,
            ASTNode.EMPTY_STATEMENT));
  }

  /**
   * Add a blank line.
   */
  private void addBlankLine() {
    // A "\n\n" placeholder is an EmptyStatement that prints as a blank line between statements.
    final Statement blankLine =
        (Statement) rewriter.createStringPlaceholder(
            "\n\n", ASTNode.EMPTY_STATEMENT);
    currentBlock().statements().add(blankLine);
  }

  private static boolean isInstanceCallOn(
      final Step call,
      final Step target) {
    // The cast is reached only after the kind check has confirmed an instance method step, and the
    // receiver is matched against target with equals.
    return call.kind().equals(StepType.instanceMethod)
        && ((InstanceMethodStep) call).receiver().equals(target);
  }

  @SuppressWarnings("UnnecessaryContinue")
  private void recordStatement(
      final Step step,
      final Statement statement,
      final boolean isAssertion) {
    // Recorded before anything else, so the statement is in the map even when the
    // try-with-resources branch below takes over its placement.
    statementsByStep.put(step, statement);

    boolean usedTryWithResources = false;
    // When ResourceSteps gives a CallStep for this step, that call's issuer is the step whose
    // declaration may become a try resource.
    Optional<CallStep> methodStep =
        ResourceSteps.closeCallOf(step);
    if (methodStep.isPresent()) {
      final Step issuer =
          methodStep.get().issuer();
      final List<Step> stepsAfter = new ArrayList<>();
      // The first loop moves past the steps before the issuer, and the second collects steps up to
      // this step. Together they give the inclusive range issuer..step in body order, which is
      // empty if the issuer is not in the body.
      final ListIterator<Step> steps =
          context.model.body().steps().listIterator();
      while (steps.hasNext()) {
        final Step current = steps.next();
        if (current == issuer) {
          stepsAfter.add(current);
          break;
        }
      }
      while (steps.hasNext()) {
        final Step current = steps.next();
        stepsAfter.add(current);
        if (current == step) {
          break;
        }
      }

      // Steps of the same section groups that lie outside this range
      List<Step> stepsUsingResult =
          stepsAfter.stream()
              .map(sectionMap::getStepSection)
              .filter(Objects::nonNull)
              .map(StepGroup::getSteps)
              .flatMap(Collection::stream)
              .map(GeneratedStatementInfo::getStatement)
              .filter(s -> !stepsAfter.contains(s))
              .distinct()
              .collect(Collectors.toList());
      // The wrap happens only when no other member of the range's step groups lies outside the
      // range.
      if (stepsUsingResult.isEmpty()) {
        // The issuer's statement is cast to a declaration; it is null when the issuer produced no
        // statement, for example because its expression was inlined, and then nothing is wrapped.
        VariableDeclarationStatement variableDeclaration =
            (VariableDeclarationStatement) statementsByStep.get(issuer);
        if (variableDeclaration != null) {
          VariableDeclarationExpression resource = null;
          List fragments = variableDeclaration.fragments();
          // Each delete removes the fragment from the declaration's list, so the loop ends once
          // every fragment has moved into the resource expression. The first fragment creates the
          // expression, and any later ones are appended to it.
          while (!fragments.isEmpty()) {
            VariableDeclarationFragment declaration =
                (VariableDeclarationFragment) fragments.get(0);
            declaration.delete();
            if (resource == null) {
              resource = ast.newVariableDeclarationExpression(declaration);
              continue;
            }
            resource.fragments().add(declaration);
          }
          // The resource's type is rebuilt from the issuer's type model, and the declaration's
          // flags are copied over.
          resource.setType(
              typeFactory.createGenericType(
                  issuer.type()));
          resource.setFlags(variableDeclaration.getFlags());
          // Uses the block that holds the declaration, which need not be the current block, and
          // notes the declaration's position before deleting it.
          List<Statement> currentBlock = ((Block) variableDeclaration.getParent()).statements();
          final int index = currentBlock.indexOf(variableDeclaration);
          // Move the declaration and every statement after it into a try-with-resources.
          variableDeclaration.delete();
          final TryStatement tryBlock = ast.newTryStatement();
          tryBlock.resources().add(resource);
          // Moves every statement from the declaration's old position to the end of that block
          // into the try body, keeping their order. The try is then appended, which puts it
          // exactly at that position.
          while (currentBlock.size() > index) {
            final Statement current = currentBlock.get(index);
            current.delete();
            tryBlock.getBody().statements().add(current);
          }
          currentBlock.add(tryBlock);
          // After a wrap, the stage comments, the blank lines and the adding of the given
          // statement below are all skipped.
          usedTryWithResources = true;
        }
      }
    }

    if (!usedTryWithResources) {
      // The stage before this statement is kept so the blank-line check can tell whether the stage
      // just changed.
      final Stage previousStage = this.stage;
      // Work out the stage of this statement and add a stage comment when the stage advances.
      Stage desiredStage;
      // An assertion always counts as Assert; any other step takes its stage from the section the
      // plan gives it.
      if (isAssertion) {
        // at least assert stage
        desiredStage = Stage.Assert;
      } else {
        final Optional<TestSection> section =
            sectionPlan.sectionOf(step);
        assert section.isPresent() : "every step must be part of a section";
        if (section.get().isAct()) {
          desiredStage = Stage.Act;
        } else if (section.get().isArrange()) {
          desiredStage = Stage.Arrange;
        } else {
          desiredStage = Stage.Assert;
        }
      }

      // Only progress forwards, never backwards.
      if (desiredStage.isLaterThan(this.stage)) {
        if (addStageComments) {
          final String currentStage;
          // The label names every stage skipped over: from Start to Act gives "Arrange and Act",
          // from Start to Assert gives "Arrange, Act and Assert", and from Arrange to Assert gives
          // "Act and Assert".
          switch (desiredStage) {
            case Arrange:
              currentStage = "Arrange";
              break;
            case Act:
              if (this.stage == Stage.Start) {
                currentStage = "Arrange and Act";
              } else {
                currentStage = "Act";
              }
              break;
            default:
              String assertStage;
              if (this.stage == Stage.Start) {
                assertStage = "Arrange, Act and Assert";
              } else if (this.stage == Stage.Arrange) {
                assertStage = "Act and Assert";
              } else {
                assertStage = "Assert";
              }

              if (assertUnchanged) {
                assertStage += " that nothing has changed";
              }
              currentStage = assertStage;
              break;
          }
          // The first stage comment in the body gets no leading blank lines; each later one is
          // preceded by "\n\n".
          final String trailingBlanks =
              this.stage == Stage.Start ? "" : "\n\n";
          final Statement comment =
              (Statement) rewriter.createStringPlaceholder(
                  trailingBlanks + "// " + currentStage,
                  ASTNode.EMPTY_STATEMENT);
          currentBlock().statements().add(comment);
        }
        this.stage = desiredStage;
      }

      // While still arranging, put a blank line before a constructor whose
      // result is used by arranged instance method calls.
      if (this.stage == Stage.Arrange
          && this.stage == previousStage
          && step.kind() == StepType.constructor) {
        // Counts the members of this constructor's group that come from the Arrange section and
        // are instance calls on it. With one such call, a blank line is added. The check only runs
        // when the stage did not just change, since a fresh stage comment already separates the
        // code.
        long arrangedCalls = 0L;
        final StepGroup group = sectionMap.getStepSection(step);
        if (group != null) {
          arrangedCalls = group.getSteps().stream()
              .filter(info -> info.getOrigin().equals(SectionPlanner.Section.Arrange))
              .filter(info -> isInstanceCallOn(info.getStatement(), step))
              .count();
        }
        if (arrangedCalls >= 1L) {
          addBlankLine();
        }
      }

      currentBlock().statements().add(statement);

      // Follow a constructor with several arguments by a blank line, unless
      // instance method calls on its result outside the assert phase follow.
      if (step.kind() == StepType.constructor
          && ((ConstructorStep) step).arguments().size() >= 2) {
        // A constructor with no step group also counts as having no following instance calls, so
        // it is followed by a blank line.
        final StepGroup group = sectionMap.getStepSection(step);
        if (group == null
            || !group.getSteps().stream()
                .filter(info -> !info.getOrigin().equals(SectionPlanner.Section.Assert))
                .anyMatch(info -> isInstanceCallOn(info.getStatement(), step))) {
          addBlankLine();
        }
      }
    }
  }

  /**
   * The first call detaches the current block, makes it the body of a new try, and installs a
   * fresh root block holding that try as the method body. The block stack keeps the old block, so
   * later statements still go inside the try. Later calls only append resources.
   */
  public final void addResource(
      final VariableDeclarationExpression addition) {
    if (tryStatement == null) {
      tryStatement = ast.newTryStatement();
      currentBlock().delete();
      tryStatement.setBody(currentBlock());
      final Block newRootBlock = ast.newBlock();
      newRootBlock.statements().add(tryStatement);
      method.setBody(newRootBlock);
    }
    tryStatement.resources().add(addition);
  }

  /**
   * Either records the expression for inlining, or declares a local
   * variable holding it and adds the declaration to the current block.
   */
  private void recordExpression(final Expression expression,
                                final Supplier<Type> valueType,
                                final Step step,
                                final boolean isAssertion) {
    // An empty inlining decision is treated as inline. An inlined expression is only stored in
    // expressionsByStep and produces no statement.
    Optional<Boolean> optionalInline =
        sectionMap.evaluateStep(step, valueMap);
    if (Boolean.TRUE.equals(optionalInline.orElse(Boolean.TRUE))) {
      putExpression(expression, step);
      return;
    }

    // Check if we're at the end of a method that returns this value
    final Optional<Statement> previousStatement =
        currentBlock().statements().stream()
            .filter(s -> !(s instanceof EmptyStatement))
            .reduce((f, s) -> s)
            .filter(s -> s instanceof ReturnStatement);
    if (previousStatement.isPresent()) {
      final ReturnStatement previous =
          (ReturnStatement) previousStatement.get();
      previous.setExpression(expression);
      return;
    }

    boolean willBeSectionVariable = false;
    final StepGroup section = sectionMap.getStepSection(step);
    willBeSectionVariable = willBeSectionVariable || section != null;
    // If we should add TODOs then everything will ultimately be a section variable
    // so just create the variable.
    willBeSectionVariable = willBeSectionVariable ||
        (addTodoComments && sectionPlan.needsVariable(step));
    if (!willBeSectionVariable) {
      // If not a section variable then check if this expression is an
      // assertion and continue creating and logging it if that is the case.
      if (isAssertion) {
        addExpressionStatement(expression, step);
      }
      return;
    }

    // The type supplier runs only here, after the inline, return and no-variable cases have
    // returned.
    Type generic = valueType.get();
    // Create the variable declaration
    final String name = nameFor(step, generic);
    String variableNameBase;
    Optional<TestSection> sectionOption =
        sectionPlan.sectionOf(step);
    assert sectionOption.isPresent() : "every step must be part of a section";
    // Steps in the Act section, and steps that are the actual value of their group's expectation,
    // get "actual" plus the base name. For example, a base name "result" becomes "actualResult".
    if (!sectionOption.get().isAct()) {
      boolean inCallerMethod = false;
      StepGroup sectionGroup = this.sectionMap.getStepSection(step);
      if (sectionGroup != null) {
        ExpectationStep expectation;
        final Step target = sectionGroup.getStepTarget();
        if (target instanceof ExpectationStep) {
          expectation = (ExpectationStep) target;
          inCallerMethod = expectation.actual() == step;
        }
      }
      if (!inCallerMethod) {
        boolean isExpectedValue = false;
        sectionGroup = sectionMap.getStepSection(step);
        if (sectionGroup != null) {
          final Step target =
              sectionGroup.getStepTarget();
          if (target instanceof ExpectationStep) {
            isExpectedValue = ((ExpectationStep) target).expected() == step;
          }
        }
        // An expected value is named after the call it is compared with. If that call's name is
        // "size", the result is "expectedSize", or "notExpectedSize" for a negated expectation.
        if (isExpectedValue
            && (sectionGroup = this.sectionMap.getStepSection(step)) != null) {
          final ExpectationStep expectation =
              (ExpectationStep) sectionGroup.getStepTarget();
          final Step call =
              expectation.actual();

          final String targetPrefix =
              expectation.isNegated() ? "notExpected" : "expected";

          final Type callGeneric = typeFactory.createGenericType(call.type());
          final String callName = nameFor(call, callGeneric);
          variableNameBase = targetPrefix + StringUtils.upperCaseFirst(callName);
        } else {
          variableNameBase = name;
        }
      } else {
        variableNameBase = "actual" + StringUtils.upperCaseFirst(name);
      }
    } else {
      variableNameBase = "actual" + StringUtils.upperCaseFirst(name);
    }

    // Resolve any edge case if the variable name is a Java keyword
    if (JavaKeywords.isKeyword(variableNameBase)) {
      variableNameBase = "result" + StringUtils.upperCaseFirst(variableNameBase);
    }
    variableNameBase = this.nameGenerator
        .getUniqueName(variableNameBase);
    final VariableDeclarationFragment declFragment =
        ast.newVariableDeclarationFragment();
    final SimpleName variableName = ast.newSimpleName(variableNameBase);
    declFragment.setName(variableName);
    declFragment.setInitializer(expression);
    final VariableDeclarationStatement declStatement =
        ast.newVariableDeclarationStatement(declFragment);
    // Set the type of the variable.
    declStatement.setType(generic);

    // Later uses of this step refer to the new variable by name; getExpression hands out copies of
    // this SimpleName.
    expressionsByStep.put(step, variableName);
    recordStatement(step, declStatement, false);
  }

  /**
   * Adds an expression with a given type to the flow.
   */
  public final void addExpressionWithType(
      final Expression expression,
      final Type type,
      final Step step, final boolean isAssertion) {
    Supplier<Type> valueType = () -> type;
    this.recordExpression(expression, valueType, step, isAssertion);
  }

  /**
   * Whether the class, or the component type of an array class, and its
   * enclosing classes can be used from the given package.
   */
  @SuppressWarnings({ "BooleanExpressionComplexity" })
  private static boolean isAccessible(final Class<?> concrete, final String current) {
    // Array dimensions are stripped first, so String[][] is checked as String.
    Class<?> target = concrete;
    while (target.isArray()) {
      target = target.getComponentType();
    }

    final int modifiers = target.getModifiers();
    if (Modifier.isPrivate(modifiers)) {
      return false;
    }
    // A class that is neither public nor private is usable only from the same package. The check
    // then repeats for each enclosing class, so a public nested class inside a package-private
    // class in another package is refused.
    if (!Modifier.isPublic(modifiers)
        && !com.zalviren.cover.commons.reflect.TypeNames.packageOf(target).equals(current)) {
      return false;
    }

    final Class<?> parent = ClassUtils.getEnclosingClass(target);
    return parent == null || isAccessible(parent, current);
  }

  /**
   * Adds an expression with a given type to the flow.
   */
  public final void addExpressionForType(
      final Expression expression,
      final TypeModel generic,
      final Step step, final boolean isAssertion) {
    // When the type model matches any class that cannot be used from this package, the variable is
    // declared as Object instead of the model's generic type.
    boolean inaccessible =
        generic.matches(concrete -> !isAccessible(concrete, className));
    if (inaccessible) {
      Supplier<Type> valueType = () -> ast.newSimpleType(ast.newSimpleName("Object"));
      this.recordExpression(expression, valueType, step, isAssertion);
    } else {
      Supplier<Type> valueType = () -> typeFactory.createGenericType(generic);
      this.recordExpression(expression, valueType, step, isAssertion);
    }
  }

  /**
   * Adds an expression with the type of its step to the flow.
   */
  public final void addExpressionForStep(
      final Expression expression,
      final Step step, final boolean isAssertion) {
    this.addExpressionForType(expression, step.type(), step, isAssertion);
  }

  // Picks the base name for a variable holding the step's value.
  private String nameFor(Step step, Type type) {

    // The first non-null result wins, in this order: the section planner's chosen name, a result
    // name from StepRelations, a collection-based name, and finally a name derived from the
    // declared type.
    String name = sectionMap.resolveVariableName(step);
    if (name != null) {
      return name;
    }

    name = StepRelations.getResultName(step);
    if (name != null) {
      return name;
    }

    name = nameForGenericType(step.type(), type);
    if (name != null) {
      return name;
    }

    return TypeNameUtils.typeToVariableName(type);
  }

  /**
   * Associates an expression with a given step.
   */
  public final void putExpression(final Expression expression,
                                  final Step step) {
    // A later call for the same step replaces the stored expression.
    expressionsByStep.put(step, expression);
  }

  /**
   * Adds a statement to the method body BlockStatement.
   */
  private void recordExpressionStatement(
      final ExpressionStatement statement,
      final Step step) {
    recordStatement(step, statement, false);
  }

  /**
   * Convenience method to add an expression statement to the method body
   * statement list.
   *
   * @param expr The expression to add as an expression statement to the method body.
   */
  public final void addExpressionStatement(
      final Expression expr,
      final Step step) {
    final ExpressionStatement statement = ast.newExpressionStatement(expr);
    recordExpressionStatement(statement, step);
  }

  private enum Stage {
    Start(0), Arrange(1), Act(2), Assert(3);

    private int stage;

    Stage(int stage) {
      this.stage = stage;
    }
    /**
     * Compares the numbers given to each constant, so Act is later than Arrange but not later than
     * Assert.
     */
    public final boolean isLaterThan(Stage other) {
      return stage > other.stage;
    }
  }

  /**
   * Adds an assertion statement to the method body BlockStatement.
   */
  public final void addAssertionStatement(
      final Expression statement,
      final Step step) {
    final ExpressionStatement expression = ast.newExpressionStatement(statement);
    recordStatement(step, expression, true);
  }

  /**
   * Check if we have a value stored for this step.
   *
   * @return true if we have the expression cached.
   */
  public final boolean hasExpression(final Step step) {
    // Should be checked before getExpression, because steps that were neither inlined nor declared
    // have no entry.
    return this.expressionsByStep.containsKey(step);
  }

  /**
   * Return a copy of the expression determined for this step.
   *
   * @param step to find the value for.
   * @return An expression node that contains the expression for the specified step.
   */
  public final Expression getExpression(final Step step) {
    // Use the copier to prevent reusing the same node,
    // which is not allowed in AST.
    return expressionCopier.copy(expressionsByStep.get(step));
  }

  /**
   * Returns the live statement list of the block on top of the stack, so changes made by the
   * caller show up in the AST.
   */
  public final List getStatements() {
    return currentBlock().statements();
  }

  private Block currentBlock() {
    return this.blockStack.peek();
  }

  /**
   * Statements are added to the returned block until popBlock. The caller is responsible for
   * placing that block in the tree.
   */
  public final Block pushBlock() {
    final Block block = ast.newBlock();
    this.blockStack.push(block);
    return block;
  }

  /**
   * Popping the root block leaves the stack empty, and the next currentBlock() call then throws an
   * EmptyStackException.
   */
  public final void popBlock() {
    this.blockStack.pop();
  }

  enum CallKind {
    Immediate, MethodCall, Constructor
  }

  /**
   * Sorts step types into three call categories; a step type not listed here has no entry, and get
   * returns null for it.
   */
  static Map<StepType, CallKind> callKinds;

  static {
    LoggerFactory.getLogger(TestBodyBuilder.class);
    callKinds = new LinkedHashMap<>();
    callKinds.put(StepType.immediate, CallKind.Immediate);

    callKinds.put(StepType.arrayLoad, CallKind.MethodCall);
    callKinds.put(StepType.arrayGetLength, CallKind.MethodCall);
    callKinds.put(StepType.fieldGet, CallKind.MethodCall);
    callKinds.put(StepType.reflectiveFieldGet, CallKind.MethodCall);
    callKinds.put(StepType.staticFieldGet, CallKind.MethodCall);
    callKinds.put(StepType.instanceMethod, CallKind.MethodCall);
    callKinds.put(StepType.staticMethod, CallKind.MethodCall);

    callKinds.put(StepType.constructor, CallKind.Constructor);
    callKinds.put(StepType.reflectiveConstructor, CallKind.Constructor);
    callKinds.put(StepType.reflectiveMock, CallKind.Constructor);
    callKinds.put(StepType.mockInstance, CallKind.Constructor);
    callKinds.put(StepType.spyInstance, CallKind.Constructor);
    callKinds.put(StepType.arrayConstructor, CallKind.Constructor);
    callKinds.put(StepType.arrayLiteral, CallKind.Constructor);
  }

  private final Map<ParameterStep, String> parameterNames = new LinkedHashMap<>();
  /**
   * Takes the first character of the string and throws on an empty string.
   */
  private static final Function<String, String> firstChar = str -> str.substring(0, 1);
  /**
   * Keeps the first character plus every uppercase code point, so "stringBuilder" becomes "sB".
   */
  private static final Function<String, String> abbreviation = str -> {
    final StringBuilder result = new StringBuilder(firstChar.apply(str));
    str.codePoints()
        .filter(Character::isUpperCase)
        .forEach(result::appendCodePoint);
    return result.toString();
  };

  static @Nullable private String nameForGenericType(
      final TypeModel runtimeType,
      final Type staticType) {
    // Only parameterized declared types get a collection name. For example, a List whose element
    // type yields "item" becomes "itemList".
    if (!(staticType instanceof ParameterizedType)) {
      return null;
    }

    final ParameterizedType parameterizedType = (ParameterizedType) staticType;
    if (runtimeType.matches(List.class::isAssignableFrom)) {
      return TypeNameUtils.typeToVariableName(
          (Type) parameterizedType.typeArguments().get(0))
          + "List";
    }
    if (runtimeType.matches(Set.class::isAssignableFrom)) {
      return TypeNameUtils.typeToVariableName((Type) parameterizedType.typeArguments().get(0))
          + "Set";
    }
    if (runtimeType.matches(Map.class::isAssignableFrom)) {
      // Joins the names from every type argument with a trailing "map" in camel case, so type
      // arguments named "string" and "integer" give "stringIntegerMap". Because "map" is always
      // added, parts is never empty.
      final List<String> parts = (List<String>) Stream.concat(parameterizedType.typeArguments().stream()
          .map(type -> TypeNameUtils.typeToVariableName((Type) type)),
          Stream.of("map"))
          .collect(Collectors.toList());
      if (parts.isEmpty()) {
        return "";
      }
      final StringBuilder name = new StringBuilder(parts.get(0));
      for (int i = 1; i < parts.size(); i++) {
        name.append(StringUtils.upperCaseFirst(parts.get(i)));
      }
      return name.toString();
    }
    return null;
  }

  public Map<TypeModel, LambdaExpression> lambdas
      = new LinkedHashMap<>();

  /**
   * Tries three naming schemes in order and keeps the first that gives every parameter a distinct
   * name. Each candidate comes from the raw type's simple name with its first letter lowercased.
   */
  public final Map<ParameterStep, String> nameParameters(final ImmutableList parameters) {
    final List<Function<String, String>> functions
        = Arrays.asList(
        firstChar,
        abbreviation,
        new Function<String, String>() {
          // The third scheme keeps the names it has already produced, so it can make each new
          // abbreviation unique against them; this list is created fresh on each nameParameters
          // call.
          private List<String> names = new ArrayList<>();

          @Override
          public String apply(final String name) {
            final String candidate = abbreviation.apply(name);
            final String result = Uniquifier.uniquify(
                candidate, names, null);
            names.add(result);
            return result;
          }
        });
    for (final Function<String, String> function : functions) {
      final Map<ParameterStep, String> candidate = new LinkedHashMap<>();

      parameters.iterator().forEachRemaining(obj -> {
        ParameterStep parameter = (ParameterStep) obj;
        final String raw = ((Step) parameter).type()
            .rawType()
            .getSimpleName();
        final String name = raw
            .substring(0, 1)
            .toLowerCase() + raw.substring(1);
        candidate.put(parameter, function.apply(name));
      });
      // For String and StringBuilder parameters, the first scheme gives "s" and "s" and is
      // rejected, while the second gives "s" and "sB" and is accepted.
      if (candidate.values().stream().distinct().count() != candidate.size()) {
        continue;
      }
      // The accepted names are then made unique against every other name in the method and
      // remembered for getParameterName.
      candidate.replaceAll((ParameterStep x, String y) -> nameGenerator.getUniqueName(y));
      parameterNames.putAll(candidate);
      return candidate;
    }
    throw new AssertionError(
        "The fallback parameter naming scheme failed to give unique names");
  }
  /**
   * Valid only for parameters already named by nameParameters; otherwise the assertion fails, or
   * null is returned when assertions are off.
   */
  public final String getParameterName(final ParameterStep parameter) {
    assert parameterNames.containsKey(parameter) : "Attempted to get the name of a parameter before it was named";
    return parameterNames.get(parameter);
  }
}
