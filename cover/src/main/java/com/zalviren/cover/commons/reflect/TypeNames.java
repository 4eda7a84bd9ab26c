package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.typename.TypeName;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Static helpers for converting between dotted class names, slash-separated internal names and JVM
 * type descriptors.
 */
public final class TypeNames {
	private static final Logger LOG = LoggerFactory.getLogger(TypeNames.class);

	/**
	 * Line separator on this operating system.
	 */
	public static final String lineSeparator = System.lineSeparator();

	// A single Java identifier.
	private static final String JAVA_IDENTIFIER = "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";

	private TypeNames() {
		throw new AssertionError("Don't construct instances of this class!");
	}

	/**
	 * @param clazz class to query
	 * @return name of the package containing the class
	 */
	public static String packageOf(Class<?> clazz) {
		Class<?> componentType = clazz;
		// Arrays are unwrapped to their element class first, so String[][] reports the package of
		// String. A null package yields the empty string.
		while (componentType.isArray()) {
			componentType = componentType.getComponentType();
		}
		return componentType.getPackage() == null
				? ""
				: componentType.getPackage().getName();
	}

	/**
	 * From a given fully qualified class name (a.b.c.MyClass,
	 * com.foo.MyClass$NestedClas) this will return the package part of the name
	 * (a.b.c or com.foo respectively)
	 *
	 * @param name full name of the class
	 * @return the package part of the name, without the trailing dot, i.e. a.b.c
	 */
	public static String packageNameOf(String name) {
		int idx = name.lastIndexOf('.');
		if (idx == -1) {
			return "";
		}
		return name.substring(0, idx);
	}

	/**
	 * From a given fully qualified class name (a.b.c.MyClass,
	 * com.foo.MyClass$NestedClas) this will return the part before the last dot:
	 * a.b.c.MyClass -> a.b.c
	 * com.foo.MyClass$NestedClass -> com.foo
	 *
	 * @param name full name of the class
	 * @return the parent name, or null if the name contains no dot
	 */
	public static String parentNameOrNull(String name) {
		int pos = name.lastIndexOf('.');
		if (pos < 0) {
			return null;
		}
		return name.substring(0, pos);
	}

	/**
	 * @param fullClassName fully qualified class name
	 * @return simple class name, i.e. MyClass, or Nested for MyClass$Nested
	 */
	public static String simpleName(String fullClassName) {
		// Whichever of the last '.' or '$' comes later ends the prefix, so "a.b.Outer$Inner" gives
		// "Inner" and "a.b.Outer" gives "Outer". A name with neither is returned unchanged.
		int idx = Integer.max(fullClassName.lastIndexOf('.'),
				fullClassName.lastIndexOf('$'));
		if (idx == -1) {
			return fullClassName;
		}
		return fullClassName.substring(idx + 1);
	}

	/**
	 * In internal names of types in Java, the package separator is "{@code /}"
	 * rather than "{@code .}".
	 *
	 * @param internalName internalName
	 * @return fully qualified name with dots
	 * ("org/example/package/ClassName" -> "org.example.package.ClassName"),
	 * or null if the input is null
	 */
	public static String slashesToDots(@Nullable String internalName) {
		if (internalName == null) {
			return null;
		}
		return internalName.replace('/', '.');
	}

	public static String dotsToSlashes(String name) {
		return name.replace('.', '/');
	}

	public static String internalName(Class<?> clazz) {
		return dotsToSlashes(clazz.getName());
	}

	public static String classFileName(String className) {
		return dotsToSlashes(className) + ".class";
	}

	/**
	 * @param version major class file version number.
	 * @return Java version of given class file version, or unknown
	 */
	private static String javaVersionName(int version) {
		// Maps a class file major version to its Java release number. For example, 52 gives "8"
		// and 55 gives "11". Any version outside 45..59 gives "<unknown>".
		switch (version) {
		case 45:
			return "1";
		case 46:
			return "2";
		case 47:
			return "3";
		case 48:
			return "4";
		case 49:
			return "5";
		case 50:
			return "6";
		case 51:
			return "7";
		case 52:
			return "8";
		case 53:
			return "9";
		case 54:
			return "10";
		case 55:
			return "11";
		case 56:
			return "12";
		case 57:
			return "13";
		case 58:
			return "14";
		case 59:
			return "15";
		default:
			return "<unknown>";
		}
	}

	/**
	 * Returns the pair (release the class was compiled for, release of the running JVM) as Java
	 * release names.
	 */
	public static Pair<String, String> versionMismatch(
			UnsupportedClassVersionError error) {
		// From message like ""
		// + "foobar[] has been compiled by a more recent version of the Java
		// Runtime (class file version 55.0), this version of the Java Runtime
		// only recognizes class file versions up to 54.0)";
		Pattern versionPattern = Pattern.compile("(?<major>\\d+)(\\.\\d+)?");
		Matcher matcher = versionPattern.matcher(error.getMessage());
		int major = -1;
		// Every number in the message is scanned and the largest is kept. That is the class
		// version, because the message names it next to the lower supported maximum. For example,
		// 55.0 and 54.0 give 55, i.e. "11". A message with no number gives "<unknown>".
		while (matcher.find()) {
			major = Math.max(major, Integer.parseInt(matcher.group("major")));
		}
		String foundCompiler = major == -1
				? "<unknown>"
				: javaVersionName(major);
		Matcher runtimeMatcher = versionPattern
				.matcher(System.getProperty("java.class.version"));
		String runtime = "<unknown>";
		// The property is a plain "major.minor" value such as "52.0", so the whole string must
		// match.
		if (runtimeMatcher.matches()) {
			runtime = javaVersionName(
					Integer.parseInt(runtimeMatcher.group("major")));
		}
		return Pair.of(foundCompiler, runtime);
	}

	/**
	 * Returns {@code true} if the internal name refers to a sensitive JDK
	 * internal path (so if it looks like it is in the JDK).
	 */
	public static boolean isJdkInternalPath(String internalPath) {
		return internalPath.startsWith("com/oracle/")
				|| internalPath.startsWith("com/sun/")
				|| internalPath.startsWith("java/")
				|| internalPath.startsWith("javax/")
				|| internalPath.startsWith("jdk/")
				|| internalPath.startsWith("sun/");
	}

	/**
	 * Returns {@code true} if the name refers to a sensitive JDK class (e.g.
	 * com.sun, sun, jdk).
	 *
	 * @param className fully qualified class name
	 * @return {@code true} if the className refers to a sensitive JDK class
	 */
	public static boolean isJdkClassName(String className) {
		return className.startsWith("com.sun.")
				|| className.startsWith("sun.")
				|| className.startsWith("jdk.");
	}

	/**
	 * Returns the first class name found anywhere in the text, or null. Dotted names are tried
	 * first, then descriptors, then internal names. A bare name with no '.' or '/' matches none of
	 * them.
	 */
	@Nullable
	public static ClassName parseClassName(String input) {
		// Matches java full name class from 'a.b.c.MyClass,
		// com.foo.MyClass$NestedClas' for example.
		Pattern javaNameRegex = Pattern.compile(
				"(" + JAVA_IDENTIFIER + "\\.)+" + "(" + JAVA_IDENTIFIER + "\\$)*"
						+ JAVA_IDENTIFIER);
		Matcher matcher = javaNameRegex.matcher(input);
		if (matcher.find()) {
			return ClassName.ofString(matcher.group());
		}
		// Matches class name descriptors like
		// [[[Lorg/example/B$SubCl;
		Pattern descriptorRegex = Pattern
				.compile("\\[*L(" + JAVA_IDENTIFIER + "/)+" + "("
						+ JAVA_IDENTIFIER + "\\$)*" + JAVA_IDENTIFIER + ";");
		// Descriptors must be tried before internal names. Otherwise the internal-name pattern
		// would match "Lorg/example/B$SubCl" inside the descriptor, leading 'L' included.
		matcher = descriptorRegex.matcher(input);
		if (matcher.find()) {
			String foundClassName = matcher.group();
			// Array brackets are dropped, so "[[[Lorg/example/B;" resolves to the element class.
			foundClassName = foundClassName.replace("[", "");
			return ClassName.ofDescriptor(foundClassName);
		}
		// Matches internal names.
		Pattern internalNameRegex = Pattern
				.compile("(" + JAVA_IDENTIFIER + "/)+" + "(" + JAVA_IDENTIFIER
						+ "\\$)*" + JAVA_IDENTIFIER);
		matcher = internalNameRegex.matcher(input);
		if (matcher.find()) {
			return ClassName.ofString(slashesToDots(matcher.group()));
		}
		return null;
	}

	/**
	 * From method descriptor returns its parameters.
	 *
	 * @param descriptor method descriptor (not null)
	 * @return parameters part, may be empty string
	 */
	public static String parametersPart(String descriptor) {
		// Returns everything up to and including ')'. For example, "(ILjava/lang/String;)V" gives
		// "(ILjava/lang/String;)". In a method descriptor ')' is never at index 0, because '(' is
		// there.
		int start = descriptor.indexOf(')');
		assert start > 0 : "method descriptor expected, but got '" + descriptor
				+ "'";
		return descriptor.substring(0, start + 1);
	}

	/**
	 * From method descriptor returns its return type.
	 *
	 * @param descriptor method descriptor (not null)
	 * @return return type part
	 */
	public static String returnTypePart(String descriptor) {
		// For example, "(I)V" gives "V". With assertions disabled, a string without ')' is
		// returned whole.
		int start = descriptor.indexOf(')');
		assert start > 0 : "method descriptor expected, but got '" + descriptor
				+ "'";
		return descriptor.substring(start + 1);
	}

	/**
	 * Parses parameters part of given method type and returns all the
	 * parameters.
	 *
	 * @param methodDescriptor method descriptor (not null)
	 * @return all parameter types
	 */
	public static List<TypeName> parseParameterTypes(
			String methodDescriptor) {
		String parameters = parametersPart(methodDescriptor);
		List<TypeName> result = new ArrayList<>();
		// parameters.length() - 1 because for sure we are not going to find
		// a parameter name inside ')'
		for (int pos = 1; pos < parameters.length() - 1;) {
			String nextDescriptor = nextTypeDescriptor(methodDescriptor, pos);
			result.add(TypeName.ofDescriptor(nextDescriptor));
			pos += nextDescriptor.length();
		}
		return result;
	}

	/**
	 * Returns the one field descriptor that starts at pos.
	 */
	private static String nextTypeDescriptor(String descriptor, int pos) {
		if (descriptor.charAt(pos) == 'L') {
			int classEnd = descriptor.indexOf(';', pos);
			assert classEnd > 0 : "Invalid parameters descriptor";
			return descriptor.substring(pos, classEnd + 1);
		} else if (descriptor.charAt(pos) == '[') {
			int arrayDimension = pos + 1;
			while (descriptor.charAt(arrayDimension) == '[') {
				++arrayDimension;
			}
			// Brackets are counted, then the element descriptor is measured recursively. For
			// example, "[[I" starting at pos spans pos to pos + 3.
			return descriptor.substring(
					pos, arrayDimension + nextTypeDescriptor(
							descriptor, arrayDimension).length());
		} else {
			return descriptor.substring(pos, pos + 1);
		}
	}
}
