/*
 * Private static helpers over shaded JavaParser nodes: they cast annotation children, read
 * single-member annotation values as class or string literals, stream a type's methods and fields,
 * and pull names or printed text out of map entries. The entries hold method, field or import
 * declarations. The only shared state is two static fields, a default printer configuration and a
 * NameTransform. printedField runs field text through both, so each call reads the current
 * configuration and no call order is needed.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.naming.NameTransform;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.shaded.com.github.javaparser.ast.ImportDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.VariableDeclarator;
import com.zalviren.shaded.com.github.javaparser.ast.comments.BlockComment;
import com.zalviren.shaded.com.github.javaparser.ast.expr.ClassExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MemberValuePair;
import com.zalviren.shaded.com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class AstUtils {

  // Values built during class initialisation whose results are not kept.
  static {
    String[] emptyNames = new String[0];
    // The third argument is a JVM method descriptor; "()V" means no parameters and a void return.
    new MethodGroup(MethodIdentifier.of("CUT", "test", "()V"));
    Collections.unmodifiableList(
        Arrays.asList("org.junit.Test", "org.junit.jupiter.api.Test", "org.testng.annotations.Test"));
  }

  /**
   * Not final, unlike formatter; printedField reads whatever instance this field holds at call
   * time.
   */
  private static DefaultPrinterConfiguration printerConfiguration = new DefaultPrinterConfiguration();
  private static final NameTransform formatter = new NameTransform();

  /**
   * Unchecked cast: a child of any other node kind fails with ClassCastException.
   */
  private static MemberValuePair asMemberValuePair(Node node) {
    return (MemberValuePair) node;
  }

  private static Stream<Node> childNodes(NormalAnnotationExpr expr) {
    return expr.getChildNodes().stream();
  }

  /**
   * The explicit cast runs first, so a node that is not a BlockComment fails before asBlockComment
   * is reached.
   */
  private static String blockCommentContent(Node node) {
    return ((BlockComment) node).asBlockComment().getContent();
  }

  private static Stream<Node> annotationChildren(NormalAnnotationExpr expr) {
    return expr.getChildNodes().stream();
  }

  /**
   * Fails unless the single member value is a class literal such as Foo.class.
   */
  private static ClassExpr classValue(SingleMemberAnnotationExpr expr) {
    return expr.getMemberValue().asClassExpr();
  }

  /**
   * Fails unless the member value is a string literal; asString returns its text without the
   * quotes.
   */
  private static String stringValue(SingleMemberAnnotationExpr expr) {
    return expr.getMemberValue().asStringLiteralExpr().asString();
  }

  /**
   * resolve() needs a symbol resolver attached to the enclosing unit; the result includes the
   * declaring type, e.g. a.b.Foo.bar.
   */
  private static String qualifiedName(MethodDeclaration declaration) {
    return declaration.resolve().getQualifiedName();
  }

  private static Stream<MethodDeclaration> methods(TypeDeclaration<?> declaration) {
    return declaration.getMethods().stream();
  }

  /**
   * Raw LinkedHashSet, so iteration follows insertion order and elements are not type-checked.
   */
  private static Set newLinkedSet() {
    return new LinkedHashSet<>();
  }

  private static FieldDeclaration sameField(FieldDeclaration declaration) {
    return declaration;
  }

  private static Stream<MethodDeclaration> declaredMethods(TypeDeclaration<?> declaration) {
    return declaration.getMethods().stream();
  }

  private static Stream<MethodDeclaration> typeMethods(TypeDeclaration<?> declaration) {
    return declaration.getMethods().stream();
  }

  private static Stream<MethodDeclaration> methodStream(TypeDeclaration<?> declaration) {
    return declaration.getMethods().stream();
  }

  /**
   * The key must be a MethodDeclaration; only the simple identifier is returned, so overloads
   * yield the same name.
   */
  private static String methodName(Map.Entry entry) {
    return ((MethodDeclaration) entry.getKey()).getName().getIdentifier();
  }

  private static String methodIdentifier(Map.Entry entry) {
    return ((MethodDeclaration) entry.getKey()).getName().getIdentifier();
  }

  /**
   * The value must be a FieldDeclaration; its default printed form is rewritten by the shared
   * NameTransform.
   */
  private static String printedField(Map.Entry entry) {
    String printed = ((FieldDeclaration) entry.getValue()).toString();
    return formatter.transformPrinted(printed, printerConfiguration);
  }

  /**
   * The value must be an ImportDeclaration; the dotted name is returned without the import
   * keyword.
   */
  private static String importName(Map.Entry entry) {
    return ((ImportDeclaration) entry.getValue()).getName().toString();
  }

  private static Stream<FieldDeclaration> fields(TypeDeclaration<?> declaration) {
    return declaration.getFields().stream();
  }

  private static String variableName(VariableDeclarator declarator) {
    return declarator.getName().getIdentifier();
  }
}
