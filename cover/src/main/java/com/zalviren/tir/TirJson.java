package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.step.CastStep;
import com.zalviren.tir.step.ImmediateStep;
import com.zalviren.tir.steps.base.ExpectationStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.step.field.StaticFieldReadStep;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.ThisReference;
import com.zalviren.tir.steps.array.ArrayConstructor;
import com.zalviren.tir.steps.array.ArrayLength;
import com.zalviren.tir.steps.array.ArrayLiteral;
import com.zalviren.tir.steps.array.ArrayLoad;
import com.zalviren.tir.steps.array.ArrayStore;
import com.zalviren.tir.steps.assertion.AssertException;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes tests as the JSON that {@link TirLoader} reads: the steps in order, each with an id that
 * later steps refer to, the act, the fields and the class annotations. A step of a kind the format
 * has no fields for is written with its kind and the ids of its operands.
 */
public final class TirJson {

  private TirJson() {}

  /** The test case as TIR JSON; its act is the first of its steps calling the method under test. */
  public static JSONObject toJson(final TestCase testCase) {
    final List<Step> steps = testCase.getStatements();
    final Step act = steps.stream().filter(testCase.getImportantSteps()::contains)
        .filter(InvocationStep.class::isInstance).findFirst().orElse(null);
    return toJson(steps, act, testCase.getMethodUnderTest(), null, null);
  }

  /** The test as TIR JSON, with its fields and class annotations. */
  public static JSONObject toJson(final TirSpec spec) {
    return toJson(spec.getSteps(), spec.getAct(), (ExecutableTerm) spec.getMutType(),
        spec.getFields(), spec.getClassAnnotations());
  }

  @SuppressWarnings("unchecked")
  private static JSONObject toJson(final List<Step> steps, final Step act,
      final ExecutableTerm methodUnderTest, final Collection<FieldSpec> fields,
      final List<AnnotationSpec> annotations) {
    final Map<Step, String> ids = new IdentityHashMap<>();
    final JSONArray stepsJson = new JSONArray();
    for (final Step step : steps) {
      final String id = "s" + ids.size();
      ids.put(step, id);
      final JSONObject json = step(step, ids);
      json.put("id", id);
      stepsJson.add(json);
    }
    final JSONObject result = new JSONObject();
    result.put("steps", stepsJson);
    if (act != null) {
      result.put("act", ids.get(act));
    }
    if (methodUnderTest != null) {
      final JSONObject mut = method(methodUnderTest);
      mut.put("typeArguments", argumentLists(methodUnderTest));
      result.put("mutType", mut);
    }
    if (fields != null) {
      final JSONArray fieldsJson = new JSONArray();
      for (final FieldSpec field : fields) {
        final JSONObject json = new JSONObject();
        json.put("fieldName", field.getName());
        json.put("fieldType", classType(field.getType()));
        json.put("fieldAnnotations", annotations(field.getAnnotations()));
        fieldsJson.add(json);
      }
      result.put("fields", fieldsJson);
    }
    if (annotations != null) {
      result.put("classAnnotations", annotations(annotations));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static JSONObject step(final Step step, final Map<Step, String> ids) {
    final JSONObject json = new JSONObject();
    final Term type = step.getType();
    if (step instanceof ImmediateStep) {
      json.put("kind", "immediate");
      final Object value = ((ImmediateStep) step).value();
      if (type.isEnum()) {
        json.put("type", "enum");
        json.put("class", type.getJavaClass().getName());
        json.put("value", value == null ? null : ((EnumConstant) value).name());
      } else {
        json.put("type", type.getJavaClass() == String.class ? "string" : type.getJavaClass().getName());
        json.put("typeArguments", argumentLists(type));
        json.put("value", value instanceof Character ? String.valueOf(value)
            : value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())
                || value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
                ? String.valueOf(value) : value);
      }
    } else if (step instanceof InvocationStep) {
      final InvocationStep call = (InvocationStep) step;
      final ExecutableTerm method = call.getMethod();
      json.putAll(method(method));
      json.put("arguments", ids(call.arguments(), ids));
      if (method.isConstructor()) {
        json.put("kind", "constructor");
        json.put("typeArguments", argumentLists(method));
      } else if (method.isStatic()) {
        json.put("kind", "staticMethod");
        json.put("typeArguments", typeList(method));
      } else {
        json.put("kind", "instanceMethod");
        json.put("this", ids.get(call.receiver()));
        json.put("typeArguments", typeList(method));
      }
    } else if (step instanceof FieldReadStep) {
      final FieldReadStep read = (FieldReadStep) step;
      json.put("kind", "fieldGet");
      json.put("class", read.getOwnerType().getJavaClass().getName());
      json.put("name", read.fieldName());
      json.put("this", ids.get(read.instance()));
      json.put("fieldType", classType(type));
    } else if (step instanceof FieldWriteStep) {
      final FieldWriteStep write = (FieldWriteStep) step;
      json.put("kind", "fieldPut");
      json.put("class", write.getOwnerType().getJavaClass().getName());
      json.put("name", write.fieldName());
      json.put("this", ids.get(write.instance()));
      json.put("value", ids.get(write.value()));
    } else if (step instanceof StaticFieldReadStep) {
      json.put("kind", "staticFieldGet");
      json.put("class", ((StaticFieldReadStep) step).getOwnerType().getJavaClass().getName());
      json.put("name", ((StaticFieldReadStep) step).fieldName());
    } else if (step instanceof StaticFieldWriteStep) {
      json.put("kind", "staticFieldPut");
      json.put("class", ((StaticFieldWriteStep) step).getOwnerType().getJavaClass().getName());
      json.put("name", ((StaticFieldWriteStep) step).fieldName());
      json.put("value", ids.get(((StaticFieldWriteStep) step).value()));
    } else if (step instanceof ArrayLiteral) {
      json.put("kind", "arrayLiteral");
      json.put("componentType", ((ArrayTypeTerm) type).getComponentType().getJavaClass().getName());
      json.put("fields", ids(((ArrayLiteral) step).getElements(), ids));
    } else if (step instanceof ArrayConstructor) {
      json.put("kind", "arrayConstructor");
      json.put("componentType", ((ArrayTypeTerm) type).getComponentType().getJavaClass().getName());
      json.put("size", ids.get(((ArrayConstructor) step).getLength()));
    } else if (step instanceof ArrayLoad) {
      json.put("kind", "arrayLoad");
      json.put("array", ids.get(((ArrayLoad) step).getArray()));
      json.put("index", ids.get(((ArrayLoad) step).getIndex()));
    } else if (step instanceof ArrayStore) {
      json.put("kind", "arrayStore");
      json.put("array", ids.get(((ArrayStore) step).getArray()));
      json.put("index", ids.get(step.getOperands().get(1)));
      json.put("value", ids.get(((ArrayStore) step).getValue()));
    } else if (step instanceof ArrayLength) {
      json.put("kind", "arrayGetLength");
      json.put("array", ids.get(((ArrayLength) step).getArray()));
    } else if (step instanceof CastStep) {
      json.putAll(classType(type));
      json.put("kind", "cast");
      json.put("value", ids.get(((CastStep) step).operand()));
    } else if (step instanceof CreateMockStep) {
      json.putAll(classType(type));
      json.put("kind", "mockInstance");
    } else if (step instanceof AssertException) {
      json.put("kind", "assertException");
      json.put("type", type.getJavaClass().getName());
      json.put("cause", ids.get(((AssertException) step).getTarget()));
    } else if (step instanceof ExpectationStep && step.kind() != null
        && step.kind().isAssert()) {
      final ExpectationStep assertion = (ExpectationStep) step;
      json.put("kind", step.kind().name());
      json.put("expected", ids.get(assertion.expected()));
      json.put("actual", ids.get(assertion.actual()));
      json.put("message", assertion.message());
      json.put("negate", assertion.isNegated());
    } else if (step instanceof ThisReference) {
      json.put("kind", "thisExpr");
      json.put("class", type.getJavaClass().getName());
    } else {
      json.put("kind", step.kind() == null ? step.getClass().getSimpleName() : step.kind().name());
      json.put("operands", ids(step.getOperands(), ids));
    }
    return json;
  }

  @SuppressWarnings("unchecked")
  private static JSONObject method(final ExecutableTerm method) {
    final JSONObject json = new JSONObject();
    json.put("class", method.getExecutable().getDeclaringClass().getName());
    json.put("name", method.isConstructor() ? "<init>" : method.getName());
    json.put("descriptor", method.getDescriptor());
    return json;
  }

  /** The class of the type with its type arguments, innermost class first. */
  @SuppressWarnings("unchecked")
  private static JSONObject classType(final Term type) {
    final JSONObject json = new JSONObject();
    json.put("class", type.getJavaClass().getName());
    json.put("typeArguments", argumentLists(type));
    return json;
  }

  /** The type arguments of the class and of each enclosing class, innermost first. */
  @SuppressWarnings("unchecked")
  private static JSONArray argumentLists(final Term type) {
    final JSONArray lists = new JSONArray();
    Term current = type;
    while (current instanceof ClassTypeTerm) {
      lists.add(arguments(current.getTypeArguments()));
      current = ((ClassTypeTerm) current).getEnclosingType();
    }
    return lists;
  }

  /** The method's own type arguments, then those of its class and the enclosing classes. */
  @SuppressWarnings("unchecked")
  private static JSONArray argumentLists(final ExecutableTerm method) {
    final JSONArray lists = new JSONArray();
    lists.add(arguments(method.getTypeArguments().toArray(new Term[0])));
    lists.addAll(argumentLists(method.getDeclaringType()));
    return lists;
  }

  @SuppressWarnings("unchecked")
  private static JSONArray typeList(final ExecutableTerm method) {
    final JSONArray list = new JSONArray();
    method.getTypeArguments().forEach(argument -> list.add(argument.toString()));
    return list;
  }

  @SuppressWarnings("unchecked")
  private static JSONObject arguments(final Term[] arguments) {
    final JSONArray names = new JSONArray();
    for (final Term argument : arguments) {
      names.add(argument.toString());
    }
    final JSONObject json = new JSONObject();
    json.put("arguments", names);
    return json;
  }

  @SuppressWarnings("unchecked")
  private static JSONArray ids(final List<Step> steps, final Map<Step, String> ids) {
    final JSONArray json = new JSONArray();
    steps.forEach(step -> json.add(ids.get(step)));
    return json;
  }

  @SuppressWarnings("unchecked")
  private static JSONArray annotations(final List<? extends AnnotationSpec> annotations) {
    final JSONArray json = new JSONArray();
    for (final AnnotationSpec annotation : annotations) {
      final JSONObject entry = new JSONObject();
      entry.put("tag", String.valueOf(annotation.getType()));
      if (!annotation.getValues().isEmpty()) {
        final JSONObject params = new JSONObject();
        annotation.getValues().forEach((name, value) -> params.put(name, annotationValue(value)));
        entry.put("params", params);
      }
      json.add(entry);
    }
    return json;
  }

  /** The inverse of the loader's reading: arrays as arrays, class names as objects. */
  @SuppressWarnings("unchecked")
  private static Object annotationValue(final Object value) {
    if (value instanceof Object[]) {
      final JSONArray array = new JSONArray();
      for (final Object element : (Object[]) value) {
        array.add(annotationValue(element));
      }
      return array;
    }
    if (value instanceof ClassName) {
      final JSONObject json = new JSONObject();
      json.put("packageName", ((ClassName) value).getPackageName());
      json.put("className", ((ClassName) value).getClassName());
      return json;
    }
    return value instanceof AnnotationValue ? value.toString() : value;
  }
}
