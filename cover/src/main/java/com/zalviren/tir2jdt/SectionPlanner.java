/*
 * Builds, for one test case, a map from every step that some other step uses to a StepGroup
 * listing each of those uses, and answers inlining questions from it. build walks the dependency
 * pairs from StepDependencies. It tags each use with the Arrange/Act/Assert sections of both
 * steps, an argument name, a parameter type and flags, and merges repeated uses of a step into one
 * group. evaluateStep combines that map with the InlineOptions to say inline, keep as a variable,
 * or undecided; resolveArguments and resolveVariableName read the same map. A planner made with
 * the bare constructor has an empty map, so every lookup on it yields null.
 */
package com.zalviren.tir2jdt;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestSection;
import com.zalviren.tir.TestSections;
import com.zalviren.tir.steps.AccessStep;
import com.zalviren.tir.steps.ConstructorStep;
import com.zalviren.tir.steps.DelegatingStep;
import com.zalviren.tir.steps.SelfReferenceStep;
import com.zalviren.tir.steps.StaticCallStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.steps.arrays.VarargsArrayStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.base.WrapperStep;
import com.zalviren.tir.steps.creation.ArrayCreationStep;
import com.zalviren.tir.steps.creation.InstanceCreationStep;
import com.zalviren.tir.steps.members.MemberStep;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.model.jvm.ClassTypeModel;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.utils.StepDependencies;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

public class SectionPlanner {
    /**
     * Keyed by the used step, in the order build meets the pairs; a step that nothing uses is
     * never a key, so getStepSection returns null for it.
     */
    private final Map<Step, StepGroup> sectionsByStep = new LinkedHashMap<>();

    @Nullable
    public StepGroup getStepSection(Step step) {
        return this.sectionsByStep.get(step);
    }

    public enum Section {
        Arrange,
        Act,
        Assert;
    }

    /**
     * Maps the step's test section onto the enum, checking arrange before act; any section that is
     * neither counts as Assert. With assertions disabled, a step outside every section makes get()
     * throw NoSuchElementException.
     */
    private static Section sectionOf(TestSections relations, Step step) {
        final Optional<TestSection> supportingType = relations.findSection(step);
        assert supportingType.isPresent() : "every step must be part of a section";
        if (supportingType.get().isArrange()) {
            return Section.Arrange;
        }
        if (supportingType.get().isAct()) {
            return Section.Act;
        }
        return Section.Assert;
    }

    public static SectionPlanner build(TestCase tir) {
        SectionPlanner result = new SectionPlanner();
        TestSections relations = tir.getSections();
        // One map is passed to every argumentName call in this build, so whatever it records
        // persists across all user steps rather than being reset for each pair.
        final LinkedHashMap<InvocationStep, List<String>> argumentIndexPerInvocation =
            new LinkedHashMap<>();
        final Map<Step, Set<Step>> usesPerStep = new LinkedHashMap<>();
        final Map<Step, Set<Step>> usedByPerStep = new LinkedHashMap<>();
        // Fills both maps from the body's steps; only usesPerStep is read below.
        StepDependencies.collect(tir.getBody().getSteps(), usesPerStep, usedByPerStep);

        // Each user and each value it uses yields one single-entry StepGroup for the value.
        usesPerStep.forEach((user, usedValues) -> {
            for (Step value : usedValues) {
                final Section valueSection = sectionOf(relations, value);
                final Section userSection = sectionOf(relations, user);
                final String variable = StepRelations.argumentName(value, user, argumentIndexPerInvocation);
                final TypeModel parameterType =
                    StepRelations.getParameterType(value, user).orElse(null);
                final boolean optionalArg = StepRelations.isArgumentOptional(value, user);
                final boolean usableAfter = StepRelations.isUsableAfter(tir, user, value);
                // The last flag is true only when the user is an InvocationStep of a varargs
                // method and the value is a VarargsArrayStep that is the very same object as the
                // final argument. For a call f(a, arr) with arr last it is true; for any other
                // pair it is false.
                final StepGroup info = new StepGroup(
                    valueSection,
                    user,
                    userSection,
                    variable,
                    parameterType,
                    optionalArg,
                    usableAfter,
                    user instanceof InvocationStep
                        && value instanceof VarargsArrayStep
                        ? (((InvocationStep) user).getMethod().isVarArgs()
                        && ((InvocationStep) user).getArguments().get(((InvocationStep)user).getArguments().size()-1) == value)
                        : false);
                // Repeated uses are appended to the group stored first; its section is computed
                // from the value alone, so it matches every later entry.
                if (result.sectionsByStep.containsKey(value)) {
                    result.sectionsByStep.get(value).merge(info);
                } else {
                    result.sectionsByStep.put(value, info);
                }
            }
        });
        return result;
    }


    /**
     * True if we decide to inline; de-inlined when false;
     * uncertain when empty.
     * @param step the step to evaluate
     * @return whether to inline
     */
    public final Optional<Boolean> evaluateStep(Step step, InlineOptions inlineOptions) {
        // Test-class forward declarations, self references and members owned by a forward-declared
        // step are inlined before any other rule or option is consulted.
        if (step.getType().equals(TestClassForwardDeclaration.TYPE)
            || step instanceof SelfReferenceStep
            || (step instanceof MemberStep
                    && ((MemberStep) step).getOwner() != null
                    && ((MemberStep) step).getOwner().getType().equals(TestClassForwardDeclaration.TYPE))) {
            return Optional.of(true);
        }
        // A scoped step stays a variable unless it has a group and every recorded use reports
        // isFirst.
        if (step.isScoped()) {
            final StepGroup section = getStepSection(step);
            if (section == null) {
                return Optional.of(false);
            }
            final List<GeneratedStatementInfo> steps = section.getSteps();
            if (!steps.stream().allMatch(GeneratedStatementInfo::isFirst)) {
                return Optional.of(false);
            }
        }
        // A functional-typed constructor stays a variable when any of its uses is a WrapperStep
        // wrapping exactly this step.
        if (step.getType().isFunctional() && step instanceof ConstructorStep) {
            final StepGroup section = getStepSection(step);
            final boolean isWrappedInOptionalOf = section != null && section.getSteps().stream().anyMatch((statement) -> {
                if (statement.getStatement() instanceof WrapperStep
                        && ((WrapperStep) statement.getStatement()).getWrapped().equals(step)) {
                    return true;
                }
                return false;
            });
            if (isWrappedInOptionalOf) {
                return Optional.of(false);
            }
        }
        // Pinned access steps are never inlined.
        if (step instanceof AccessStep) {
            if (((AccessStep) step).isPinned()) {
                return Optional.of(false);
            }
        }
        // Stream-typed invocations stay only as Stream methods called on a stream receiver
        if (step instanceof InvocationStep
                && ((InvocationStep) step).getType().findJavaClass()
                .map(Stream.class::isAssignableFrom).orElse(Boolean.FALSE)
                && !(((InvocationStep) step).hasReceiver()
                && ((InvocationStep) step).getReceiver().getType().findJavaClass()
                .map(Stream.class::isAssignableFrom).orElse(Boolean.FALSE)
                && ((ClassTypeModel) ((InvocationStep) step).getMethod().getDeclaringType()).getJavaClass()
                .equals(Stream.class))) {
            // An instance call on a Stream receiver whose method is declared on Stream passes this
            // test. A Stream returned by a static call, or by a method declared elsewhere, stays a
            // variable.
            return Optional.of(false);
        }
        // Functional-typed static calls stay variables unless they are declared on Collectors, so
        // a call such as Collectors.toList() can still be inlined.
        if (step.getType().isFunctional() && step instanceof StaticCallStep) {
            if (!((ClassTypeModel) ((StaticCallStep)step).getMethod().getDeclaringType()).getJavaClass()
                        .equals(Collectors.class)) {
                return Optional.of(false);
            }
        }
        // Every rule from here on needs the step's uses; a step without any is kept as a variable.
        final StepGroup stepSection = getStepSection(step);
        if (stepSection == null) {
            return Optional.of(false);
        }
        final List<GeneratedStatementInfo> steps = stepSection.getSteps();
        final Section section = stepSection.getSection();

        // With this option, an Arrange value used by any statement whose origin is Act or Assert
        // is kept as a variable, so it is declared in the arrange part.
        if (section == Section.Arrange
                && inlineOptions.getKeepArrangeIntoActAssert()) {
            boolean inActAssert = steps.stream().anyMatch((statement) -> {
                if (statement.getOrigin() != Section.Arrange) {
                    return true;
                }
                return false;
            });
            if (inActAssert) {
                return Optional.of(false);
            }
        }

        // Likewise, when keepActIntoAssert is set, an Arrange or Act value that has any use of
        // Assert origin stays a variable.
        if ((section == Section.Arrange || section == Section.Act)
                && inlineOptions.getKeepActIntoAssert()) {
            boolean inAssert = steps.stream().anyMatch((statement) -> {
                if (statement.getOrigin() == Section.Assert) {
                    return true;
                }
                return false;
            });
            if (inAssert) {
                return Optional.of(false);
            }
        }

        // A pure value stays a variable if any use reads a field of it or takes it as first
        // argument, as judged by StepRelations.
        if (step instanceof ValueStep) {
            if (((ValueStep) step).isPure()) {
                for (GeneratedStatementInfo info : steps) {
                    boolean isRemoteValue = StepRelations.isFieldAccessOf(info.getStatement(), step);
                    if (isRemoteValue) {
                        return Optional.of(false);
                    }
                    boolean isArgumentReference = StepRelations.isFirstArgOf(info.getStatement(), step);
                    if (isArgumentReference) {
                        return Optional.of(false);
                    }
                }
            }
        }

        // Any options that are not ExpressionInlineOptions are cast to ArrangeActAssertOptions
        // below, so another InlineOptions type fails with ClassCastException.
        if (inlineOptions instanceof ExpressionInlineOptions) {
            // Null unless the group has exactly one use and that use reports isFirst.
            final Step stepTarget = stepSection.getOnlyTarget();
            ExpressionInlineOptions expressionOptions = ((ExpressionInlineOptions)inlineOptions);
            if (expressionOptions.getKeepConstructors()) {
                // target is the step itself, so the test below only asks whether the step is a
                // constructor, array creation or instance creation.
                Step target = step;
                boolean constructor = step instanceof ConstructorStep
                        || target instanceof ArrayCreationStep
                        || target instanceof InstanceCreationStep;
                if (constructor) {
                    boolean isRemoteValue = StepRelations.isFieldAccessOf(stepTarget, step);
                    if (isRemoteValue) {
                        return Optional.of(false);
                    }
                }
            }

            // This true is returned before keepImmediateValues is checked, so a field-accessed
            // value step is inlined even when immediate values are kept.
            if (expressionOptions.getInlineChainedMemberAccesses()) {
                if (StepRelations.isFieldAccessOf(stepTarget, step)) {
                    return Optional.of(true);
                }
            }

            if (expressionOptions.getKeepImmediateValues()) {
                if (step instanceof ValueStep) {
                    return Optional.of(false);
                }
            }
        } else {
            final ArrangeActAssertOptions arrangeActAssertOptions = ((ArrangeActAssertOptions)inlineOptions);

            // Follows delegates down to the first non-delegating step, whose kind selects the call
            // kind.
            Step originStep = step;
            while (originStep instanceof DelegatingStep) {
                originStep = ((DelegatingStep)originStep).getDelegate();
            }

            // A kind absent from callKinds gives null and matches none of the three checks below.
            TestBodyBuilder.CallKind callKind = TestBodyBuilder.callKinds.get(originStep.getKind());
            if (callKind == TestBodyBuilder.CallKind.Immediate) {
                if (!arrangeActAssertOptions.getArrangeEnabled()) {
                    return Optional.of(false);
                }
            }
            if (callKind == TestBodyBuilder.CallKind.MethodCall) {
                if (!arrangeActAssertOptions.getActEnabled()) {
                    return Optional.of(false);
                }
            }
            if (callKind == TestBodyBuilder.CallKind.Constructor) {
                if (!arrangeActAssertOptions.getAssertEnabled()) {
                    return Optional.of(false);
                }
            }
        }

        // Undecided only when the step has a single target it can be referred through
        if (getStepTarget(step) != null) {
            return Optional.empty();
        }

        // Reached when the group has two or more uses, or one use that does not report isFirst.
        return Optional.of(false);
    }

    /**
     * Null both when the step has no group and when getOnlyTarget rejects it.
     */
    @Nullable
    private Step getStepTarget(Step step) {
        final StepGroup section = getStepSection(step);
        return section == null ? null : section.getOnlyTarget();
    }

    /**
     * Returns one slot per argument, in order. A pure value step gets null when evaluateStep
     * inlines it or leaves it undecided, since an empty result counts as true here; any other step
     * gets its type. For arguments [inlined pure literal, constructor call] the result is [null,
     * constructor type].
     */
    public final TypeModel[] resolveArguments(List<Step> arguments,
                                              InlineOptions inlineOptions) {
        TypeModel[] argumentVariableNames = new TypeModel[arguments.size()];
        for (int i = 0; i < arguments.size(); ++i) {
            final Step step = arguments.get(i);
            final boolean isPureExpression = step instanceof ValueStep
                    && ((ValueStep) step).isPure();
            if (isPureExpression && evaluateStep(step, inlineOptions).orElse(true)) {
                argumentVariableNames[i] = null;
            } else {
                argumentVariableNames[i] = step.getType();
            }
        }
        return argumentVariableNames;
    }

    /**
     * Returns a name only when the filtered uses agree on exactly one valid distinct name. Two
     * uses both named list give list; names list and items give null, and so does having no
     * surviving use.
     */
    @Nullable
    final String resolveVariableName(Step step) {
        final StepGroup section = getStepSection(step);
        if (section == null) {
            return null;
        }
        List<String> variables = section.getSteps().stream()
                .filter((e) -> {
                    GeneratedStatementInfo stepInfo =  e;
                    Step searchTarget = step;

                    // Identity comparison: an access statement that targets this very step does
                    // not supply its name.
                    if (stepInfo.getStatement() instanceof AccessStep
                    && searchTarget == ((AccessStep)stepInfo.getStatement()).getTarget()) {
                        return false;
                    }

                    boolean isSharedFirstArg =
                            StepRelations.isFirstArgOf(stepInfo.getStatement(), searchTarget);
                    if (isSharedFirstArg) {
                        return false;
                    }
                    // Uses whose source info equals TypeNames.SYNTHETIC are skipped; an empty
                    // source info keeps the use.
                    Optional<Boolean> lambdaBodyStep = e.getSourceInfo().map(TypeNames.SYNTHETIC::equals);
                    if (lambdaBodyStep.orElse(false)) {
                        return false;
                    }
                    // Uses flagged isLast do not contribute a name either.
                    if (e.isLast()) {
                        return false;
                    }
                    return true;
                })
                .map(GeneratedStatementInfo::getName)
                .filter(SectionPlanner::isValidName)
                .distinct()
                .collect(Collectors.toList());
        if (variables.size() == 1) {
            return variables.get(0);
        }

        return null;
    }

    /**
     * Rejects generated names and names that are not Java identifiers.
     * @param name the name to check
     * @return whether the name can be used
     */
    @VisibleForTesting
    static boolean isValidName(@Nullable String name) {
        if (name == null) {
            return false;
        }
        // Dont use synthetic names
        boolean isJdiGeneratedName = name.matches("param\\d+");
        // matches must cover the whole string, so param3 and param12 are rejected while param and
        // params pass on.
        if (isJdiGeneratedName) {
            return false;
        }

        // The empty string fails the length test, 1x fails the start test and a-b fails the part
        // test, while _x and $y pass.
        boolean isIdentifier = name != null && name.length() > 0
                && Character.isJavaIdentifierStart(name.charAt(0))
                && name.substring(1).chars().allMatch(Character::isJavaIdentifierPart);
        return isIdentifier;
    }
}
