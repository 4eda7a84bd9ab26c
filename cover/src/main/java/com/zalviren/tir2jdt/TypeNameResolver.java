/*
 * Turns class names, classes, member names and annotation values into JDT name and expression
 * nodes from one AST, and records the import declarations those names need. When an
 * ImportCollector is given, importedName registers each type with it and, if the collector's entry
 * for the simple name agrees on the package, adds an import and returns a simple name; otherwise
 * callers fall back to a fully qualified name. The import map and the member name cache are filled
 * as names are requested, so they reflect only names resolved so far.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.commons.reflect.types.CustomType;
import com.zalviren.cover.commons.reflect.typename.TypeName;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.types.model.kinds.NamedType;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Helps us convert TypeNames within `com.zalviren.tir.types.model.kinds` to a form
 * that can be inserted into our JDT AST.
 *
 * Also accumulates the set of imports that are required.
 */
public class TypeNameResolver {

  private static final Logger logger = LoggerFactory.getLogger(TypeNameResolver.class);

  /**
   * Factory for every node returned here, so those nodes can only be placed in trees of this same
   * AST.
   */
  private final AST ast;

  /**
   * Import declarations keyed by dotted type name; the LinkedHashMap keeps one per name, in the
   * order types were first imported.
   */
  private final Map<String, ImportDeclaration> imports = new LinkedHashMap<>();

  /**
   * When null, no imports are made and names outside java.lang, the current package and the
   * default package come out fully qualified.
   */
  @Nullable private final ImportCollector usedTypeNames;

  /**
   * Package of the unit being generated; its types need neither import nor qualification.
   */
  private final String currentPackage;

  /**
   * Qualified name lookup cache (qualifiedName -> QualifiedName), filled by
   * {@link #memberNameOf(String, String)} while used type names are tracked.
   * */
  private final Map<String, Name> qualifiedNameCache;

  /**
   * The cache map is held, not copied, so entries added by memberNameOf are visible to whoever
   * passed it in.
   */
  public TypeNameResolver(
      final AST ast,
      @Nullable final ImportCollector usedTypeNames,
      String currentPackage,
      Map<String, Name> qualifiedNameCache) {
    this.ast = ast;
    this.usedTypeNames = usedTypeNames;
    this.currentPackage = currentPackage;
    this.qualifiedNameCache = qualifiedNameCache;
  }

  public final boolean hasUsedTypeNames() {
    return usedTypeNames != null;
  }

  /**
   * Creates a name for the class, using an import if necessary.
   *
   * If you want this to be fully-qualified, for some reason, you can pass in null as `usedTypeNames`
   */
  @Nullable
  public final Name importedName(ClassName qualifiedName) {
    String packageName = ((TypeName) qualifiedName).getPackageName();
    final String className = qualifiedName.getClassName();

    // A custom type never takes the first branch's bare simple name, even when its package would
    // allow it.
    boolean matchCustomTypeMap =
        CustomType.CUSTOM_TYPES.stream()
            .anyMatch(
                t ->
                    ((TypeName) t).getPackageName().equals(packageName)
                        && ((TypeName) t).getTypeName().equals(className));
    // don't need to recreate imports for default package names
    if ((packageName.equals("java.lang")
            || packageName.equals(currentPackage)
            || packageName.isEmpty())
        && !matchCustomTypeMap) {
      return ast.newSimpleName(className);
    } else if (usedTypeNames == null) {
      // Without a collector the caller gets null and must qualify the name itself, as
      // qualifiedNameOf does.
      return null;
    }

    String qualifiedClassName = qualifiedName.getQualifiedClassName();
    usedTypeNames.addType(qualifiedClassName);

    ImportCollector.ImportEntry entry = usedTypeNames.entryFor(className);

    if (entry == null) {
      // This shouldn't happen...
      return null;
    } else if (entry.used) {
      // An entry marked used yields null, so the caller writes the full name instead of a simple
      // one.
      return null;
    } else {
      // If the collector assigned this simple name to another package, a warning is logged and
      // null sends the caller to a qualified name.
      if (!packageName.equals(entry.packageName)) {
        logger.warn(MessageFormat.format(
            "UsedTypeNames and TirToJavaVisitor disagree about types used? `{0}` != `{1}`",
            packageName, entry.packageName));
        return null;
      }

      String importName = packageName + "." + className;
      // Only the first request for a type creates its import declaration; later requests just
      // return a fresh simple name.
      if (!imports.containsKey(importName)) {
        ImportDeclaration importDeclaration = ast.newImportDeclaration();
        importDeclaration.setName(ast.newName(importName));
        imports.put(importName, importDeclaration);
      }
      return ast.newSimpleName(className);
    }
  }

  @Nullable
  private Name classNameFor(final Class<?> theClass) {
    assert !theClass.isArray() : "You cannot import array classes";

    // A member class is named through its enclosing class, e.g. Outer.Inner, and gets no import of
    // its own; the result is null whenever the enclosing class cannot be named.
    if (theClass.isMemberClass()) {
      final Name enclosingClassName = classNameFor(theClass.getEnclosingClass());
      if (enclosingClassName == null) {
        return null;
      }
      return ast.newQualifiedName(enclosingClassName, ast.newSimpleName(theClass.getSimpleName()));
    }

    // A class that extends Enum but is not itself an enum is the body class of an enum constant,
    // so its superclass, the declared enum type, is named instead.
    boolean isEnum = Enum.class.isAssignableFrom(theClass) && !theClass.isEnum();
    Class<?> finalClass = isEnum ? theClass.getSuperclass() : theClass;
    final String packageName = TypeNames.packageOf(finalClass);
    // Default-package classes cannot be imported, so a simple name is returned.
    if (packageName.isEmpty()) {
      return ast.newSimpleName(finalClass.getSimpleName());
    }
    final ClassName qualifiedName = new ClassName(packageName, finalClass.getSimpleName());
    return importedName(qualifiedName);
  }

  public final Map<String, ImportDeclaration> getImports() {
    return imports;
  }

  /**
   * Nested names are built from the outermost class inward, each level appended as a simple name;
   * a top-level class is imported when possible, otherwise written as its full dotted name.
   */
  public final Name qualifiedNameOf(ClassName qualifiedName) {
    ClassName enclosingClassName = qualifiedName.getEnclosingClassName();
    if (enclosingClassName != null) {
      final Name prefix = qualifiedNameOf(enclosingClassName);
      return ast.newQualifiedName(prefix, ast.newSimpleName(qualifiedName.getClassName()));
    }

    Name name = importedName(qualifiedName);
    if (name != null) {
      return name;
    }
    return ast.newName(qualifiedName.getQualifiedClassName());
  }

  public final Name nameOfClass(final Class<?> theClass) {
    Name name = classNameFor(theClass);
    if (name != null) {
      return name;
    }
    // Falls back to the canonical name, which writes member classes with dots, when no short name
    // could be made.
    return ast.newName(theClass.getCanonicalName());
  }

  public final Name nameOfTypeRef(final ClassType typeName) {
    return qualifiedNameOf(((NamedType) typeName).getQualifiedName());
  }

  @SuppressWarnings("unchecked")
  public final Expression annotationValueExpr(final AnnotationValue value) {
    if (value instanceof AnnotationValue.NullValue) {
      return ast.newNullLiteral();
    } else if (value instanceof AnnotationValue.ClassValue) {
      // A custom type keeps the type literal without an explicit type.
      final TypeLiteral typeLiteral = ast.newTypeLiteral();
      ClassName type = ((AnnotationValue.ClassValue) value).getValue();
      // Like importedName, this matches custom types on both package and simple name.
      // A match leaves the type literal with no type set.
      boolean isReplace =
          CustomType.CUSTOM_TYPES.stream()
              .anyMatch(
                  t ->
                      ((TypeName) t)
                              .getPackageName()
                              .equals(((TypeName) type).getPackageName())
                          && ((TypeName) t)
                              .getTypeName()
                              .equals(((TypeName) type).getTypeName()));
      if (!isReplace) {
        final Name name = qualifiedNameOf(type);
        typeLiteral.setType(ast.newSimpleType(name));
      }
      return typeLiteral;
    } else if (value instanceof AnnotationValue.ArrayValue) {
      final ArrayInitializer arrayInit = ast.newArrayInitializer();
      final List<AnnotationValue> elements =
          (List<AnnotationValue>) (List) ((AnnotationValue.ArrayValue) value).getValue();
      // Each element goes through this same method, so nested array values become nested
      // initializers.
      for (final AnnotationValue element : elements) {
        arrayInit.expressions().add(annotationValueExpr(element));
      }
      return arrayInit;
    } else if (value instanceof AnnotationValue.StringValue) {
      final StringLiteral str = ast.newStringLiteral();
      str.setLiteralValue(((AnnotationValue.StringValue) value).getValue());
      return str;
    } else if (value instanceof AnnotationValue.PrimitiveValue) {
      // Primitive values are rejected with a NullPointerException.
      throw null;
    } else if (value instanceof AnnotationValue.EnumValue) {
      final AnnotationValue.EnumValue e = (AnnotationValue.EnumValue) value;
      // An enum constant is written as its type name, imported when possible, followed by the
      // constant's simple name.
      final Name enumClass = qualifiedNameOf(e.getValue());
      final SimpleName entry = ast.newSimpleName(e.getConstantName());
      return ast.newQualifiedName(enumClass, entry);
    }
    throw new AssertionError(
        "Annotation parameter type not supported: " + value.getClass().getName());
  }

  /**
   * Builds both forms every time; className Foo and memberName BAR give key Foo.BAR. With a
   * collector the qualified form is cached under that key, first one kept, and the bare simple
   * name is returned; without one the qualified form is returned.
   */
  public final Name memberNameOf(final String className, final String memberName) {
    String key = className + '.' + memberName;
    SimpleName simpleName = ast.newSimpleName(memberName);
    final QualifiedName name = ast.newQualifiedName(ast.newName(className), simpleName);
    if (hasUsedTypeNames()) {
      if (!qualifiedNameCache.containsKey(key)) {
        qualifiedNameCache.put(key, name);
      }
      return simpleName;
    } else {
      return name;
    }
  }

  public final ASTNode markerAnnotationOf(final ClassName name) {
    // The annotation type goes through qualifiedNameOf, so it is imported when the collector
    // allows and fully qualified otherwise.
    final Name qualifiedName = qualifiedNameOf(name);
    final MarkerAnnotation markerAnnotation = ast.newMarkerAnnotation();
    markerAnnotation.setTypeName(qualifiedName);
    return markerAnnotation;
  }

}
