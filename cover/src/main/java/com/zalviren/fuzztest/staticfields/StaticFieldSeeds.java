/*
 * Supplies terms that read static fields of the class that owns the method in the value case. That
 * class is loaded by name, its non-private static fields whose type equals the requested type are
 * selected, and each field becomes a field-reference term. Offsets count down from the configured
 * offset, one per field, in the order ClassUtils.allFields lists them. A missing method
 * identifier, or a TypeResolutionException while resolving the owner or building a term, yields an
 * empty result.
 */
package com.zalviren.fuzztest.staticfields;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.commons.reflect.ClassUtils;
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
public class StaticFieldSeeds extends AbstractValueProvider<ContextView> {

  /**
   * Offset given to the first matching field; each later field gets one less.
   */
  private final int offset;

  public StaticFieldSeeds(final ClassLoaderTypes classLoaderTypes, int offset) {
    super(classLoaderTypes);
    this.offset = offset;
  }

  @Override
  protected final Class<?> getValueClass() {
    return ContextView.class;
  }

  private List<ObjectProviderResult> collectStaticFieldSeeds(
      final TypeRef type, final ContextView valueCase) {
    final List<ObjectProviderResult> staticFieldSeeds = new ArrayList<>();
    try {
      // The method identifier, when present, names the class whose static fields are searched.
      final Optional<MethodIdentifier> actualMethodClass =
          valueCase.getMethodIdentifier() != null
              ? Optional.of(valueCase.getMethodIdentifier()) : Optional.empty();
      final List<ObjectProviderResult> staticFieldSeedsFertilizers = actualMethodClass.isPresent()
              ? collectSeeds(type, actualMethodClass.get())
              : Collections.emptyList();
      // addAll runs only after collectSeeds returns, so a TypeResolutionException on any field
      // discards the seeds already built for earlier fields and leaves the result empty.
      staticFieldSeeds.addAll(staticFieldSeedsFertilizers);
    } catch (final TypeResolutionException e) {
      // could not extract type from input value case: ignore.
    }
    return staticFieldSeeds;
  }

  private List<ObjectProviderResult> collectSeeds(
      TypeRef seedType,
      MethodIdentifier actualMethodClass) throws TypeResolutionException {

    final List<ObjectProviderResult> staticFieldSeeds = new ArrayList<>();
        // The class is loaded through the provider's inherited types, by the class name of the
        // method identifier.
        final Class<?> ownerClass =
            this.types.loadClass(actualMethodClass.getClassName());
        final TypeRef ownerType = TypeFactory.ofClass(ownerClass);
        List<Field> staticFields = collectStaticFields(seedType, ownerClass);
        // The loop index shadows the offset field, and this.offset minus the index gives each
        // field its offset. For example, this.offset 5 with three fields yields 5, 4 and 3; more
        // fields than this.offset continue into negative values.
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
    final List<Field> staticFields =
            ClassUtils.allFields(ownerClass)
                .stream()
                .filter(method -> {
                  // Each candidate Field is kept only when it is static and not private.
                  return Modifier.isStatic(method.getModifiers())
                      && !Modifier.isPrivate(method.getModifiers());
                })
                .filter(
                    candidate -> {
                      try {
                        // The field's declared class is turned into a TypeRef and compared by
                        // equals with the requested type. A field whose type cannot be resolved is
                        // dropped instead of failing the whole search.
                        return TypeFactory.ofType((Type) candidate.getType()).equals(seedType);
                      } catch (TypeResolutionException e) {
                        // Filter out inaccessible fields
                        return false;
                      }
                    })
                .collect(Collectors.toList());

    return staticFields;
  }

  private ObjectProviderResult createFieldSupplierTerm(
      final TypeRef ownerType,
      final Field declaredField,
      final int fieldOffset) throws TypeResolutionException {
    // These checks run only when assertions are enabled; the field must be among the owner's
    // fields and must be static, which collectStaticFields already ensures for its own output.
    assert (ClassUtils.allFields(ownerType.toClass())
        .contains(declaredField))
        : String.format(
        "The field %s should be declared in class %s",
        declaredField.getName(),
        ownerType.toClass().getName());
    assert (Modifier.isStatic(declaredField.getModifiers()))
        : String.format("The field %s should be static", declaredField.getName());

    // A new injector is created for each field term, built on the same types as this provider.
    final TermInjector injector = TermInjector.create(this.types);

    // The term is built from a field reference on ownerType by field name and paired with
    // fieldOffset and this provider.
    return new ObjectProviderResult(
        injector.toTerm(
              injector.fieldReference(
                  ownerType,
                  declaredField.getName(),
                  true)),
        fieldOffset,
        this);
  }

  @Override
  protected final List<ObjectProviderResult> generateValues(
      Term type,
      ContextView valueCase) {
    // type is passed straight on as the TypeRef compared against each field type.
    return collectStaticFieldSeeds(type, valueCase);
  }
}
