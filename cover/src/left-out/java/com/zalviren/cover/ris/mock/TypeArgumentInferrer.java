package com.zalviren.cover.ris.mock;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir.graph.Placeholder;
import com.zalviren.tir.types.model.member.MethodReference;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.types.binding.TypeBinder;
import com.zalviren.tir.typing.constraints.TypeValue;
import com.zalviren.tir.types.unification.Unification;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.types.unification.support.InvocationWrapper;
import com.zalviren.tir.types.unification.support.NotHandledException;
import com.zalviren.tir.typing.constraints.refs.UnsupportedTypeException;
import com.zalviren.util.Copies;

import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Infers the type arguments of a generic method call from the types of the
 * arguments passed to it, by unifying the argument types with the declared
 * generic parameter types.
 */
public class TypeArgumentInferrer {
    private static final Logger logger
            = LoggerFactory.getLogger(TypeArgumentInferrer.class);

    private TypeArgumentInferrer() {
        // Utility class
    }

    /**
     * Tries to fill in type arguments for generic method in given method reference.
     * @param methodReference to update with inferred type arguments
     * @return true if {@code methodReference} were updated, false otherwise
     */
    public static boolean inferTypeArguments(final MethodReference methodReference) {
        // A method with no type parameters is left untouched and reports false.
        final Invocation invocation = methodReference.getTarget().getInvocation();
        if (invocation.getExecutable().getTypeParameters().length == 0) {
            return false;
        }
        final List<TypeReference> parameters = methodReference.getArguments();
        // There is one entry per argument, in argument order. A null entry means the argument's
        // type takes no part in inference.
        final ClassRef[] typeChanges = new ClassRef[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            final TypeReference parameter = parameters.get(i);
            ClassRef classRef = parameter.getValueType().getClassRef();
            if (parameter instanceof Placeholder) {
                final Placeholder placeholder = (Placeholder) parameter;
                if (placeholder.isNull()) {
                    // such arguments take no part in the unification
                    classRef = null;
                }
            }
            typeChanges[i] = classRef;
        }

        final ClassRef[] resolvedArgumentTypes = resolveTypeArguments(invocation, typeChanges);
        // Only the type arguments can differ. The owner and executable are reused.
        final Invocation newInvocation = Invocation.of(
                invocation.getOwner(),
                invocation.getExecutable(),
                resolvedArgumentTypes);
        // No changes to found type arguments => no update
        if (invocation.equals(newInvocation)) {
            return false;
        }
        // The target is replaced by a new invocation rather than modified in place.
        methodReference.setTarget(InvocationWrapper.wrap(newInvocation));
        return true;
    }

    /**
     * Given the types of the arguments and the declared type parameters,
     * return the type arguments updated with the inferred types.
     * @param invocation the invocation
     * @param typeChanges the type of each argument
     * @return array of resolved type arguments.
     */
    private static ClassRef[] resolveTypeArguments(final Invocation invocation, final ClassRef[] typeChanges) {
        final Executable executable = invocation.getExecutable();
        final TypeVariable<?>[] typeVariables = executable.getTypeParameters();
        final List<ClassRef> existingTypeParameters = invocation.getTypeArguments();
        assert typeVariables.length == existingTypeParameters.size()
                : String.format("Expected matching number but typeVariables"
                                        + ".length = %d and existing"
                                        + "TypeParameters.size() = %d",
                typeVariables.length,
                existingTypeParameters.size());

        final Type[] parameterTypes = executable.getGenericParameterTypes();
        assert typeChanges.length == parameterTypes.length
                : "number of argument and parameters should match";
        final List<TypeValue> typeClasses = new ArrayList<>();
        // Arguments without a known type are left out of the unification
        for (int i = 0; i < typeChanges.length; i++) {
            final ClassRef maybeClassType = typeChanges[i];
            if (maybeClassType != null) {
                final Type parameterType = parameterTypes[i];
                try {
                    // Each constraint pairs an argument's actual class with its declared generic
                    // parameter type. For example, a parameter of type T with a String argument
                    // constrains T to String.
                    typeClasses.add(new TypeValue.Builder(
                            ArgumentList.from(maybeClassType))
                            .build(parameterType));
                } catch (final UnsupportedTypeException e) {
                    // parameters of unsupported types are skipped
                }
            }
        }

        Unification unification;
        // A cycle, conflict, unhandled or binding failure returns the existing type arguments
        // unchanged. Other exceptions propagate to the caller.
        try {
            unification = Unification.unify(typeClasses);
            // Unresolved constraints do not stop the step. The binder below is still used for
            // whatever was bound.
            if (! unification.unresolved.isEmpty()) {
                new StringBuilder("Some type constraints on parameters could not"
                        + " be handled by unification. Type parameters will"
                        + " not be updated. Unification result: ")
                        .append(unification);
            }
        } catch (final Unification.CycleException
                | Unification.ConflictException
                | NotHandledException
                | Unification.BindingException ex) {
            ex.getMessage();
            return existingTypeParameters.stream().toArray(ClassRef[]::new);
        }

        final ClassRef[] result = new ClassRef[typeVariables.length];
        for (int i = 0; i < typeVariables.length; i++) {
            final TypeBinder binder = unification.getBinder();
            final ClassRef inferredType = binder.resolve(typeVariables[i]);
            // A type variable that the unification leaves unbound keeps its existing argument. For
            // example, in <K, V> with only K constrained, V stays as before.
            if (inferredType == null) {
                // falls back to the existing type argument
                result[i] = existingTypeParameters.get(i);
            } else {
                result[i] = Copies.copy(inferredType);
            }
        }
        return result;
    }
}
