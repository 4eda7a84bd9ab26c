package com.zalviren.fuzztest.staticfields;

import com.zalviren.cover.commons.reflect.ClassDescriptor;
import com.zalviren.cover.commons.reflect.Reflection;
import com.zalviren.cover.seeds.SeedProvider;
import com.zalviren.cover.seeds.SeedTerm;
import com.zalviren.cover.seeds.fields.StaticFieldValueCase;
import com.zalviren.tir.TermInjector;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.model.type.ref.TypeResolutionException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Creates terms referencing the non-private static fields of the value case's class
 * whose type equals the requested type.
 */
public class StaticFieldSeeds extends SeedProvider<StaticFieldValueCase> {

  /**
   * Offset given to the first matching field. Each later field gets one less, e.g. offset 5 with
   * three fields gives 5, 4, 3.
   */
  private final int offset;

  public StaticFieldSeeds(final ClassLoaderTypes classLoaderTypes, int offset) {
    super(classLoaderTypes);
    this.offset = offset;
  }

  @Override
  protected final Class<?> getValueClass() {
    return StaticFieldValueCase.class;
  }

  private List<SeedTerm> collectStaticFieldSeeds(
      final TypeRef type, final StaticFieldValueCase valueCase) {
    final List<SeedTerm> staticFieldSeeds = new ArrayList<>();
    // A TypeResolutionException while loading the owner or building any term discards every seed
    // for this call. Nothing is added until collectSeeds returns.
    try {
      // A value case without a method class yields no seeds.
      final Optional<ClassDescriptor> actualMethodClass =
          valueCase.getMethodClass() != null
              ? Optional.of(valueCase.getMethodClass()) : Optional.empty();
      final List<SeedTerm> staticFieldSeedsFertilizers = actualMethodClass.isPresent()
              ? collectSeeds(type, actualMethodClass.get())
              : Collections.emptyList();
      staticFieldSeeds.addAll(staticFieldSeedsFertilizers);
    } catch (final TypeResolutionException e) {
      // could not extract type from input value case: ignore.
    }
    return staticFieldSeeds;
  }

  private List<SeedTerm> collectSeeds(
      TypeRef seedType,
      ClassDescriptor actualMethodClass) throws TypeResolutionException {

    final List<SeedTerm> staticFieldSeeds = new ArrayList<>();
        final Class<?> ownerClass =
            this.classLoaderTypes.loadClass(actualMethodClass.getBinaryClassName());
        final TypeRef ownerType = TypeFactory.ofClass(ownerClass);
        List<Field> staticFields = collectStaticFields(seedType, ownerClass);
        // The loop index shadows the field, so this.offset is the base and the index is subtracted
        // from it.
        for (int offset = 0; offset < staticFields.size(); offset++) {
          staticFieldSeeds.add(
              createFieldSupplierTerm(
                  ownerType,
                  staticFields.get(offset),
                  this.offset - offset
              )
          );
        }
    return staticFieldSeeds;
  }

  private List<Field> collectStaticFields(
      TypeRef seedType,
      Class<?> ownerClass) {
    // Only static, non-private fields whose resolved type equals the requested type exactly are
    // kept. Order follows Reflection.allFields.
    final List<Field> staticFields =
        (List<Field>)
            Reflection.allFields(ownerClass)
                .stream()
                .filter(method -> {
                  return Modifier.isStatic(method.getModifiers())
                      && !Modifier.isPrivate(method.getModifiers());
                })
                .filter(
                    candidate -> {
                      try {
                        // A field whose type cannot be resolved is skipped rather than aborting
                        // the whole collection.
                        return TypeFactory.ofType((Type) candidate.getType()).equals(seedType);
                      } catch (TypeResolutionException e) {
                        // Filter out inaccessible fields
                        return false;
                      }
                    })
                .collect(Collectors.toList());

    return staticFields;
  }

  private SeedTerm createFieldSupplierTerm(
      final TypeRef ownerType,
      final Field declaredField,
      final int fieldOffset) throws TypeResolutionException {
    // These checks run only when assertions are enabled.
    assert (Reflection.allFields(ownerType.toClass())
        .contains(declaredField))
        : String.format(
        "The field %s should be declared in class %s",
        declaredField.getName(),
        ownerType.toClass().getName());
    assert (Modifier.isStatic(declaredField.getModifiers()))
        : String.format("The field %s should be static", declaredField.getName());

    // A new injector is created for every field term.
    final TermInjector injector = TermInjector.create(this.classLoaderTypes);

    return new SeedTerm(
        injector.toTerm(
              injector.fieldReference(
                  ownerType,
                  declaredField.getName(),
                  true)),
        fieldOffset,
        this);
  }

  @Override
  protected final List<SeedTerm> generateValues(
      TypeRef type,
      StaticFieldValueCase valueCase) {
    return collectStaticFieldSeeds(type, valueCase);
  }
}
