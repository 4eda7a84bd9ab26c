/*
 * Static helpers for the agent runtime: rendering values and argument lists as short trace text,
 * reading class-file and ASM type details, making temp files, copying streams, and calling
 * framework methods by name through reflection. The value formatter knows the shadow types, so a
 * recorded receiver shows as 'x' plus its hex identity hash, matching Shadow's own dump. Every
 * bean, environment and proxy getter goes through invokeMethod, which looks up a public method on
 * the object's runtime class and invokes it, so the framework classes only need to be present at
 * run time. The class keeps no state.
 */
package com.zalviren.shaded.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.Metadata;
import com.zalviren.shaded.cover.ris.runtime.shadow.IdentityShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.LengthShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class RuntimeUtil {
	private RuntimeUtil() { // Should never be instantiated
	}

	/**
	 * Caps number at limit, but any limit above 200 counts as 200: number 500 with limit 300 gives
	 * 200, while number 50 with limit 30 gives 30.
	 */
	public static int clampToLimit(int number, int limit) {
		if (200 < limit) {
			return Math.min(number, 200);
		}
		return Math.min(number, limit);
	}

	/**
	 * Returns the class file's major version at offset 6, after the 4-byte magic and the 2-byte
	 * minor version; the transformer picks frame computation by it.
	 */
	public static int readMajorVersion(ClassReader reader) {
		return reader.readUnsignedShort(6);
	}

	/**
	 * Formats an array of argument variables into a pretty string. For
	 * example, given an array of two values of ints 1 and 2, this method
	 * would construct a string "1, 2".
	 */
	public static String formatArguments(Object... args) {
		// An empty array gives an empty string; each element is rendered by formatValue, so nested
		// arrays and shadows follow its rules.
		TextBuilder b = new TextBuilder(512);
		for (int i = 0; i < args.length; i++) {
			if (i != 0) {
				b.append(", ");
			}
			Object arg = args[i];
			b.append(formatValue(arg));
		}
		return b.toString();
	}

	public static File createTempFile(String prefix, String suffix)
		throws IOException
	{
		// Each try names the file prefix + nanoTime + suffix inside AgentConfig.tmpDir;
		// createNewFile creates it only if absent, so a name clash just retries with a new time,
		// up to 1000 tries.
		for (int i = 0; i < 1000; ++i) {
			long r = System.nanoTime();
			TextBuilder b = new TextBuilder();
			b.append(prefix);
			b.append(r);
			b.append(suffix);
			String name = b.toString();
			File future = AgentConfig.tmpDir.resolve(name).toFile();
            if (future.createNewFile()) {
                return future;
            }
		}
		throw new AssertionError("Unable to create temporary file");
	}
	
    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copyStream(InputStream in, FileOutputStream out)
        throws IOException
    {
        byte[] buffer = new byte[8192];

        int read;
        while ((read = in.read(buffer)) != -1) {
        	// Only the count just read is written, since the last read may fill the buffer only in
        	// part.
        	out.write(buffer, 0, read);
        }
    }

    /**
     * Checks run in order: null, wrapper types, shadow types, Class, String, File, arrays, then
     * any other object by name and identity hash. Strings are quoted as is, with no escaping.
     */
    public static String formatValue(Object value) {
		if (value == null) {
			return "null";
		}
		Class<?> cls = value.getClass();
		if (cls.isPrimitive()
		  || cls == Boolean.class
		  || cls == Byte.class
		  || cls == Character.class
		  || cls == Short.class
		  || cls == Integer.class
		  || cls == Long.class
		  || cls == Float.class
		  || cls == Double.class
		) {
			return value.toString(); // Primitive
		} else if (cls == Shadow.class) {
			// Matches IdentityShadow's own 'x' plus hex form, so both kinds of receiver print
			// alike.
			return "x" + Integer.toHexString(((Shadow)value).oid);
		} else if (cls == IdentityShadow.class) {
			return value.toString();
		} else if (cls == LengthShadow.class) {
			return value.toString();
		} else if (cls == Class.class) {
			return ((Class<?>)value).getName() + ".class";
		} else if (cls == String.class) {
			return "\"" + value.toString() + "\"";
		} else if (cls == File.class) {
			return "{j.i.File '" + value.toString() + "}";
		} else if (cls.isArray()) {
			// Print at most the first five elements of the array
			TextBuilder b = new TextBuilder(512);
			b.append("[");
			// Array.get boxes primitive elements, so they reach the wrapper branch when formatted
			// recursively.
			int len = Array.getLength(value);
			int displayLen = Integer.min(len, 5);
			for (int i = 0; i < displayLen; ++i) {
				b.append(formatValue(Array.get(value, i)));
				if (i < displayLen - 1) {
					b.append(", ");
				}
			}
			// For an int array of 1 to 7 this yields '[1, 2, 3, 4, 5, ... +2]', the suffix
			// counting the hidden elements.
			if (len > 5) {
				b.append(", ... +");
				b.append(len - displayLen);
			}
			b.append(']');
			return b.toString();
		} else {
			// Take the simple name of the class, lowercase its first letter,
			// and return that with the identity hash.
			String className = decapitalize(simpleClassName(cls));
			// Anonymous classes come back with an empty name and fall back to 'x', so they print
			// like shadows: 'x' plus the hash.
			if (className.isEmpty()) {
				className = "x";
			}
			int identityHash = System.identityHashCode(value);
			return className + Integer.toHexString(identityHash);
		}
	}

	/**
	 * Lowercases only the first char: 'Outer$Inner' becomes 'outer$Inner'.
	 */
	private static String decapitalize(String str) {
		if (str.isEmpty()) {
			return "";
		}
		char[] chars = str.toCharArray();
		chars[0] = Character.toLowerCase(chars[0]);
		return new String(chars);
	}

	/**
	 * Turns a binary name like java.lang.String into the slash form java/lang/String; toClassName
	 * does the reverse.
	 */
	public static String toInternalName(String name) {
		return name.replace('.', '/');
	}

	public static String toClassName(String name) {
		return name.replace('/', '.');
	}

	// If you have different lowercase sequences here will only return the first one
	public static String lowercasePrefix(String name) {
		// Returns the leading run of ASCII a-z: 'getName' gives 'get', 'Name' gives '', and 'abc'
		// gives the whole string.
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if (c < 'a' || c > 'z') return name.substring(0, i);
		}
		return name;
	}

	private static String simpleClassName(Class<?> cls) {
		String name = cls.getName();
		// Only the char right after the first '$' is checked, so 'Outer$1' gives '' but
		// 'Outer$Inner$1' keeps its name.
		int dollar = name.indexOf('$');
		if (dollar >= 0 && dollar + 1 < name.length()
		  && Character.isDigit(name.charAt(dollar + 1))) {
			// Anonymous classes (a digit after '$') get no simple name
			return "";
		}
		int lastDot = name.lastIndexOf('.');
		if (lastDot < 0) {
			return name;
		}
		return name.substring(lastDot + 1);
	}

	/**
	 * True for primitives and void, String, Class and the eight wrapper types, and for arrays of
	 * any of these; false for other objects and for method types. For example
	 * '[[Ljava/lang/String;' is simple and 'Ljava/util/List;' is not.
	 */
	public static boolean isSimpleType(Type type) {
		while (true) {
			switch (type.getSort()) {
				case Type.ARRAY:
					// getElementType strips every dimension at once, so the loop runs again only
					// once.
					type = type.getElementType();
					continue;
				case Type.OBJECT:
					String internalName = type.getInternalName();
					if (!internalName.equals("java/lang/String")
					  && !internalName.equals("java/lang/Class")
					  && !("java/lang/Integer").equals(internalName)
					  && !("java/lang/Boolean").equals(internalName)
					  && !("java/lang/Double").equals(internalName)
					  && !("java/lang/Long").equals(internalName)
					  && !("java/lang/Byte").equals(internalName)
					  && !("java/lang/Character").equals(internalName)
					  && !("java/lang/Short").equals(internalName)
					  && !("java/lang/Float").equals(internalName)
					) {
						return false;
					}
					return true;
				case Type.METHOD:
					return false;
				default:
					return true;
			}
		}
	}

	// Reflection utils

	@SuppressWarnings("unchecked")
	private static <T> T invokeMethod(
		final Object object,
		final String methodName,
		final Class<?>[] types,
		final Object... args
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Method.invoke wraps all exceptions in java.lang.reflect.InvocationTargetException.
		final Method m = object.getClass().getMethod(methodName, types);
		// getMethod finds only public methods, inherited ones included, by exact parameter types;
		// the unchecked cast means a wrong T shows up as a ClassCastException where the result is
		// used.
		return (T)m.invoke(object, args);
	}

	/**
	 * The Class argument only fixes T for inference; the cast itself happens in invokeMethod.
	 */
	private static <T> T invokeNoArgs(
		final Class<T> type,
		final Object object,
		final String methodName
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		final Class<?>[] types = new Class<?>[]{};
		return RuntimeUtil.<T>invokeMethod(object, methodName, types);
	}

	/**
	 * argType picks the overload by exact parameter type, so the same name can reach different
	 * methods.
	 */
	private static Object invokeWithArg(
		final Class<?> type,
		final Object object,
		final String methodName,
		final Class<?> argType,
		final Serializable arg
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		final Class<?>[] types = new Class<?>[]{argType};
		return RuntimeUtil.<Object>invokeMethod(object, methodName, types, arg);
	}

	// BeanDefinition

	public static String getApplicationName(
		final Object context
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// A missing method surfaces as NoSuchMethodException and an exception thrown by the method
		// itself as InvocationTargetException.
		return invokeNoArgs(String.class, context, "getApplicationName");
	}

	public static Object getBeanFactory(
		final Object factory
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Object.class, factory, "getBeanFactory");
	}

	public static String[] getBeanDefinitionNames(
		final Object factory
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(String[].class, factory, "getBeanDefinitionNames");
	}

	public static Object getBeanByName(
		final Object factory,
		final String beanName
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// String.class selects getBean(String); getBeanByType below passes Class.class to reach
		// getBean(Class) instead.
		return invokeWithArg(Object.class, factory, "getBean", String.class, beanName);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getBeanByType(
		final Object factory,
		final Class<T> beanType
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Object result = invokeWithArg(beanType, factory, "getBean", Class.class, beanType);
		return (T)result;
	}

	public static String[] getDependenciesForBean(
		final Object factory,
		final String beanName
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Object result = invokeWithArg(String[].class, factory, "getDependenciesForBean", String.class, beanName);
		return (String[])result;
	}

	public static Object getBeanDefinition(
		final Object factory,
		final String beanName
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeWithArg(Object.class, factory, "getBeanDefinition", String.class, beanName);
	}

	public static String getScope(
		final Object beanDefinition
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(String.class, beanDefinition, "getScope");
	}

	public static boolean isAbstract(
		final Object beanDefinition
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// The Boolean result is unboxed into the boolean return.
		return invokeNoArgs(Boolean.class, beanDefinition, "isAbstract");
	}

	public static String getFactoryBeanName(
		final Object beanDefinition
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(String.class, beanDefinition, "getFactoryBeanName");
	}

	public static String getFactoryMethodName(
		final Object beanDefinition
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(String.class, beanDefinition, "getFactoryMethodName");
	}

	public static Class<?> getBeanClass(
		final Object beanDefinition
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Class.class, beanDefinition, "getBeanClass");
	}

	// Environment

	public static Object getEnvironment(
		final Object factory
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Object.class, factory, "getEnvironment");
	}

	// PropertySources

	public static Object getPropertySources(
		final Object factory
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Object.class, factory, "getPropertySources");
	}

	public static String getName(
		final Object object
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(String.class, object, "getName");
	}

	/*
	 * Whether the object implements Spring's Advised interface, as loaded by
	 * the object's own class loader.
	 */
	public static boolean isAdvised(
		final Object proxyCreator
	) {
		if (proxyCreator == null) {
			return false;
		}
		// A class from the bootstrap loader has a null loader, and is reported as not advised.
		ClassLoader classLoader = proxyCreator.getClass().getClassLoader();
		if (classLoader == null) {
			return false;
		}
		try {
			// Loading through the object's own loader makes the check fail quietly, with false,
			// when that loader cannot see Spring.
			Class<?> nl = classLoader.loadClass("org.springframework.aop.framework.Advised");
			return nl.isAssignableFrom(proxyCreator.getClass());
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static Object getTargetSource(
		final Object advised
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Object.class, advised, "getTargetSource");
	}

	public static Object getTarget(
		final Object simpleTargetSource
	) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return invokeNoArgs(Object.class, simpleTargetSource, "getTarget");
	}

	public static int scopeToCode(
		final String scope
	) {
		// Switching on a null String throws NullPointerException; 'restart' and an empty scope
		// count as singleton, and any other unknown name throws AssertionError.
		switch (scope) {
			case "singleton":
			case "restart":
			case "":
				return Metadata.SPRING_BEAN_SCOPE_SINGLETON;
			case "prototype":
				return Metadata.SPRING_BEAN_SCOPE_PROTOTYPE;
			case "request":
				return Metadata.SPRING_BEAN_SCOPE_REQUEST;
			case "session":
				return Metadata.SPRING_BEAN_SCOPE_SESSION;
			case "application":
				return Metadata.SPRING_BEAN_SCOPE_APPLICATION;
			case "websocket":
				return Metadata.SPRING_BEAN_SCOPE_WEBSOCKET;
			default:
				throw new AssertionError("Unknown Spring bean scope" + ": " + scope);
		}
	}

	public static Class<?> unproxiedClass(
		final Class<?> proxiedClass
	) {
		// A name containing '$$' is taken as a generated subclass: a Foo$$X extending Foo gives
		// Foo, while one extending Object is returned as is.
		if (proxiedClass.getName().contains("$$")) {
			final Class<?> superclass = proxiedClass.getSuperclass();
			if (superclass != null && !Object.class.equals(superclass)) {
				return superclass;
			}
		}
		return proxiedClass;
	}

	public static String replaceFirst(String input, String elem, String sub) {
		// Matches elem literally, unlike String.replaceFirst's regex: ('a.b.c', '.', '/') gives
		// 'a/b.c'. An empty elem matches at 0, so sub is prepended.
		int i = input.indexOf(elem);
		if (i == -1) {
			return input;
		}
		TextBuilder builder = new TextBuilder();
		builder.append(input.substring(0, i));
		builder.append(sub);
		builder.append(input.substring(i + elem.length()));
		return builder.toString();
	}
}
