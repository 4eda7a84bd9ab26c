package com.zalviren.cover.ris.mock;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionReturn;
import com.zalviren.cover.ris.extraction.model.graph.action.InvocationSite;
import com.zalviren.cover.ris.extraction.model.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * <p>
 * Resolves class names for mock objects.
 * <p>
 * Proxy classes are replaced by one of their interfaces, and classes that
 * are missing or cannot be mocked are inferred from how the mock is used.
 */
public class MockClassResolver {

  private static final Logger logger = LoggerFactory.getLogger(MockClassResolver.class);

  private final StepGraph session;
  private final ClassLoader classLoader;
  private final AccessChecker accessChecker;
  private final String targetName;
  private final SpringModel hierarchy;

  /**
   * The package of the test subject's class; every mock class must be accessible from this
   * package.
   */
  public MockClassResolver(final TestDocument document) {
    this.session = document.inputFlow;
    this.classLoader = document.trace.getClassLoader();
    this.accessChecker = document.context;
    this.targetName = NameUtils.packageName(document.target.subject.className);
    this.hierarchy = document.trace;
  }

  /**
   * Resolves class names for all mock objects.
   * <p>
   * Mocks for which no usable class can be found are replaced by a
   * null literal.
   */
  public final void resolveAll() {
    Integer.valueOf(this.session.getInvocations().size());

    // For each mock, a recorded reflective type takes precedence over the stored class name. Proxy
    // classes are swapped for an interface, and a class that still fails validation falls through
    // to inference from usages.
    for (final MethodActions methods : this.session.getInvocations()) {
      // if we have instance information recorded for this
      // invocation, patch it here
      final ClassValue refClass = hierarchy.getReflectiveType(methods.element);
      if (refClass != null) {
        methods.className = refClass.className;
      }

      if (methods.className != null) {
        // A proxy class is replaced by one of its interfaces. The chosen interface is then
        // validated below like any other class.
        if (hierarchy.hasProxyInterfaces(methods.className)) {
          assert methods.className != null
              : "Expected non-null class to mock";
          String[] interfaces = hierarchy.getProxyInterfaces(
              methods.className);
          assert interfaces != null : "Expected non-null interfaces";
          assert interfaces.length > 0
              : String.format("Expected interfaces.length > 0 but got %d",
                  interfaces.length);

          String chosen = chooseInterface(Arrays.asList(interfaces));
          Object[] replacement = {methods.className,
              String.join("', '", interfaces), chosen};
          methods.className = chosen;
        }
      }

      // a known class that can be mocked needs no further work
      if (methods.className != null) {
        String problem = validateClass(methods.className);
        if (problem == null) {
          methods.describe();
          String knownClass = methods.className;
          // This path skips collectInvalidMethods, so its invocation sites are not checked here.
          continue;
        }
        Object[] rejected = {methods.describe(), methods.className, problem};
      }

      // no usable class information
      // try to infer from usages
      LinkedHashSet<Class<?>> discovered = new LinkedHashSet<>();
      TraceElement element = methods.element;
      for (MethodInvocationExpr step : this.session.getGraphSteps()) {
        InvocationRecord invocation = step.invocation;
        // The step's method is resolved at most once and shared by every argument slot that holds
        // the mock.
        Executable method = null;

        for (int slot = 0; slot < invocation.arguments.length; slot++) {
          // This is an identity comparison, so only the very same trace element counts. A mock
          // passed in several slots adds each slot's parameter type.
          if (element == invocation.arguments[slot]) {
            method = collectTypes(method, invocation, slot, discovered);
          }
        }

        // this is the use as a return value
        // unless it threw an exception
        if (element == invocation.getResult()) {
          // A thrown result only says the value is an exception; the declared return type would
          // not describe it.
          if (invocation.isExceptional()) {
            discovered.add(java.lang.Exception.class);
          } else {
            collectTypes(method, invocation, -1, discovered);
          }
        }
      }
      // or as the value returned by an API action
      for (ActionOutcome action : this.session.getApiActions()) {
        if (action instanceof ActionReturn) {
          ActionReturn actionReturn = (ActionReturn) action;
          if (element == actionReturn.actions.element) {
            // A null method makes collectTypes resolve the record's method on every match.
            collectTypes(null, actionReturn.record, -1, discovered);
          }
        }
      }
      if (discovered.isEmpty()) {
        methods.describe();
      } else {
        Collection<Class<?>> candidates = ClassSetUtils.selectCandidates(discovered);

        assert !candidates.isEmpty()
            : "Expected non-empty candidate classes";
        // The first candidate in selectCandidates' order becomes the class to mock.
        methods.className = candidates.iterator().next().getName();
        String classes = candidates.stream().map(Class::toString)
            .collect(Collectors.joining(", "));

        if (candidates.size() == 1) {
          Object[] usage = {methods.describe(), classes, methods.className};
        } else {
          Object[] usage = {methods.describe(), classes, candidates.size(),
              methods.className};
        }

      }

      // When nothing was discovered, className is still null or the name rejected above, so it
      // fails again here and the mock becomes a null literal.
      boolean validated = false;

      if (methods.className != null) {
        String problem = validateClass(methods.className);
        validated = problem == null;
        if (problem != null) {
          Object[] rejected = {methods.describe(), methods.className, problem};
        }
      }

      if (!validated) {
        // fall back to a null literal for this mock
        methods.describe();
        LiteralExpr instance = this.session.createVisitor().visit((Object) null);
        this.session.assignLiteral(methods, instance);
      } else {
        // Only mocks with a validated class get their invoked methods checked.
        collectInvalidMethods(methods);
      }
    }
    // Runs once, after every mock has been resolved or replaced by a null literal.
    this.session.removeUnreachable();
  }

  /**
   * Marks invoked methods which cannot be mocked (private, final or
   * not found) as invalid.
   *
   * @param methods a record of methods invoked on a single model
   */
  private void collectInvalidMethods(final MethodActions methods) {
    List<InvocationSite> failing = new ArrayList<>();
    for (InvocationSite site : methods.getSites()) {
      String reason = null;
      try {
        // Methods of java.lang.Object are never marked invalid.
        if (isObjectMethod(site.signature)) {
          continue;
        }
        Executable dummy = site.signature.resolve(classLoader);
        // A mock cannot override a private or final method. Any exception from resolve is reported
        // as not found.
        if ((dummy.getModifiers()
            & (Modifier.PRIVATE | Modifier.FINAL)) != 0) {
          reason = "private/final method";
        }
      } catch (Exception ex) {
        reason = String.format("method not found: %s", ex.getMessage());
      }
      if (reason != null) {
        Object[] skipped = {methods.describe(), site, reason};
        failing.add(site);
      }
    }
    // marked only after the loop, so the sites are not changed
    // while they are being iterated over
    for (InvocationSite site : failing) {
      site.markInvalid();
    }
  }

  /**
   * Given a list of possible interfaces, chooses one to implement:
   * Spring interfaces, interfaces that cannot be loaded and interfaces
   * that are supertypes of another candidate are skipped.
   *
   * @param interfaces the list of candidate interface names
   * @return the selected interface name
   */
  private String chooseInterface(final List<String> interfaces) {
    assert !interfaces.isEmpty()
        : "Should have a non-empty list of interfaces to choose from";

    // spring interfaces are never what we need
    List<String> candidates = ListUtils
        .filter(interfaces, i -> !i.startsWith("org.springframework."));

    Set<String> supers = new LinkedHashSet<>();
    Set<String> ambiguous = new LinkedHashSet<>();

    for (String name : candidates) {
      try {
        Class<?> candidate = classLoader.loadClass(name);
        supers.addAll(ClassSetUtils.getSupertypes(candidate).stream()
            .map(Class::getName).collect(Collectors.toList()));
      } catch (ClassNotFoundException ex) {
        // Interfaces that cannot be loaded are dropped from the choice.
        ambiguous.add(name);
      }
    }
    // candidates which are not supertypes of any other interface
    // should be preferred.
    List<String> exhaustive = ListUtils.filter(candidates, i -> !ambiguous.contains(i));
    // The list must keep at least one name, or get(0) throws. For [A, B] where B extends A, A is
    // among the supertypes and B is returned.
    return ListUtils.filter(exhaustive, i -> !supers.contains(i)).get(0);
  }

  /**
   * Validates a class name that we must mock.
   *
   * @param name the name of the class to validate
   * @return null if the class is valid, or an explanation
   * of the problem if it isn't
   */
  @Nullable
  private String validateClass(final String name) {
    try {
      // Any loading exception maps to one message. The final check comes first, so a class that is
      // both final and inaccessible reports "final class".
      Class<?> klass = ExecutableLookup.loadClass(this.classLoader, name);
      if (Modifier.isFinal(klass.getModifiers())) {
        return "final class";
      }
      if (!this.accessChecker.isAccessible(klass, this.targetName)) {
        return "inaccessible class";
      }
      return null;
    } catch (Exception ex) {
      return "unable to load class";
    }
  }

  /**
   * Checks whether a method is one of the methods of java.lang.Object.
   *
   * @param signature the signature of the method in question
   * @return true if it is an object method,
   * false if it is not
   */
  private static boolean isObjectMethod(final MethodSignature signature) {
    switch (signature.name) {
      case "hashCode":
        // Only the parameter list is matched, so the return type is ignored, e.g. "()I" for
        // hashCode.
        return signature.descriptor.startsWith("()");
      case "equals":
        return signature.descriptor.startsWith("(Ljava/lang/Object;)");
      case "clone":
        return signature.descriptor.startsWith("()");
      case "toString":
        return signature.descriptor.startsWith("()");
      default:
        return false;
    }
  }

  /**
   * Adds classes from a method invocation to a set of candidate classes.
   * Will resolve the method if necessary, and collect the relevant type
   * for a given argument number, or the return type if a negative argument
   * number is passed.
   *
   * @param method the method to collect types from. may be null, in which
   * case the method will be resolved and returned.
   * @param record the invocation record, which supplies the invoked
   * method signature
   * @param targetPosition the position to collect information about (zero-
   * indexed), or -1 to collect information about the
   * return value
   * @param candidates a Set into which the collected classes will be added
   * @return the same value as {@code method} if non-null;
   * otherwise the method which was resolved
   */
  private Executable collectTypes(@Nullable Executable method,
                                  final InvocationRecord record,
                                  final int targetPosition,
                                  final LinkedHashSet<Class<?>> candidates) {
    if (method == null) {
      method = record.method.resolve(this.classLoader);
    }
    if (targetPosition < 0) {
      // A generic return type such as List<String> is not a Class, so it adds nothing.
      Type returnType = method.getAnnotatedReturnType().getType();
      if (returnType instanceof Class) {
        candidates.add((Class<?>) returnType);
      }
    } else {
      // targetPosition must be below the parameter count; the erased parameter class is added.
      candidates.add(method.getParameterTypes()[targetPosition]);
    }
    return method;
  }

}
