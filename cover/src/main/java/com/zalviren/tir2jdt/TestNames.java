/*
 * Derives names for a generated test from the method its test case exercises. It yields a test
 * class name and a method name filled in from name templates, plus the class under test's binary
 * name and its dot-joined nested simple name. create takes the invocation and unit info from the
 * test case and passes them to build, which walks outward through enclosing classes to collect
 * these parts. The UNIT_NAME part comes from resolveUnitName. That method tries the unit's display
 * name, then a description of the signature, then the plain method name, cleaning the first two
 * with toIdentifier.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.UnitInfo;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.jvm.MethodModel;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.utils.Descriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TestNames {
	public final String testClassName;
	public final String testMethodName;
	public final String className;
	public final String qualifiedName;

	private TestNames(String testClassName, String testMethodName, String className, String qualifiedName) {
		this.testClassName = testClassName;
		this.testMethodName = testMethodName;
		this.className = className;
		this.qualifiedName = qualifiedName;
	}

	public static TestNames create(TestCase testCase, NameTemplate classTemplate,
                                       NameTemplate methodTemplate) {
		return build(testCase.unit.getInvocation(), testCase.unit.getUnitInfo(), classTemplate, methodTemplate);
	}

	private static TestNames build(MethodModel invocation,
									   UnitInfo unitInfo,
									   NameTemplate classTemplate,
									   NameTemplate methodTemplate) {
		TypeInfo classInfo = ((TypeModel) invocation.getOwnerType()).getTypeInfo();
		// Class.getName gives the binary name, so a nested class comes out as p.Outer$Inner.
		String fqName = classInfo.getJavaClass().getName();
		String classUnderTestName = classInfo.getSimpleName();
		Class runtimeClass = classInfo.getJavaClass();

		List<String> ownedClassNames = new ArrayList<>();
		// For Top.Outer.Inner the loop leaves ownedClassNames as [Inner, Outer] before the
		// reverse, classUnderTestName as Top.Outer.Inner, and runtimeClass as Top. So CLASS_NAME
		// is the outermost class's simple name.
		while (ClassUtils.getEnclosingClass(runtimeClass) != null) {
			ownedClassNames.add(runtimeClass.getSimpleName());
			runtimeClass = ClassUtils.getEnclosingClass(runtimeClass);
			classUnderTestName = String.join(".",
				runtimeClass.getSimpleName(), classUnderTestName);
		}
		Collections.reverse(ownedClassNames);

		Map<String, String> classNameParts = new LinkedHashMap<>();
		classNameParts.put("CLASS_NAME", runtimeClass.getSimpleName());
		String testClassName = classTemplate.instantiate(classNameParts);

		Map<String, String> methodNameParts = new LinkedHashMap<>();
		String methodName = invocation.isConstructor()
			? "constructor"
			: invocation.getName();
		methodNameParts.put("METHOD_NAME", methodName);
		// Gives Outer_Inner in that example and an empty string for a top-level class.
		methodNameParts.put("INNER_CLASS_NAME", String.join("_", ownedClassNames));
		methodNameParts.put("UNIT_NAME", resolveUnitName(invocation, unitInfo, methodName));
		String testMethodName = methodTemplate.instantiate(methodNameParts);

		// className receives the binary name and qualifiedName the dot-joined simple name.
		return new TestNames(testClassName, testMethodName, fqName, classUnderTestName);
	}

	private static String resolveUnitName(MethodModel invocation,
										  UnitInfo unitInfo, String methodName) {
		// An empty cleaned display name falls through just like an absent one.
		String unitName = unitInfo.getDisplayName().map(TestNames::toIdentifier).orElse(null);
		if (null != unitName && !unitName.isEmpty()) {
			return unitName;
		}

		unitName = toIdentifier(Descriptions.describe(invocation.getSignature()));
		if (!unitName.isEmpty()) {
			return unitName;
		}

		return methodName;
	}

	private static String toIdentifier(String string) {
		StringBuilder result = new StringBuilder(string);

		// remove anything in parenthesis.
		int lastParen = -1;
		// Works from the last opening parenthesis, so nesting unwinds from the inside out:
		// foo(a(b)) c becomes foo(a) c, then foo c. An unclosed parenthesis cuts to the end,
		// turning x(y into x.
		while ((lastParen = result.lastIndexOf("(")) >= 0) {
			int endParen = result.indexOf(")", lastParen);
			if (endParen < 0) {
				result.replace(lastParen, result.length(), "");
			} else {
				result.replace(lastParen, endParen + 1, "");
			}
		}

		// upper-case segments.
		for (int i = 0; i < result.length(); ) {
			char c = result.charAt(i);
			// A rejected char is deleted and the next one upper-cased without advancing i, so that
			// char is checked again: get value becomes getValue and a--b becomes aB.
			if (!Character.isJavaIdentifierPart(c)) {
				result.deleteCharAt(i);
				if (i < result.length()) {
					result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
				}
			} else {
				++i;
			}
		}
		return result.toString();
	}
}
