/*
 * Resolves what persistence needs for a repository type: the entity and key types from its two
 * type arguments, an id getter on the entity, and a save method on the repository. Everything is
 * bundled into an immutable value. The only way to build one is the resolve method. It reads the
 * type arguments, then searches the getters listed by the source information and checks them by
 * reflection. Next it picks a save method by solving each candidate's type constraints. Last it
 * checks the entity for an IdClass annotation, and then either returns a complete instance or
 * throws BaseException carrying whatever was found.
 */
package com.zalviren.fuzztest.parsing.entity;

import com.zalviren.buddy.SourceBuddy;
import com.zalviren.cover.classpath.ProjectClassLoader;
import com.zalviren.cover.commons.reflect.ExecutableReference;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.commons.reflect.Primitives;
import com.zalviren.cover.commons.reflect.Reflection;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.framework.repository.RepositoryTypeFinder;
import com.zalviren.cover.message.limitation.IncompleteRepositoryInformationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.term.executable.Term;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Represents the identity of a persisted entity class, including its primary key classes and methods
 * for identifying and saving entity instances.
 */
public final class PersistenceIdentity {

  /**
   * Resolves the persistence identity for a repository type.
   *
   * @param entity the repository type whose entity and id types are resolved
   * @param loader the class loader used to resolve methods
   * @param port the source information used to find getters and to solve type constraints
   * @return the resolved {@link PersistenceIdentity} for the entity
   * @throws BaseException if the entity or id type cannot be determined, or neither an id getter
   *     nor an IdClass annotation is found
   */
  @CallsUserCodeUnprotected
  public static PersistenceIdentity resolve(
      ClassTypeTerm entity, ProjectClassLoader loader, SourceBuddy port) {

    // Extract the two type arguments (entity and id type) of the repository type
    Optional<Term[]> entityTypeParams =
        new RepositoryTypeFinder()
            .findRepositoryType(entity)
            .map(ClassTypeTerm::getTypeArguments)
            .filter(
                r -> {
                  // Only a repository type with exactly two type arguments is kept; otherwise all
                  // later lookups come out empty and resolve ends in the exception.
                  if (r.length == 2) {
                    return true;
                  }
                  return false;
                });

    // The first type argument is the entity type; a term that is not a ClassTypeTerm, such as a
    // type variable, leaves this empty.
    Optional<ClassTypeTerm> entityClass =
        entityTypeParams
            .map(r -> r[0])
            .filter(ClassTypeTerm.class::isInstance)
            .map(ClassTypeTerm.class::cast);

    // The second type argument is the key type, filtered the same way.
    Optional<ClassTypeTerm> idClass =
        entityTypeParams
            .map(r -> r[1])
            .filter(ClassTypeTerm.class::isInstance)
            .map(ClassTypeTerm.class::cast);

    ClassTypeTerm entityClassOrNull = entityClass.orElse(null);
    ClassTypeTerm idClassOrNull = idClass.orElse(null);

    // Find the first getter whose method or backing field carries an id annotation
    // and whose return type matches the id type
    Optional<ExecutableTerm> idMethod;
    // Both types are needed to match a getter, so with either missing the getter search is
    // skipped.
    if (entityClassOrNull == null || idClassOrNull == null) {
      idMethod = Optional.empty();
    } else {
      idMethod = Optional.empty();
      // This holds the source name of the entity class, the first type argument, so getters are
      // looked up on the entity.
      String idClassSourceName = entityClassOrNull.getClassName().getSourceName();
      // Copying into a TreeMap orders the entries by MethodDescriptor's natural order, so the
      // first match below does not depend on the order of the returned map. Each value is the name
      // of the getter's backing field.
      Map<MethodDescriptor, String> annotatedMethods =
          new TreeMap<>(port.getFieldGetters(idClassSourceName));
      for (Map.Entry<MethodDescriptor, String> e : annotatedMethods.entrySet()) {
        MethodDescriptor key = e.getKey();
        ExecutableReference methodHolder =
            key.inClass(idClassSourceName);
        Executable method = methodHolder.resolve(loader);
        // Descriptors that resolve to something other than a Method, such as a constructor, are
        // skipped.
        if (!(method instanceof Method)) {
          continue;
        }
        // The backing field is taken from the entity class by the name stored as the map value.
        Field field = entityClassOrNull.getField(e.getValue()).toField();
        boolean hasIdAnnotation =
            Stream.concat(
                    Stream.of(method.getAnnotations()),
                    Stream.of(field.getAnnotations()))
                .map(Annotation::annotationType)
                .map(Class::getName)
                .anyMatch(
                    name -> {
                      // Names are compared as strings, so javax and jakarta persistence are both
                      // recognised without loading either annotation class.
                      if (name.equals("javax.persistence.Id")
                          || name.equals("jakarta.persistence.Id")
                          || name.equals("javax.persistence.EmbeddedId")
                          || name.equals("jakarta.persistence.EmbeddedId")) {
                        return true;
                      }
                      return false;
                    });
        if (hasIdAnnotation) {
          ClassTypeTerm closestOrNull;
          Class<?> returnType = ((Method) method).getReturnType();
          // Primitive return types are boxed first, so a getter returning long becomes Long and
          // can match a repository declared with a Long key.
          if (returnType.isPrimitive()) {
            closestOrNull =
                (ClassTypeTerm)
                    ClassTypeTerm.forClass(Primitives.toWrapper(returnType))
                        .toTerm();
          } else {
            closestOrNull =
                (ClassTypeTerm)
                    ClassTypeTerm.forClass(returnType).toTerm();
          }
          // The first id-annotated getter whose return type is assignable with the key type wins,
          // and the break stops the search there.
          if (TypeTerms.isAssignable(idClassOrNull, closestOrNull)) {
            // The executable term is built from the method's declaring class, which may be a
            // superclass of the entity.
            idMethod =
                Optional.of(
                    ((ClassTypeTerm)
                            ClassTypeTerm.forClass(method.getDeclaringClass())
                                .toTerm())
                        .lookupExecutable(method)
                        .toExecutableTerm());
            break;
          }
        }
      }
    }
    // This is the entity type, the first argument, so the save search depends only on the entity
    // and not on the key.
    ClassTypeTerm idClassType = entityClass.orElse(null);
    Optional<ExecutableTerm> saveMethod;
    if (idClassType == null) {
      saveMethod = Optional.empty();
    } else {
      Set<ExecutableTerm> methods =
          TypeTerms.getMethods(entity);
      // Prefer the save method with the shortest name
      Comparator<ExecutableTerm> candidateComparator = Comparator.comparing(x -> x.getName().length());
      // Among matching candidates the shortest name wins; for example save, with 4 characters,
      // beats saveAndFlush, with 12.
      Optional<ExecutableTerm> min =
          methods.stream()
              .filter(
                  method -> {
                    if (!method.getName().startsWith("save")) {
                      return false;
                    }
                    Term[] arguments = method.getParameterTypes();
                    if (arguments.length != 1) {
                      return false;
                    }
                    // A fresh solver per candidate keeps one method's constraints from affecting
                    // another's solution.
                    ConstraintSolver solver =
                        new ConstraintSolver(
                            port,
                            loader);
                    method.getConstraints().forEach(solver::addConstraint);
                    Optional<Solution> rawSolution = solver.solve();
                    // A candidate whose constraints have no solution is dropped.
                    if (!rawSolution.isPresent()) {
                      return false;
                    }
                    Solution solution = rawSolution.get();
                    // The parameter type is substituted with the solution, so a generic parameter
                    // is checked as its solved type.
                    Term expectedIdClass = solution.substitute(arguments[0]);
                    if (!TypeTerms.isAssignable(idClassType, expectedIdClass)) {
                      return false;
                    }
                    Term returnType = method.getReturnType();
                    // A void-returning save is accepted; otherwise the solved return type must
                    // also be assignable with the entity type.
                    if (returnType.equals(TypeTerms.VOID)) {
                      return true;
                    }
                    Term reifiedReturnType = solution.substitute(returnType);
                    return TypeTerms.isAssignable(idClassType, reifiedReturnType);
                  })
              .min(candidateComparator);
      saveMethod = min;
    }
    Optional<ExecutableTerm> idMethodOptional = idMethod;
    Optional<ClassTypeTerm> idClassOptional = entityClass;
    Optional<ClassTypeTerm> keyClassOptional = idClass;
    Optional<ExecutableTerm> saveMethodOptional = saveMethod;
    // This stays false when there is no entity type, and is still passed to the exception.
    boolean usesIdClass = false;
    if (idClassOptional.isPresent()) {
      // Annotations are collected on the entity class through Reflection.collectAnnotations and
      // matched against both the javax and jakarta IdClass names.
      usesIdClass =
          Reflection.collectAnnotations(idClassOptional.get().toClass()).stream()
              .map(Annotation::annotationType)
              .map(Class::getName)
              .anyMatch(
                  name ->
                      name.equals("javax.persistence.IdClass")
                          || name.equals("jakarta.persistence.IdClass"));
      // Success needs the entity and key types plus either an id getter or an IdClass annotation,
      // so the getter can be null only when the IdClass flag is true.
      if (keyClassOptional.isPresent() && (idMethodOptional.isPresent() || usesIdClass)) {
        return new PersistenceIdentity(
            entity,
            idClassOptional.get(),
            keyClassOptional.get(),
            idMethodOptional.orElse(null),
            saveMethodOptional,
            usesIdClass);
      }
    }
    // Every path that does not return ends here, and the message gets each part that was found,
    // with null for each missing one.
    throw new BaseException(
        new IncompleteRepositoryInformationMessage(
            entity.getClassName(),
            idClassOptional.map(Term::getClassName).orElse(null),
            keyClassOptional.map(Term::getClassName).orElse(null),
            idMethodOptional
                .map(ExecutableTerm::getExecutable)
                .map(ExecutableReference::of)
                .orElse(null),
            saveMethodOptional
                .map(ExecutableTerm::getExecutable)
                .map(ExecutableReference::of)
                .orElse(null),
            usesIdClass));
  }

  private final ClassTypeTerm entity;
  /**
   * This holds the entity type (first type argument), while keyClass holds the key type (second).
   */
  private final ClassTypeTerm idClass;
  private final ClassTypeTerm keyClass;
  /**
   * Null only when the entity carries an IdClass annotation and no id getter matched.
   */
  @Nullable private final ExecutableTerm idMethod;
  /**
   * May be empty; a missing save method does not make resolve fail.
   */
  private final Optional<ExecutableTerm> saveMethod;
  private final boolean idClassFlag;

  private PersistenceIdentity(
      ClassTypeTerm entity,
      ClassTypeTerm idClass,
      ClassTypeTerm keyClass,
      @Nullable ExecutableTerm idMethod,
      Optional<ExecutableTerm> saveMethod,
      boolean idClassFlag) {
    this.entity = entity;
    this.idClass = idClass;
    this.keyClass = keyClass;
    this.idMethod = idMethod;
    this.saveMethod = saveMethod;
    this.idClassFlag = idClassFlag;
  }

  /**
   * Returns the entity type, the first type argument of the repository.
   */
  public final ClassTypeTerm getIdClass() {
    return this.idClass;
  }

  public final ClassTypeTerm getKeyClass() {
    return this.keyClass;
  }

  @Nullable
  public final ExecutableTerm getIdMethod() {
    return this.idMethod;
  }

  public final Optional<ExecutableTerm> getSaveMethod() {
    return this.saveMethod;
  }

  public final boolean hasIdClass() {
    return this.idClassFlag;
  }
}
