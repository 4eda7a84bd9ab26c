/*
 * Holds one test specification: ordered steps with the act step among them, fields in sorted
 * order, class annotations, the method under test, and the LoadContext used to resolve types. The
 * constructor checks its arguments only through assertions, so validate must be called to enforce
 * the structural rules. withSteps and withAct create new specs that share every other part. Code
 * working with the act splits the steps around the act's index, and buildClassSpec turns the
 * fields into a ClassBuilder.
 */
package com.zalviren.tir;

import com.zalviren.cover.utils.TextFormat;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir.utils.TirNormalizer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * A test setup specification, containing steps and other information.
 */
public class TirSpec {
  private final List<Step> steps;
  /**
   * Must be an element of steps. The step order around it defines the setup and verification
   * phases.
   */
  private ActStep act;
  private final SortedSet<FieldSpec> fields;
  private final List<AnnotationSpec> classAnnotations;
  private final LoadContext typeLookup;
  private MethodRef mutType;

  public TirSpec(
      List<Step> steps,
      ActStep act,
      SortedSet<FieldSpec> fields,
      List<AnnotationSpec> classAnnotations,
      MethodRef mutType,
      LoadContext typeLookup) {
    assert steps != null;
    // A null act passes here and is rejected later by validate.
    assert act == null || steps.contains(act);
    assert fields != null;
    assert classAnnotations != null;
    assert typeLookup != null;

    this.steps = steps;
    this.act = act;
    this.fields = fields;
    this.classAnnotations = classAnnotations;
    this.typeLookup = typeLookup;
    this.mutType = mutType;
  }

  public final List<Step> getSteps() {
    return steps;
  }

  public final ActStep getAct() {
    return act;
  }

  public final int indexOfAct() {
    assert (act != null);
    // indexOf finds the first equal element. If act is absent it returns -1, so call this only on
    // a validated spec.
    return steps.indexOf(act);
  }

  public final List<Step> stepsBeforeAct() {
    // Both halves are subList views backed by steps and exclude the act itself. For example, [a,
    // act, b] gives [a] before and [b] after.
    return steps.subList(0, indexOfAct());
  }

  public final List<Step> stepsAfterAct() {
    return steps.subList(indexOfAct() + 1, steps.size());
  }

  public final SortedSet<FieldSpec> getFields() {
    return fields;
  }

  public final List<AnnotationSpec> getClassAnnotations() {
    return classAnnotations;
  }

  public final MethodRef getMutType() {
    return mutType;
  }

  public final LoadContext getTypeLookup() {
    return typeLookup;
  }

  /** Set up a {@link ClassBuilder} corresponding to test's fields. */
  public final ClassBuilder buildClassSpec() {
    // Fields are added in the sorted set's iteration order.
    ClassBuilder result = new ClassBuilder(typeLookup);
    for (FieldSpec field : fields) {
      result.addField(field.getType(), field.getName(), field.getAnnotations());
    }
    return result;
  }

  /** Create a new {@link TirSpec} by replacing the steps in the current instance. */
  public final TirSpec withSteps(List<Step> steps) {
    // The new spec shares fields, annotations and mutType with this one, and it is not validated.
    return new TirSpec(steps, act, fields, classAnnotations, mutType, typeLookup);
  }

  /** Create a new {@link TirSpec} by replacing the act step in the current instance. */
  public final TirSpec withAct(ActStep act) {
    return new TirSpec(steps, act, fields, classAnnotations, mutType, typeLookup);
  }

  /** Check that the spec is valid. Otherwise, throw {@link TirException}. */
  public final void validate() {
    if (steps == null) {
      throw new TirException(this, "'steps' section may not be null.");
    }
    if (act == null) {
      throw new TirException(this, "'act' step may not be null.");
    }
    // Also reused as the loop cursor below, starting just after the act.
    int i = steps.indexOf(act);
    if (i < 0) {
      throw new TirException(this, "Act is not present in the 'steps' section.");
    }

    // step kinds that only make sense before ACT
    Set<StepType> verifyPhase =
        new HashSet<>(
            Arrays.asList(
                StepType.mockClass,
                StepType.mockDeferToSystemLoader,
                StepType.mockInstance,
                StepType.spyInstance,
                StepType.mockInstanceMethod,
                StepType.mockStaticMethod));
    // Mocking and spying steps after the act are rejected, wherever they appear in that tail.
    for (i++; i < steps.size(); i++) {
      Step current = steps.get(i);
      if (verifyPhase.contains(current.getKind())) {
        throw new TirException(
            this, "Step '" + current.getKind() + "' may not appear after 'act' step.");
      }
    }

    // check for duplicate references, avoiding forward references to operand steps
    Set<Object> references = new HashSet<>();
    // References must be unique, and each operand must be a step already passed in list order, so
    // forward references fail. Null operands are skipped.
    Set<Step> visitedSteps = new HashSet<>();
    for (Step step : steps) {
      if (!references.add(step.getReference())) {
        throw new TirException(this, "Duplicate step reference " + step.getReference());
      }
      // The step is added before its operands are checked, so a step may list itself as an
      // operand.
      visitedSteps.add(step);

      try {
        // validate each step
        step.validate();
      } catch (TirException ex) {
        // Rewraps the step's error so it carries this spec, keeping only the message.
        throw new TirException(this, ex.getMessage());
      }

      // validate step operands
      for (Step operand : step.getOperands()) {
        if (operand != null) {
          if (!references.contains(operand.getReference())) {
            throw new TirException(
                this,
                "Unknown operand step "
                    + operand.getReference()
                    + " in "
                    + step.getReference());
          }
          // Beyond a known reference, the operand object must itself be one of the steps seen so
          // far, not another step with the same reference.
          if (!visitedSteps.contains(operand)) {
            throw new TirException(
                this,
                "Unknown operand step with reference "
                    + operand.getReference()
                    + " in step with reference "
                    + step.getReference());
          }
        }
      }
    }
  }

  /**
   * Normalize this TIR.
   *
   * <p>See {@link TirNormalizer#normalize(TirSpec, TirNormalizer.Options)}.
   */
  public final TirSpec normalize() {
    return TirNormalizer.normalize(this, new TirNormalizer.Options());
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    final String newline = System.lineSeparator();
    final String tab = "  ";

    result.append("== begin tir ==").append(newline);
    // Each section header is followed by its entries indented two spaces. Sections that are empty
    // or null are omitted, and Steps is always printed.
    if (!classAnnotations.isEmpty()) {
      result.append("Class annotations:").append(newline).append(tab);
      for (AnnotationSpec annot : classAnnotations) {
        result.append(annot).append(newline).append(tab);
      }
    }
    if (!fields.isEmpty()) {
      result.append("Fields:").append(newline).append(tab);
      for (FieldSpec field : fields) {
        result.append(field).append(newline).append(tab);
      }
    }
    if (act != null) {
      result.append("Act:").append(newline).append(tab);
      result.append(act).append(newline).append(tab);
    }
    result.append("Steps:").append(newline);
    result.append(TextFormat.formatList(steps));
    result.append(newline).append("== end tir ==");
    return result.toString();
  }
}
