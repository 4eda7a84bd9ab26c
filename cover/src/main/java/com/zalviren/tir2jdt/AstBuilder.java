package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.WildcardType;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.types.model.jvm.ClassTypeModel;
import com.zalviren.tir.types.model.jvm.MethodModel;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.g.c.a.WildcardModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.lang.model.SourceVersion;

import org.apache.commons.lang3.ClassUtils;

/**
 * Provides assistance for generating AST nodes.
 */
public class AstBuilder {
  private final AST ast;
  private final TypeNameResolver nameBuilder;
  private final AstNodeFactory castBuilder;

  public AstBuilder(AST ast, TypeNameResolver nameBuilder, AstNodeFactory castBuilder) {
    this.ast = ast;
    this.nameBuilder = nameBuilder;
    this.castBuilder = castBuilder;
  }

  /**
   * Creates a private field with the given name and type. The modifiers do not indicate 'static'
   * nor 'final', and the initialiser is empty.
   *
   * <p>Note that the name must not be a Java reserved word.
   *
   * @param name the field name
   * @param type the field type
   * @return the required field declaration
   */
  public final FieldDeclaration createPrivateField(TypeModel type, String name) {
    assert !SourceVersion.isKeyword(name) : "Field name " + name + " should not be reserved Java word";
    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(ast.newSimpleName(name));
    FieldDeclaration field = ast.newFieldDeclaration(fragment);
    Type fieldType = createType(type, TypeMode.USE_FULL_GENERIC_TYPE);
    field.setType(fieldType);
    field.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
    return field;
  }

  /**
   * Creates a private field with the given name and type, and applies the specified annotation. The
   * modifiers do not indicate 'static' nor 'final', and the initialiser is empty.
   *
   * @param name the field name
   * @param type the field type
   * @param annotation the annotation to apply
   * @return the required field declaration
   */
  public final FieldDeclaration createAnnotatedField(
      TypeModel type, String name, ClassName annotation) {
    FieldDeclaration decl = createPrivateField(type, name);
    addAnnotation(annotation, decl);
    return decl;
  }

  /**
   * Creates a mocked field honouring the specified annotation type. The appropriate annotation is
   * applied, e.g. {@code @Mock} and the modifiers do not indicate 'static' nor 'final'.
   *
   * @param name the field name
   * @return the required field declaration
   */
  public final FieldDeclaration createMockField(
      TypeModel type, String name, ClassName annotation) {
    // Unlike createPrivateField, no access modifier is added and the name is not checked against
    // reserved words.
    VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
    fragment.setName(ast.newSimpleName(name));
    FieldDeclaration field = ast.newFieldDeclaration(fragment);
    addAnnotation(annotation, field);
    field.setType(createType(type, TypeMode.USE_FULL_GENERIC_TYPE));
    MethodInvocation mockJdtExpr = ast.newMethodInvocation();
    mockJdtExpr.setExpression(
        nameBuilder.qualifiedNameOf(
            new ClassName("org.mockito", "Mockito")));
    mockJdtExpr.setName(ast.newSimpleName("mock"));
    TypeLiteral literal = createTypeLiteral(type, true);
    mockJdtExpr.arguments().addAll(Collections.singletonList(literal));
    fragment.setInitializer(mockJdtExpr);
    return field;
  }

  public enum TypeMode {
    USE_FULL_GENERIC_TYPE,
    USE_DIAMOND_OPERATOR,
    USE_RAW_TYPE
  }

  /**
   * Creates a type for {@code type}, recursively, so that its generic type arguments are
   * likewise converted to type code that represents the entirety of the type.
   *
   * @param type the Type Intermediate Representation Type model for the required type. Wildcards
   *     are even handled.
   * @param mode the manner in which type arguments are to be handled.
   * @return the JDT type.
   */
  public final Type createType(TypeModel type, TypeMode mode) {
    // Primitives return early, so the parameterisation and wildcard steps below only ever see
    // reference types.
    if (type.isPrimitive()) {
      return ast.newPrimitiveType(PrimitiveType.toCode(type.toString()));
    }
    // Arrays are built from the innermost element type plus a dimension count, e.g. a
    // two-dimensional array of List<String> becomes one ArrayType with 2 dimensions, and the
    // element keeps the same mode.
    if (type.isArray()) {
      return ast.newArrayType(
          createType(TypeNames.baseElementType(type), mode),
          TypeNames.dimensionCount(type).intValue());
    }
    Type jdtType;
    if (type instanceof WildcardModel) {
      // A wildcard's type is its bound's, which the wildcard step below wraps; a bare ? has none.
      List<TypeModel> bounds = ((WildcardModel) type).bounds();
      jdtType = bounds.isEmpty() ? null : createType(bounds.get(0), mode);
    } else if (TypeNames.isQualified(type)) {
      // The qualifier is converted with the same mode, so in raw mode an enclosing generic type is
      // also emitted raw.
      Type qualifier = createType(TypeNames.qualifierOf(type), mode);
      String simpleName = TypeNames.simpleNameOf(type);
      jdtType = ast.newQualifiedType(qualifier, ast.newSimpleName(simpleName));
    } else {
      jdtType = ast.newSimpleType(nameBuilder.nameOfClass(TypeNames.asClassType(type).getType()));
    }
    // Raw mode skips parameterisation altogether; diamond mode creates the parameterized node but
    // leaves its argument list empty, which prints as <>.
    if (type.isParameterized() && mode != TypeMode.USE_RAW_TYPE) {
      ParameterizedType jdtParamType = ast.newParameterizedType(jdtType);
      if (mode == TypeMode.USE_FULL_GENERIC_TYPE) {
        // Type arguments are always converted in full, whatever mode the outer type uses.
        for (TypeModel param : type.typeArguments()) {
          if (!param.isPrimitive()) {
            jdtParamType.typeArguments().add(createGenericType(param));
          } else {
            throw new RuntimeException("Type arguments must not be primitives");
          }
        }
      }
      jdtType = jdtParamType;
    }
    // A wildcard wraps the type already built for it; with no extends bound and only unbounded
    // bounds it stays a bare ?.
    if (type instanceof WildcardModel) {
      WildcardType wildcardType = ast.newWildcardType();
      WildcardModel wildcardTypeModel = (WildcardModel) type;
      if (wildcardTypeModel.extendsBound().isPresent()
          || !wildcardTypeModel.bounds().stream().allMatch(TypeNames.UNBOUNDED::equals)) {
        wildcardType.setBound(jdtType, wildcardTypeModel.extendsBound().isPresent());
      }
      jdtType = wildcardType;
    }
    return jdtType;
  }

  /**
   * Gets the JDT node for the given type, with its type arguments fully represented.
   *
   * @param type the type for which a JDT node is required
   * @return the node
   */
  public Type createGenericType(TypeModel type) {
    return createType(type, TypeMode.USE_FULL_GENERIC_TYPE);
  }

  /**
   * Creates a type literal for {@code type}, recursively, having done the same for generic
   * types.
   *
   * @param type the type for which a node is required.
   * @param rawType whether to use raw as opposed to fully parameterized type.
   * @return the node
   */
  public final TypeLiteral createTypeLiteral(TypeModel type, boolean rawType) {
    TypeLiteral literal = ast.newTypeLiteral();
    literal.setType(createType(type, rawType ? TypeMode.USE_RAW_TYPE : TypeMode.USE_FULL_GENERIC_TYPE));
    return literal;
  }

  public final ArrayCreation createArrayCreation(TypeModel typeToBuild) {
    // The element type is raw because Java does not allow creating an array of a parameterized
    // type. Dimensions and initializer are left for the caller to supply.
    Type elementType = createType(TypeNames.baseElementType(typeToBuild), TypeMode.USE_RAW_TYPE);
    ArrayType arrayType =
        ast.newArrayType(elementType, TypeNames.dimensionCount(typeToBuild).intValue());
    ArrayCreation creation = ast.newArrayCreation();
    creation.setType(arrayType);
    return creation;
  }

  /**
   * Only the first args.length formals are compared, so the method must have at least that many
   * parameters. A null argument type stands for a null value, which fits any reference formal.
   */
  private static boolean argsMatchFormals(MethodModel typeModel, TypeModel[] args) {
    TypeRef[] paramTypes = typeModel.signature().parameterRefs();
    for (int i = 0; i < args.length; i++) {
      TypeModel formal = TypeModel.of(paramTypes[i]);
      TypeModel arg = args[i];

      // A null argument type cannot match a primitive formal parameter
      if (arg == null) {
        if (formal.isPrimitive()) {
          return false;
        }
      } else if (!TypeNames.isCompatible(arg, formal)) {
        return false;
      }
    }
    return true;
  }

  private static String joinTypes(TypeModel[] types) {
    // Null entries print as "null" and types are joined with no separator; this text is only used
    // in the assertion message.
    return Arrays.asList(types).stream().map(Objects::toString).collect(Collectors.joining());
  }

  /**
   * Walks up from {@code cls} through its superclasses (and interfaces, when either of the other
   * classes is an interface) and tells whether {@code query} is reached before {@code other}.
   */
  private static boolean reachesSupertype(Class cls, Class query, Class other) {
    while (!cls.equals(query)) {
      if (cls.equals(other)) {
        return false;
      }

      // Interfaces are searched only when one of the targets is an interface, because the
      // superclass chain alone never reaches one.
      if (query.isInterface() || other.isInterface()) {
        for (Class intf : cls.getInterfaces()) {
          if (reachesSupertype(intf, query, other)) {
            return true;
          }
        }
      }
      cls = cls.getSuperclass();
      // Interfaces and Object have no superclass, so the walk ends without reaching either target.
      if (cls == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true when the argument already selects the method over the other overload at this
   * position, so no cast is needed; a null argument type always yields false.
   */
  private static boolean isAssignableParam(
      TypeModel argType, TypeModel formalParamType, TypeModel actualParamType) {
    while (true) {
      if (argType == null) {
        return false;
      }
      if (argType.equals(formalParamType)) {
        return true;
      }
      if (formalParamType.isPrimitive()) {
        // Against a reference overload, only a primitive argument settles on the primitive formal;
        // against another primitive, the formal wins only if it widens to the other type.
        if (!actualParamType.isPrimitive()) {
          return argType.isPrimitive();
        }
        assert formalParamType instanceof ClassTypeModel
            : "primitive type targetParamType is not a class: " + formalParamType;
        assert actualParamType instanceof ClassTypeModel
            : "primitive type otherParamType is not a class: " + actualParamType;
        return ClassUtils.isAssignable(
            ((ClassTypeModel) formalParamType).getType(),
            ((ClassTypeModel) actualParamType).getType());
      } else if (formalParamType.isArray()) {
        assert argType.isArray() : "Types inconsistent, argument type not an array";
        // Arrays are compared by stepping into component types together; an overload taking a
        // non-array at this position needs no cast.
        if (actualParamType.isArray()) {
          argType = TypeNames.componentType(argType);
          formalParamType = TypeNames.componentType(formalParamType);
          actualParamType = TypeNames.componentType(actualParamType);
        } else {
          return true;
        }
      } else {
        final TypeModel finalActual = actualParamType;
        final TypeModel finalParam = formalParamType;
        // From each of the argument's classes, the walk checks whether the other overload's
        // parameter type is reached before this method's formal; any such hit means a cast is
        // needed.
        return !argType.anyClassMatches(
            (Class cls) ->
                finalActual.anyClassMatches(
                    (Class other) ->
                        finalParam.anyClassMatches((Class query) -> reachesSupertype(cls, other, query))));
      }
    }
  }

  /**
   * Checks, for each argument, whether the other applicable overloads of the method make the
   * argument ambiguous. For each ambiguous argument, the formal parameter type is passed to
   * {@code consumer} and stored in {@code argTypes}.
   *
   * @param argTypes The types of the method arguments in the recorded invocation
   * @param typeModel The method being invoked
   * @param targetType The type used to look up the method's overloads
   * @param consumer receives the index and formal type of each ambiguous argument
   */
  public static void resolveArgTypes(
      TypeModel[] argTypes,
      MethodModel typeModel,
      @Nullable TypeModel targetType,
      BiConsumer<Integer, TypeModel> consumer) {
    List<MethodModel> possibleMethods =
        findApplicableMethods(argTypes, typeModel, targetType, true);
    // No applicable overloads means nothing can be ambiguous, so argTypes and the consumer are
    // left untouched.
    if (possibleMethods.isEmpty()) {
      return;
    }
    assert argsMatchFormals(typeModel, argTypes)
        : "Calling "
            + typeModel.name()
            + ", actual arg types ["
            + joinTypes(argTypes)
            + "] don't match formal parameters ["
            + joinTypes(typeModel.formalParameters())
            + "]";
    TypeRef[] formalTypes = typeModel.signature().parameterRefs();
    for (int i = 0; i < argTypes.length; i++) {
      final int index = i;
      boolean ambiguous =
          possibleMethods
              .stream()
              .map(e -> e.signature().parameterRefs()[index])
              .anyMatch(
                  e -> {
                    // Overloads with the same parameter type here cannot make this argument
                    // ambiguous.
                    if (!Objects.equals(formalTypes[index], e)) {
                      TypeModel arg = argTypes[index], param = TypeModel.of(formalTypes[index]);
                      return !isAssignableParam(arg, param, TypeModel.of(e));
                    }
                    return false;
                  });

      if (ambiguous) {
        TypeRef formalType = typeModel.signature().parameterRefs()[index];
        consumer.accept(index, TypeModel.of(formalType));
        // The caller's array is updated in place so it reflects the cast type.
        argTypes[index] = TypeModel.of(formalType);
        // Once this argument is cast, only overloads with the same formal at this index stay
        // candidates, so later arguments are tested against fewer overloads; arguments are
        // therefore resolved left to right.
        possibleMethods.removeIf(e -> !e.formalParameters()[index].equals(TypeModel.of(formalType)));
      }
    }
  }

  public static List<MethodModel> findApplicableMethods(
      TypeModel[] argTypes,
      MethodModel typeModel,
      @Nullable TypeModel targetType,
      boolean checkArgs) {
    return typeModel
        .signature()
        .overloadsFor(targetType != null ? targetType.toTypeRef() : null, checkArgs)
        .map(MethodModel::of)
        .filter(
            e -> {
              if (checkArgs && !argsMatchFormals(e, argTypes)) {
                return false;
              }
              return true;
            })
        .collect(Collectors.toList());
  }

  /**
   * The arguments list must be indexed like argTypes, since entries are replaced by position.
   */
  public final void castArguments(
      List arguments,
      TypeModel[] argTypes,
      MethodModel typeModel,
      boolean isVarargs,
      @Nullable TypeModel targetType) {
    resolveArgTypes(
        argTypes,
        typeModel,
        targetType,
        (index, type) ->
            arguments.set(
                index,
                castToType(
                    (Expression) arguments.get(index),
                    isVarargs && index == argTypes.length - 1
                        ? TypeNames.componentType(type)
                        : type)));
  }

  public final CastExpression castToType(Expression arg, TypeModel targetType) {
    return castBuilder.castTo(arg, createGenericType(targetType));
  }

  /**
   * Creates a new {@code NormalAnnotation} of type {@code typeName}.
   *
   * @param typeName the type of annotation to be created, e.g. @Mock
   * @return the new annotation
   */
  public final NormalAnnotation createAnnotation(ClassName typeName) {
    // The annotation starts with no member values; add them with addMemberValue.
    NormalAnnotation annotation = ast.newNormalAnnotation();
    annotation.setTypeName(nameBuilder.qualifiedNameOf(typeName));
    return annotation;
  }

  /**
   * Adds a marker annotation of type {@code typeName} as the first modifier of
   * {@code declaration}.
   *
   * @param typeName the name of the annotation, e.g. @Mock
   * @param declaration the field to be annotated
   */
  public final void addAnnotation(ClassName typeName, FieldDeclaration declaration) {
    ASTNode annotation = nameBuilder.markerAnnotationOf(typeName);
    // Inserting at index 0 places the annotation before any existing modifiers, e.g. @Mock private
    // Foo foo.
    declaration.modifiers().add(0, annotation);
  }

  /**
   * Creates a new {@code MemberValuePair} in the (normal) {@code annotation}, with the key {@code
   * name} and value given from {@code value} and adds it to the terminal position of the annotation
   * parameters.
   *
   * @param annotation the annotation to be updated
   * @param name the key name in the pair
   * @param value the value in the pair
   */
  public final void addMemberValue(NormalAnnotation annotation, String name, AnnotationValue value) {
    MemberValuePair pair = ast.newMemberValuePair();
    pair.setName(ast.newSimpleName(name));
    pair.setValue(nameBuilder.annotationValueExpr(value));
    // Pairs are appended, so they print in the order this method is called.
    annotation.values().add(pair);
  }
}
