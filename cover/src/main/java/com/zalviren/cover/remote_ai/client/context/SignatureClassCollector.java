package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.analysis.ClassRepository;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.util.Set;
import java.util.stream.Stream;

/**
 * Traverses a method and collects types referenced in signatures as {@link ClassName}s.
 **/
public final class SignatureClassCollector {
  private final ClassRepository classFilter;

  public SignatureClassCollector(ClassRepository classFilter) {
    this.classFilter = classFilter;
  }

  /**
   * Help function to get referenced classes in a {@link MethodIdentifier}.
   *
   * @param methodId the method reference
   * @return A set of classes referenced as {@link ClassName}s.
   **/
  public final Set<ClassName> referencedClasses(MethodIdentifier methodId) {
    // Only the name and descriptor are needed here, to parse the argument and return types.
    Method method = new Method(methodId.getMethodName(), methodId.getDescriptor());
    // The declaring class comes first, then the argument types in order, then the return type.
    // Arrays reduce to their element type, so String[][] yields String. Primitives and void fail
    // the OBJECT check and are dropped. The ordered set keeps first-seen order.
    return Stream.concat(Stream.of(Type.getObjectType(methodId.getClassName())), Stream.concat(Stream.of(method.getArgumentTypes()), Stream.of(method.getReturnType()))).map(t -> {
      if (t.getSort() == Type.ARRAY) {
        return t.getElementType();
      }
      return t;
    }).filter(t -> {
      if (t.getSort() == Type.OBJECT) {
        return true;
      }
      return false;
    }).distinct().map(Type::getClassName).filter(classFilter::isIncluded)
        .map(ClassName::ofString).collect(StreamCollectors.toSet());
  }
}
