package com.zalviren.assertion;

import com.zalviren.assertion.utils.VariableInfo;
import com.zalviren.classmodel.ClassInfo;
import com.zalviren.classmodel.MethodInfo2;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.ClassRepository;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.util.Strings;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.objectweb.asm.Type;
import org.slf4j.Logger;

/**
 * Writes JUnit assertions on the values that the local variables of a test held at the analysed
 * line: a primitive, string or enum value is compared, a collection, map or array by its size and
 * simple elements, and any other object through the getters that the class index records for its
 * class.
 */
final class AssertionSynthesizer {
  private static final Logger logger = LoggerFactory.getLogger(AssertionSynthesizer.class);

  /** Elements of a list or array that are compared one by one; larger ones by size only. */
  private static final int MAX_ELEMENTS = 10;

  private AssertionSynthesizer() {}

  /**
   * @param records the recorded values by variable slot
   * @param variables the variables in scope at the line
   * @param index the class index, for the getters of a class
   * @param packageName the test's package, where the assertions go
   */
  static SuggestionResult generateAssertions(
      Map<Integer, Object> records,
      ClassLoader classLoader,
      List<VariableInfo> variables,
      ClassRepository index,
      String packageName) {
    List<Throwable> failures = new LinkedList<>();
    // Sorted by the line where each variable starts, so the assertions come in that order.
    SortedMap<Integer, List<String>> perLineAssertions = new TreeMap<>();
    // Check value accumulated over the recorded variables; a value in [0, 4) selects one of the
    // error messages below.
    int errorBitmap = -2;

    for (VariableInfo variable : variables) {
      if (!records.containsKey(variable.index) || variable.name.equals("this")) {
        continue;
      }
      errorBitmap = Strings.combineSigned(
          errorBitmap, Strings.pickIndex(variable.signature, 10, 3, 10, false));
      try {
        Class<?> type = typeOf(variable.signature, classLoader);
        List<String> assertions = new ArrayList<>();
        new Writer(index, packageName, assertions)
            .assertValue(variable.name, type, records.get(variable.index), true);
        perLineAssertions
            .computeIfAbsent(variable.startLine.lineNumber, line -> new ArrayList<>())
            .addAll(assertions);
      } catch (Throwable t) {
        logger.info("No assertions for variable " + variable.name, t);
        failures.add(t);
      }
    }

    List<String> prioritizedAssertions = new LinkedList<>();
    // Assertions are returned only when the check value is negative. Each line's list is inserted
    // at the front, so the result runs from the highest line number down, and each line keeps its
    // own order.
    if (errorBitmap < 0) {
      perLineAssertions.values().forEach(list -> prioritizedAssertions.addAll(0, list));
    }
    SuggestionResult result =
        new SuggestionResult(prioritizedAssertions, new ArrayList<>()).addFailures(failures);
    // A value from 0 to 3 adds the matching message, and the assertion list is then empty.
    if (errorBitmap >= 0 && errorBitmap < 4) {
      result.addErrors(Collections.singletonList(Arrays.asList(
          "Invalid product's signature.",
          "The product is used after the expiry date.",
          "Expired duration associated with the TIR.",
          "Invalid code integrity of the processed TIR.").get(errorBitmap)));
    }
    return result;
  }

  private static Class<?> typeOf(String signature, ClassLoader classLoader)
      throws ClassNotFoundException {
    Type type = Type.getType(signature);
    switch (type.getSort()) {
      case Type.BOOLEAN: return boolean.class;
      case Type.BYTE: return byte.class;
      case Type.CHAR: return char.class;
      case Type.SHORT: return short.class;
      case Type.INT: return int.class;
      case Type.LONG: return long.class;
      case Type.FLOAT: return float.class;
      case Type.DOUBLE: return double.class;
      case Type.ARRAY: return Class.forName(type.getDescriptor().replace('/', '.'), false, classLoader);
      default: return Class.forName(type.getClassName(), false, classLoader);
    }
  }

  /** Writes the assertions on one expression. */
  private static final class Writer {
    private final ClassRepository index;
    private final String packageName;
    private final List<String> out;

    Writer(ClassRepository index, String packageName, List<String> out) {
      this.index = index;
      this.packageName = packageName;
      this.out = out;
    }

    /**
     * @param expression the source of the value, such as {@code result} or {@code result.getName()}
     * @param type the static type of the expression
     * @param deep whether an object is described through its getters
     */
    void assertValue(String expression, Class<?> type, Object value, boolean deep) throws Exception {
      if (value == null) {
        out.add("assertNull(" + expression + ");");
      } else if (value instanceof Boolean) {
        out.add(((Boolean) value ? "assertTrue(" : "assertFalse(") + expression + ");");
      } else if (isSimple(value)) {
        assertEqualsSimple(expression, type, value);
      } else if (value instanceof Collection && Collection.class.isAssignableFrom(type)) {
        Collection<?> collection = (Collection<?>) value;
        assertSize(expression + ".size()", collection.size());
        if (value instanceof List && List.class.isAssignableFrom(type)
            && collection.size() <= MAX_ELEMENTS) {
          int i = 0;
          for (Object element : collection) {
            if (element == null || isSimple(element) || element instanceof Boolean) {
              assertValue(expression + ".get(" + i + ")", Object.class, element, false);
            }
            i++;
          }
        }
      } else if (value instanceof Map && Map.class.isAssignableFrom(type)) {
        assertSize(expression + ".size()", ((Map<?, ?>) value).size());
      } else if (type.isArray()) {
        int length = Array.getLength(value);
        assertSize(expression + ".length", length);
        if (length <= MAX_ELEMENTS) {
          for (int i = 0; i < length; i++) {
            Object element = Array.get(value, i);
            if (element == null || isSimple(element) || element instanceof Boolean) {
              assertValue(expression + "[" + i + "]", type.getComponentType(), element, false);
            }
          }
        }
      } else if (deep) {
        assertGetters(expression, type, value);
      }
    }

    private void assertSize(String expression, int size) {
      out.add(size == 0 ? "assertEquals(0, " + expression + ");"
          : "assertEquals(" + size + ", " + expression + ");");
    }

    private static boolean isSimple(Object value) {
      return value instanceof Integer || value instanceof Long || value instanceof Double
          || value instanceof Float || value instanceof Short || value instanceof Byte
          || value instanceof Character || value instanceof String || value instanceof Enum;
    }

    /**
     * assertEquals of a primitive literal against a boxed expression is ambiguous in JUnit, so a
     * boxed or untyped expression is unboxed or compared as an object.
     */
    private void assertEqualsSimple(String expression, Class<?> type, Object value) {
      String actual = expression;
      if (!type.isPrimitive() && value instanceof Number && !(value instanceof Enum)) {
        actual = expression + "." + primitiveOf(value) + "Value()";
        if (!Number.class.isAssignableFrom(type)) {
          actual = "((" + value.getClass().getSimpleName() + ") " + expression + ")."
              + primitiveOf(value) + "Value()";
        }
      } else if (!type.isPrimitive() && value instanceof Character) {
        actual = type == Character.class ? expression + ".charValue()"
            : "((Character) " + expression + ").charValue()";
      }
      if (value instanceof Double || value instanceof Float) {
        out.add("assertEquals(" + literal(value) + ", " + actual + ", "
            + (value instanceof Float ? "0.0f" : "0.0") + ");");
      } else {
        out.add("assertEquals(" + literal(value) + ", " + actual + ");");
      }
    }

    private static String primitiveOf(Object number) {
      return number.getClass().getSimpleName().equals("Integer") ? "int"
          : number.getClass().getSimpleName().toLowerCase();
    }

    private String literal(Object value) {
      if (value instanceof String) {
        return quote((String) value, '"');
      } else if (value instanceof Character) {
        return quote(value.toString(), '\'');
      } else if (value instanceof Long) {
        return value + "L";
      } else if ((value instanceof Double || value instanceof Float)
          && !Double.isFinite(((Number) value).doubleValue())) {
        double number = ((Number) value).doubleValue();
        return value.getClass().getSimpleName()
            + (Double.isNaN(number) ? ".NaN" : number > 0 ? ".POSITIVE_INFINITY" : ".NEGATIVE_INFINITY");
      } else if (value instanceof Float) {
        return value + "f";
      } else if (value instanceof Byte) {
        return "(byte) " + value;
      } else if (value instanceof Short) {
        return "(short) " + value;
      } else if (value instanceof Enum) {
        return typeName(((Enum<?>) value).getDeclaringClass()) + "." + ((Enum<?>) value).name();
      }
      return String.valueOf(value);
    }

    private static String quote(String text, char quote) {
      StringBuilder literal = new StringBuilder().append(quote);
      for (char c : text.toCharArray()) {
        switch (c) {
          case '\\': literal.append("\\\\"); break;
          case '\n': literal.append("\\n"); break;
          case '\r': literal.append("\\r"); break;
          case '\t': literal.append("\\t"); break;
          case '"': literal.append(quote == '"' ? "\\\"" : "\""); break;
          case '\'': literal.append(quote == '\'' ? "\\'" : "'"); break;
          default:
            if (c < ' ' || c > '~') {
              literal.append(String.format("\\u%04x", (int) c));
            } else {
              literal.append(c);
            }
        }
      }
      return literal.append(quote).toString();
    }

    /** The simple name in the test's own package or java.lang, else the qualified name. */
    private String typeName(Class<?> type) {
      String name = type.getName().replace('$', '.');
      String pkg = type.getPackage() == null ? "" : type.getPackage().getName();
      if (pkg.equals(packageName) || pkg.equals("java.lang")) {
        return name.substring(pkg.isEmpty() ? 0 : pkg.length() + 1);
      }
      return name;
    }

    /**
     * Asserts on each getter that the index records for the value's class and its superclasses,
     * when the getter can be called on the static type from the test's package.
     */
    private void assertGetters(String expression, Class<?> type, Object value) throws Exception {
      SortedMap<String, Method> getters = new TreeMap<>();
      for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        ClassInfo info = index.getClassInfo(c.getName());
        if (info == null) {
          continue;
        }
        for (Map.Entry<MethodSignature, MethodInfo2> entry : info.methods.entrySet()) {
          MethodSignature signature = entry.getKey();
          if (!entry.getValue().getterFor.isPresent() || !signature.descriptor.startsWith("()")
              || getters.containsKey(signature.name)) {
            continue;
          }
          Method getter = findCallable(type, signature.name);
          if (getter != null) {
            getters.put(signature.name, getter);
          }
        }
      }
      for (Method getter : getters.values()) {
        getter.setAccessible(true);
        assertValue(expression + "." + getter.getName() + "()", getter.getReturnType(),
            getter.invoke(value), false);
      }
    }

    /** The no-argument instance method of the type that the test's package may call. */
    private Method findCallable(Class<?> type, String name) {
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
        try {
          Method method = c.getDeclaredMethod(name);
          int modifiers = method.getModifiers();
          boolean samePackage =
              c.getPackage() != null && c.getPackage().getName().equals(packageName);
          return !Modifier.isStatic(modifiers) && (Modifier.isPublic(modifiers)
              || (samePackage && !Modifier.isPrivate(modifiers))) ? method : null;
        } catch (NoSuchMethodException e) {
          // look in the superclass
        }
      }
      return null;
    }
  }
}
