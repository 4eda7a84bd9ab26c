package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.ABSTRACT_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.DEFAULT_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.FINAL_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.NATIVE_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.PRIVATE_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.PROTECTED_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.PUBLIC_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.STATIC_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.STRICTFP_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.SYNCHRONIZED_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.TRANSIENT_KEYWORD;
import static com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier.ModifierKeyword.VOLATILE_KEYWORD;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;

/** Helper methods for working with JDT AST nodes. */
public final class AstUtils {

    /**
     * Describes a method identifier for use in human-readable
     * prompts (including special handling for constructors).
     * @param methodId The method identifier.
     * @return The description.
     */
    public static String describeMethod(MethodIdentifier methodId) {
        // "<init>" is the JVM name for a constructor, so constructors are named after their
        // declaring class's simple name ("the X constructor") and all other methods by their own
        // name ("the method foo").
        return !"<init>".equals(methodId.methodName) ?
            "the method " + methodId.methodName :
            "the " +
                ClassName
                    .of(methodId.className)
                    .getSimpleClassName() +
                " constructor";
    }

    /**
     * Strips members of an AST which are not among the methods listed.
     * Fields are always removed, and so are nested types that hold none of the methods listed.
     * @param toRetain The methods to retain in the class AST.
     * @param classTree The class AST to strip members from.
     */
    public static void stripNonTargetMembers(
        List<MethodIdentifier> toRetain,
        StubClassBuilder classTree
    ) {
        // Only the first top-level type is stripped. It must be a TypeDeclaration: an enum or
        // annotation there throws ClassCastException, and an empty unit throws
        // IndexOutOfBoundsException.
        final TypeDeclaration typeDecl =
            (TypeDeclaration) classTree.unit.types().get(0);
        // Iterates over a copy because members are removed from the live body list inside the
        // loop.
        for (final BodyDeclaration decl : new ArrayList<BodyDeclaration>(typeDecl.bodyDeclarations())) {
            if (decl instanceof FieldDeclaration) {
                typeDecl.bodyDeclarations().remove(decl);
            }
            // Methods are matched by simple name only, so every overload sharing a retained name
            // is kept. Parameter types and declaring class are not compared.
            if (
                decl instanceof MethodDeclaration &&
                !toRetain
                    .stream()
                    .anyMatch(
                        methodId ->
                            (((MethodDeclaration) decl).isConstructor() ?
                                "<init>" :
                                ((MethodDeclaration) decl).getName().getIdentifier())
                                .equals(methodId.methodName))
            ) {
                typeDecl.bodyDeclarations().remove(decl);
            }
            // A nested type that is or encloses the class of a retained method is kept whole.
            if (
                decl instanceof TypeDeclaration &&
                !toRetain
                    .stream()
                    .anyMatch(
                        methodId ->
                            (ClassName.ofString(methodId.className).getBinarySimpleClassName() + "$")
                                .startsWith(
                                    typeDecl.getName().getIdentifier() + "$" +
                                        ((TypeDeclaration) decl).getName().getIdentifier() + "$"))
            ) {
                typeDecl.bodyDeclarations().remove(decl);
            }
        }
    }

    /**
     * Converts an ASM Type to a JDT Type.
     * @param ast The AST instance to build the type from.
     * @param tirType The ASM type.
     * @return The converted type, or null for void and method types.
     */
    public static @Nullable Type toAstType(AST ast, com.zalviren.shaded.org.objectweb.asm.Type tirType) {
        // ASM gives the innermost element type and the dimension count, e.g. int[][] becomes
        // element int with 2 dimensions. The recursive call therefore never sees another array.
        if (tirType.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.ARRAY) {
            return ast.newArrayType(
                toAstType(ast, tirType.getElementType()),
                tirType.getDimensions()
            );
        } else if (tirType.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.OBJECT) {
            // getClassName is dot-separated, e.g. "java.util.List" becomes ["java", "util",
            // "List"] for a qualified name. A nested class keeps its '$' inside the last segment.
            return ast.newSimpleType(
                ast.newName(tirType.getClassName().split("\\."))
            );
        } else if (tirType.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.VOID) {
            // Callers must handle null here and for method types.
            return null;
        } else if (tirType.getSort() == com.zalviren.shaded.org.objectweb.asm.Type.METHOD) {
            return null;
        } else {
            // The remaining sorts are primitives, whose class name is the keyword itself (e.g.
            // "int"), which toCode maps to the JDT primitive code.
            return ast.newPrimitiveType(
                PrimitiveType.toCode(
                    ClassName.of(
                        tirType.getClassName()
                    ).getSimpleClassName()
                )
            );
        }
    }

    /**
     * Adds the TIR Modifier bitset to a given list of Modifiers.
     * @param ast The AST instance for converting Modifiers.
     * @param list The target list of JDT Modifiers.
     * @param modifiers The modifiers to be added in bit form.
     */
    public static void addModifiers(
        AST ast,
        List<Modifier> list,
        int modifiers
    ) {
        // The call order fixes the order in the list: abstract, default, final and so on, whatever
        // the order in the bitset. Bits matching none of these keywords are ignored. Entries are
        // appended without clearing, so modifiers already in the list stay.
        addModifier(ast, list, modifiers, ABSTRACT_KEYWORD);
        addModifier(ast, list, modifiers, DEFAULT_KEYWORD);
        addModifier(ast, list, modifiers, FINAL_KEYWORD);
        addModifier(ast, list, modifiers, NATIVE_KEYWORD);
        addModifier(ast, list, modifiers, PRIVATE_KEYWORD);
        addModifier(ast, list, modifiers, PROTECTED_KEYWORD);
        addModifier(ast, list, modifiers, PUBLIC_KEYWORD);
        addModifier(ast, list, modifiers, STATIC_KEYWORD);
        addModifier(ast, list, modifiers, STRICTFP_KEYWORD);
        addModifier(ast, list, modifiers, SYNCHRONIZED_KEYWORD);
        addModifier(ast, list, modifiers, TRANSIENT_KEYWORD);
        addModifier(ast, list, modifiers, VOLATILE_KEYWORD);
    }

    /**
     * Conditionally adds one keyword modifier to a list.
     * @param ast The AST instance to build the modifiers for.
     * @param list The list of modifiers to add.
     * @param modifiers A bitset indicating which modifiers to add.
     * @param modifierKeyword The keyword indicating which modifier to add.
     */
    private static void addModifier(
        AST ast,
        List<Modifier> list,
        int modifiers,
        ModifierKeyword modifierKeyword
    ) {
        // The bitset is tested against JDT's own flag value for each keyword, so it must use those
        // flag values.
        if ((modifiers & modifierKeyword.toFlagValue()) != 0) {
            list.add(ast.newModifier(modifierKeyword));
        }
    }

    /**
     * Finds the type declaration corresponding with the most
     * deeply nested class specified.
     * @param unit The compilation unit representing the file.
     * @param classToFind The class to locate the declaration of.
     * @return The found type declaration, if any.
     */
    public static Optional<AbstractTypeDeclaration> findTypeDeclaration(
        CompilationUnit unit,
        ClassName classToFind
    ) {
        // Top-level case: the first declared type whose name equals the class name wins, and none
        // gives empty.
        if (classToFind.getEnclosingClassName() == null) {
            return unit
                .types()
                .stream()
                .filter(
                    o ->
                        ((AbstractTypeDeclaration) o)
                            .getName()
                            .getIdentifier()
                            .equals(classToFind.getClassName())
                )
                .findFirst();
        } else {
            // Pushing from the innermost class outwards leaves the outermost name on top, so pops
            // walk the nesting outside-in.
            final Deque<String> orderedBinNames = new ArrayDeque<>();
            ClassName traverser = classToFind;
            while (traverser != null) {
                orderedBinNames.push(traverser.getClassName());
                traverser = traverser.getEnclosingClassName();
            }
            List<?> typeDecls = unit.types();
            while (!orderedBinNames.isEmpty()) {
                final String target = orderedBinNames.pop();
                final Optional<AbstractTypeDeclaration> candidate =
                    typeDecls
                        .stream()
                        .filter(
                            o ->
                                ((AbstractTypeDeclaration) o)
                                    .getName()
                                    .getIdentifier()
                                    .equals(target)
                        )
                        .map(AbstractTypeDeclaration.class::cast)
                        .findFirst();
                // The last name resolves the target itself, and the result may be empty if it is
                // not declared at that level.
                if (orderedBinNames.isEmpty()) {
                    return candidate;
                }
                // Each enclosing level must be found. A missing one makes get() throw
                // NoSuchElementException instead of returning empty. Only nested type declarations
                // are searched at the next level.
                typeDecls =
                    (List<?>) candidate
                        .get()
                        .bodyDeclarations()
                        .stream()
                        .filter(o -> o instanceof AbstractTypeDeclaration)
                        .collect(Collectors.toList());
            }
        }
        return Optional.empty();
    }
}
