package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.cover.ris.transform.rules.GetterRule;
import com.zalviren.shaded.cover.ris.transform.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.Type;

/**
 * Recording state of a member.
 */
public final class MemberState {
  public final int id;
  public final MethodId info;
  public final boolean target;
  public final boolean underTest;
  public final boolean executable;

  // Whether each argument is of an array type (null for fields)
  public final boolean[] argIsArray;
  // Whether the return or field type is an array type
  public final boolean returnsArray;

  // Number of invocations of this member that may still be selected
  int count;

  int callCount;

  // Set once an executable target member has no selections left
  public boolean exhausted;

  /**
   * maxCount caps how many invocations of this member may be selected, and it must be
   * non-negative.
   */
  public MemberState(MethodId info, int id, boolean target, int maxCount) {
    assert maxCount >= 0 : "The max IPM must be a non-negative number";

    this.id = id;
    this.info = info;
    this.target = target;
    underTest = ShadowTransformer.isMetadataClass(info.className);
    // Fields are never executable. A method, constructor or initializer is executable only when
    // GetterRule.isExtendedGetter matches its name and descriptor.
    executable = info.kind.isExecutable() && //
      GetterRule.isExtendedGetter(info.methodName, info.descriptor);
    count = maxCount;
    exhausted = false;
    callCount = 0;

    if (info.kind == MethodKind.FIELD) {
      argIsArray = null;
      // For a field the descriptor is the field type, so "[I" gives sort ARRAY.
      returnsArray = Type.getType(info.descriptor).getSort() == Type.ARRAY;
    } else {
      Type methodType = Type.getMethodType(info.descriptor);
      Type[] argTypes = methodType.getArgumentTypes();

      // For example, descriptor "([ILjava/lang/String;)V" gives argIsArray {true, false} and
      // returnsArray false.
      argIsArray = new boolean[argTypes.length];

      returnsArray = methodType.getReturnType().getSort() == Type.ARRAY;

      for (int idx = 0; idx < argIsArray.length; ++idx) {
        argIsArray[idx] = argTypes[idx].getSort() == Type.ARRAY;
      }
    }
  }

  @Override
  public final String toString() {
    return info + ", target " + target + ", count " + count;
  }
}
