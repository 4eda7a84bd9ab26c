/*
 * Builds one stub compilation unit for an outermost class. The constructor sets the package and
 * declares the class, addNestedClass places nested declarations under their enclosing type, and
 * addMethod inserts method declarations into the type that declares them. Each declaration is
 * taken from the SourceCodeIndex when one is given and it finds the element; otherwise it is built
 * from the class or method modifiers and the method descriptor. Nested classes and methods need
 * their enclosing or declaring type to be added first.
 */
package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.combiner.parser.JavaSourceParser;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.remote_ai.client.SourceCodeIndex;
import com.zalviren.cover.remote_ai.client.rewrite.SourceRewriter;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * A builder that is used to construct stub source code for a given class and relevant classes found
 * in existing source code.
 * <p>
 * NOTE: This class is not thread safe, should only be used to construct a single stub.
 **/
public class StubClassBuilder {
  private final boolean isTarget;
  private final ClassRepository accessRules;
  @Nullable
  private final SourceCodeIndex declarationSource;
  /**
   * Parsed from empty source, so it starts with no package and no types. Its AST is handed to the
   * source index and used for the built nodes, since JDT only lets a node join a tree created by
   * the same AST.
   */
  final CompilationUnit unit = new JavaSourceParser().parse(8, "", CompilationUnit.class);

  public StubClassBuilder(ClassName classId, boolean isTarget, ClassRepository accessRules, @Nullable SourceCodeIndex declarationSource) {
    this.isTarget = isTarget;
    this.accessRules = accessRules;
    this.declarationSource = declarationSource;

    // The default package has an empty name and gets no package declaration.
    if (!classId.getPackageName().isEmpty()) {
      SourceRewriter.ensurePackage(unit, classId.getPackageName());
    }
    AbstractTypeDeclaration typeDeclaration = createTypeDeclaration(classId);
    unit.types().add(typeDeclaration);
  }

  public final void addNestedClass(ClassName classId) {
    // Top-level classes are skipped, since the constructor already declared the outermost class.
    if (classId.getEnclosingClassName() == null) {
      return;
    }
    Optional<AbstractTypeDeclaration> parent =
        AstUtils.findTypeDeclaration(unit, classId.getEnclosingClassName());
    // The enclosing type must already be in the unit; with assertions disabled, a missing parent
    // fails at parent.get() with NoSuchElementException.
    assert parent.isPresent() : "class declaration expected: " + classId;
    AbstractTypeDeclaration nestedDeclaration = createTypeDeclaration(classId);
    parent.get()
        .bodyDeclarations()
        .add(nestedDeclaration);
  }

  /**
   * Add a method to the stub class.
   *
   * @param methodId       the id of the method to add.
   * @param isRedefinition not used when building the declaration.
   */
  public final void addMethod(MethodIdentifier methodId, boolean isRedefinition) {
    Optional<AbstractTypeDeclaration> type =
        AstUtils.findTypeDeclaration(unit, ClassName.ofString(methodId.getClassName()));
    assert type.isPresent() : "class declaration expected: " + methodId.getClassName();
    // A declaration from source wins over a built one, and the cast below needs the index to
    // return a MethodDeclaration.
    Optional<?> declaration =
        declarationSource == null ? Optional.empty()
                                  : declarationSource.findMethodDeclaration(
                                      unit.getAST(), methodId, false, isTarget);
    MethodDeclaration method = declaration.isPresent()
        ? (MethodDeclaration) declaration.get()
        : methodDeclaration(unit.getAST(), accessRules.getMethodModifiers(methodId), methodId);
    // Insert before the first nested type declaration
    int index = 0;
    // Counts the leading non-type members. For example, a body of [field, method, Nested] gives
    // index 2, so the new method lands before Nested; with no nested types it is appended at the
    // end.
    for (Object bodyDeclaration : type.get().bodyDeclarations()) {
      if (bodyDeclaration instanceof AbstractTypeDeclaration) {
        break;
      }
      index++;
    }
    type.get().bodyDeclarations().add(index, method);
  }

  // Builds a bodyless declaration from the method's descriptor; all parameters are named "x".
  private static MethodDeclaration methodDeclaration(AST ast, int modifiers, MethodIdentifier methodId) {
    Method method = new Method(methodId.getMethodName(), methodId.getDescriptor());
    MethodDeclaration declaration = ast.newMethodDeclaration();
    // A constructor's descriptor name is "<init>", which is not a legal Java name, so the simple
    // class name is used instead.
    if (methodId.isConstructor()) {
      declaration.setName(ast.newSimpleName(methodId.getSimpleClassName()));
    } else {
      declaration.setName(ast.newSimpleName(methodId.getMethodName()));
    }
    declaration.setConstructor(methodId.isConstructor());
    AstUtils.addModifiers(ast, declaration.modifiers(), modifiers);
    Stream.of(method.getArgumentTypes()).forEach(type -> {
      SingleVariableDeclaration parameter = ast.newSingleVariableDeclaration();
      parameter.setType(AstUtils.toAstType(ast, type));
      parameter.setName(ast.newSimpleName("x"));
      declaration.parameters().add(parameter);
    });
    if (!methodId.isConstructor() && !Type.VOID_TYPE.equals(method.getReturnType())) {
      declaration.setReturnType2(AstUtils.toAstType(ast, method.getReturnType()));
    }
    return declaration;
  }

  private AbstractTypeDeclaration createTypeDeclaration(ClassName classId) {
    AST ast = unit.getAST();
    Optional<?> type =
        declarationSource == null ? Optional.empty()
                                  : declarationSource.findTypeDeclaration(ast, classId, isTarget);
    // A declaration from source is returned as is, without applying the class modifiers below.
    if (type.isPresent()) {
      return (AbstractTypeDeclaration) type.get();
    }
    TypeDeclaration typeDeclaration = ast.newTypeDeclaration();
    // The class modifiers decide the interface flag and are also added as source modifiers.
    int modifiers = accessRules.getClassModifiers(classId.getBinaryClassName());
    // Enums and annotations still become plain TypeDeclarations.
    boolean isInterface = (modifiers & Modifier.INTERFACE) != 0;
    typeDeclaration.setInterface(isInterface);
    AstUtils.addModifiers(ast, typeDeclaration.modifiers(), modifiers);
    typeDeclaration.setName(ast.newSimpleName(classId.getClassName()));
    return typeDeclaration;
  }
}
