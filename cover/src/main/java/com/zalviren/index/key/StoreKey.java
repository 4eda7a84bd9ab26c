/*
 * Holds a KeyKind and a name as a value compared by both fields. Separately, it tests whether an
 * ASM method node carries the marker annotation.
 */
package com.zalviren.index.key;

import com.zalviren.cover.util.annotations.KnownAnnotation;
import com.zalviren.codec.KeyKind;

import java.util.Objects;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

public class StoreKey {

  public static boolean hasAnnotation(MethodNode m) {
    // A null annotation list counts as no match. Each descriptor is turned into a class name
    // before it is compared with the marker's name.
    return m.visibleAnnotations != null
        && m.visibleAnnotations
            .stream()
            .anyMatch(
                x ->
                    Type.getType(x.desc)
                        .getClassName()
                        .equals(KnownAnnotation.MARKER.className()));
  }

  public final KeyKind kind;
  public final String name;

  public StoreKey(KeyKind kind, String name) {
    this.kind = kind;
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StoreKey storeKey = (StoreKey) o;
    // Kinds are compared by identity, as enum constants are. Two null names count as equal.
    return kind == storeKey.kind && Objects.equals(name, storeKey.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(kind, name);
  }
}
