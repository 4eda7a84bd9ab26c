/*
 * Turns each recorded initialization step into a list of type constraints (TypeValues) for later
 * solving. resolveStep picks a handler by expression kind. Each handler ties the step, and the
 * steps it refers to, to variables kept in typeVariables, so a step shared by several others gets
 * one variable and their constraints meet on it. Classes are loaded through the given class
 * loader. When a class cannot be loaded or a type is unsupported, only the affected constraint is
 * dropped, so a step can end with no constraint and a free variable.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionOutcome;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionThrow;
import com.zalviren.cover.ris.testgen.recording.graph.actions.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.tir.typing.constraints.TypeRefFactory;
import com.zalviren.tir.typing.constraints.TypeValue;
import com.zalviren.tir.typing.constraints.TypeVariableImpl;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.typing.constraints.refs.ArrayTypeRef;
import com.zalviren.tir.typing.constraints.refs.ParameterizedTypeRef;
import com.zalviren.tir.typing.constraints.refs.TypeVariableWrapper;
import com.zalviren.tir.typing.constraints.refs.UnsupportedTypeException;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Collects type constraints over initialization steps, using one type
 * variable for each step.
 */
public class InitStepResolver {
    private static final Logger logger = LoggerFactory.getLogger(InitStepResolver.class);

    /**
     * A type variable for each initialization step.  It is used to determine
     * TypeValues for each initialization step.
     */
    final Map<Expr, TypeVariable> typeVariables = new LinkedHashMap<>();

    /**
     * Used both to load classes by name and to turn recorded method signatures into Executables.
     */
    private final ClassLoader classLoader;

    public InitStepResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Kinds with no handler yield an empty list. Several handlers return fixed or immutable lists
     * (emptyList, singletonList, asList), so callers must copy a result before adding to it.
     */
    final List<TypeValue> resolveStep(Expr step) {
        if (step instanceof ArrayExpr) {
            return resolveConstructorStep((ArrayExpr) step);
        } else if (step instanceof ArrayAccessExpr) {
            return resolveArrayStep((ArrayAccessExpr) step);
        } else if (step instanceof VariableExpr) {
            return resolveClassStep((VariableExpr) step);
        } else if (step instanceof LiteralExpr) {
            return resolveLiteralStep((LiteralExpr) step);
        } else if (step instanceof MethodInvocationExpr) {
            return resolveMethodStep((MethodInvocationExpr) step);
        } else if (step instanceof MethodActions) {
            return resolveActionStep((MethodActions) step);
        } else if (step instanceof BeanExpr) {
            return resolveObjectCreationStep((BeanExpr) step);
        } else if (step instanceof InstanceFieldExpr) {
            return resolveFieldStep((InstanceFieldExpr) step);
        } else {
            // getClass throws NullPointerException for a null step, so null is rejected rather
            // than treated as an unhandled kind.
            step.getClass();
            return Collections.emptyList();
        }
    }

    /**
     * computeIfAbsent creates a variable only on the first request for a step. Later requests,
     * from this or any other handler, get the same variable, which is how constraints from
     * different steps are linked. For example, a value that is both an array element and a method
     * argument is constrained by both handlers through one variable.
     */
    private TypeValue.Builder typeVariableFor(Expr step) {
        TypeVariable typeVariable = typeVariables.computeIfAbsent(
                step, key -> new TypeVariableImpl());
        return TypeValue.forVariable(typeVariable);
    }

    /**
     * Nothing is rethrown, so callers continue and drop only the constraint that failed. With
     * assertions enabled, an exception outside the listed kinds fails here. ClassNotFoundException
     * passes because it is a ReflectiveOperationException.
     */
    private static void handleResolveFailure(Expr step, Exception e) {
        // UnsupportedTypeException indicates this type variable should not be visible to users
        // and should be ignored entirely.
        if (e instanceof UnsupportedTypeException) {
            Type unsupportedType = ((UnsupportedTypeException) e).type;
        } else {
            // We only handle errors we know about.
            assert e instanceof ReflectiveOperationException
                    || e instanceof ReflectionException
                    : "report only handles UnsupportedTypeException, ReflectiveOperationException"
                    + " and ReflectionOperationException, got " + e.getClass();
        }
    }

    private List<TypeValue> resolveFieldStep(InstanceFieldExpr step) {
        TypeValue instanceFieldValue;
        Class instance;
        try {
            instance = loadClass(step.field.getClassName());
            // Only the target object is constrained, to equal the class that declares the field.
            // Neither the field step's own variable nor the assigned value gets a constraint here.
            instanceFieldValue = typeVariableFor(step.instance).equalTo(instance);
        } catch (ClassNotFoundException | UnsupportedTypeException e) {
            handleResolveFailure(step, e);
            return Collections.emptyList();
        }
        return Collections.singletonList(instanceFieldValue);
    }

    private List<TypeValue> resolveObjectCreationStep(BeanExpr step) {
        try {
            Class constructedBean = loadClass(step.bean.className);
            // The bean's variable is fixed to exactly its recorded class, not to a supertype.
            TypeValue constructedBeanType = typeVariableFor(step).equalTo(constructedBean);
            return Collections.singletonList(constructedBeanType);
        } catch (UnsupportedTypeException | ClassNotFoundException e) {
            handleResolveFailure(step, e);
            return Collections.emptyList();
        }
    }

    private List<TypeValue> resolveLiteralStep(LiteralExpr step) {
        final Object value = step.value;
        // A null literal gives no constraint and leaves its variable free, so other steps decide
        // its type.
        if (value == null) {
            return Collections.emptyList();
        }
        // The value's boxed class goes through toPrimitive, and the assertion then requires a
        // primitive or String. A literal 5, boxed as Integer, must therefore yield a primitive
        // class here.
        Class type = ClassSetUtils.toPrimitive(value.getClass());
        assert type.isPrimitive() || type == String.class
                : String.format("Expected %s is primitive or String", type);
        return Collections.singletonList(typeVariableFor(step).equalTo(
                ArgumentList.of(type)));
    }

    private List<TypeValue> resolveClassStep(VariableExpr step) {
        final Class aClass;
        try {
            aClass = loadClass(step.variable.className);
            // The step's variable equals Class<X> for the named class X; a step naming
            // java.util.List is typed Class<List>. Class itself is loaded through the same loader.
            final ParameterizedTypeRef classClass =
                    new ParameterizedTypeRef(loadClass(Class.class.getName()),
                            new ArgumentList[]{ArgumentList.of(aClass)});
            return Collections.singletonList(typeVariableFor(step)
                    .equalTo(classClass));
        } catch (ClassNotFoundException e) {
            handleResolveFailure(step, e);
            return Collections.emptyList();
        }
    }

    @SuppressWarnings("rawtypes")
    private List<TypeValue> resolveConstructorStep(ArrayExpr arrayExpr) {
        // Type variable for the array's component type.
        TypeVariableImpl componentType = new TypeVariableImpl();

        // The component variable is not stored in typeVariables, so it links only the constraints
        // made in this call. For example, an array of two elements a and b gives three
        // constraints: array = T[], a = T and b = T.
        TypeValue builder =
                typeVariableFor(arrayExpr).equalTo(new ArrayTypeRef(new TypeVariableWrapper(componentType)));

        return Stream.concat(Stream.of(builder),
                // For each argument, add a constraint for the array component
                // type to equal the argument's type.
                Arrays.stream(arrayExpr.arguments).map(step -> typeVariableFor(step).equalTo(componentType)))
                .collect(Collectors.toList());
    }

    private List<TypeValue> resolveArrayStep(ArrayAccessExpr step) {
        // Type variable for the array's component type.
        TypeVariableWrapper componentType = new TypeVariableWrapper(new TypeVariableImpl());

        try {
            // For a read arr[i], arr equals C[] and i equals int, and the read step is a supertype
            // of C, so its value may be held as a wider type than the component.
            TypeValue arrayType = typeVariableFor(step.array).equalTo(new ArrayTypeRef(componentType));
            TypeValue index = typeVariableFor(step.index).equalTo(int.class);
            TypeValue component = typeVariableFor(step).supertypeOf(componentType);

            return Arrays.asList(arrayType, index, component);
        } catch (UnsupportedTypeException e) {
            throw new AssertionError("Unreachable");
        }
    }

    private List<TypeValue> resolveMethodStep(MethodInvocationExpr step) {
        List<TypeValue> values = new ArrayList<>();
        MethodSignature methodSignature = step.method;
        // Signature resolution is outside any try, so a failure to find the Executable propagates
        // and the step gets no constraints.
        Executable executable = methodSignature.toExecutable(classLoader);
        Class<?> declaringClass = executable.getDeclaringClass();
        TypeVariable[] classTypeVariables = declaringClass.getTypeParameters();

        // Add constraints from the method's return type.
        try {
            ArgumentList returnType = ArgumentList.returnTypeOf(executable);
            // The call's variable is a supertype of the declared return type. If that type is
            // unsupported, only this constraint is skipped.
            values.add(typeVariableFor(step).supertypeOf(returnType));
        } catch (UnsupportedTypeException e) {
            handleResolveFailure(step, e);
        }

        // The receiver must be a subtype of the declaring class parameterized by its own type
        // parameters. For a method of List<E>, the receiver must be a subtype of List<E>, with E
        // left open.
        if (step.instance != null) {
            // The object on which the method is invoked must be a subtype
            // of the declaring class
            ArgumentList[] arguments = Arrays.stream(classTypeVariables)
                    .map(TypeVariableWrapper::new)
                    .toArray(ArgumentList[]::new);
            ParameterizedTypeRef returnType = new ParameterizedTypeRef(executable.getDeclaringClass(), arguments);
            values.add(typeVariableFor(step.instance).subtypeOf(returnType));
        }

        AnnotatedType[] methodParameterAnnotatedTypes = executable.getAnnotatedParameterTypes();
        // The loop runs over the executable's parameters and indexes step.arguments, so the
        // recorded call needs at least as many arguments as the method has parameters.
        // ArrangeSectionBuilder.arrange requires the two counts to be equal.
        for (int i = 0; i < executable.getParameterCount(); i++) {
            Pair argument;
            try {
                // fromType yields a pair. The first part holds extra constraints made while
                // converting the parameter type, and they are kept. The second part is the
                // parameter type itself, which the argument's variable must be a subtype of. A
                // failing parameter skips only its own constraints.
                argument = TypeRefFactory.fromType(
                        methodParameterAnnotatedTypes[i].getType());

                values.addAll((Collection<TypeValue>) argument.first);
                values.add(typeVariableFor(step.arguments[i])
                        .subtypeOf((ArgumentList) argument.second));
            } catch (UnsupportedTypeException e) {
                handleResolveFailure(step.arguments[i], e);
            }
        }
        return values;
    }

    private List<TypeValue> resolveActionStep(MethodActions step) {
        String className = step.className;
        final List<TypeValue> typeValues = new ArrayList<>();
        for (ActionOutcome action : step.getAllOutcomes()) {
            Expr inner = action.getStep();
            // Outcomes without a step add nothing.
            if (inner == null) {
                continue;
            }
            try {
                if (action instanceof ActionThrow) {
                    // A thrown value is fixed to exactly Exception, loaded through the class
                    // loader, whatever type was actually thrown.
                    Class<?> throwsType = loadClass(Exception.class.getName());
                    typeValues.add(
                            typeVariableFor(inner).equalTo(throwsType));
                } else {
                    Executable executable = action.site.signature.toExecutable(classLoader);
                    // A returned value equals the called method's generic declared return type,
                    // for example List<String> rather than List.
                    Type returnType = executable.getAnnotatedReturnType().getType();

                    typeValues.add(
                            typeVariableFor(inner).equalTo(returnType));
                }
            } catch (UnsupportedTypeException | ReflectiveOperationException | ReflectionException e) {
                handleResolveFailure(inner, e);
            }
        }

        // The mock itself is fixed to its recorded class only when one was recorded; otherwise its
        // variable gets no constraint here.
        if (step.className != null) {
            try {
                typeValues.add(typeVariableFor(step).equalTo(loadClass(className)));
            } catch (UnsupportedTypeException | ReflectiveOperationException | ReflectionException e) {
                handleResolveFailure(step, e);
            }
        }
        return typeValues;
    }

    /**
     * Every lookup by class name in this resolver goes through here, so all of them use the one
     * loader.
     */
    private Class<?> loadClass(String className) throws ClassNotFoundException {
        return ClassSetUtils.forName(className, classLoader);
    }
}
