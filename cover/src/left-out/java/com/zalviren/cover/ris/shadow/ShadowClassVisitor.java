/*
 * Rewrites one class as ASM streams it through. visit() records the superclass and the major
 * version, and may append the shadow-access interface. visitMethod() wraps each method in
 * ShadowMethodAdapter, a try/catch sorter and, for old class files, a JSR inliner. visitField()
 * registers eligible fields with AgentRuntime. visitEnd() adds the shadow field, the
 * $__getUseShadow/$__getStorageShadow accessors and readResolve as the ShadowKind requires, then
 * replays the buffered static initializer through this same visitor.
 */
package com.zalviren.cover.ris.shadow;

import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.MethodState;
import com.zalviren.cover.ris.runtime.classinfo.Accessibility;
import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.Names;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.FieldVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.io.ObjectStreamException;

import javax.annotation.Nullable;

/**
 * ClassVisitor that adds the shadow members to instrumented classes.
 */
public final class ShadowClassVisitor extends ClassVisitor {

  /**
   * These are package-private, so code in this package that holds the visitor can reach them, such
   * as the ShadowMethodAdapter created in visitMethod().
   */
  final Transformer transformer;
  final ClassIdentity classInfo;
  final Accessibility accessibility;
  final ShadowKind kind;

  /**
   * Buffers the first static initializer so that it is emitted at the end of
   * the class, in visitEnd().
   */
  @Nullable private MethodNode clinitNode;

  /**
   * True if the transformer reports this class as one of the agent's classes.
   */
  public final boolean isSerializableOwner;

  /**
   * True if this class is a subtype of Serializable.
   */
  final boolean implementsSerializable;

  /**
   * Each flag is true only when the internal name equals exactly the one name it is compared with
   * in the constructor; subclasses and nested classes never match.
   */
  final boolean isLambdaMetafactory;
  final boolean isClassClass;
  final boolean isReflectField;
  final boolean isSystemClass;
  final boolean isModulesClass;
  final boolean isSpringApplicationContext;
  final boolean isOnPropertyCondition;
  final boolean isPlaceholdersResolver;
  final boolean isPropertySourcesResolver;

  /**
   * This is not final because visit() resets it to false and then sets it. Only directly listed
   * interfaces are scanned, so an ObjectInstantiator inherited through a supertype is not seen.
   */
  boolean isObjenesisInstantiator;

  /**
   * True if the class already declares a readResolve method.
   */
  private boolean hasShadowMethod;

  /**
   * The superclass of the visited class.
   */
  private String superName;

  /**
   * The class-file version -- used to determine if we should use the
   * JSRInlinerAdapter.
   */
  public int access;

  public ShadowClassVisitor(Transformer transformer,
          CommonSuperClassWriter cw,
          ClassIdentity clazz,
          Accessibility accessibility,
          ShadowKind kind) {
    super(Opcodes.ASM9, cw);
    this.transformer = transformer;
    this.classInfo = clazz;
    this.accessibility = accessibility;
    this.kind = kind;
    this.clinitNode = null;

    this.isSerializableOwner = transformer.isAgentClass(clazz.internalName);
    this.hasShadowMethod = false;
    // This must come after transformer and classInfo are assigned, since computeSerializable()
    // reads both.
    this.implementsSerializable = computeSerializable();

    this.isLambdaMetafactory =     clazz.internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory");
    this.isClassClass =            clazz.internalName.equals("java/lang/Class");
    this.isReflectField =          clazz.internalName.equals("java/lang/reflect/Field");
    this.isSystemClass =           clazz.internalName.equals("java/lang/System");
    this.isModulesClass =          clazz.internalName.equals("jdk/internal/module/Modules");
    this.isSpringApplicationContext = clazz.internalName.equals("org/springframework/context/support/AbstractApplicationContext");
    this.isOnPropertyCondition = clazz.internalName.equals("org/springframework/boot/autoconfigure/condition/OnPropertyCondition");
    this.isPlaceholdersResolver =  clazz.internalName.equals("org/springframework/boot/context/config/ConfigDataEnvironmentContributorPlaceholdersResolver");
    this.isPropertySourcesResolver = clazz.internalName.equals("org/springframework/core/env/PropertySourcesPropertyResolver");
  }

  /**
   * Any exception from the subtype check is logged and treated as "not serializable", and then
   * visitEnd() generates no readResolve.
   */
  private boolean computeSerializable() {
    try {
      return transformer.classInfoReader.isSubtypeOf(classInfo, ClassIdentity.SERIALIZABLE_CLASS);
    } catch (Exception ex) {
      Log.warn("transformer: guessing that '%s' does not implement Serializable, because: %s", classInfo, ex);
      return false;
    }
  }

  @Override
  public final void visit(int version, int access,
          String name, String signature, String superName, String[] interfaces) {
    assert classInfo.internalName.equals(name) :
            String.format("Expected clazz to be %s but got %s", name, classInfo.internalName);

    this.isObjenesisInstantiator = false;
    // Checked by name, so the interface does not need to be resolved.
    for (String iface : interfaces) {
      if (iface.endsWith("/objenesis/instantiator/ObjectInstantiator")) {
        this.isObjenesisInstantiator = true;
        break;
      }
    }
    this.superName = superName;
    // ASM keeps the minor version in the high 16 bits, so the mask leaves the major version; for
    // example, a Java 8 class gives 52 and a Java 1.4 class gives 48.
    this.access = version & 0xFFFF;

    // The kinds with implementsShadowed (NONE, INTERFACE and the three SUPER_ kinds) get the
    // interface appended after the declared ones, so {A, B} becomes {A, B, shadowAccess}. A new
    // array is built, so the array passed in is left unchanged.
    if (kind.implementsShadowed) {
      String[] modifiedInterfaces = new String[interfaces.length+1];
      System.arraycopy(interfaces, 0, modifiedInterfaces, 0, interfaces.length);
      modifiedInterfaces[interfaces.length] = ShadowMethodAdapter.shadowAccessType.getInternalName();
      interfaces = modifiedInterfaces;
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public final MethodVisitor visitMethod(int access, String mname, String descriptor,
          String signature, String[] exceptions) {
    // Returning null without calling super drops the existing method from the output. When the
    // kind defines the new methods, visitEnd() emits fresh ones, hence "replacing".
    if ("$__getUseShadow".equals(mname) ||
        "$__getStorageShadow".equals(mname)) {
      String problem = this.kind.definesNewMethod ? "replacing": "removing";
      Log.warn("%s existing declaration of method '%s' in class '%s'",
              problem, mname, Names.toJavaName(classInfo.internalName));
      return null;
    }

    if (ShadowMethodAdapter.isReadResolve(mname, descriptor)) {
      this.hasShadowMethod = true;
    }

    MethodNode buffer = null;
    // Only the first static <clinit> is buffered. When visitEnd() replays it through this visitor,
    // clinitNode is already set, so the replay takes the normal adapter chain below instead of
    // being buffered again.
    if ((access & Opcodes.ACC_STATIC) != 0 && mname.equals("<clinit>")) {
      if (clinitNode == null) {
        // see visitEnd()
        clinitNode = new MethodNode(Opcodes.ASM9, access, mname, descriptor, signature, exceptions);
        buffer = clinitNode;
      }
    }
    if (buffer != null) return buffer;

    // Subroutines (JSR/RET) are inlined for class files of version 50 or older.
    MethodVisitor mv = super.visitMethod(access, mname, descriptor, signature, exceptions);
    // Calls enter the outermost wrapper first. So whatever ShadowMethodAdapter emits, try/catch
    // blocks included, is sorted before reaching the writer, and when the inliner is added,
    // ShadowMethodAdapter sees code with no JSR/RET.
    mv = new TryCatchBlockSorter(mv, access, mname, descriptor, signature, exceptions);
    mv = new ShadowMethodAdapter(this, mv, access, mname, descriptor);
    if (this.access <= 50) {
      mv = new JSRInlinerAdapter(mv, access, mname, descriptor, signature, exceptions);
    }

    return mv;
  }

  /**
   * Registers the fields of accessible classes that are neither synthetic nor
   * final; all other fields are only logged as ignored.
   */
  @Override
  public final FieldVisitor visitField(int access, String name,
          String descriptor, String signature, Object value) {
    // The checks run in order and the first match wins: an inaccessible class reports its
    // accessibility description even for final fields, and a synthetic final field reports
    // "synthetic".
    String warnSuffix;
    if (!accessibility.accessible) {
      warnSuffix = accessibility.description;
    } else if ((access & Opcodes.ACC_SYNTHETIC) != 0) {
      warnSuffix = "synthetic";
    } else if ((access & Opcodes.ACC_FINAL) != 0) {
      warnSuffix = "final";
    } else {
      warnSuffix = null;
    }

    if (warnSuffix == null) {
      // Only eligible fields get an entry, keyed by owner, name, descriptor and the static flag.
      // Every field, registered or not, is still passed on unchanged below.
      MethodState fid = AgentRuntime.registerMember(
              classInfo.internalName, name, descriptor, (access & Opcodes.ACC_STATIC) != 0);
      Log.trace("transformer: field : '%s:%s': idx %x", name, descriptor, fid.method.index);
    } else {
      Log.trace("transformer: field : '%s:%s': ignored: %s", name, descriptor, warnSuffix);
    }

    return super.visitField(access, name, descriptor, signature, value);
  }

  @Override
  public final void visitEnd() {
    // The field is transient, so default serialization skips it.
    if (kind.definesShadowField) {
      super.visitField(
              Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC,
              "$__coverShadow", ShadowMethodAdapter.shadowType.getDescriptor(), null, null);
    }
    if (kind.definesNewMethod) {
      // These are built on cv, the writer, not on this visitor, so both accessors bypass
      // ShadowMethodAdapter.
      GeneratorAdapter gen =
              new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, ShadowMethodAdapter.getUseShadowMethod, null, null, cv);
      gen.visitCode();

      switch (kind) {
        case SUPER_RETRANSFORMED:
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
        case SUPER_NOSHADOW:
          gen.loadThis();
          gen.getField(Type.getObjectType(classInfo.internalName), "$__coverShadow", ShadowMethodAdapter.shadowType);
          break;

        // NONE has no field of its own. Boxed types return the instance itself; any other class
        // returns a new nonShadowType wrapping this, created on every call.
        case NONE:
          if (Transformer.isBoxedType(Names.toJavaName(classInfo.internalName))) {
            gen.loadThis();
          } else {
            gen.newInstance(ShadowMethodAdapter.nonShadowType);
            gen.dup();
            gen.loadThis();
            gen.invokeConstructor(ShadowMethodAdapter.nonShadowType, ShadowMethodAdapter.objectConstructor);
          }
          break;

        case PRISTINE:
        case RETRANSFORMED_INTERFACE:
        case RETRANSFORMED_CLASS:
        case INTERFACE:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case INHERITS:
          assert !kind.definesNewMethod : "This kind should not define the shadow method";
        default:
          throw new AssertionError("Unhandled case");
      }
      gen.returnValue();
      gen.endMethod();

      gen = new GeneratorAdapter(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, ShadowMethodAdapter.getStorageShadowMethod, null, null, cv);
      gen.visitCode();

      // Among the kinds that define the methods, only NONE lacks the field, since the three SUPER_
      // kinds define both.
      if (!kind.definesShadowField) {
        // No own shadow field: return the shared static one.
        gen.getStatic(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.dummyFieldName, ShadowMethodAdapter.shadowType);
      } else {
        gen.loadThis();
        gen.getField(Type.getObjectType(classInfo.internalName), "$__coverShadow", ShadowMethodAdapter.shadowType);
      }
      gen.returnValue();
      gen.endMethod();
    }

    // Serializable classes that define or inherit a shadow field get a
    // readResolve method, unless they already declare one.
    if (implementsSerializable && !hasShadowMethod) {
      // Only kinds whose instances define or inherit the shadow field get a readResolve.
      switch (kind) {
        case PRISTINE:
        case RETRANSFORMED_INTERFACE:
        case RETRANSFORMED_CLASS:
        case INTERFACE:
        case NONE:
          break;
        case INHERITS:
        case SUPER_NOSHADOW:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
        case SUPER_RETRANSFORMED:
          // This is built on this visitor rather than cv, so the generated readResolve goes back
          // through visitMethod() and is wrapped like declared methods. It runs
          // emitShadowKindInit's code for this kind, then returns the deserialized object itself.
          GeneratorAdapter gen = new GeneratorAdapter(Opcodes.ACC_PRIVATE, ShadowMethodAdapter.readResolveMethod, null,
                                          new Type[] {Type.getType(ObjectStreamException.class)}, this);
          ShadowMethodAdapter.emitShadowKindInit(gen, kind);
          gen.loadThis();
          gen.returnValue();
          gen.endMethod();
          break;
        default:
            throw new AssertionError("Unhandled shadow kind: " + kind);
      }
    }

    // The buffered initializer is instrumented only after every field was registered and every
    // generated member was emitted.
    if (clinitNode != null) {
      // The buffered static initializer is emitted last, through this visitor.
      clinitNode.accept(this);
    }
    super.visitEnd();
  }

  /**
   * superName is set only by visit(), so this must not be called before visit().
   */
  public final boolean isSuperObject() { return superName.equals("java/lang/Object"); }
}
