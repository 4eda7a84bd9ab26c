/*
 * Rewrites a TIR method body in place so that an array declared with a literal size and then
 * filled element by element becomes shorter code. For each such declaration it gathers the run of
 * element assignments that follow it in index order, and acts only when that run covers every
 * slot. If one literal fills at least the threshold share of slots, the assignments holding that
 * literal are removed, with an Arrays.fill call inserted first unless the literal is the array
 * default. Otherwise the declaration and all its assignments are replaced by a single array
 * literal.
 */
package com.zalviren.tir2jdt;

import com.zalviren.tir.TirMethod;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.nodes.arrays.ArrayDeclaration;
import com.zalviren.tir.nodes.arrays.ArrayElementAssignment;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.nodes.base.IndexedAccess;
import com.zalviren.tir.nodes.base.TirNode;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.model.types.jvm.ArrayType;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.types.model.member.MethodReference;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.utils.TirUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TirStatementInliner {

  /**
   * Share of slots, from 0 to 1, that one literal must fill before it is used for a bulk fill; at
   * 0.80 an array of 5 needs 4 equal literals.
   */
  private static double inlineRatioThreshold = 0.80;

  /**
   * Yields the boxed value of a literal node, or null for any other node, so callers can tell a
   * constant size or index from a computed one.
   */
  private static Integer asIntegerLiteral(final TirNode literal) {
    if (literal instanceof Literal) {
      return (Integer) ((Literal) literal).getValue();
    }
    return null;
  }

  /**
   * Returns the literal of the first entry in found when found makes up at least the threshold
   * share of slots, otherwise null; 4 of 5 gives 0.8 and passes, 3 of 5 gives 0.6 and fails.
   */
  private static Literal selectMajorityLiteral(
      final List<ArrayElementAssignment> found, final List<ArrayElementAssignment> slots) {
    if (found.isEmpty()) {
      return null;
    }
    // The cast to double avoids integer division, which would turn 4 / 5 into 0.
    final double ratio = found.size() / (double) slots.size();
    if (ratio >= inlineRatioThreshold) {
      return (Literal) found.get(0).getAssignedValue();
    } else {
      return null;
    }
  }

  /**
   * Scans by index and reads the statement list afresh on every pass, because earlier passes
   * insert into and remove from this same list.
   */
  public final void inlineLiterals(final TirMethod tir) {

    // go through all statements in the body of the tir
    for (int i = 0; i < tir.getBody().getStatements().size(); i++) {
      final List<TirNode> statements = tir.getBody().getStatements();

      // we are looking for array declarations with a literal size
      final TirNode statement = statements.get(i);
      if (!(statement instanceof ArrayDeclaration)) {
        continue;
      }
      final ArrayDeclaration declaration = (ArrayDeclaration) statement;
      final Integer sizeBoxed = asIntegerLiteral(declaration.getSize());
      if (sizeBoxed == null) {
        continue;
      }
      final int size = sizeBoxed.intValue(); // auto-unbox

      // now collect the element assignments to the array,
      // starting right after the declaration
      final List<ArrayElementAssignment> found = new ArrayList<>();

      // Literal statements between the assignments are skipped;
      // any other statement, or an assignment out of index order, ends the run
      int index = i + 1;
      // Counts the non-literal statements seen, which gives the index each next assignment must
      // carry (0, then 1, and so on); Literal statements between them do not advance it.
      int assignCount = 0;
      while (index < statements.size()) {

        if (statements.get(index) instanceof Literal) {
          index = index + 1;
          continue;
        }
        final TirNode stmt = statements.get(index);
        final int expectedIndex = assignCount++;
        final ArrayElementAssignment elementAssignment;
        if (!(stmt instanceof ArrayElementAssignment)) {
          elementAssignment = null;
        } else {
          final IndexedAccess assign = (ArrayElementAssignment) stmt;
          if (assign.getTarget() != declaration) {
            elementAssignment = null;
          } else if (!Objects.equals(
              asIntegerLiteral(assign.getIndex()), Integer.valueOf(expectedIndex))) {
            elementAssignment = null;
          } else {
            elementAssignment = (ArrayElementAssignment) assign;
          }
        }

        if (elementAssignment == null) {
          break;
        }

        // if those assignments did match
        found.add(elementAssignment);
        index = index + 1;
      }

      // every element of the array must be assigned
      if (found.size() != size) {
        // Arrays where some slot is unassigned in the run, or assigned out of order, are left
        // untouched; size 3 needs assignments to indices 0, 1 and 2 in that order.
        continue;
      }

      // try to replace them with a `.fill`
      final Literal value;
      if (found.size() != 0) {
        final Stream<ArrayElementAssignment> stream =
            found.stream().filter(s -> s.getAssignedValue() instanceof Literal);
        final TypeModel targetType =
            TypeNames.elementTypeOf(found.get(0).getTarget().getType());
        if (!targetType.isPrimitive()) {
          // For reference element types only null literals are counted, so the chosen value can
          // only be null.
          value =
              selectMajorityLiteral(
                  stream
                      .filter(t -> ((Literal) t.getAssignedValue()).getValue() == null)
                      .collect(Collectors.toList()),
                  found);
        } else {
          // For primitive element types the literals are grouped by value and the largest group is
          // tried; with values 7, 7, 7, 7, 2 the group of 7 covers 4 of 5 slots and is chosen.
          final Map<Object, List<ArrayElementAssignment>> groupByResult =
              stream.collect(
                  Collectors.groupingBy(t -> ((Literal) t.getAssignedValue()).getValue()));
          final Optional<List<ArrayElementAssignment>> mostCommonValue =
              groupByResult.values().stream().max(Comparator.comparing(List::size));
          value =
              mostCommonValue.isPresent()
                  ? selectMajorityLiteral(mostCommonValue.get(), found)
                  : null;
        }
      } else {
        value = null;
      }

      if (value != null) {
        final Object literalValue = value.getValue();
        final TypeModel valueType = ((TirNode) value).getType();
        // True when the chosen value equals what a new Java array already holds in every slot
        // (null, zero, '\0' or false), so the assignments can be dropped without any fill call.
        final boolean isDefaultWithInlineArray;
        if (!valueType.isPrimitive()) {
          isDefaultWithInlineArray = literalValue == null;
        } else if (literalValue.getClass().equals(Long.class)) {
          isDefaultWithInlineArray = ((Long) literalValue).longValue() == 0L;
        } else if (literalValue.getClass().equals(Integer.class)) {
          isDefaultWithInlineArray = ((Integer) literalValue).intValue() == 0;
        } else if (literalValue.getClass().equals(Short.class)) {
          isDefaultWithInlineArray = ((Short) literalValue).shortValue() == 0;
        } else if (literalValue.getClass().equals(Byte.class)) {
          isDefaultWithInlineArray = ((Byte) literalValue).byteValue() == 0;
        } else if (literalValue.getClass().equals(Double.class)) {
          isDefaultWithInlineArray = ((Double) literalValue).doubleValue() == 0.0;
        } else if (literalValue.getClass().equals(Float.class)) {
          isDefaultWithInlineArray = ((Float) literalValue).floatValue() == 0.0f;
        } else if (literalValue.getClass().equals(Character.class)) {
          isDefaultWithInlineArray = ((Character) literalValue).charValue() == '\0';
        } else if (literalValue.getClass().equals(Boolean.class)) {
          isDefaultWithInlineArray = !((Boolean) literalValue).booleanValue();
        } else {
          throw new RuntimeException(
              "Unexpected class of primitive-typed value: " + literalValue.getClass());
        }
        if (!isDefaultWithInlineArray) {
          final int indexBlock = i + 1;
          // insert the bulk-assignment call
          // Create the type that we are going to use: "java.util.Arrays"
          final ClassType calleeType = ClassType.of(Arrays.class, new TypeModel[0]);
          final String methodName = "fill";

          // primitive arrays use their own type, all others go through Object[]
          final TypeModel typeArgument;
          // Arrays.fill is looked up with the array's own type for primitive elements and with
          // Object[] and Object otherwise, matching that library method's overloads.
          if (TypeNames.elementTypeOf(declaration.getType()).isPrimitive()) {
            typeArgument = declaration.getType();
          } else {
            typeArgument = ArrayType.of(TypeNames.OBJECT);
          }
          // List of argument types
          final List<TypeModel> arrayTypeArguments = new ArrayList<>();
          arrayTypeArguments.add(typeArgument);
          arrayTypeArguments.add(TypeNames.elementTypeOf(typeArgument));
          final MethodReference fill =
              MethodReference.of(calleeType, methodName, arrayTypeArguments, Collections.emptyList());

          // Add arguments to the call
          final List<TirNode> fillArguments = new ArrayList<>();
          fillArguments.add(declaration);
          final Literal fillLiteral = new Literal(((TirNode) value).getType(), value.getValue());
          fillArguments.add(fillLiteral);

          // new statement: `Arrays.fill(array, value)`, preceded by the value literal
          final MethodCall call = new MethodCall(fill, fillArguments);
          // Both inserts use the same index, so the second pushes the first down: the fill literal
          // sits right after the declaration and the call right after that literal.
          tir.getBody().getStatements().add(indexBlock, call);
          tir.getBody().getStatements().add(indexBlock, fillLiteral);
        }
        // remove the assignments that the bulk-op now covers
        final Object referenceValue = value.getValue();
        // Removes only the assignments whose literal equals the fill value; an assignment of any
        // other value stays after the fill call and overwrites its slot.
        final List<ArrayElementAssignment> filtered =
            found
                .stream()
                .filter(
                    assignment ->
                        assignment.getAssignedValue() instanceof Literal
                            && Objects.equals(
                                ((Literal) assignment.getAssignedValue()).getValue(),
                                referenceValue))
                .collect(Collectors.toList());
        tir.getBody().getStatements().removeAll(filtered);
      } else {
        // partial inline
        final List<TirNode> stmts = tir.getBody().getStatements();
        // create an init value holding all assigned elements
        final List<TirNode> values = new ArrayList<>();
        for (final ArrayElementAssignment assignment : found) {
          values.add(assignment.getAssignedValue());
        }
        // When no fill value was chosen, all assigned values in index order form one array literal
        // that stands in for the declaration.
        final ArrayLiteral init = new ArrayLiteral(declaration.getType(), values);
        // place the new init-values right after the last assignment,
        // or at the declaration when there is no assignment at all
        final int initIndex =
            found.size() == 0 ? i : stmts.indexOf(found.get(found.size() - 1)) + 1;
        stmts.add(initIndex, init);
        // remove the old declaration, point its uses at the init, then drop the assignments
        stmts.remove(declaration);
        // Uses of the old declaration are pointed at the new literal before the now redundant
        // assignments are dropped from the body.
        TirUtils.replaceReferences(tir.getBody(), declaration, init);
        stmts.removeAll(found);
      }
    }
  }
}
