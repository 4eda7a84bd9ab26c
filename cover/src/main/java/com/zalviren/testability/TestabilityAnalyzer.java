/*
 * Gives each method of an ASM class node a TestabilityCode by checking rules in a fixed order. The
 * first rule that matches wins, and continue skips the later checks. Methods that match the
 * exclusion rule get no entry at all. Every other method gets exactly one code, with
 * SHOULD_BE_TESTED as the fallback.
 */
package com.zalviren.testability;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.index.key.StoreKey;
import com.zalviren.analysis.visitor.ConstructorChecker;
import com.zalviren.testability.IndexCursor.TestabilityCode;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;

/**
 * Classifies the testability of the methods of a {@link ClassNode} via
 * {@link #classifyMethods()}.
 */
public final class TestabilityAnalyzer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoverageBootstrap.class);

    private ClassNode classNode;

    public TestabilityAnalyzer(ClassNode classNode) {
        this.classNode = classNode;
    }

    /**
     * Classify all method nodes in the class node. Static initializers, synthetic
     * methods and the generated enum methods are left out of the map.
     *
     * @return filtered map of TestabilityCode
     */
    public final Map<MethodSignature, TestabilityCode> classifyMethods() {
        Map<MethodSignature, IndexCursor.TestabilityCode> methodsToClassify = new HashMap<>();
        // Any class with a recorded outer class counts as nested, and every kept method of such a
        // class gets ANONYMOUS_CLASS before any other rule is tried.
        boolean isNestedClass = classNode.outerClass != null;
        for (MethodNode methodNode : classNode.methods) {
            // Keyed by name plus descriptor, so overloads get separate entries.
            MethodSignature methodSignature = new MethodSignature(methodNode.name, methodNode.desc);
            // Skips the static initializer and synthetic methods, and in enum classes the static
            // values() and valueOf(String) methods. Only descriptor prefixes are matched, so
            // return types are not checked.
            if (methodNode.name.equals("<clinit>")
                    || (methodNode.access & Opcodes.ACC_SYNTHETIC) != 0
                    || (((classNode.access & Opcodes.ACC_ENUM) != 0 && (methodNode.access & Opcodes.ACC_STATIC) != 0)
                    && ((methodNode.name.equals("values") && methodNode.desc.startsWith("()"))
                    || (methodNode.name.equals("valueOf") && methodNode.desc.startsWith("(Ljava/lang/String;)"))))) {
                continue;
            }
            if (isNestedClass) {
                methodsToClassify.put(methodSignature, TestabilityCode.ANONYMOUS_CLASS);
                continue;
            }
            // Only the no-argument constructor is inspected; if ConstructorChecker does not match,
            // the constructor goes on to the remaining rules.
            if (methodNode.name.equals("<init>") && methodNode.desc.equals("()V")) {
                ConstructorChecker visitor = new ConstructorChecker();
                methodNode.accept(visitor);
                if (visitor.isMatched()) {
                    methodsToClassify.put(methodSignature, TestabilityCode.TRIVIAL_CONSTRUCTOR);
                    continue;
                }
            }
            if (StoreKey.hasAnnotation(methodNode)) {
                methodsToClassify.put(methodSignature, TestabilityCode.FRAMEWORK_HELPER);
                continue;
            }
            // Requires public and static together with the exact descriptor, so an instance
            // main(String[]) is classified by the later rules.
            if ((methodSignature.name.equals("main")
                    && methodSignature.descriptor.equals("([Ljava/lang/String;)V"))
                && ((methodNode.access & Opcodes.ACC_STATIC) != 0
                    && (methodNode.access & Opcodes.ACC_PUBLIC) != 0)) {
                methodsToClassify.put(methodSignature, TestabilityCode.MAIN_METHOD);
                continue;
            }
            // A method is not callable if its class is synthetic, abstract, an interface or private,
            // or if the method itself is synthetic, abstract, native or private.
            int classAccess = classNode.access;
            int methodAccess = methodNode.access;
            // The class flags are tested for each method, so in an interface or abstract class
            // every method that reaches this point, even a concrete one, becomes NOT_CALLABLE.
            if ((classAccess & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE
                    | Opcodes.ACC_PRIVATE)) != 0
                    || (methodAccess & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                    | Opcodes.ACC_PRIVATE)) != 0) {
                methodsToClassify.put(methodSignature, TestabilityCode.NOT_CALLABLE);
                continue;
            }
            methodsToClassify.put(methodSignature, TestabilityCode.SHOULD_BE_TESTED);
        }
        return methodsToClassify;
    }
}
