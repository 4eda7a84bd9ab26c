/*
 * Filters classes and methods for selection, using the prefix list and the exempt class. A class
 * passes when the options are enabled or its Java name starts with a prefix, and none of the
 * exclusions in matchesClass apply. A method passes only when it is neither final nor private, is
 * not named equals or hashCode, is indexed for the exempt class's converted name, is concrete, and
 * its declaring type is not an interface.
 */
package com.zalviren.fuzztest.selection;

import com.zalviren.descriptors.NameConverter;
import com.zalviren.indexer.Indexer;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects classes by name prefix and modifiers, and methods by modifiers, name and indexing.
 */
public class SelectionFilter implements MemberFilter {

  /**
   * Matched against the dotted Java name, not the slash-separated internal name.
   */
  private List<String> prefixes = new ArrayList<>();
  private TypeInfo exemptClass;

  private SelectionFilter() {}

  public SelectionFilter(List<String> prefixes, TypeInfo exemptClass) {
    this.prefixes = prefixes;
    this.exemptClass = exemptClass;
  }

  @Override
  public final boolean matchesClass(TypeInfo ti, FilterOptions options) {
    int modifiers = ti.toClass().getModifiers();
    boolean isPrivate = Modifier.isPrivate(modifiers);
    boolean isFinal = Modifier.isFinal(modifiers);
    // The exempt class is always rejected, even when a prefix or the options would admit it.
    boolean mockito = ti.equals(exemptClass);

    // Spring and MyBatis packages, and nested classes, are excluded.
    boolean unpopularSpring =
        ti.internalName().startsWith("org/springframework/amqp")
            || ti.internalName().startsWith("org/springframework/beans")
            || ti.internalName().startsWith("org/springframework/boot")
            || ti.internalName().startsWith("org/springframework/cloud")
            || ti.internalName().startsWith("org/springframework/data")
            || ti.internalName().startsWith("org/springframework/integration")
            || ti.internalName().startsWith("org/springframework/scheduling")
            || ti.internalName().startsWith("org/springframework/security")
            || ti.internalName().startsWith("org/springframework/aop")
            || ti.internalName().startsWith("org/mybatis/spring")
            || ti.internalName().contains("$");
    // With an empty prefix list nothing is included here, so only options.isEnabled() can admit a
    // class.
    boolean included = prefixes.stream().anyMatch((prefix) -> ti.javaName().startsWith(prefix));
    boolean exemptNonMocked = ti.internalName().equals("com/example/servicetest/DiffblueNonMockedTestService");
    // Any one exclusion rejects the class; for example, a final class under a matching prefix
    // returns false.
    boolean nonPublic = isPrivate || isFinal || mockito || unpopularSpring || exemptNonMocked;
    return ((options.isEnabled() || included) && !nonPublic);
  }

  @Override
  public final boolean matchesMethod(MethodRef mi, Indexer indexer) {
    int modifiers = mi.reflected().getModifiers();
    boolean nonPublic =
        Modifier.isFinal(modifiers)
            || Modifier.isPrivate(modifiers)
            || mi.name().equals("equals")
            || mi.name().equals("hashCode");
    // The indexer is queried only after the modifier and name checks pass, since &&
    // short-circuits.
    return !nonPublic
        && indexer.isIndexed(
            mi.reflected(), NameConverter.convert(this.exemptClass.toClass()))
        && mi.isConcrete()
        && !mi.declaringType().isInterface();
  }
}
