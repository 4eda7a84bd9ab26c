/*
 * Builds an identifier-style name from a JDT type node. typeName starts with an empty suffix.
 * typeNameWithSuffix strips arrays, parameterized types and wildcards, adding "Array" or
 * "Wildcard" as it goes, until it reaches a named or primitive type. simpleNameOf keeps only the
 * last segment of a named type, and safeName joins the base and suffix into the result.
 */
package com.zalviren.cover.tir2jdt.naming;

import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.cover.utils.TextUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.WildcardType;

public final class TypeNames {
  private static String safeName(String base, String suffix) {
    // Base and suffix are joined before lowercasing, so List<String>[] reaches
    // lowercaseLeadingCapitals as "ListArray".
    final String name = TextUtils.lowercaseLeadingCapitals(base + suffix);
    // Reserved names get a "result" prefix so they stay usable as identifiers.
    if (Identifiers.isReserved(name)) {
      return "result" + TextUtils.uppercaseFirst(name);
    }
    return name;
  }

  private static String simpleNameOf(Name fqn, String suffix) {
    // A QualifiedName's getName is its rightmost SimpleName, so java.util.Map reduces to Map here.
    while (!fqn.isSimpleName()) {
      if (fqn.isQualifiedName()) {
        fqn = ((QualifiedName) fqn).getName();
      } else {
        throw new RuntimeException("Unexpected type name `" + fqn.toString() + "`");
      }
    }
    return safeName(((SimpleName) fqn).getIdentifier(), suffix);
  }

  private static String typeNameWithSuffix(Type t, String suffix) {
    // Each branch either swaps t for an inner type and loops, or returns or throws. Suffixes pile
    // up from the outermost layer first.
    for (; ; ) {
      if (t.isArrayType()) {
        ArrayType arrayType = (ArrayType) t;
        // JDT's getElementType gives the innermost element for any number of dimensions, so
        // String[][] adds "Array" once.
        t = arrayType.getElementType();
        suffix += "Array";
      } else if (t.isParameterizedType()) {
        ParameterizedType ptype = (ParameterizedType) t;
        // Type arguments are dropped, so Map<String, Integer> is named from Map alone.
        t = ptype.getType();
      } else if (t.isQualifiedType()) {
        QualifiedType qualified = (QualifiedType) t;
        return simpleNameOf(qualified.getName(), suffix);
      } else if (t.isNameQualifiedType()) {
        NameQualifiedType qualified = (NameQualifiedType) t;
        return simpleNameOf(qualified.getName(), suffix);
      } else if (t.isSimpleType()) {
        SimpleType simple = (SimpleType) t;
        return simpleNameOf(simple.getName(), suffix);
      } else if (t.isPrimitiveType()) {
        // A primitive node prints as its keyword, such as "int", which safeName may then prefix as
        // a reserved word.
        return safeName(t.toString(), suffix);
      } else if (t.isWildcardType()) {
        WildcardType wildcardType = (WildcardType) t;
        Type bound = wildcardType.getBound();
        if (bound == null) {
          // An unbounded ? is named Object and gets no "Wildcard" suffix.
          return safeName("Object", suffix);
        } else {
          t = bound;
          suffix += "Wildcard";
        }
      } else {
        throw new RuntimeException("Unexpected type `" + t.toString() + "`");
      }
    }
  }

  public static String typeName(Type t) {
    return typeNameWithSuffix(t, "");
  }
}
