package com.zalviren.tir2jdt;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CharacterLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParenthesizedExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ThisExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;

import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Facility for creating AST nodes easily
 */
public class AstNodeFactory {
    /**
     * Every node this factory creates belongs to this AST, and JDT only lets a node join a tree
     * built by the same AST.
     */
    private AST ast;

    public AstNodeFactory(AST ast) {
        this.ast = ast;
    }

    /**
     * Creates a deep copy of the given node and its descendants.
     * This is just a thin wrapper around {@link ASTNode#copySubtree}
     *
     * @param node The root node of the subtree to be copied
     * @param <T>  The static type of the node to copy
     * @return A deep copy of the given node and its descendants
     */
    public final <T extends ASTNode> T copy(T node) {
        // The cast is unchecked but holds, because copySubtree returns a node of the same class as
        // its input. Copying is needed to reuse a node that already has a parent, since JDT
        // rejects a child that already has one.
        return (T) ASTNode.copySubtree(this.ast, node);
    }

    /**
     * Checks if the given expression is a cast
     */
    public static boolean isCast(Expression expr) {
        return expr instanceof CastExpression;
    }

    /**
     * Checks if the given expression is a <code>null</code> literal
     */
    public static boolean isNull(Expression expr) {
        return expr instanceof NullLiteral;
    }

    /**
     * Checks if the given expression is a literal or literal-like
     */
    public static boolean isLiteral(Expression expr) {
        return expr instanceof NumberLiteral ||
                expr instanceof TypeLiteral ||
                expr instanceof NullLiteral ||
                expr instanceof StringLiteral ||
                expr instanceof ThisExpression;
    }

    /**
     * Returns the sub-expression of given cast
     */
    public static Expression castOperand(Expression castExpr) {
        return ((CastExpression) castExpr).getExpression();
    }

    /**
     * Strips an enclosing cast and returns its sub-expression
     */
    public static Expression stripCast(Expression expr) {
        return expr instanceof CastExpression ? ((CastExpression) expr).getExpression() : expr;
    }

    /**
     * Creates a string literal holding the given value, escaped as needed.
     *
     * @param string The text to be used as a value for the string literal
     * @return a string literal
     */
    public final StringLiteral stringLiteral(String string) {
        StringLiteral literal = this.ast.newStringLiteral();
        literal.setLiteralValue(string);
        return literal;
    }

    /**
     * Replaces cast arguments by a copy of their operand, in place.
     *
     * @param arguments The arguments to process
     * @param shouldUnwrapNumberLiterals When set, all arguments are left as they are
     */
    private void unwrapCastArguments(Expression[] arguments, boolean shouldUnwrapNumberLiterals) {
        for (int i = 0; i < arguments.length; i++) {
            Expression arg = arguments[i];
            // Casts of number literals are always kept
            boolean isCast = arg instanceof CastExpression &&
                    !(((CastExpression)arg).getExpression() instanceof NumberLiteral);
            // Callers pass the shouldUnwrapCasts flag of invokeFull here; when it is true the
            // array is left untouched. The caller's array is changed in place, including a varargs
            // array.
            if (isCast && !shouldUnwrapNumberLiterals) {
                // The operand is copied because it is still a child of the cast, and JDT rejects a
                // node that already has a parent. Example: (Object) x becomes x, while (short) 5
                // stays as it is.
                arguments[i] = copy(((CastExpression) arguments[i]).getExpression());
            }
        }
    }

    /**
     * Invoke a method on a receiver given by a simple name, such as a class name or a
     * local variable of the test case unit.
     *
     * @param receiver The simple name of the receiver
     * @param methodName The name of the method to invoke
     * @param arguments The arguments with which to invoke the method
     * @return A method invocation node
     */
    public final MethodInvocation invokeByName(String receiver, String methodName,
                        Expression... arguments) {
        return invokeFull(ast.newSimpleName(receiver), methodName, false, arguments);
    }

    public final MethodInvocation invoke(Expression receiver, String methodName, Expression... arguments) {
        return invokeFull(receiver, methodName, false, arguments);
    }

    /**
     * Creates a JDT method invocation
     *
     * @param receiver The receiver of the method, or {@code null} for implicit receiver
     * @param methodName The name of the method to invoke
     * @param shouldUnwrapCasts When set, the arguments are used as they are; otherwise cast
     *                          arguments, except casts of number literals, are replaced
     *                          by their operand
     * @param arguments The arguments with which to invoke the method, or empty for no
     *                  arguments
     * @return A method invocation node
     */
    public final MethodInvocation invokeFull(@Nullable Expression receiver, String methodName,
                  boolean shouldUnwrapCasts, Expression... arguments) {
        MethodInvocation invocation = ast.newMethodInvocation();
        // A null receiver leaves the call unqualified, e.g. foo(a).
        invocation.setExpression(receiver);
        invocation.setName(ast.newSimpleName(methodName));
        // This must run before the arguments are added, because it replaces array entries. invoke
        // and invokeByName pass false, so their cast arguments lose the cast unless the operand is
        // a number literal.
        unwrapCastArguments(arguments, shouldUnwrapCasts);
        for (Expression arg : arguments) {
            // Each argument becomes a child of the invocation; an argument already attached
            // elsewhere is rejected by JDT.
            invocation.arguments().add(arg);
        }
        return invocation;
    }

    /**
     * Invoke a method with the given name and arguments on the given qualifier, or
     * without an explicit receiver if there is none
     *
     * @param methodQualifier The qualifying name of the method, or {@code null}. In a
     *                     fully qualified name, this is the class name
     * @param methodName The name of the method to invoke
     * @param arguments The arguments with which to invoke the method, or empty for no
     *                  arguments
     * @return A <code>MethodInvocation</code> node
     */
    public final MethodInvocation invokeOnName(@Nullable Name methodQualifier,
                                               String methodName,
                                               Expression... arguments) {
        MethodInvocation invocation = ast.newMethodInvocation();
        // With no qualifier the call is written without a receiver.
        if (methodQualifier != null) {
            invocation.setExpression(methodQualifier);
        }
        invocation.setName(ast.newSimpleName(methodName));
        // Arguments are added exactly as given; unlike invokeFull, casts are not unwrapped.
        invocation.arguments().addAll(Arrays.asList(arguments));
        return invocation;
    }

    /**
     * Builds a method invocation from a method name that may be qualified i.e.
     * this.field.toString, or unqualified i.e. toString
     *
     * @param methodQualifier A qualified or unqualified method name
     * @param arguments The arguments with which to invoke the method, or empty for no
     *                 arguments
     * @return The method invocation with qualifying name, method name and optional given
     * arguments
     */
    public final MethodInvocation invokeQualified(Name methodQualifier,
                                                  Expression... arguments) {
        if (methodQualifier.isQualifiedName()) {
            QualifiedName qualifiedName = (QualifiedName)methodQualifier;
            // Example: this.field.toString splits into the qualifier this.field and the method
            // toString.
            return invokeOnName(copy(qualifiedName.getQualifier()), qualifiedName.getName().getIdentifier(), arguments);
        }
        else {
            // A Name that is not qualified is a SimpleName, so the cast holds; toString becomes an
            // unqualified toString().
            return invokeOnName(null,
                    ((SimpleName) methodQualifier).getIdentifier(),
                    arguments);
        }
    }

    /**
     * Creates a field access of the pattern {@code receiver.fieldName}
     *
     * @param receiver The receiver of the field access
     * @param field The name of the field to access off {@code receiver}
     * @return The Java field access
     */
    public final FieldAccess fieldAccess(Expression receiver, String field) {
        FieldAccess access = ast.newFieldAccess();
        // Parentheses keep precedence: a receiver a + b gives (a + b).field, not a + b.field, and
        // (T) x gives ((T) x).field.
        access.setExpression(parenthesizeIfNeeded(receiver));
        access.setName(ast.newSimpleName(field));
        return access;
    }

    /**
     * Wraps the expression in parentheses unless it is a name, method invocation,
     * field access or literal
     *
     * @param expression The expression to wrap
     * @return The expression, parenthesized if needed
     */
    public final Expression parenthesizeIfNeeded(Expression expression) {
        // These forms bind at least as tightly as member access, so they can take .field or
        // .method() without parentheses.
        if (expression instanceof Name ||
                expression instanceof MethodInvocation ||
                expression instanceof FieldAccess ||
                isLiteral(expression)) {
            return expression;
        }
        else {
            // Any other expression, such as a cast, conditional or arithmetic, is wrapped.
            ParenthesizedExpression paren = ast.newParenthesizedExpression();
            paren.setExpression(expression);
            return paren;
        }
    }

    /**
     * Creates a cast of the given object to the given type i.e. {@code (Type)object}
     *
     * @param object The object to cast
     * @param type The type to cast the object to
     * @return A Java cast expression
     */
    public final CastExpression castTo(Expression object, Type type) {
        CastExpression cast = ast.newCastExpression();
        cast.setExpression(object);
        cast.setType(type);
        return cast;
    }

    /**
     * Creates a Java lambda expression
     *
     * @param parameterNames The names used to refer to the lambda parameters in the body
     * @return A lambda expression without a body
     */
    public final LambdaExpression lambdaWithParams(String... parameterNames) {
        // The lambda has no body, so the caller must set one. Parameters are fragments and carry
        // no declared type.
        LambdaExpression lambda = ast.newLambdaExpression();
        for (String parameterName : parameterNames) {
            VariableDeclarationFragment parameter = ast.newVariableDeclarationFragment();
            parameter.setName(ast.newSimpleName(parameterName));
            lambda.parameters().add(parameter);
        }
        return lambda;
    }

    /**
     * Creates a variable declaration of the form {@code Type name = initializer}. The
     * variable name and initial value can then be referenced separately
     *
     * @param type The type of the variable to declare
     * @param name The name to give the declared variable
     * @param initializer The initial value of the variable
     * @return A variable declaration
     */
    public final VariableDeclarationStatement variableDeclaration(Type type, String name,
                                                                  Expression initializer) {
        VariableDeclarationFragment variableDeclaration = this.ast.newVariableDeclarationFragment();
        variableDeclaration.setName(ast.newSimpleName(name));
        variableDeclaration.setInitializer(initializer);
        VariableDeclarationStatement declaration =
                                        this.ast.newVariableDeclarationStatement(variableDeclaration);
        declaration.setType(type);
        return declaration;
    }

    /**
     * Creates a return statement with the given expression to return
     *
     * @param returnValue The value to return
     * @return A Java return statement
     */
    public final ReturnStatement returnStatement(NumberLiteral returnValue) {
        ReturnStatement returnStatement = ast.newReturnStatement();
        returnStatement.setExpression(returnValue);
        return returnStatement;
    }

    /**
     * A simple <code>null</code> literal
     */
    public final NullLiteral nullLiteral() {
        return ast.newNullLiteral();
    }

    /**
     * Creates an empty {@code ExpressionMethodReference}
     */
    public final ExpressionMethodReference methodReference() {
        return ast.newExpressionMethodReference();
    }

    /**
     * Creates a Java class literal of the form {@code int.class}
     *
     * @param primitiveCode The Java primitive code i.e. {@link PrimitiveType#SHORT}
     * @return A Java class literal
     */
    public final TypeLiteral typeLiteral(PrimitiveType.Code primitiveCode) {
        TypeLiteral typeLiteral = ast.newTypeLiteral();
        typeLiteral.setType(ast.newPrimitiveType(primitiveCode));
        return typeLiteral;
    }

    /**
     * Creates a literal AST node for the given TIR expected type, and value
     *
     * @param expectedValueType The expected type of the value parameter
     * @param value The value for which to create a literal
     * @return A literal AST node
     */
    public final Expression literalOf(TypeModel expectedValueType, Object value) {
        // value must hold the boxed type that matches expectedValueType; the primitive casts below
        // throw ClassCastException otherwise.
        if (expectedValueType.equals(TypeNames.BOOLEAN)) {
            return ast.newBooleanLiteral((boolean) value);
        }
        else if (expectedValueType.equals(TypeNames.CHAR)) {
            CharacterLiteral charLiteral = ast.newCharacterLiteral();
            charLiteral.setCharValue((char) value);
            return charLiteral;
        }
        else if (expectedValueType.equals(TypeNames.INT)) {
            return ast.newNumberLiteral(value.toString());
        }
        else if (expectedValueType.equals(TypeNames.LONG)) {
            // Without the L suffix a value outside int range would not compile, e.g. 3000000000
            // gives 3000000000L.
            return ast.newNumberLiteral(value + "L");
        }
        else if (expectedValueType.equals(TypeNames.BYTE) ||
                 expectedValueType.equals(TypeNames.SHORT)) {

            // byte and short have no literal suffix, so an int literal is cast: 5 with SHORT gives
            // (short) 5. unwrapCastArguments keeps such casts because the operand is a number
            // literal.
            PrimitiveType primitiveType = ast.newPrimitiveType(PrimitiveType.toCode(
                    TypeNames.javaName(expectedValueType)));

            return castTo(ast.newNumberLiteral(value.toString()), primitiveType);
        }
        else {
            // Every type not matched above must be float or double; with assertions disabled, any
            // other type also takes this path.
            assert expectedValueType.equals(TypeNames.FLOAT) ||
                    expectedValueType.equals(TypeNames.DOUBLE) :
                    String.format("Expected %s is float or double", expectedValueType);

            // The value is widened only to test for infinity and NaN; float infinities and NaN
            // stay infinite or NaN as double.
            double doubleValue = ((Number)value).doubleValue();
            // Infinities have no literal form, so they become a constant field access on the name
            // from TypeNames.javaName, e.g. <name>.POSITIVE_INFINITY.
            if (Double.isInfinite(doubleValue)) {
                FieldAccess access = ast.newFieldAccess();
                access.setExpression(ast.newSimpleName(TypeNames.javaName(expectedValueType)));
                access.setName(ast.newSimpleName(doubleValue > 0.0d ? "POSITIVE_INFINITY" :
                        "NEGATIVE_INFINITY"));
                return access;
            } else if (Double.isNaN(doubleValue)) {
                // NaN has no literal form either, so it becomes <name>.NaN.
                FieldAccess access = ast.newFieldAccess();
                access.setExpression(ast.newSimpleName(TypeNames.javaName(expectedValueType)));
                access.setName(ast.newSimpleName("NaN"));
                return access;
            }
            else {
                // The suffix fixes the literal's type, using the value's own toString: 1.5 as
                // FLOAT gives 1.5f, and 1.0E10 as DOUBLE gives 1.0E10d.
                String valueString = value + (expectedValueType.equals(TypeNames.FLOAT) ? "f" : "d");
                return ast.newNumberLiteral(valueString);
            }
        }
    }
}
