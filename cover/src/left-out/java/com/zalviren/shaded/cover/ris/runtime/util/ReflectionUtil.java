package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper methods for describing objects, converting class names, checking types and calling
 * Spring methods reflectively on arbitrary objects.
 */
public final class ReflectionUtil {

    /**
     * Prevents the construction of this class
     */
    private ReflectionUtil() {
    }

    /**
     * Return a single string representation of the objects, joining the descriptions of each
     * object with commas.
     *
     * @param objects
     *            to represent
     * @return string representation of the objects
     */
    public static String describe(Object... objects) {
        FormatBuffer sb = new FormatBuffer(512);
        // No objects give an empty string. An array of references passed as the single argument
        // binds to this overload and is joined without brackets or the five-element limit. A
        // primitive array binds to the single-object overload.
        for (int i = 0; i < objects.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            Object object = objects[i];
            sb.append(describe(object));
        }
        return sb.toString();
    }

    /**
     * Create a short string representation of the object.
     *
     * @param object
     *            to describe
     * @return string representation of the object
     */
    public static String describe(Object object) {
        if (object == null) {
            return "null";
        }
        Class<? extends Object> clz = object.getClass();
        // Boxed primitive values skip this block and are printed by their own toString at the end.
        if (!clz.isPrimitive() && clz != Boolean.class && clz != Byte.class &&
                clz != Character.class && clz != Short.class && clz != Integer.class &&
                clz != Long.class && clz != Float.class && clz != Double.class) {
            if (clz == Shadow.class) {
                // Shadows show as "x" and the identity hash in hex, e.g. "xff" for identity hash
                // 255.
                return "x" + Integer.toHexString(System.identityHashCode(object));
            } else {
                if (clz == Class.class) {
                    Class<?> expr = (Class<?>) object;
                    // Shown as a class literal, e.g. "java.lang.String.class".
                    return expr.getName() + ".class";
                } else {
                    if (clz == String.class) {
                        // Quotes inside the string are not escaped.
                        return "\"" + object.toString() + "\"";
                    } else {
                        // show files by their path
                        if (clz == File.class) {
                            return "{j.i.File '" + object.toString() + "}";
                        }
                        // check arrays, display first five elements at max
                        if (clz.isArray()) {
                            // Elements are described recursively, so nested arrays are also cut at
                            // five. Primitive elements come back boxed from Array.get and print as
                            // numbers. An int array of 1 to 7 gives "[1, 2, 3, 4, 5, ... +2]"; an
                            // empty array gives "[]".
                            FormatBuffer sb = new FormatBuffer(512);
                            sb.append("[");
                            int length = Array.getLength(object);
                            int min = Integer.min(length, 5);
                            for (int i = 0; i < min; i++) {
                                Object array = Array.get(object, i);
                                sb.append(describe(array));
                                if (i < min - 1) {
                                    sb.append(", ");
                                }
                            }
                            if (length > 5) {
                                sb.append(", ... +");
                                sb.append(length - min);
                            }
                            sb.append(']');
                            return sb.toString();
                        }
                        // Other objects show as their simple class name with a lowercased first
                        // letter plus the identity hash in hex. An ArrayList with identity hash
                        // 255 gives "arrayListff". Anonymous classes have an empty simple name and
                        // use "x" instead.
                        String decapitalize = decapitalize(clz.getSimpleName());
                        if (decapitalize.isEmpty()) {
                            decapitalize = "x";
                        }
                        return decapitalize + Integer.toHexString(System.identityHashCode(object));
                    }
                }
            }
        }
        return object.toString();
    }

    /**
     * Lowercase the first character of the supplied string {@code str}.
     *
     * <pre>
     *     decapitalize("")                = ""
     *     decapitalize("This is a Test.") = "this is a Test."
     * </pre>
     *
     * @param str
     *            which should be decapitalized
     * @return decapitalized string
     */
    private static String decapitalize(String str) {
        // Guards the c[0] access, which would fail on an empty array.
        if (str.isEmpty()) {
            return "";
        }
        char[] c = str.toCharArray();
        // Only the first character changes: "URL" becomes "uRL".
        c[0] = Character.toLowerCase(c[0]);
        return new String(c);
    }

    /**
     * Create an internal class name from an external one, adhering to the way how VM works with
     * internal class names
     *
     * @param name
     *            of the class
     * @return class name in internal notation
     */
    public static String toInternalName(String name) {
        // Only dots change, e.g. "java.util.Map$Entry" becomes "java/util/Map$Entry"; the '$' of
        // nested classes is kept.
        return name.replace('.', '/');
    }

    /**
     * Create an external class name from an internal one.
     *
     * @param name
     *            of the class in internal representation
     * @return class name in human readable notation
     */
    public static String toExternalName(String name) {
        return name.replace('/', '.');
    }

    /**
     * Return the leading part of this string that consists of lowercase letters {@code a-z}.
     *
     * @param s
     *            to process
     * @return prefix of the string consisting of lowercase letters only
     */
    public static String lowercasePrefix(String s) {
        // Stops at the first character outside a-z: "javax.swing" gives "javax" and "Abc" gives an
        // empty string. An all-lowercase string is returned whole.
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c < 'a' || c > 'z') {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * Say if a given type is a value type
     *
     * @param t
     *            to decide
     * @return {@code true} if the object with type {@code t} represents a value or primitive type,
     *         {@code false} otherwise
     */
    public static boolean isValueType(Type t) {
        while (true) {
            switch (t.getSort()) {
            case Type.ARRAY:
                // Array types are judged by their element type, so int[] and String[][] both count
                // as value types.
                t = t.getElementType();
                continue;
            case Type.OBJECT:
                String s = t.getInternalName();
                // String and Class count as value types alongside the eight boxed primitive
                // classes checked below. Any other object type does not.
                boolean value = (s.equals("java/lang/String") || s.equals("java/lang/Class"));
                if (value) {
                    return true;
                } else {
                    value = false;
                }
                if ("java/lang/Integer".equals(s)) {
                    value = true;
                } else if ("java/lang/Boolean".equals(s)) {
                    value = true;
                } else if ("java/lang/Double".equals(s)) {
                    value = true;
                } else if ("java/lang/Long".equals(s)) {
                    value = true;
                } else if ("java/lang/Byte".equals(s)) {
                    value = true;
                } else if ("java/lang/Character".equals(s)) {
                    value = true;
                } else if ("java/lang/Short".equals(s)) {
                    value = true;
                } else if ("java/lang/Float".equals(s)) {
                    value = true;
                }
                if (value) {
                    return true;
                }
                return false;
            case Type.METHOD:
                return false;
            default:
                // All remaining sorts, including the primitive sorts and VOID, count as value
                // types.
                return true;
            }
        }
    }

    /**
     * Call a method with arguments on the argument object.
     *
     * @param <T>
     *            result type that the return of the method must match
     * @param o
     *            object to call method on
     * @param name
     *            of the method to call
     * @param parameterTypes
     *            of the {@code Class<?>} type, to actually call method on the object
     * @param args
     *            to pass to the method arguments
     * @return the result of the method from the object
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    private static <T> T invokeMethod(Object o, String name, Class<?>[] parameterTypes,
            Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // getMethod finds only public methods on the runtime class, inherited ones included, and
        // the parameter types must equal the declared ones exactly. A public method declared in a
        // non-public class can still be rejected by invoke with IllegalAccessException.
        Method method = o.getClass().getMethod(name, parameterTypes);
        @SuppressWarnings("unchecked")
        T result = (T) method.invoke(o, args);
        return result;
    }

    /**
     * Call a no-args method on the argument object.
     *
     * @param <T>
     *            result type that the return of the method must match
     * @param type
     *            what the result of the method will be, only used to infer the result type
     * @param o
     *            object to call method on
     * @param name
     *            of the method to call
     * @return the result of the method from the object
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    private static <T> T callNoArgs(Class<T> type, Object o, String name)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The type argument only fixes T and is otherwise unused.
        return invokeMethod(o, name, new Class[0], new Object[0]);
    }

    /**
     * Call a one arg method on the argument object.
     *
     * @param <T>
     *            result type that the return of the method must match
     * @param type
     *            what the result of the method will be, only used to infer the result type
     * @param o
     *            object to call method on
     * @param name
     *            of the method to call
     * @param parameterType
     *            of the {@code Class<?>} type, to actually call method on the object
     * @param arg
     *            to pass to the method
     * @return the result of the method from the object
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    private static <T> T callOneArg(Class<T> type, Object o, String name, Class<?> parameterType,
            Object arg) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        return invokeMethod(o, name, new Class[] {parameterType}, new Object[] {arg});
    }

    /**
     * Get the application name for a Spring application context.
     *
     * @param applicationContext
     *            to get name from
     * @return name of the application context
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String getApplicationName(Object applicationContext)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(String.class, applicationContext, "getApplicationName");
    }

    /**
     * Get the bean factory from Spring application context.
     *
     * @param applicationContext
     *            to get bean factory from
     * @return bean factory of Spring application context
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Object getBeanFactory(Object applicationContext)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(Object.class, applicationContext, "getBeanFactory");
    }

    /**
     * Get bean definition names from an argument Spring application context.
     *
     * @param applicationContext
     *            to return bean names from
     * @return bean definition names of objects from the application context
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String[] getBeanDefinitionNames(Object applicationContext)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(String[].class, applicationContext, "getBeanDefinitionNames");
    }

    /**
     * Get value of the bean with supplied name from the argument application context factory.
     *
     * @param beanFactory
     *            to return value from
     * @param beanName
     *            to return value for
     * @return bean value from the factory of the context
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Object getBean(Object beanFactory, String beanName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callOneArg(Object.class, beanFactory, "getBean", String.class, beanName);
    }

    /**
     * Return a bean for the supplied class from the argument factory.
     *
     * @param applicationContext
     *            to return bean from
     * @param clz
     *            class to check if the bean is type of
     * @return bean that is of the same type as the supplied class from the bean factory
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static <T> T getBean(Object applicationContext, Class<T> clz)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Unlike getBean(Object, String), this looks up the getBean overload that takes a Class.
        return callOneArg(clz, applicationContext, "getBean", Class.class, clz);
    }

    /**
     * Get dependant beans by names that are required by the bean.
     *
     * @param factoryBean
     *            to check for dependant beans
     * @param beanName
     *            to return dependencies for
     * @return dependencies of bean
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String[] getDependenciesForBean(Object factoryBean, String beanName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callOneArg(String[].class, factoryBean, "getDependenciesForBean", String.class,
                beanName);
    }

    /**
     * Get the bean definition for the given bean.
     *
     * @param factoryBean
     *            to query for the bean definition
     * @param beanName
     *            to get definition for
     * @return bean definition
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Object getBeanDefinition(Object factoryBean, String beanName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callOneArg(Object.class, factoryBean, "getBeanDefinition", String.class, beanName);
    }

    /**
     * Get bean definition scope.
     *
     * @param beanDefinition
     *            to get scope from
     * @return scope of the bean definition
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String getScope(Object beanDefinition)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(String.class, beanDefinition, "getScope");
    }

    /**
     * Get name of the factory bean belonging to bean definition.
     *
     * @param beanDefinition
     *            to get name from
     * @return name of the factory bean
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String getFactoryBeanName(Object beanDefinition)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(String.class, beanDefinition, "getFactoryBeanName");
    }

    /**
     * Get the name of factory method of a bean definition.
     *
     * @param beanDefinition
     *            to get name from
     * @return name of the factory method
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static String getFactoryMethodName(Object beanDefinition)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(String.class, beanDefinition, "getFactoryMethodName");
    }

    /**
     * Get class of the supplied bean definition.
     *
     * @param beanDefinition
     *            to get class from
     * @return class of the bean definition
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Class<?> getBeanClass(Object beanDefinition)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(Class.class, beanDefinition, "getBeanClass");
    }

    /**
     * Is the object advised, i.e. an aspect.
     *
     * @param object
     *            to check if it is advised
     * @return {@code true} if the object is a Spring proxy with aspects, {@code false} otherwise
     */
    public static boolean isAdvised(Object object) {
        if (object == null) {
            return false;
        }
        // Classes from the bootstrap loader report a null loader, and their objects are reported
        // as not advised.
        ClassLoader classLoader = object.getClass().getClassLoader();
        if (classLoader == null) {
            return false;
        }
        try {
            // Loads Advised through the object's own class loader, so Spring does not need to be
            // visible to the loader of this class. If the object's loader cannot see it, the
            // object is reported as not advised.
            Class<?> aClass = classLoader.loadClass("org.springframework.aop.framework.Advised");
            return aClass.isAssignableFrom(object.getClass());
        } catch (ClassNotFoundException e) {
            // Spring AOP is not available, so the object cannot be advised
            return false;
        }
    }

    /**
     * If the object is an advised bean, get its target source.
     *
     * @param advised
     *            to get target source from
     * @return target source of the advised bean
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Object getTargetSource(Object advised)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(Object.class, advised, "getTargetSource");
    }

    /**
     * Return a reference to the target of the given target source.
     *
     * @param targetSource
     *            to find target for
     * @return the target referenced by the source as an object reference type
     * @throws IllegalAccessException
     *             when the called method is not accessible, e.g. if the method is private
     * @throws NoSuchMethodException
     *             when the method cannot be found on the object
     * @throws InvocationTargetException
     *             when calling the method throws an exception
     */
    public static Object getTarget(Object targetSource)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return callNoArgs(Object.class, targetSource, "getTarget");
    }

    /**
     * Get global id for a given type of scope.
     *
     * @param scope
     *            id will be returned for
     * @return id number of the scope object
     */
    public static int scopeId(String scope) {
        // The empty scope shares id 0 with singleton and restart. A null scope throws
        // NullPointerException at the switch. An unknown scope throws AssertionError, which catch
        // blocks for Exception do not catch.
        switch (scope) {
        case "":
        case "singleton":
        case "restart":
            return 0;
        case "prototype":
            return 1;
        case "request":
            return 2;
        case "session":
            return 3;
        case "application":
            return 4;
        case "websocket":
            return 5;
        default:
            throw new AssertionError("Unknown Spring bean scope: " + scope);
        }
    }

    /**
     * If a class is a generated proxy class (its name contains {@code $$}), return the super class
     * that is the actual service class
     *
     * @param clz
     *            service class to try to unwrap, i.e.
     *            org.springframework.security.config.annotation.method.configuration.
     *            GlobalMethodSecurityConfiguration$$EnhancerBySpringCGLIB$$2c5e8bb
     * @return the actual service class, or itself if this is not possible
     */
    public static Class<?> unwrapProxy(final Class<?> clz) {
        // generated proxy classes have "$$" in their names
        final boolean hasDollars = clz.getName().contains("$$");
        // if we have dollars, and there is a parent service class try it there
        if (hasDollars) {
            // Only one level is unwrapped. Interfaces have a null superclass, and proxies that
            // extend Object directly have nothing to unwrap, so both come back unchanged.
            Class<?> superclass = clz.getSuperclass();
            if (superclass != null && !Object.class.equals(superclass)) {
                return superclass;
            }
        }
        // we don't have dollars or don't know how to unwrap, return the original
        return clz;
    }
}
