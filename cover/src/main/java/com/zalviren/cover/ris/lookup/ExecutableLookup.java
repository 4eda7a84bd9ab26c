package com.zalviren.cover.ris.lookup;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.TraceElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Lookup of members.
 */
public final class ExecutableLookup {

  public static String describeTypes(TraceElement[] types) {
    // An empty array gives an empty string.
    return Arrays.stream(types)
        .map(TraceElement::getDescription)
        .collect(Collectors.joining(", "));
  }

  public static boolean hasExecutable(AccessChecker classSetMatcher, ClassLoader loader,
      MethodIdentifier member, String position) {
    return findExecutable(classSetMatcher, member.toExecutable(loader), position) != null;
  }

  public static boolean hasExecutableNamed(AccessChecker classSetMatcher, ClassLoader classLoader, MethodIdentifier member) {
    // The position passed on is the short name of the member's declaring class.
    return hasExecutable(classSetMatcher, classLoader, member, ClassNames.shortName(
        member.className));
  }

  /**
   * @return the given executable, or a method of its hierarchy, that the matcher accepts; null if there is none
   */
  @Nullable
  public static Executable findExecutable(AccessChecker classSetMatcher, Executable executable, String position) {
    // The executable itself is tried first, so an accepted override wins over its supertypes.
    if (classSetMatcher.matches(executable, position)) {
      return executable;

    } else if (executable instanceof Constructor) {
      // Constructors are not inherited, so there is no hierarchy to search.
      return null;
    }
    assert executable instanceof Method: String.format("Expected %s instanceof Method", executable);

    // The first accepted method in hierarchy order is returned.
    for (Method method : ReflectionUtils.getParentMethods((Method) executable)) {
      if (classSetMatcher.matches(method, position)) {
        return method;
      }
    }
    return null;
  }

  public static boolean matchesField(AccessChecker classSetMatcher, Field field, String position) {
    return classSetMatcher.matchesField(field.getDeclaringClass(), field, position);
  }

  public static Class<?> loadClass(ClassLoader loader, String className) {
    try {
      // Passing false means the class is loaded without running its static initializers.
      return Class.forName(className, false, loader);
    } catch (ClassNotFoundException cause) {
      // The checked exception is rethrown unchecked, and the cause is kept.
      throw new RuntimeException("Unable to find class '" + cause.getMessage() + ";", cause);
    }
  }

  public static MethodIdentifier toMemberKey(MethodId step) {
    // Only executable members can become method signatures.
    assert step.kind.isExecutable() : String.format("Expected %s is executable", step);
    return MethodIdentifier.of(step.className, step.methodName, step.descriptor);
  }

  public static Bean.Scope scopeOf(int scope) {
    Bean.Scope[] scopes = Bean.Scope.values();
    // An ordinal outside 0 to 5 fails here with assertions enabled, or with
    // ArrayIndexOutOfBoundsException without them.
    assert scope >= 0 && scope < scopes.length :
        "Invalid scope ordinal: " + scope;
    return scopes[scope];
  }

  // scopes are also passed around by ordinal, so their order is checked
  static {
    // Runs only when assertions are enabled. A reordered enum then fails as soon as the class
    // loads.
    assert 0 == Bean.Scope.SINGLETON.ordinal() :
        String.format("Expected %d == %d", 0, Bean.Scope.SINGLETON.ordinal());
    assert 1 == Bean.Scope.PROTOTYPE.ordinal() :
        String.format("Expected %d == %d", 1, Bean.Scope.PROTOTYPE.ordinal());
    assert 2 == Bean.Scope.REQUEST.ordinal() :
        String.format("Expected %d == %d", 2, Bean.Scope.REQUEST.ordinal());
    assert 3 == Bean.Scope.SESSION.ordinal() :
        String.format("Expected %d == %d", 3, Bean.Scope.SESSION.ordinal());
    assert 4 == Bean.Scope.APPLICATION.ordinal() :
        String.format("Expected %d == %d", 4, Bean.Scope.APPLICATION.ordinal());
    assert 5 == Bean.Scope.WEBSOCKET.ordinal() :
        String.format("Expected %d == %d", 5, Bean.Scope.WEBSOCKET.ordinal());
  }

  /**
   * Removes everything from the first "$$" on, if present.
   */
  public static String stripProxySuffix(String className) {
    int j;
    // For example, "Foo$$Proxy$$1" becomes "Foo". A nested name such as "Outer$Inner" has only a
    // single '$' and is returned unchanged.
    if ((j = className.indexOf("$$")) != -1) {
      return className.substring(0, j);
    }
    return className;
  }
}
