/*
 * Builds, from a repository type, the entity type, id type, id getter and optional save method
 * that assertion generation needs. fromRepository first resolves the repository interface and
 * reads its two type arguments. It then searches the entity for an id getter through the method
 * index, and scans the repository's own methods for a save method. A metadata object is built only
 * when entity type, id type and id getter are all found. Otherwise a BaseException is thrown that
 * carries whatever parts were found. All fields are final and are set once by the private
 * constructor.
 */
package com.zalviren.fuzztest.g.assertion;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.IncompleteRepositoryInformationMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.settings.ResolutionSettings;
import com.zalviren.cover.spring.context.RepositoryTypeResolver;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.types.BoundMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Information about a Spring JPA Repository that is useful for generating assertions against the
 * repository results.
 */
public final class RepositoryMetadata {
  private final TirType repositoryType;
  private final TirType entityType;
  private final TirType idType;
  /**
   * Getter on the entity whose method or linked field carries an Id annotation and whose boxed
   * return type fits idType; construction requires it, so it is never null here.
   */
  private final BoundMethod idGetter;
  /**
   * Empty when no repository method passes the save filters; a missing save method does not stop
   * construction.
   */
  private final Optional<BoundMethod> saveMethod;

  /**
   * Throws BaseException with an IncompleteRepositoryInformationMessage when the entity type, id
   * type or id getter cannot be resolved; each part that was not found is null in the message,
   * while a save method that was found is still reported.
   */
  @CallsUserCodeUnprotected
  public static RepositoryMetadata fromRepository(
      final TirType repositoryType,
      final ResolutionSettings settings,
      final MethodIndex methodIndex,
      final InstantiateTypeParameters methodResolver) {
    // Empty when no repository interface is found for the type; entity, id and id getter then all
    // stay empty, and the call ends in the exception below.
    Optional<TirType> pair =
        new RepositoryTypeResolver()
            .findRepositoryInterface(repositoryType);
    // The resolved interface's first type argument is taken as the entity type and the second as
    // the id type; for a repository over <Customer, Long> these are Customer and Long.
    Optional<TirType> entityType = pair.map(save -> save.getTypeArguments()[0]);
    Optional<TirType> idType = pair.map(save -> save.getTypeArguments()[1]);

    final TirType entityTypeNullable = entityType.orElse(null);
    final TirType idTypeNullable = idType.orElse(null);
    // The id search runs only when both type arguments are known, because it needs the entity to
    // look up candidates and the id type to check return types.
    Optional<BoundMethod> idGetter =
        entityTypeNullable == null || idTypeNullable == null
            ? Optional.empty()
            : findIdGetter(
                entityTypeNullable, idTypeNullable, settings, methodIndex);

    // Each method of the repository's raw class is instantiated against the repository type, with
    // no explicit method type arguments, and turned into a BoundMethod, so the filters below
    // compare resolved types.
    List<BoundMethod> repoMethod =
        ClassUtils.getMethods(repositoryType.getRawClass())
            .stream()
            .map(m -> methodResolver.instantiate(TypeFactory.of(repositoryType), m, new TypeFactory[0]))
            .map(ExecutableInvocation::toMethod)
            .collect(Collectors.toList());

    final TirType entityTypeNullable2 =
            entityType.orElse(null);
    // A save method must start with "save", take exactly one parameter compatible with the entity,
    // and return void or a type compatible with the entity. Among the matches the shortest name
    // wins, so save (4 characters) is chosen over saveAndFlush (12).
    Optional<BoundMethod> saveMethod =
        entityTypeNullable2 == null
            ? Optional.empty()
            : repoMethod.stream()
                .filter(m -> m.getName().startsWith("save"))
                .filter(m -> m.getParameterTypes().length == 1)
                .filter(
                    m ->
                        m.getReturnType().equals(TirType.VOID)
                            || m.getReturnType().isCompatibleWith(entityTypeNullable2))
                .filter(m -> m.getParameterTypes()[0].isCompatibleWith(entityTypeNullable2))
                .min(Comparator.comparing((m) -> m.getName().length()));

    // Only entity type, id type and id getter are required; saveMethod is passed on as found,
    // whether empty or not.
    if (entityType.isPresent() && idType.isPresent() && idGetter.isPresent())
      return new RepositoryMetadata(
          repositoryType, entityType.get(), idType.get(), idGetter.get(), saveMethod);
    else throw
        new BaseException(
            new IncompleteRepositoryInformationMessage(
                repositoryType.getClassDescriptor(),
                entityType
                    .map(TirType::getClassDescriptor)
                    .orElse(null),
                idType
                    .map(TirType::getClassDescriptor)
                    .orElse(null),
                idGetter.map(BoundMethod::getExecutable).map(MethodDescriptor::of).orElse(null),
                saveMethod.map(BoundMethod::getExecutable).map(MethodDescriptor::of).orElse(null)));
  }

  /**
   * Returns the first candidate, in the key order of the sorted map, that resolves to a Method,
   * carries an Id annotation on itself or its linked field, and has a return type that fits
   * idType. Returns empty if no candidate passes.
   */
  private static Optional<BoundMethod> findIdGetter(
      final TirType entityType,
      final TirType idType,
      final ResolutionSettings settings,
      final MethodIndex methodIndex) {
    final String entityTypeName = entityType.getClassDescriptor().getQualifiedClassName();
    // Copying into a TreeMap orders the candidates by their name-and-descriptor keys, so the scan
    // order does not depend on the index's own map ordering; each value is the name of the field
    // the index links to that method.
    final Map<NameAndDescriptor, String> candidates =
        new TreeMap<>(methodIndex.getMethodNames(entityTypeName));
    for (final Map.Entry<NameAndDescriptor, String> candidate : candidates.entrySet()) {
      final MethodIdentifier method =
          candidate.getKey().toMethodIdentifier(entityTypeName);
      // Resolved through the settings into a reflective Executable; candidates that are not a
      // Method, such as constructors, are skipped.
      final Executable methodResolved = method.toExecutable(settings);
      if (methodResolved instanceof Method) {
        // The linked field must exist on the entity; if it is missing, requireNonNull throws a
        // NullPointerException instead of skipping the candidate.
        final Field field = Objects.requireNonNull(entityType.getField(candidate.getValue()));
        final Executable methodFinal = methodResolved;
        // Annotations from the method and from its field are pooled and compared by class name, so
        // either the javax or the jakarta Id annotation is recognised without that annotation
        // class having to be loadable here.
        final boolean rightAnnotations =
            Stream.concat(
                    Stream.of(methodResolved.getAnnotations()),
                    Stream.of(field.getAnnotations()))
                .map(Annotation::annotationType)
                .map(Class::getName)
                .anyMatch(
                    aClass ->
                        aClass.equals("javax.persistence.Id")
                            || aClass.equals("jakarta.persistence.Id"));
        if (rightAnnotations) {
          final Class<?> returnType = ((Method) methodResolved).getReturnType();

          // Primitive return types are boxed before the compatibility check, so a getter returning
          // long can match an id type of Long.
          final TirType returnTypeResolved =
              returnType.isPrimitive()
                  ? TirType.of(ReflectionUtils.box(returnType))
                  : TirType.of(returnType);

          // A candidate that has the Id annotation but an incompatible return type is passed over,
          // and the scan continues with the next key.
          if (returnTypeResolved.isCompatibleWith(idType))
            return Optional.of(
                BoundMethod.of(methodResolved, new TirType[0]));
        }
      }
    }
    return Optional.empty();
  }

  private RepositoryMetadata(
      final TirType repositoryType,
      final TirType entityType,
      final TirType idType,
      final BoundMethod idGetter,
      final Optional<BoundMethod> saveMethod) {
    this.repositoryType = repositoryType;
    this.entityType = entityType;
    this.idType = idType;
    this.idGetter = idGetter;
    this.saveMethod = saveMethod;
  }

  public final TirType getEntityType() {
    return entityType;
  }

  public final TirType getIdType() {
    return idType;
  }

  public final BoundMethod getIdGetter() {
    return idGetter;
  }

  public final Optional<BoundMethod> getSaveMethod() {
    return saveMethod;
  }
}
