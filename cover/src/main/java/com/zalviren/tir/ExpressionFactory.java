package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.expression.invocation.InvocationOption;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/**
 * A writer that also makes the types and invocations the object providers write with, over the
 * classes of a class loader.
 */
public class ExpressionFactory extends TestWriter {

  protected ExpressionFactory(final ClassLoaderTypes types) {
    super(types);
  }

  /**
   * A factory over the classes of the class loader, for the code of the base package; the index
   * of its methods is not needed to make types and invocations.
   */
  public ExpressionFactory(final String basePackage, final ClassLoader classLoader,
      @Nullable final Object methodIndex) {
    this(new ClassLoaderTypes(classLoader));
  }

  public static ExpressionFactory forTypes(final ClassLoaderTypes types) {
    return new ExpressionFactory(types);
  }

  /** The invocation with its type variables bound to their bounds where nothing else binds them. */
  public static ExecutableInvocation resolveGenerics(final ExecutableInvocation invocation) {
    final ExecutableTerm executable = (ExecutableTerm) invocation;
    return executable.getDeclaringType().forExecutable(executable.getExecutable()).withDefaultArgs();
  }

  /** The type of the class, its type parameters unbound. */
  public TypeFactory typeForClass(final Class<?> type) {
    return Term.of(type);
  }

  /** The executable as invoked on the type, with the type arguments of the executable. */
  public ExecutableInvocation invocation(final TypeModel type, final Executable executable,
      final TypeModel[] typeArguments) {
    return ExecutableInvocation.of(executable, type, typeArguments);
  }

  /** The subclasses a sealed type permits; none for other types. */
  public Stream<TypeFactory> permittedSubtypes(final TypeModel type) {
    final Class<?>[] permitted = ((Term) type).getJavaClass().getPermittedSubclasses();
    return permitted == null ? Stream.empty() : Arrays.stream(permitted).map(this::typeForClass);
  }

  /** A call of the method of the owner type with the name and descriptor, on the receiver. */
  public InvocationStep invokeMethod(final TypeModel owner, final String name, final String descriptor,
      final Expression receiver, final InvocationOption... options) {
    return invokeMethod(owner, name, descriptor, receiver, new Expression[0]);
  }
}
