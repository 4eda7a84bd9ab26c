package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.shadow.Transformer;
import com.zalviren.cover.ris.transform.rules.GetterRule;
import com.zalviren.shaded.org.objectweb.asm.Type;

import javax.annotation.Nullable;

/** The runtime state for one method. */
public final class MethodState {
  /** The method identifier. */
  public final int methodId;

  /** The method for this state. */
  public final MethodId method;

  /** Whether this method matches any of the user's targets. */
  public final boolean targeted;

  /** Whether the method's enclosing class matches the list of metadata classes. */
  public final boolean excludedClass;

  /** Whether this is an executable member that is an extended getter. */
  private boolean instrumented;

  /**
   * If non-null this contains an array of per-argument array type booleans, if null, then that
   * means this is a field.
   */
  @Nullable private boolean[] arrayArgs;

  /** Whether the return type, or the type of a field, is an array type. */
  private boolean arrayReturn;

  int remaining;

  int invocations;

  private boolean saved;

  /**
   * Constructs an object for a method state.
   *
   * @param id The method.
   * @param methodId The method identifier.
   * @param targeted Whether this method is targeted.
   * @param remaining The maximum invocations per method; must be non-negative.
   */
  public MethodState(MethodId id, int methodId, boolean targeted, int remaining) {
    // Checked only with assertions enabled; otherwise a negative value is accepted.
    assert remaining >= 0 : "The max IPM must be a non-negative number";
    this.methodId = methodId;
    this.method = id;
    this.targeted = targeted;
    this.excludedClass = Transformer.isMetadataClass(id.className);
    // Fields are never instrumented. Only constructors, initializers and methods are checked
    // against GetterRule.
    this.instrumented =
        id.kind.isExecutable()
            && GetterRule.isExtendedGetter(id.methodName, id.descriptor);
    this.remaining = remaining;
    this.saved = false;
    this.invocations = 0;
    // A field descriptor such as "[I" is a single type with no arguments, so arrayArgs stays null.
    if (id.kind == MethodKind.FIELD) {
      this.arrayArgs = null;
      this.arrayReturn = Type.getType(id.descriptor).getSort() == Type.ARRAY;
    } else {
      // For example, "(I[Ljava/lang/String;)[B" gives arrayArgs {false, true} and arrayReturn
      // true, while "()V" gives an empty array.
      Type methodType = Type.getMethodType(id.descriptor);
      Type[] argTypes = methodType.getArgumentTypes();
      arrayArgs = new boolean[argTypes.length];
      arrayReturn = methodType.getReturnType().getSort() == Type.ARRAY;
      for (int i = 0; i < arrayArgs.length; i++) {
        arrayArgs[i] = (argTypes[i].getSort() == Type.ARRAY);
      }
    }
  }

  @Override
  public final String toString() {
    return method + ", target " + targeted + ", count " + remaining;
  }
}
