/*
 * Turns JDT Type nodes into lower-camel variable names. typeToVariableName starts typeToIdentifier
 * with an empty suffix, which peels arrays, type arguments and wildcard bounds, adding "Array" or
 * "Wildcard", until it reaches a name or a primitive. nameToIdentifier keeps the last segment of a
 * qualified name, and toIdentifier lowercases the leading capitals of name plus suffix. Any other
 * type or name node raises a RuntimeException.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.utils.StringUtils;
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
import com.zalviren.tir.utils.Keywords;

/**
 * Handles the resolution of types to human readable variable names.
 *
 */
public final class TypeNameUtils {

  private static String toIdentifier(final String name, final String suffix) {
    String nameWithPrefix = name + suffix;
    String identifier;
    if (nameWithPrefix == null || "".equals(nameWithPrefix)) {
      identifier = nameWithPrefix;
    } else {
      // index of the first lower-case character
      int firstWord = -1;
      for (int i = 0; i < nameWithPrefix.length(); i++) {
        if (Character.isLowerCase(nameWithPrefix.charAt(i))) {
          firstWord = i;
          break;
        }
      }

      // With no lower-case letter the whole name is lowercased, e.g. "URL" becomes "url"; with one
      // leading capital only that letter changes, e.g. "String" becomes "string".
      if (firstWord < 0) {
        identifier = nameWithPrefix.toLowerCase();
      } else if (firstWord == 0) {
        identifier = nameWithPrefix;
      } else if (firstWord == 1) {
        identifier = StringUtils
            .lowerCaseFirst(nameWithPrefix);
      } else {
        // The capital just before the first lower-case letter is kept: for "URLConnection"
        // firstWord is 4, so "URL" becomes "url" and "Connection" is appended, giving
        // "urlConnection".
        identifier = nameWithPrefix.substring(0, firstWord - 1).toLowerCase()
                     + nameWithPrefix.substring(firstWord - 1);
      }
    }

    // A result that Keywords flags is prefixed, so a keyword k becomes "result" plus k with its
    // first letter upper-cased.
    if (Keywords.isKeyword(identifier)) {
      return "result" + StringUtils
          .upperCaseFirst(identifier);
    }

    return identifier;
  }

  private static String nameToIdentifier(final Name name,
                                         final String suffix) {
    Name current = name;
    // Walks a qualified name down to its last simple segment, e.g. java.util.List becomes List.
    while (!current.isSimpleName()) {
      if (!current.isQualifiedName()) {
        throw new RuntimeException(
            "Unexpected type name `" + current.toString() + "`");
      }
      current = ((QualifiedName) current).getName();
    }
    String realName = ((SimpleName) current).getIdentifier();
    return toIdentifier(realName, suffix);
  }

  private static String typeToIdentifier(
      final Type type,
      final String suffix
  ) {

    final Type unwrapped;
    String suffixed = suffix;

    // The suffix is added before the element type is named, so int[] becomes "intArray"; type
    // arguments are ignored, so List<String> becomes "list".
    if (type.isArrayType()) {

      suffixed += "Array";
      unwrapped = ((ArrayType) type).getElementType();
      return typeToIdentifier(unwrapped, suffixed);
    } else if (type.isParameterizedType()) {
      return typeToIdentifier(((ParameterizedType) type).getType(), suffixed);
    } else if (type.isQualifiedType()) {
      return nameToIdentifier(((QualifiedType) type).getName(), suffixed);
    } else if (type.isNameQualifiedType()) {
      return nameToIdentifier(((NameQualifiedType) type).getName(), suffixed);
    } else if (type.isSimpleType()) {
      return nameToIdentifier(((SimpleType) type).getName(), suffixed);
    } else if (type.isPrimitiveType()) {
      return toIdentifier(type.toString(), suffixed);
    } else if (type.isWildcardType()) {
      final WildcardType wildcard = ((WildcardType) type);
      final Type bound = wildcard.getBound();
      // An unbounded wildcard is named as Object, while "? extends Number" becomes
      // "numberWildcard".
      if (bound == null) {
        // unbounded wildcard
        return toIdentifier("Object", suffixed);
      }
      suffixed += "Wildcard";
      return typeToIdentifier(bound, suffixed);
    }

    throw new RuntimeException("Unexpected type `" + type.toString() + "`");
  }

  static String typeToVariableName(final Type typeName) {
    return typeToIdentifier(typeName, "");
  }
}
