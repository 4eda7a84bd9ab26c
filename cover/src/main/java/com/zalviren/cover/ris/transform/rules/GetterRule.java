/*
 * Declines investigation of methods that look like getters by name and return type, answering NO
 * with "extended getter" and MAYBE otherwise. Class summaries stay UNKNOWN because the decision is
 * made per method. isExtendedGetter applies its checks in order, so the return-type test runs
 * before any name is consulted.
 */
package com.zalviren.cover.ris.transform.rules;

import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * Always declines to investigate simple getter methods with value return types.
 */
public final class GetterRule implements Rule {
  @Override
  public final Result checkMethod(final String className, final String methodName, final String descriptor) {
    if (isExtendedGetter(methodName, descriptor)) {
      return new Result(Result.Verdict.NO, "extended getter");
    }
    return new Result(Result.Verdict.MAYBE, null);
  }

  @Override
  public final Summary checkClass(final String className) {
    return Summary.unknown();
  }

  public static boolean isExtendedGetter(final String methodName, final String methodDescriptor) {
    // Constructors and static initializers are never getters, whatever their descriptor.
    if (methodName.equals("<init>")
        || methodName.equals("<clinit>")) {
      return false;
    }

    final Type methodType = Type.getType(methodDescriptor);
    final Type retType = methodType.getReturnType();
    // A return type failing RuntimeUtil.isSimpleType rules a method out even if its name is equals
    // or hashCode.
    if (!RuntimeUtil.isSimpleType(retType)) {
      return false;
    }

    if (methodName.equals("equals")
        || methodName.equals("finalize")
        || methodName.equals("hashCode")
        || methodName.equals("loadClass")) {
      return true;
    }

    // hasNext would otherwise match the "has" entry in getterNames, so it is excluded before the
    // word list is checked.
    if (methodName.equals("hasNext")) {
      return false;
    }

    final String firstWord = RuntimeUtil.lowercasePrefix(methodName);
    // Any name starting with compareTo qualifies; otherwise the lowercase prefix must be a listed
    // word. A read method with arguments is rejected: with descriptor "(I)I" there is one
    // argument, so a name whose prefix is "read" gives false, while "()I" gives true if its return
    // type passed.
    if (methodName.startsWith("compareTo") || getterNames.contains(firstWord)) {
      // Assume that these are getters because of name,
      // except for read methods that take arguments
      return !(firstWord.equals("read") && methodType.getArgumentTypes().length != 0);
    }

    return false;
  }

  /**
   * The leading words of method names that we assume identify getter
   * methods.
   */
  private static final ObjectSet<String> getterNames;

  static {
    // Leading words matched against RuntimeUtil.lowercasePrefix of the method name.
    getterNames = new ObjectSet<>();
    // Holds lowercase leading words only; adding one makes every method starting with it whose
    // return type passes the simple-type test count as a getter in every class.
    getterNames.add("active");
    getterNames.add("array");
    getterNames.add("available");
    getterNames.add("can");
    getterNames.add("capacity");
    getterNames.add("compare");
    getterNames.add("contains");
    getterNames.add("current");
    getterNames.add("empty");
    getterNames.add("find");
    getterNames.add("finished");
    getterNames.add("get");
    getterNames.add("has");
    getterNames.add("implies");
    getterNames.add("is");
    getterNames.add("length");
    getterNames.add("matches");
    getterNames.add("max");
    getterNames.add("min");
    getterNames.add("needs");
    getterNames.add("peek");
    getterNames.add("position");
    getterNames.add("read");
    getterNames.add("ready");
    getterNames.add("remaining");
    getterNames.add("region");
    getterNames.add("search");
    getterNames.add("size");
    getterNames.add("to");
    getterNames.add("valid");
    getterNames.add("check");
    getterNames.add("checksum");
    getterNames.add("crc");
    getterNames.add("element");
    getterNames.add("bool");
    getterNames.add("boolean");
    getterNames.add("byte");
    getterNames.add("bytes");
    getterNames.add("bytes");
    getterNames.add("char");
    getterNames.add("character");
    getterNames.add("short");
    getterNames.add("int");
    getterNames.add("long");
    getterNames.add("float");
    getterNames.add("double");
    getterNames.add("string");
    getterNames.add("type");
  }
}
