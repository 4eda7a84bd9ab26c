package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/** Type terms as reflected types, such as a {@link ParameterizedType} for {@code List<Foo>}. */
final class ReflectTypes {

  private ReflectTypes() {}

  static Type toReflectType(final Term term) {
    return term.accept(new Term.TypeTermVisitor<Type>() {
      @Override
      public Type visitClassTypeTerm(final ClassTypeTerm type) {
        final Term[] arguments = type.getTypeArguments();
        if (arguments.length == 0) {
          return type.getTypeClass();
        }
        final Type owner = type.getEnclosingType() == null ? type.getTypeClass().getDeclaringClass()
            : toReflectType(type.getEnclosingType());
        return new Parameterized(type.getTypeClass(), owner,
            Arrays.stream(arguments).map(ReflectTypes::toReflectType).toArray(Type[]::new));
      }

      @Override
      public Type visitArrayTypeTerm(final ArrayTypeTerm type) {
        final Type component = toReflectType(type.getComponentType());
        if (component instanceof Class) {
          return Array.newInstance((Class<?>) component, 0).getClass();
        }
        return new GenericArrayType() {
          @Override
          public Type getGenericComponentType() {
            return component;
          }

          @Override
          public boolean equals(final Object other) {
            return other instanceof GenericArrayType
                && Objects.equals(component, ((GenericArrayType) other).getGenericComponentType());
          }

          @Override
          public int hashCode() {
            return Objects.hashCode(component);
          }

          @Override
          public String toString() {
            return component.getTypeName() + "[]";
          }
        };
      }

      @Override
      public Type visitVariableTypeTerm(final VariableTypeTerm type) {
        return type.getVariable();
      }

      @Override
      public Type visitWildcardTypeTerm(final WildcardTypeTerm type) {
        final Type[] upper = type.getUpperBounds().isEmpty() ? new Type[] {Object.class}
            : type.getUpperBounds().stream().map(ReflectTypes::toReflectType).toArray(Type[]::new);
        final Type[] lower = type.getLowerBound().map(bound -> new Type[] {toReflectType(bound)})
            .orElse(new Type[0]);
        return new WildcardType() {
          @Override
          public Type[] getUpperBounds() {
            return upper.clone();
          }

          @Override
          public Type[] getLowerBounds() {
            return lower.clone();
          }

          @Override
          public boolean equals(final Object other) {
            return other instanceof WildcardType
                && Arrays.equals(upper, ((WildcardType) other).getUpperBounds())
                && Arrays.equals(lower, ((WildcardType) other).getLowerBounds());
          }

          @Override
          public int hashCode() {
            return Arrays.hashCode(upper) ^ Arrays.hashCode(lower);
          }
        };
      }

      @Override
      public Type visitRawTypeTerm(final RawTypeTerm type) {
        return type.findClass().orElse(Object.class);
      }
    });
  }

  /** A generic class with type arguments, equal to the JDK's own parameterized types. */
  private static final class Parameterized implements ParameterizedType {

    private final Class<?> raw;
    private final Type owner;
    private final Type[] arguments;

    Parameterized(final Class<?> raw, final Type owner, final Type[] arguments) {
      this.raw = raw;
      this.owner = owner;
      this.arguments = arguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
      return arguments.clone();
    }

    @Override
    public Type getRawType() {
      return raw;
    }

    @Override
    public Type getOwnerType() {
      return owner;
    }

    @Override
    public boolean equals(final Object other) {
      if (!(other instanceof ParameterizedType)) {
        return false;
      }
      final ParameterizedType that = (ParameterizedType) other;
      return raw.equals(that.getRawType()) && Objects.equals(owner, that.getOwnerType())
          && Arrays.equals(arguments, that.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(arguments) ^ Objects.hashCode(owner) ^ raw.hashCode();
    }

    @Override
    public String toString() {
      return raw.getTypeName() + Arrays.stream(arguments).map(Type::getTypeName)
          .collect(Collectors.joining(", ", "<", ">"));
    }
  }
}
