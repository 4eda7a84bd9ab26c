package com.zalviren.analysis.advice.privates.model;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;

import java.util.LinkedHashSet;
import java.util.Set;

/** The private methods of a class, split into those that can be reached and those that cannot. */
public final class PrivateMethodSets {

  /** Private methods that are called, or may be called, from within the class. */
  public final Set<NameAndDescriptor> privateMethods = new LinkedHashSet<>();

  /** Private methods that nothing can call. */
  public final Set<NameAndDescriptor> deadPrivateMethods = new LinkedHashSet<>();
}
