package com.zalviren.analysis.testability;

import com.zalviren.advice.ClassHierarchy;
import com.zalviren.advice.ProjectClassNode;
import com.zalviren.advice.SupertypeWalker;
import com.zalviren.analysis.advice.constructor.TrivialConstructorVisitor;
import com.zalviren.analysis.advice.getter.TrivialGetterAnalyzer;
import com.zalviren.analysis.advice.interfaces.FrameworkConfigCallbacks;
import com.zalviren.analysis.advice.methods.InternalCalls;
import com.zalviren.analysis.advice.privates.model.PrivateMethodSets;
import com.zalviren.analysis.advice.tostring.TrivialToStringAnalyzer;
import com.zalviren.analysis.trivial.TrivialSetterAnalyzer;
import com.zalviren.analysis.advice.visibility.EffectiveAccess;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.lang.Keywords;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.AnnotationNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InsnList;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TestabilityClassifier {

  private static final Pattern GENERATED_ANNOTATION =
      Pattern.compile("L(Generated|.*/Generated|.*\\$Generated);");

  private final String className;

  private final ClassNode classNode;

  private final ClassHierarchy hierarchy;

  public TestabilityClassifier(String className, ClassNode classNode, ClassHierarchy hierarchy) {
    this.className = className;
    this.classNode = classNode;
    this.hierarchy = hierarchy;
  }

  public final Map<NameAndDescriptor, TestabilityReason> classifyMethods() {
    PrivateMethodSets privateMethodSets = collectPrivateMethods();
    Map<NameAndDescriptor, TestabilityReason> classification = new LinkedHashMap<>();
    boolean isAnonymousInnerClass = classNode.outerClass != null;

    for (MethodNode method : classNode.methods) {
      NameAndDescriptor signature = NameAndDescriptor.create(method.name, method.desc);
      TestabilityReason reason = TestabilityReason.ShouldBeTested;

      if (isSynthetic(method) && !classification.containsKey(signature)) {
        reason = TestabilityReason.SyntheticMethod;
      } else if (!method.name.equals("<clinit>")) {
        // compiler-generated enum methods values() and valueOf(String)
        boolean isEnum = (classNode.access & Opcodes.ACC_ENUM) != 0;
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        Type[] argumentTypes = Type.getType(method.desc).getArgumentTypes();
        boolean isEmptyValues = method.name.equals("values") && argumentTypes.length == 0;
        boolean isValueOf  = method.name.equals("valueOf") && argumentTypes.length == 1
            && argumentTypes[0].equals(Type.getType(String.class));

        boolean isEnumSyntheticMethod =
            isEnum && isStatic && (isEmptyValues || isValueOf);
        if (isEnumSyntheticMethod) {
          reason = TestabilityReason.SyntheticMethod;
        } else if (isGenerated(method)
            || inProtobufClassHierarchy(classNode, hierarchy) || isGrpcMessageMethod(method)
            || isGrpcGenerated(method) || isGrpcMessageGenerated(classNode, hierarchy)
            || inGrpcClassHierarchy(classNode, hierarchy) || isGrpcStubMethod(method)
            || Keywords.isSynthetic(method.name)
            || hasGeneratedAnnotation(method, classNode, hierarchy)) {
          reason = TestabilityReason.GeneratedMethod;
        } else if (privateMethodSets.privateMethods.contains(signature)) {
          reason = TestabilityReason.PrivateMethod;
        } else if (privateMethodSets.deadPrivateMethods.contains(signature)) {
          reason = TestabilityReason.DeadPrivateMethod;
        } else if (isAnonymousInnerClass) {
          reason = TestabilityReason.AnonInnerClass;
        } else if (isNonAbstractMethodInAbstractClass(classNode.access, method.access,
                                                      signature)) {
          reason = TestabilityReason.NonAbstractMethodInAbstractClass;
        } else if (isAbstractOrInterfaceMethod(classNode.access, method.access, signature)) {
          reason = TestabilityReason.AbstractOrInterfaceMethod;
        } else if (isTrivialDefaultConstructor(method, className)) {
          reason = TestabilityReason.TrivialConstructor;
        } else if (isTrivialGetter(method, className, classNode.fields)) {
          reason = TestabilityReason.TrivialGetter;
        } else if (isTrivialSetter(method, className)) {
          reason = TestabilityReason.TrivialSetter;
        } else if (isTrivialMethod(method, className)) {
          reason = TestabilityReason.OtherTrivialMethod;
        } else if (isFrameworkConfigMethod(method, classNode)) {
          reason = TestabilityReason.FrameworkConfigCallback;
        } else if (isMainMethod(method)) {
          reason = TestabilityReason.MainMethod;
        } else if (isEmptyMethod(method)) {
          reason = TestabilityReason.EmptyMethod;
        } else if (isInAutoBuilderForm(classNode, signature)) {
          reason = TestabilityReason.TrivialConstructor;
        }
      } else {
        reason = TestabilityReason.SyntheticMethod;
      }
      classification.put(signature, reason);
    }

    return classification;
  }

  // Private methods that are not called within the class and cannot be reached otherwise are
  // collected as dead, all other private methods as private
  private PrivateMethodSets collectPrivateMethods() {
    PrivateMethodSets privateMethodSets = new PrivateMethodSets();
    Pair<Set<MethodIdentifier>, Boolean> internalCalls = InternalCalls.collect(classNode);
    EffectiveAccess effectiveAccess = EffectiveAccess.of(classNode);
    for (MethodNode method : classNode.methods) {
      boolean isClassPrivate = (effectiveAccess.access & Opcodes.ACC_PRIVATE) != 0;
      boolean isMethodPrivate = (method.access & Opcodes.ACC_PRIVATE) != 0;
      if (!isClassPrivate && !isMethodPrivate) {
        continue;
      }
      MethodIdentifier methodIdentifier = MethodIdentifier.of(className, method.name, method.desc);
      boolean isSerializationMethod =
          "writeObject".equals(methodIdentifier.getMethodName())
              && "(Ljava/io/ObjectOutputStream;)V".equals(methodIdentifier.getDescriptor())
          || "readObject".equals(methodIdentifier.getMethodName())
              && "(Ljava/io/ObjectInputStream;)V".equals(methodIdentifier.getDescriptor())
          || "readObjectNoData".equals(methodIdentifier.getMethodName())
              && "()V".equals(methodIdentifier.getDescriptor())
          || "writeReplace".equals(methodIdentifier.getMethodName())
              && "()Ljava/lang/Object;".equals(methodIdentifier.getDescriptor())
          || "readResolve".equals(methodIdentifier.getMethodName())
              && "()Ljava/lang/Object;".equals(methodIdentifier.getDescriptor());
      boolean mayBeCalledIndirectly = internalCalls.second;
      boolean hasInnerClasses = !ClassUtils.getInnerClasses(classNode).isEmpty();
      NameAndDescriptor signature = NameAndDescriptor.create(methodIdentifier.getMethodName(), methodIdentifier.getDescriptor());
      if (isMethodPrivate && !isSerializationMethod && !internalCalls.first.contains(methodIdentifier)
          && !mayBeCalledIndirectly && !hasInnerClasses) {
        privateMethodSets.deadPrivateMethods.add(signature);
        continue;
      }
      privateMethodSets.privateMethods.add(signature);
    }
    return privateMethodSets;
  }

  public static boolean isSynthetic(MethodNode method) {
    return (method.access & Opcodes.ACC_SYNTHETIC) != 0;
  }

  private static boolean hasGeneratedAnnotation(
      MethodNode methodNode, ClassNode classNode, ClassHierarchy hierarchy) {
    // Ignore all @Generated types
    List<List<AnnotationNode>> maybeAnnotations =
        Stream.of(
            methodNode.visibleAnnotations,
            methodNode.invisibleAnnotations,
            classNode.visibleAnnotations,
            classNode.invisibleAnnotations)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    for (List<AnnotationNode> annotations : maybeAnnotations) {
      if (annotations.stream()
          .anyMatch(
              annotation ->
                  GENERATED_ANNOTATION.matcher(annotation.desc).matches())) {
        return true;
      }
    }
    // second, check the outer class
    if (classNode instanceof ProjectClassNode
        && ((ProjectClassNode) classNode).outerName != null) {
      ProjectClassNode projectClassNode = (ProjectClassNode) classNode;
      return hierarchy
          .find(projectClassNode.outerName)
          .map(p -> hasGeneratedAnnotation(methodNode, p, hierarchy))
          .orElse(false);
    }
    return false;
  }

  // methods annotated with lombok's @Generated
  private static boolean isGenerated(MethodNode methodNode) {
    return methodNode.invisibleAnnotations != null
        && methodNode.invisibleAnnotations
            .stream()
            .anyMatch(annotation -> annotation.desc.equals("Llombok/Generated;"));
  }

  private static boolean isGrpcGenerated(MethodNode methodNode) {
    if (methodNode.invisibleAnnotations != null
        && methodNode.invisibleAnnotations
            .stream()
            .anyMatch(annotation -> annotation.desc.equals("Lio/grpc/stub/annotations/RpcMethod;"))) {
      return true;
    }
    return false;
  }

  private static boolean isGrpcMessageGenerated(ClassNode classNode, ClassHierarchy hierarchy) {
    if (classNode.invisibleAnnotations != null
        && classNode.invisibleAnnotations
            .stream()
            .anyMatch(annotation -> annotation.desc.equals("Lio/grpc/stub/annotations/GrpcGenerated;"))) {
      return true;
    }

    // otherwise check the outer class
    if (classNode instanceof ProjectClassNode
            && ((ProjectClassNode) classNode).outerName != null) {
      ProjectClassNode projectClassNode = (ProjectClassNode) classNode;
      Optional<ProjectClassNode> outerClassNode =
        hierarchy.find(projectClassNode.outerName);
      if (outerClassNode.isPresent()
              && outerClassNode.get().invisibleAnnotations != null
              && outerClassNode.get().invisibleAnnotations
              .stream()
              .anyMatch(annotation -> annotation.desc.equals("Lio/grpc/stub/annotations/GrpcGenerated;"))) {
          return true;
      }
    }
    return false;
  }

  private static boolean inProtobufClassHierarchy(ClassNode classNode,
                                                  ClassHierarchy hierarchy) {
    return SupertypeWalker.walk(classNode.name, hierarchy::find)
                .map(Pair::getFirst)
                .anyMatch(
                    className ->
                        className.equals("com.google.protobuf.MessageLiteOrBuilder")
                            || className.equals("com.google.protobuf.ProtocolMessageEnum"));
  }

  private static boolean inGrpcClassHierarchy(ClassNode classNode,
                                              ClassHierarchy hierarchy) {
    return SupertypeWalker.walk(classNode.name, hierarchy::find)
                .map(Pair::getFirst)
                .anyMatch(
                    className ->
                        className.equals("io.grpc.BindableService")
                            || className.startsWith("io.grpc.stub"));
  }

  private static boolean isGrpcMessageMethod(MethodNode method) {
    // exclude protobuf static methods such as getDescriptor and registerAllExtensions
    if (Modifier.isStatic(method.access)) {
      if (method.name.equals("getDescriptor")
          && method.desc.startsWith("()Lcom/google/protobuf/Descriptors$")) {
        return true;
      }
      return method.name.equals("registerAllExtensions")
          && (method.desc.equals("(Lcom/google/protobuf/ExtensionRegistryLite;)V")
              || method.desc.equals("(Lcom/google/protobuf/ExtensionRegistry;)V"));
    }
    return false;
  }

  private static boolean isGrpcStubMethod(MethodNode method) {
    // exclude grpc static method such as newBlockingStub, etc.
    if (Modifier.isStatic(method.access)) {
      if (method.name.equals("getServiceDescriptor")
          && method.desc.equals("()Lio/grpc/ServiceDescriptor;")) {
        return true;
      }
      return (method.name.equals("newBlockingStub") || method.name.equals("newFutureStub")
                      || method.name.equals("newStub"))
             && method.desc.startsWith("(Lio/grpc/Channel;)L");
    }
    return false;
  }

  private static boolean isAbstractOrInterfaceMethod(int classAccess, int methodAccess,
                                                     NameAndDescriptor signature) {
    boolean isAbstractClass =
        (classAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0;
    boolean isAbstractMethod = (methodAccess & Opcodes.ACC_ABSTRACT) != 0;
    boolean isConstructor = signature.isConstructor();
    boolean isStaticInitializer = signature.isStaticInitializer();
    return isAbstractClass && (isAbstractMethod || isConstructor
                               || isStaticInitializer);
  }

  private static boolean isNonAbstractMethodInAbstractClass(int classAccess, int methodAccess,
                                                            NameAndDescriptor signature) {
    boolean isConstructor = signature.isConstructor();
    boolean isStaticInitializer = signature.isStaticInitializer();
    boolean isAbstractClass =
        (classAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0;
    boolean isAbstractOrStaticMethod =
        (methodAccess & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0;
    return !isConstructor && !isStaticInitializer
        && isAbstractClass && !isAbstractOrStaticMethod;
  }

  private static boolean isTrivialDefaultConstructor(MethodNode method,
                                                     String methodClass) {

    if (!method.name.equals("<init>")
        || !method.desc.equals("()V")) {
      return false;
    }

    TrivialConstructorVisitor superConstructorCall = new TrivialConstructorVisitor();

    method.accept(superConstructorCall);

    return superConstructorCall.isTrivial();
  }

  private static boolean isTrivialGetter(MethodNode method, String methodClass,
                                         List<FieldNode> fields) {
    return TrivialGetterAnalyzer.isTrivialGetter(method, methodClass, fields);
  }

  private static boolean isTrivialSetter(MethodNode method, String methodClass) {
    return TrivialSetterAnalyzer.isTrivialSetter(method, methodClass);
  }

  private static boolean isTrivialMethod(MethodNode method, String methodClass) {
    // only public toString() methods are checked
    return method.name.equals("toString")
        && method.desc.equals("()Ljava/lang/String;")
        && (method.access & Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC
        && TrivialToStringAnalyzer.isTrivial(method, methodClass);
  }

  private static boolean isFrameworkConfigMethod(MethodNode method, ClassNode classNode) {
    return FrameworkConfigCallbacks.isConfigCallback(method, classNode);
  }

  private static boolean isMainMethod(MethodNode method) {

    // main methods must be public (0x0001) and static (0x0008)
    final int requiredAccess = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
    return method.name.equals("main")
        && method.desc.equals("([Ljava/lang/String;)V")
        && (method.access & requiredAccess) == requiredAccess;
  }

  // a method is empty when its first real instruction is a plain return
  private static boolean isEmptyMethod(MethodNode method) {
    InsnList instructions = method.instructions;
    for (AbstractInsnNode instruction : instructions) {
      int current = instruction.getOpcode();
      if (current == Opcodes.RETURN) {
        return true;
      } else if (current != -1) {
        return false;
      }
    }
    return true;
  }

  // methods whose descriptor ends with the class's inner Builder type
  private static boolean isInAutoBuilderForm(
      ClassNode classNode, NameAndDescriptor signature) {
    Optional<InnerClassNode> optionalLombokBuilder = Optional.ofNullable(ClassUtils.getInnerClasses(classNode))
            .filter(list -> !list.isEmpty())
            .flatMap(
              list -> list.stream()
                  .filter(n -> n.innerName != null && n.innerName.endsWith("Builder"))
                  .findFirst());
    return optionalLombokBuilder
            .map(builder -> signature.descriptor.endsWith(builder.innerName + ";"))
            .orElse(false);
  }
}
