/*
 * Builds per-method advice for one class by running several bytecode analyzers over ASM method
 * nodes and collecting their results into MethodAdvice objects. The constructor fixes the advised
 * class and creates the decision and mocking analyzers once. computeAdvice and adviceFor then walk
 * the methods of a separately supplied source class node. When testability is enabled, they first
 * classify those methods into a reason map, and only methods in that map receive advice. The
 * record-member helpers and the constructor queries read the classNode given to the constructor,
 * not the source node passed on each call.
 */
package com.zalviren.advice;

import com.zalviren.analysis.MethodSignatureReader;
import com.zalviren.analysis.advice.analyzers.ClassDecisionAnalyzer;
import com.zalviren.analysis.advice.analyzers.ClassMockingAnalyzer;
import com.zalviren.analysis.advice.checks.MethodCheck;
import com.zalviren.analysis.advice.details.MethodDetailReader;
import com.zalviren.analysis.advice.features.MethodFeatureReader;
import com.zalviren.analysis.advice.naming.TestNamePrefixReader;
import com.zalviren.analysis.advice.parameters.ParameterNameReader;
import com.zalviren.analysis.testability.TestabilityClassifier;
import com.zalviren.analysis.testability.TestabilityReason;
import com.zalviren.analysis.trivial.MockReturnAnalyzer;
import com.zalviren.analysis.trivial.ThrowsAnalyzer;
import com.zalviren.analysis.advice.values.ExternalValueTypeAnalyzer;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNameUtils;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InsnList;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LineNumberNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides {@link MethodAdvice} for a given class.
 */
public final class ClassAdvisor {
  private final String className;
  private final ClassNode classNode;
  private final ClassDecisionAnalyzer decisionAnalyzer;
  private final ClassMockingAnalyzer mockingAnalyzer;

  public ClassAdvisor(
      String className,
      ClassNode classNode,
      MethodSpecification methodSpecification,
      ClassHierarchy classHierarchy) {
    // Both analyzers receive this normalized name, and isRecordComponentGetter compares field
    // owners against it after turning dots into slashes.
    this.className = ClassNameUtils.normalize(className);
    this.classNode = classNode;
    this.decisionAnalyzer =
        new ClassDecisionAnalyzer(this.className, classNode, methodSpecification, classHierarchy);
    this.mockingAnalyzer =
        new ClassMockingAnalyzer(this.className, classNode, methodSpecification, classHierarchy);
  }

  /**
   * Entries follow the source node's method order because the map is a LinkedHashMap. With
   * testability on, only methods the classifier returned get an entry. With it off, every method
   * gets one with reason Excluded and no line numbers.
   */
  public final Map<MethodSignature, MethodAdvice> computeAdvice(
      boolean testabilityEnabled,
      String fullClassSourceName,
      ClassNode fullSourceClassNode,
      ClassHierarchy classSource) {
    Map<MethodSignature, TestabilityReason> decisionMap = null;
    if (testabilityEnabled) {
      decisionMap = buildDecisionMap(fullClassSourceName, fullSourceClassNode, classSource);
    }
    Map<MethodSignature, MethodAdvice> methodAdviceMap = new LinkedHashMap<>();
    for (MethodNode methodNode : fullSourceClassNode.methods) {
      MethodSignature signature = MethodSignature.of(methodNode.name, methodNode.desc);
      // A synthetic method is skipped only when an earlier method with the same name and
      // descriptor already has an entry. If the earlier method produced null advice, it has no
      // entry, so the synthetic method is still processed.
      if (!(TestabilityClassifier.isSynthetic(methodNode) && methodAdviceMap.containsKey(signature))) {
        MethodAdvice methodAdvice =
            methodAdvice(
                testabilityEnabled,
                fullClassSourceName,
                fullSourceClassNode,
                methodNode,
                decisionMap,
                signature);
        // A null result means testability is enabled and the classifier gave no reason for this
        // signature.
        if (methodAdvice != null) {
          methodAdviceMap.put(signature, methodAdvice);
        }
      }
    }
    return methodAdviceMap;
  }

  @Nullable
  public final MethodAdvice adviceFor(
      boolean testabilityEnabled,
      String fullClassSourceName,
      ClassNode fullSourceClassNode,
      ClassHierarchy classSource,
      MethodSignature biSignature) {
    // Unlike computeAdvice, this normalizes the source name first, so the classifier and every
    // reader receive the normalized form.
    fullClassSourceName = ClassNameUtils.normalize(fullClassSourceName);
    Map<MethodSignature, TestabilityReason> decisionMap = null;
    if (testabilityEnabled) {
      decisionMap = buildDecisionMap(fullClassSourceName, fullSourceClassNode, classSource);
    }
    // Only the first method matching both name and descriptor is used. The result is null when
    // none matches or when the testability map lacks that method.
    for (MethodNode methodNode : fullSourceClassNode.methods) {
      MethodSignature signature = MethodSignature.of(methodNode.name, methodNode.desc);
      if (signature.equals(biSignature)) {
        return methodAdvice(
            testabilityEnabled,
            fullClassSourceName,
            fullSourceClassNode,
            methodNode,
            decisionMap,
            signature);
      }
    }
    return null;
  }

  @Nullable
  private MethodAdvice methodAdvice(
      boolean testabilityEnabled,
      String fullClassSourceName,
      ClassNode fullSourceClassNode,
      MethodNode methodNode,
      @Nullable Map<MethodSignature, TestabilityReason> decisionMap,
      MethodSignature signature) {
    // With testability enabled, a method absent from the map yields null. Without it, the reason
    // is fixed to Excluded and includeLines is false.
    if (testabilityEnabled) {
      if (decisionMap != null && decisionMap.containsKey(signature)) {
        return buildMethodAdvice(
            fullClassSourceName,
            fullSourceClassNode,
            methodNode,
            decisionMap.get(signature),
            true);
      }
    } else {
      return buildMethodAdvice(
          fullClassSourceName, fullSourceClassNode, methodNode, TestabilityReason.Excluded, false);
    }
    return null;
  }

  @VisibleForTesting
  private static Map<MethodSignature, TestabilityReason> buildDecisionMap(
      String fullClassName, ClassNode fullSourceClassNode, ClassHierarchy classSource) {
    // The classifier receives the name converted from internal form, and its classifyMethods
    // result supplies the reason for each method it covers.
    TestabilityClassifier reasonAnalyzer =
        new TestabilityClassifier(ClassNameUtils.fromInternalName(fullClassName), fullSourceClassNode, classSource);
    return reasonAnalyzer.classifyMethods();
  }

  public final Collection<String> superTypeNames() {
    // A null superName is filtered out, which happens for java/lang/Object. The superclass comes
    // first, followed by the interfaces in declaration order, all converted from internal names.
    return Stream.concat(Stream.of(classNode.superName).filter(Objects::nonNull), classNode.interfaces.stream())
        .map(ClassNameUtils::fromInternalName)
        .collect(Collectors.toList());
  }

  /**
   * Constructors appear in bytecode as methods named <init>, so this inspects the constructor's
   * classNode rather than any source node.
   */
  public final boolean hasPublicConstructor() {
    return classNode.methods.stream()
        .anyMatch(
            methodNode ->
                methodNode.name.equals("<init>") && Modifier.isPublic(methodNode.access));
  }

  /**
   * This is true for a package-private or protected constructor; private and public ones do not
   * count.
   */
  public final boolean hasNonPublicConstructor() {
    return classNode.methods.stream()
        .anyMatch(
            methodNode ->
                methodNode.name.equals("<init>")
                    && !Modifier.isPublic(methodNode.access)
                    && !Modifier.isPrivate(methodNode.access));
  }

  @VisibleForTesting
  private MethodAdvice buildMethodAdvice(
      String fullClassSourceName,
      ClassNode sourceClassNode,
      MethodNode methodNode,
      TestabilityReason testabilityReason,
      boolean includeLines) {
    // first holds the external value types found; second is a flag that, when true, forces
    // checkPassed to false. Because of short-circuiting, MethodCheck is then never evaluated.
    Pair<Set<Class<?>>, Boolean> externalValueTypes =
        ExternalValueTypeAnalyzer.analyze(methodNode, sourceClassNode);
    MethodAdvice.Builder methodAdviceBuilder = new MethodAdvice.Builder();
    methodAdviceBuilder.withAccess(methodNode.access);
    methodAdviceBuilder.withTestabilityReason(testabilityReason);
    methodAdviceBuilder.methodSignature = MethodSignatureReader.read(methodNode);
    methodAdviceBuilder.withCheckPassed(
        !externalValueTypes.second
            && MethodCheck.passes(methodNode, sourceClassNode));
    methodAdviceBuilder.withExternalValueTypes(externalValueTypes.first);
    methodAdviceBuilder.withFeatures(
        MethodFeatureReader.read(methodNode, fullClassSourceName));
    methodAdviceBuilder.withMockReturn(
        MockReturnAnalyzer.analyze(sourceClassNode, methodNode, fullClassSourceName));
    methodAdviceBuilder.withThrows(ThrowsAnalyzer.analyze(methodNode, fullClassSourceName));
    methodAdviceBuilder.withParameterNames(
        ParameterNameReader.readNames(ClassName.fromName(fullClassSourceName), methodNode));
    methodAdviceBuilder.withDetails(MethodDetailReader.read(methodNode, fullClassSourceName));
    methodAdviceBuilder.withRecordMember(isRecordMember(methodNode, testabilityReason));
    methodAdviceBuilder.withMocking(mockingAnalyzer.analyze(methodNode));

    Optional<String> testNamePrefixOptional =
        TestNamePrefixReader.read(methodNode, fullClassSourceName);
    // All three conditions must hold. For example, a method that is included and not excluded but
    // has no test name prefix and is not selected ends up not testable.
    methodAdviceBuilder.withTestable(
        decisionAnalyzer.isIncluded(methodNode)
            && !decisionAnalyzer.isExcluded(methodNode)
            && (testNamePrefixOptional.isPresent() || decisionAnalyzer.isSelected(methodNode)));

    methodAdviceBuilder.withTestNamePrefix(testNamePrefixOptional);
    // Each LineNumberNode adds its line, so a line recorded by several nodes is passed to addLine
    // several times.
    if (includeLines) {
      methodNode.instructions.forEach(insnNode -> {
        if (insnNode instanceof LineNumberNode) {
          LineNumberNode lineNumberNode = (LineNumberNode) insnNode;
          methodAdviceBuilder.addLine(lineNumberNode.line);
        }
      });
    }
    return methodAdviceBuilder.build();
  }

  /**
   * Whether the method is a compiler-generated member of a record class.
   */
  private boolean isRecordMember(MethodNode methodNode, TestabilityReason testabilityReason) {
    // A class whose recordComponents list is null or empty never reports record members.
    if (classNode.recordComponents == null || classNode.recordComponents.isEmpty()) {
      return false;
    }
    // These checks run in order and stop at the first true one: constructor shape, then generated
    // Object methods, then component getters.
    if (callsRecordSuperInit(methodNode)
        || isRecordObjectMethod(methodNode)
        || isRecordComponentGetter(methodNode, testabilityReason)) {
      return true;
    }
    return false;
  }

  private boolean isRecordComponentGetter(MethodNode methodNode,
                                          TestabilityReason testabilityReason) {
    // Only methods already classified as trivial getters qualify. When testability is disabled the
    // reason is Excluded, so this check always returns false.
    if (testabilityReason != TestabilityReason.TrivialGetter) {
      return false;
    }
    // Only the first field access decides.
    for (AbstractInsnNode insnNode :
        methodNode.instructions) {
      if (insnNode instanceof FieldInsnNode) {
        FieldInsnNode fieldInsnNode = (FieldInsnNode) insnNode;
        // The first field instruction alone decides the result. For record Point(int x), a method
        // x() whose first field access reads Point.x returns true. A method whose first access
        // touches another field returns false, even if it reads its own component later.
        if (fieldInsnNode.owner.equals(className.replace(".", "/"))
            && fieldInsnNode.name.equals(methodNode.name)
            && classNode.recordComponents.stream()
            .anyMatch(component -> component.name.equals(methodNode.name))) {
          return true;
        } else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Lists the equals, hashCode and toString signatures that a record can implement through the
   * ObjectMethods bootstrap.
   */
  private static List<MethodSignature> RECORD_METHODS =
      Arrays.asList(
          MethodSignature.EQUALS,
          MethodSignature.HASH_CODE,
          MethodSignature.TO_STRING);

  private static boolean isRecordObjectMethod(MethodNode methodNode) {
    // Name and descriptor must both match, so an overload such as an equals taking another
    // parameter type is not considered.
    if (!RECORD_METHODS.contains(MethodSignature.of(methodNode.name, methodNode.desc))) {
      return false;
    }
    return usesObjectMethodsBootstrap(methodNode.instructions);
  }

  /**
   * Scans every instruction and returns true if any invokedynamic uses ObjectMethods.bootstrap
   * with exactly this owner, name and descriptor.
   */
  private static boolean usesObjectMethodsBootstrap(InsnList insnList) {
    boolean isObjectMethods = false;
    for (AbstractInsnNode insnNode : insnList) {
      if (insnNode instanceof InvokeDynamicInsnNode) {
        InvokeDynamicInsnNode indInsnNode = (InvokeDynamicInsnNode) insnNode;
        if ("java/lang/runtime/ObjectMethods".equals(indInsnNode.bsm.getOwner())
            && "bootstrap".equals(indInsnNode.bsm.getName())
            && "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/TypeDescriptor;Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/invoke/MethodHandle;)Ljava/lang/Object;"
            .equals(indInsnNode.bsm.getDesc())) {
          isObjectMethods = true;
        }
      }
    }
    return isObjectMethods;
  }

  /**
   * Checks whether the fourth instruction is the call to {@code Record.<init>()}.
   */
  private static boolean callsRecordSuperInit(MethodNode methodNode) {
    InsnList insnList = methodNode.instructions;
    // Guards the get(3) below, which would otherwise fail on a list with fewer than four nodes.
    if (insnList.size() < 4) {
      return false;
    }
    // Index 3 counts every node, including labels and line-number nodes. For instance, a method
    // whose nodes run label, line number, ALOAD 0, then the invokespecial would match.
    AbstractInsnNode checkNode = insnList.get(3);
    return isRecordSuperInit(checkNode);
  }

  private static boolean isRecordSuperInit(AbstractInsnNode node) {
    if (!(node instanceof MethodInsnNode)) {
      return false;
    }

    MethodInsnNode methodNode = (MethodInsnNode) node;
    // The owner, the name and the no-argument descriptor must all match for the node to count as
    // the super constructor call.
    if (methodNode.owner.equals("java/lang/Record")
        && methodNode.name.equals("<init>")
        && methodNode.desc.equals("()V")) {
      return true;
    }
    return false;
  }
}
