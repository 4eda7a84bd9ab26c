/*
 * Rewrites one class on its way into a CommonSuperClassWriter according to its ShadowKind. visit
 * records the superclass, the low access bits and whether an objenesis ObjectInstantiator is
 * implemented, and may append the shadowed interface. visitMethod drops stale shadow accessors,
 * buffers the static initializer and wraps other methods in ShadowMethodVisitor, while visitField
 * registers fields with Runtime. visitEnd then appends the shadow field, the two accessor methods
 * and a readResolve as the kind requires, and finally replays the buffered initializer. Callers
 * must drive the usual ASM order of visit, members, then visitEnd.
 */
package com.zalviren.shaded.cover.ris.transform;

import com.zalviren.shaded.cover.ris.runtime.MemberState;
import com.zalviren.shaded.cover.ris.runtime.Runtime;
import com.zalviren.shaded.cover.ris.runtime.classmodel.Accessibility;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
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

public final class ShadowClassVisitor extends ClassVisitor {

    final ShadowTransformer context;
    final ClassKey classInfo;
    final Accessibility shadowDescriptor;
    final ShadowKind shadowKind;

    /**
     * Holds the first static <clinit> seen; it is null until then and non-null afterwards, so
     * later visits of <clinit> are not buffered again.
     */
    private MethodNode clinitNode;

    /**
     * Set once from ShadowTransformer.isInstrumentable on the internal name and fixed for the
     * visitor's lifetime.
     */
    public final boolean isCoreClass;

    final boolean serializable;
    final boolean isLambdaFactory;
    final boolean isJavaLangClass;
    final boolean isReflectField;
    final boolean isSystem;
    final boolean isModules;
    final boolean isAppContext;
    final boolean isOnPropertyCondition;
    final boolean isPlaceholderResolver;
    final boolean isPropertyResolver;

    /**
     * Set if this class already declares a readResolve method, in which case
     * no readResolve method is added.
     */
    private boolean hasShadowMethod;
    private String superName;

    /**
     * Reassigned by visit; holds the masked class access flags.
     */
    public int access;
    boolean hasObjenesisInstantiator;

    public ShadowClassVisitor(final ShadowTransformer context, final CommonSuperClassWriter mainWriter,
        final ClassKey classInfo, final Accessibility shadowDescriptor, final ShadowKind shadowKind) {
        super(Opcodes.ASM9, mainWriter);
        this.context = context;
        this.classInfo = classInfo;
        this.shadowDescriptor = shadowDescriptor;
        this.shadowKind = shadowKind;

        this.clinitNode = null;

        this.isCoreClass = ShadowTransformer.isInstrumentable(this.classInfo.internalName);

        this.hasShadowMethod = false;



        this.serializable = this.checkSerializable();
        // Each of these flags is true only for the one class whose exact internal name it compares
        // against.
        this.isLambdaFactory = this.classInfo.internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory");
        this.isJavaLangClass = this.classInfo.internalName.equals("java/lang/Class");
        this.isReflectField = this.classInfo.internalName.equals("java/lang/reflect/Field");
        this.isSystem = this.classInfo.internalName.equals("java/lang/System");
        this.isModules = this.classInfo.internalName.equals("jdk/internal/module/Modules");
        this.isAppContext = this.classInfo.internalName.equals("org/springframework/context/support/AbstractApplicationContext");
        this.isOnPropertyCondition = this.classInfo.internalName.equals("org/springframework/boot/autoconfigure/condition/OnPropertyCondition");
        this.isPlaceholderResolver = this.classInfo.internalName.equals("org/springframework/boot/context/config/ConfigDataEnvironmentContributorPlaceholdersResolver");
        this.isPropertyResolver = this.classInfo.internalName.equals("org/springframework/core/env/PropertySourcesPropertyResolver");
    }

    /**
     * Asks the hierarchy whether the class is assignable to Serializable; any failure is logged
     * and treated as not serializable, which in visitEnd means no readResolve is generated.
     */
    private boolean checkSerializable() {
        try {
            return context.hierarchy.isAssignable(classInfo, ClassKey.serializable);
        } catch (final Exception e) {
            Log.warn("transformer: guessing that '%s' does not implement Serializable, because: %s", classInfo,e);
            return false;
        }
    }

    @Override
    public final void visit(
        final int base,
        final int version,
        final String name,
        final String casting,
        final String superClass,
        final String[] interfaces) {

        // Checked only with assertions enabled; it guards that the visitor was built for the class
        // it is reading.
        assert classInfo.internalName.equals(name) : String.format("Expected clazz to be %s but got %s", name, classInfo.internalName);

        // Matches by suffix, so an ObjectInstantiator interface is found under any package prefix
        // ending in /objenesis/instantiator.
        boolean foundInstantiator = false;
        for (final String iface : interfaces) {
            if (iface.endsWith("/objenesis/instantiator/ObjectInstantiator")) {
                foundInstantiator = true;
                break;
            }
        }
        this.hasObjenesisInstantiator = foundInstantiator;
        this.superName = superClass;
        // Keeps only the low 16 bits, since ASM reports pseudo flags such as deprecated or record
        // above them; for example 0x20021 becomes 0x0021.
        this.access = base & 0xFFFF;

        String[] realInterfaces = interfaces;
        // The shadowed interface goes after the declared ones: two interfaces give a three-element
        // array with it in the last slot, and the original array is left untouched.
        if (this.shadowKind.implementsShadowed) {
            final String[] newInterfaces = new String[interfaces.length + 1];
            System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
            newInterfaces[interfaces.length] = ShadowMethodVisitor.shadowedType.getInternalName();
            realInterfaces = newInterfaces;
        }

        super.visit(base, version, name, casting, superClass, realInterfaces);
    }

    @Override
    public final MethodVisitor visitMethod(
        final int base,
        final String name,
        final String descriptor,
        final String signature,
        final String[] throwables) {

        // Returning null drops a pre-existing accessor; when the kind defines new methods visitEnd
        // emits fresh ones, otherwise the class ends up without it.
        if ("$__getUseShadow".equals(name) || "$__getStorageShadow".equals(name)) {
            final String message = (this.shadowKind.definesNewMethod) ? "replacing" : "removing";
            Log.warn("%s existing declaration of method '%s' in class '%s'", message, name, RuntimeUtil.toClassName(this.classInfo.internalName));
            return null;
        }

        // The declared readResolve itself is still written and instrumented below.
        if (ShadowMethodVisitor.isReadResolve(name, descriptor)) {
            this.hasShadowMethod = true;
        }

        // The first static <clinit> is buffered in clinitNode and replayed
        // through this visitor in visitEnd(); that replay is then written directly.
        final MethodNode clinitMethod = ((base & Opcodes.ACC_STATIC) != 0) && name.equals("<clinit>") ? (
            (this.clinitNode != null) ? null : (this.clinitNode = new MethodNode(Opcodes.ASM9, base, name, descriptor, signature, throwables))
        ) : null;

        // A later static <clinit> gets null from the check above and is instrumented at once, like
        // any other method.
        if (clinitMethod != null) return clinitMethod;

        final MethodVisitor origVisitor = super.visitMethod(base, name, descriptor, signature, throwables);

        // TryCatchBlockSorter buffers the instrumented method and, at its end, reorders try-catch
        // blocks so inner ranges precede the ones enclosing them before passing the code to the
        // writer.
        final TryCatchBlockSorter visitor = new TryCatchBlockSorter(origVisitor, base, name, descriptor, signature, throwables);
        final MethodVisitor composite =
            new ShadowMethodVisitor(this, visitor, base, name, descriptor);

        // For class files up to version 50, JSRs are inlined before the code
        // reaches our instrumentation, which then only sees the simple control flow.
        return (this.access <= 50) ? new JSRInlinerAdapter(composite, base, name, descriptor, signature, throwables) : composite;
    }

    @Override
    public final FieldVisitor visitField(
        final int access,
        final String name,
        final String descriptor,
        final String signature,
        final Object value) {

        // Picks a label for fields exempt from registration: the descriptor's description when no
        // access check is required, otherwise "synthetic" or "final" by flag. Null leaves an
        // ordinary field that is registered with Runtime under its owner, name, descriptor and
        // static flag.
        final String force = (!this.shadowDescriptor.requiresAccessCheck)  ? this.shadowDescriptor.description :
            ((access & Opcodes.ACC_SYNTHETIC) != 0) ? "synthetic" :
            ((access & Opcodes.ACC_FINAL    ) != 0) ? "final" : null;
        if (force == null) {
            final MemberState info =
                Runtime.registerMember(this.classInfo.internalName, name, descriptor, ((access & Opcodes.ACC_STATIC) != 0));
            final Object[] details = {name, descriptor, info.info.uniqueId};
        } else {
            final Object[] details = {name, descriptor, force};
        }

        // Every field, registered or not, is written unchanged.
        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public final void visitEnd() {
        // The shadow field is transient, so Java serialization skips it.
        if (this.shadowKind.definesShadowField) {
            super.visitField(
                    Opcodes.ACC_SYNTHETIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_PUBLIC,
                    "$__coverShadow",
                    ShadowMethodVisitor.shadowType.getDescriptor(),
                    null,
                    null);
        }

        if (this.shadowKind.definesNewMethod) {
            this.emitGetUseShadowMethod();
            this.emitGetStorageShadowMethod();
        }

        // Serializable subclasses without a readResolve method of their own get
        // one added; base classes, interfaces and retransformed classes do not.
        final boolean doAddReadResolve = this.serializable && !this.hasShadowMethod && (
            (this.shadowKind == ShadowKind.NONE) ? false :
                (this.shadowKind == ShadowKind.PRISTINE) ? false :
                (this.shadowKind == ShadowKind.RETRANSFORMED_INTERFACE) ? false :
                (this.shadowKind == ShadowKind.INTERFACE) ? false :
                // Only subclasses may add, not base classes:
                (this.shadowKind == ShadowKind.SUPER_RETRANSFORMED) ? true :
                (this.shadowKind == ShadowKind.SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED) ? true :
                (this.shadowKind == ShadowKind.SUPER_NOSHADOW) ? true :
                (this.shadowKind == ShadowKind.INHERITS_IMPLEMENTS_RETRANSFORMED) ? true :
                (this.shadowKind == ShadowKind.INHERITS) ? true :
                false);

        // RETRANSFORMED_CLASS matches no branch above and so never gets a readResolve.
        if (doAddReadResolve) {
            // Built on this visitor rather than on cv, so the new readResolve goes back through
            // visitMethod and is instrumented like declared methods.
            final GeneratorAdapter bodyGenerator = new GeneratorAdapter(
                Opcodes.ACC_PRIVATE,
                ShadowMethodVisitor.readResolveMethod,
                null,
                new Type[]{ Type.getType(ObjectStreamException.class) },
                this);
            ShadowMethodVisitor.emitNoInitConstruction(bodyGenerator, this.shadowKind);
            bodyGenerator.loadThis();
            bodyGenerator.returnValue();
            bodyGenerator.endMethod();
        }

        final MethodNode code = this.clinitNode;
        // Replaying calls visitMethod again; with clinitNode already set, the initializer now
        // takes the instrumenting path and is written after all members added above.
        if (this.clinitNode != null) {
            this.clinitNode.accept(this);
        }
        super.visitEnd();
    }

    /**
     * Emits $__getUseShadow straight to the next visitor, bypassing this class's instrumentation.
     * It is only called when the kind defines new methods, which in ShadowKind are NONE and the
     * three SUPER_ kinds. NONE returns this for boxed classes and otherwise a new shadow
     * implementation wrapping this, and the SUPER_ kinds return the $__coverShadow field.
     */
    private void emitGetUseShadowMethod() {
        final GeneratorAdapter generator = new GeneratorAdapter(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            ShadowMethodVisitor.getUseShadowMethod,
            null,
            null,
            this.cv);
        generator.visitCode();
        switch (this.shadowKind) {
            case NONE:
                // A self-shadowing class is its own shadow, so $__getUseShadow returns this.
                if (ShadowTransformer.isBoxedClass(RuntimeUtil.toClassName(this.classInfo.internalName))) {
                    generator.loadThis();
                    break;
                }
                generator.newInstance(ShadowMethodVisitor.shadowImplType);
                generator.dup();
                generator.loadThis();
                generator.invokeConstructor(ShadowMethodVisitor.shadowImplType, ShadowMethodVisitor.shadowImplInitMethod);
                break;
            case SUPER_RETRANSFORMED:
            case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
            case SUPER_NOSHADOW:
                generator.loadThis();
                generator.getField(Type.getObjectType(this.classInfo.internalName), "$__coverShadow", ShadowMethodVisitor.shadowType);
                break;
            case PRISTINE:
            case RETRANSFORMED_INTERFACE:
            case RETRANSFORMED_CLASS:
            case INTERFACE:
            case INHERITS_IMPLEMENTS_RETRANSFORMED:
            case INHERITS:
                // Any other kind throws, even with assertions off.
                assert !this.shadowKind.definesNewMethod : "This kind should not define the shadow method";
                // fall through
            default:
                throw new AssertionError("Unhandled case");
        }
        generator.returnValue();
        generator.endMethod();
    }

    /**
     * Emits $__getStorageShadow: kinds that define the field return it, while NONE, which has no
     * field, returns the shadow type's static dummy field instead.
     */
    private void emitGetStorageShadowMethod() {
        final GeneratorAdapter generator = new GeneratorAdapter(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            ShadowMethodVisitor.getStorageShadowMethod,
            null,
            null,
            this.cv);
        generator.visitCode();
        if (this.shadowKind.definesShadowField) {
            generator.loadThis();
            generator.getField(Type.getObjectType(this.classInfo.internalName), "$__coverShadow", ShadowMethodVisitor.shadowType);
        } else {
            generator.getStatic(ShadowMethodVisitor.shadowType, ShadowMethodVisitor.dummyFieldName, ShadowMethodVisitor.shadowType);
        }
        generator.returnValue();
        generator.endMethod();
    }

    /**
     * Valid only after visit has stored the superclass name; before that superName is null.
     */
    public final boolean extendsObject() {
        return this.superName.equals("java/lang/Object");
    }



}
