package com.zalviren.testability.filter.matcher;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.testability.ClassHierarchyInfo;
import com.zalviren.testability.filter.spec.ParsedRule;
import com.zalviren.testability.filter.spec.ParsedSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Match a method based on a rule spec {@link ParsedSpec}. The core of the class is a bag of Patterns corresponding to
 * each field of the spec. The class pattern, the class hierarchy patterns and the method rules must all match.
 */
public final class MethodMatcher implements ReflectMatcher {
  /**
   * A method-name glob plus an optional return type name. A null return type accepts any return
   * type.
   */
  private static final class MethodRule {
    Pattern methodPattern;
    @Nullable
    String returnType = null;
  }

  private Pattern classPattern;
  @Nullable
  private Pattern excludePattern = null;
  private List<Pattern> memberPatterns = new ArrayList<>();
  private List<MethodRule> rules = new ArrayList<>();
  private ClassHierarchyInfo classInfo;


  /**
   * All globs are compiled here once, so accepts never compiles. A null superclass glob leaves
   * excludePattern null, and the hierarchy check is then skipped.
   */
  public MethodMatcher(ParsedSpec spec, ClassHierarchyInfo classInfo) {
    this.classInfo = classInfo;
    classPattern = compileGlob(spec.getClassGlob());
    if (spec.getSuperclassGlob() != null) {
      excludePattern = compileGlob(spec.getSuperclassGlob());
    }
    for (String s: spec.getInterfaceGlobs()) {
      memberPatterns.add(compileGlob(s));
    }
    for (ParsedRule rule : spec.getRules()) {
      MethodRule methodFilter = new MethodRule();
      methodFilter.methodPattern = compileGlob(rule.getMethodGlob());
      methodFilter.returnType = rule.getReturnType().map(TypeResolver::typeName).orElse(null);
      this.rules.add(methodFilter);
    }
  }

  /** Compiles a '*' glob into a regexp pattern by properly quoting other parts of the string. */
  @VisibleForTesting
  private static Pattern compileGlob(String glob) {
    // Each '*' becomes ".*" and the text between stars is quoted. The result is anchored at both
    // ends, e.g. "com.*Test" gives ^\Qcom.\E.*\QTest\E$, so '.' matches only a literal dot.
    StringBuilder quoted = new StringBuilder();
    quoted.append("^");
    int pos = 0;
    while (pos < glob.length()) {
      int star = glob.indexOf("*", pos);
      if (star < 0) {
        quoted.append(Pattern.quote(glob.substring(pos)));
        break;
      }
      if (star > pos) {
        quoted.append(Pattern.quote(glob.substring(pos, star)));
      }
      quoted.append(".*");
      pos = star + 1;
    }
    quoted.append("$");
    return Pattern.compile(quoted.toString());
  }

  @Override
  public final boolean accepts(MethodIdentifier m) {
    String className = m.getBinaryClassName();
    Collection<String> classNames = null;
    // Checks run cheapest first: class name, then hierarchy, then method rules. The first failing
    // check returns false.
    boolean matched = classPattern.matcher(className).matches();
    if (!matched) {
      return false;
    }
    if (excludePattern != null) {
      // some non-interface type of the hierarchy (0x200 is the interface access flag) must match
      classNames = classInfo.getHierarchy(className);
      // The hierarchy is looked up only when a superclass glob is set. It is kept in classNames so
      // the interface check below does not fetch it again.
      matched = classNames.stream()
          .filter(
              name -> (classInfo.getAccessFlags(name) & 0x200) == 0)
          .anyMatch(name -> excludePattern.matcher(name).matches());
      if (!matched) {
        return false;
      }
    }
    if (!memberPatterns.isEmpty()) {

      // some interface of the hierarchy must match one of the member patterns
      Collection<String> foundClassNames = classNames == null ? classInfo.getHierarchy(className)
          : classNames;
      Collection<String> interfaces = foundClassNames.stream().filter(
          name -> (classInfo.getAccessFlags(name) & 0x200) != 0)
          .collect(Collectors.toList());
      // One member pattern matching one interface is enough. Not every pattern has to match.
      boolean anyMatched = false;
      for (Pattern p : memberPatterns) {
        anyMatched = interfaces.stream().anyMatch(name -> p.matcher(name).matches());
        if (anyMatched) {
          break;
        }
      }
      if (!anyMatched) {
        return false;
      }
    }
    // With no method rules, every method of a matching class is accepted.
    if (rules.isEmpty()) {
      return true;
    }
    // A rule with no return type matches on the method name alone. Otherwise the resolved type
    // names must be equal. Parameter types are not compared here.
    String returnType = TypeResolver.returnTypeName(m);
    boolean methodMatched = false;
    for (MethodRule rule : rules) {
      if (rule.methodPattern.matcher(m.getMethodName()).matches()) {
        if (rule.returnType == null || rule.returnType.equals(returnType)) {
          methodMatched = true;
          break;
        }
      }
    }
    return methodMatched;
  }

}
