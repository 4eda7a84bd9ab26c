package com.zalviren.fuzztest.core.runtime;

import com.zalviren.fuzztest.reflect.visitor.ArgumentMatcher;
import com.zalviren.fuzztest.reflect.visitor.MockAction;
import com.zalviren.fuzztest.tir.SymbolRegistry;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Interface representing the target platform in which object values can be manipulated.
 *
 * <p>An underlying mechanism is plugged in to the system and allows the tool to construct values
 * and run methods against these objects without having to know how this works underneath.</p>
 *
 * @param <T> Type of the values maintained by the accessor.
 */
public interface ExecutionEngine<T> {
    /**
     * Stores the given symbol registry for use by execution engines.
     *
     * @param symbolRegistry the registry to store.
     */
    static void install(SymbolRegistry symbolRegistry) {
        // The registry is held in a static field of EngineState, so it is shared by every engine
        // and a later call replaces an earlier registry.
        EngineState.symbolRegistry = symbolRegistry;
    }

    /**
     * Logs a message in the execution engine.
     *
     * @param message the message to log.
     */
    void logMessage(String message);

    /**
     * Creates and returns a new instance of a value of the requested type.
     *
     * <p>This is equivalent to running <code>new &lt;type&gt;()</code>, where type corresponds to
     * the supplied value.</p>
     *
     * @param type the desired type to create.
     * @return the new object.
     */
    T instantiate(TypeInfo type);

    /**
     * Executes the called method that has no value result.
     *
     * @param receiver the object that serves as the receiver of the method execution. This is the
     *                 value of the `this` object in the implicitly passed argument.
     * @param method   the method to run.
     * @param args     Java method arguments.
     */
    void callMethod(T receiver, MethodRef method, List<T> args);

    /**
     * Updates a field of the given type with the provided value.
     *
     * <p>This call is the equivalent of {@code f.set(receiver, val)} where {@code f} is
     * the {@code Field} object corresponding to this definition.</p>
     *
     * @param receiver   the value where the field should to be updated.
     * @param f          the representation of the field to update.
     * @param fieldValue the new or updated field value.
     */
    void setField(final T receiver, Field f, T fieldValue);

    /**
     * Assign value to a static field.
     *
     * @param fieldType the type of the static field.
     * @param f         the static field to update.
     * @param fieldVal  the new field value.
     */
    void setStaticField(TypeInfo fieldType, Field f, T fieldVal);

    /**
     * Resolves a field value of the value in the execution engine.
     *
     * @param receiver           the object receiving the field request.
     * @param targetType         static target type of the field.
     * @param fieldName          the name of the field to retrieve.
     * @param fieldValueTypeInfo the type of the field value.
     * @return The field value requested.
     */
    T resolveField(T receiver,
                   TypeInfo targetType,
                   String fieldName,
                   TypeInfo fieldValueTypeInfo);

    /**
     * Returns a static field of a user class.
     *
     * @param fieldType static type of the field.
     * @param f         the representation of the static field to retrieve from Java.
     * @return The field value requested.
     */
    T getStaticField(TypeInfo fieldType, Field f);

    /**
     * Returns a clone of the value in the execution engine.
     *
     * @param value user object to clone.
     * @return the cloned object.
     */
    T cloneValue(T value);

    /**
     * Stores a value in an array.
     *
     * @param array the array to store to.
     * @param index the index to store at.
     * @param value the value to store.
     */
    void storeElement(T array, T index, T value);

    /**
     * Assigns a value to a target.
     *
     * @param target the target value to be updated.
     * @param value  the object to assign to the target slot.
     */
    void assignValue(T target, T value);

    /**
     * Performs a binding of two values in the accessor's environment.
     *
     * @param source the source of the link to create.
     * @param target the target of the link to create.
     */
    void bindValues(T source, T target);

    /**
     * Sets an element of an array in the accessor's environment.
     *
     * @param array  the target array object to update.
     * @param idx    the index to update.
     * @param newval the value to set.
     * @throws InvocationTargetException the corresponding impl may throw exception.
     */
    void setArrayElement(T array, int idx, T newval) throws InvocationTargetException;

    /**
     * Given an executable corresponding to a method or constructor, records calls to it with given
     * matchers for its arguments.
     * @param executable the method or constructor to be recorded.
     * @param target the {@code this} object for calling {@code executable}.
     * @param matchers matchers for every argument of {@code executable}.
     * @param mockActions the actions for the recorded calls.
     */
    void recordInvocation(MethodRef executable,
                          T target,
                          List<ArgumentMatcher<T>> matchers,
                          List<MockAction<T>> mockActions);

    /**
     * Extracts a value from an array of values in the accessor's environment.
     *
     * @param array the target array
     * @param idx   the position to extract, as an integer
     * @return the value at the requested position
     */
    T getArrayElement(T array, int idx);

    /**
     * Generates a new array of the given type.
     *
     * @param typeInfo the typeInfo for the generated  array.
     * @return the created array.
     */
    T newArray(TypeInfo typeInfo);

    /**
     * Executes the given static method with the provided arguments.
     *
     * @param method the static method to execute.
     * @param argumentValues   the list of arguments to the method.
     * @param optional flag for whether the invocation is for an optional static method.
     * @return the result of the execution.
     */
    T invokeStaticMethod(MethodRef method,
                         List<T> argumentValues,
                         boolean optional);


    /**
     * Generates the default value of the given type.
     *
     * @param typeInfo the type requested.
     * @return the default value (0 if the type is a number, false if boolean, etc...)
     */

    T defaultValue(TypeInfo typeInfo);

    /**
     * Generates a generic null value.
     *
     * @return a null value.
     */

    T nullValue();

    /**
     * Generates a primitive value of the given type.
     *
     * @param primitiveType the primitive type to generate primitive value for.
     * @return the primitive value of the given type.
     */
    T createPrimitive(TypeInfo primitiveType);

    /**
     * Returns argument by index.
     *
     * @param index        index of the parameter, starting from 0.
     * @param argumentType type of the argument.
     * @return Argument object that represents the request index.
     * @throws InvocationTargetException the corresponding impl may throw exception.
     */
    T getArgument(int index,
                  TypeInfo argumentType) throws InvocationTargetException;

    /**
     * Returns a new object of the given class from the given arguments.
     *
     * @param type      type of the new object.
     * @param arguments objects used to create the object.
     * @return the created object.
     */
    T newObject(TypeInfo type, List<T> arguments);

    /**
     * Wraps the given value as a value of the given type in the execution engine.
     *
     * @param typeInfo the type of the object to be created.
     * @param value    the value to be wrapped as an object.
     * @return the wrapped value.
     */
    T wrapValue(TypeInfo typeInfo, Object value);

    /**
     * Creates a new instance of the desired type using the given value as the initial value.
     *
     * @param type  the type to be instantiated.
     * @param value the initial value.
     * @return the created value.
     */
    T createInstance(Class<?> type, Object value);

    /**
     * Creates a literal string value from the execution engine.
     *
     * @param value the String to wrap in the accessor's environment.
     * @return the value corresponding to the string.
     */
    T stringValue(String value);

    /**
     * Loads a class from where the execution engine is running.
     *
     * @param name the name of the class to load.
     * @param classLoader the class loader to use to load the class.
     * @return the loaded class.
     */
    T loadClass(String name, ClassLoader classLoader);

    /**
     * Unlike invokeChecked, this returns a plain Object rather than an engine value of type T, and
     * takes no engine-specific flags.
     */
    Object invokeAndGet(MethodRef method,
                        T receiver,
                        List<T> argumentValues);


    /**
     * Invokes the given method on the given receiver.
     *
     * @param method  the method to be invoked
     * @param object  receiver of this method
     * @param args  arguments of the method
     * @param isCatch engine specific invocation flag
     * @param isVirtual engine specific invocation flag
     * @return the result of the invocation
     */
    T invokeChecked(MethodRef method,
                    T object,
                    List<T> args,
                    boolean isCatch,
                    boolean isVirtual);

    /**
     * Returns an engine value that represents the given value viewed as newType.
     */
    T castTo(T value, TypeInfo newType);

    /**
     * Passes a throwable to the engine; how it is handled is up to the implementation.
     */
    void handleException(Throwable e);

    /**
     * The isCatch flag here and in the next three methods is engine specific, as it is for
     * invokeChecked.
     */
    void putField(T object, T value, String field, boolean isCatch);

    void putProperty(T object, T value, String field, boolean isCatch);

    void putEntry(T object, T value, String field, boolean isCatch);

    /**
     * Unlike putField, no value is supplied; only the receiver, the field's type and its name are
     * given.
     */
    void assignField(T receiver,
                     TypeInfo fieldValueTypeInfo,
                     String fieldName,
                     boolean isCatch);

    /**
     * Takes no flags, unlike invokeChecked, whose last flag is also named isVirtual.
     */
    T invokeVirtual(MethodRef method, T object, List<T> args);

    /**
     * Engine values come from methods such as nullValue, so test them through this rather than
     * comparing with Java null.
     */
    boolean isNull(T object);

    /**
     * Defaults to null, so engines that record nothing need not override this, and callers must
     * handle a null result.
     */
    default com.zalviren.cover.agent.readwrite.Runtime.RecordedValues getRecordedValues() {
        return null;
    }
}
