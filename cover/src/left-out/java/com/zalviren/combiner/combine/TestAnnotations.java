/*
 * Sorts parsed class members into test methods and lifecycle methods by resolving each annotation
 * against sets built from the TestFramework values. It also builds ordering predicates from member
 * and annotation names. The two annotation checks need each annotation name to carry a
 * NameIndexKey entry beforehand. The name helpers use only the parse tree.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.ast.AnnotationNames;
import com.zalviren.combiner.combine.ast.NameIndexKey;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.testing.TestFramework;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.AnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class TestAnnotations {

	/**
	 * Holds the test annotation of each framework that declares one; a framework whose getter
	 * returns an empty Optional adds nothing.
	 */
	private static final Set<ClassName> testAnnotations =
		Arrays.stream(TestFramework.values())
			.map(TestFramework::getTestAnnotation)
			.flatMap(Optionals::stream)
			.collect(StreamCollectors.toSet());

	/**
	 * Holds the before-method and after-method annotations of all frameworks plus Override, so a
	 * method marked only with Override also counts as a lifecycle method.
	 */
	private static final Set<ClassName> lifecycleAnnotations =
		Stream.concat(
			Arrays.stream(TestFramework.values())
				.flatMap(framework -> Stream.of(
					framework.getBeforeMethodAnnotation(),
					framework.getAfterMethodAnnotation()
				))
				.flatMap(Optionals::stream),
			Stream.of(ClassName.fromClass(Override.class))
		).collect(StreamCollectors.toSet());

	/**
	 * Resolves the name through the data stored under NameIndexKey; a name that does not resolve
	 * gives false instead of a match.
	 */
	private static boolean hasAnyAnnotation(Set<ClassName> annotations, AnnotationExpr annotation) {
		assert annotation.getName().containsData(NameIndexKey.KEY): "Missing name annotation";
		return annotation.getName().getData(NameIndexKey.KEY)
			.resolve()
			.map(AnnotationNames::toClassName)
			.filter(annotations::contains)
			.isPresent();
	}

	/**
	 * True only for a method declaration with at least one annotation in the lifecycle set;
	 * fields, constructors and other members give false.
	 */
	public static boolean isLifecycleMethod(BodyDeclaration<?> member) {
		return member.toMethodDeclaration()
			.filter(methodDeclaration -> methodDeclaration.getAnnotations().stream()
				.anyMatch(ann -> hasAnyAnnotation(lifecycleAnnotations, ann))
			)
			.isPresent();
	}

	public static boolean isTestMethod(BodyDeclaration<?> member) {
		return member.toMethodDeclaration()
			.filter(methodDeclaration -> methodDeclaration.getAnnotations().stream()
				.anyMatch(ann -> hasAnyAnnotation(testAnnotations, ann))
			)
			.isPresent();
	}

	/**
	 * Members with a simple name give that name. A field declaration gives the name of its last
	 * variable, so "int a, b;" gives "b". Anything else, such as an initializer block, gives
	 * empty.
	 */
	public static Optional<String> getMemberName(BodyDeclaration<?> member) {
		if(member instanceof NodeWithSimpleName) {
			return Optional.of(((NodeWithSimpleName<?>)member).getNameAsString());
		}
		else if(member.isFieldDeclaration()) {
			return member.asFieldDeclaration().getVariables()
				.getLast()
				.map(NodeWithSimpleName::getNameAsString);
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * The returned predicate holds for members whose name sorts strictly before the given member's
	 * name; Optionals.comparator decides where empty names fall.
	 */
	public static Predicate<BodyDeclaration<?>> isNameBefore(BodyDeclaration<?> member) {
		Comparator<BodyDeclaration<?>> comparator =
			Comparator.comparing(TestAnnotations::getMemberName,
				Optionals.comparator(String::compareTo));
		return target -> (comparator.compare(target, member) < 0);
	}

	/**
	 * Compares the simple identifier first and uses the full written name only to break ties, so
	 * "Test" and "org.junit.Test" share the key "Test" and are then ordered by their full text.
	 */
	public static Predicate<AnnotationExpr> isAnnotationNameBefore(AnnotationExpr annotation) {
		Comparator<AnnotationExpr> comparator =
			Comparator.comparing(TestAnnotations::getAnnotationName,
				Optionals.comparator(String::compareTo))
				.thenComparing(TestAnnotations::nameOf);
		return target -> (comparator.compare(target, annotation) < 0);
	}

	/**
	 * Takes only the last segment of the name, so "org.junit.Test" gives "Test"; the result is
	 * never empty.
	 */
	public static Optional<String> getAnnotationName(AnnotationExpr annotation) {
		return Optional.of(annotation.getName().getIdentifier());
	}

	private static String nameOf(AnnotationExpr annotation) {
		return annotation.getNameAsString();
	}
}
