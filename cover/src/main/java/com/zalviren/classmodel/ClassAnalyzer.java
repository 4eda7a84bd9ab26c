/*
 * Derives per-method and per-class facts from an ASM ClassNode for building the class model.
 * collectMethodInfos walks the node's methods and keeps only those whose name-and-descriptor
 * signature is a key of the testability map given to the constructor. For each kept method it
 * combines the access flags, that testability code, an accessor check, and name filters followed
 * by bytecode data-flow analysis that look for factory, getter and setter roles. The other public
 * methods answer class-level questions straight from the node: direct parents, constructor
 * visibility and Spring configuration annotations. Nothing is cached, so each call reads the node
 * again.
 */
package com.zalviren.classmodel;

import com.zalviren.indexer.MethodSignature;
import com.zalviren.indexer.util.AsmUtils;
import com.zalviren.analysis.value.AdderSetterFinder;
import com.zalviren.analysis.size.FactoryFinder;
import com.zalviren.analysis.values.FieldValueInterpreter;
import com.zalviren.analysis.accessors.AccessorDetector;
import com.zalviren.analysis.basic.ThisFieldInterpreter;
import com.zalviren.testability.IndexCursor.TestabilityCode;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.naming.NameConverter;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.slf4j.Logger;

public class ClassAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(ClassAnalyzer.class);

    /**
     * Slash-separated internal names, because hasSpringAnnotation compares them with internal
     * names taken from annotation descriptors; dotted names here would never match.
     */
    private static Collection<String> springConfigAnnotations = Arrays.asList(
        "org/springframework/boot/autoconfigure/SpringBootApplication",
        "org/springframework/boot/SpringBootConfiguration");

    private final String className;
    private final ClassNode classNode;
    /**
     * Serves both as a filter and as a source: a method whose signature is absent is left out of
     * collectMethodInfos entirely, so the result's keys are a subset of this map's keys.
     */
    private final Map<MethodSignature, TestabilityCode> testabilityByMethod;

    /**
     * Built once per analyzer for the class name and reused for every method's observer flag.
     */
    private final AccessorDetector permissionResolver;


    public ClassAnalyzer(
            final String className,
            final ClassNode classNode,
            final Map<MethodSignature, TestabilityCode> testabilityByMethod) {

        this.className = className;
        this.classNode = classNode;
        this.testabilityByMethod = testabilityByMethod;

        this.permissionResolver = new AccessorDetector(className);
    }

    public final Map<MethodSignature, MethodInfo2> collectMethodInfos() {

        final Map<MethodSignature, MethodInfo2> methods = new HashMap<>();

        for (final MethodNode m : classNode.methods) {
            final MethodSignature sig = new MethodSignature(m.name, m.desc);
            // Constructors and static initializers are not filtered out by name; they are kept
            // whenever their signature has a testability code.
            if (!testabilityByMethod.containsKey(sig)) continue;

            final MethodInfo2.Builder methodInfoBuilder = new MethodInfo2.Builder();
            methodInfoBuilder.setPermissions(m.access);
            methodInfoBuilder.setTestability(testabilityByMethod.get(sig));
            methodInfoBuilder.setObserver(permissionResolver.isSimpleGetter(m));
            methodInfoBuilder.setFactoryFor(findFactory(m, className));
            methodInfoBuilder.setGetterFor(findGetter(m, className));
            // The direct setter check runs first, and findAdderSetter is consulted only when it
            // finds nothing, so an add/put result never replaces a field found by findSetter.
            final Optional<String> setterField = findSetter(m, className);
            methodInfoBuilder.setSetterFor(
                setterField.isPresent() ? setterField : findAdderSetter(m, className));

            methods.put(sig, methodInfoBuilder.build());
        }
        return methods;
    }

    public final Collection<String> getParentNames() {

        // superName is null only for a class without a superclass, such as java/lang/Object, and
        // the filter keeps that null out. For class A extends B implements I, J the order is B, I,
        // J before conversion.
        return Stream
            .concat(Stream.of(classNode.superName).filter(Objects::nonNull), classNode.interfaces.stream())
            .map(NameConverter::fromInternalName)
            .collect(Collectors.toList());
    }

    /**
     * Reports the field a method returns, using FieldValueInterpreter after cheap rejections: the
     * method must be a non-private instance method with no parameters and a non-void return type,
     * and its name must pass the name test below.
     */
    private static Optional<String> findGetter(final MethodNode method, final String declaringClass) {

        if (!AsmUtils.isInstanceMethod(method) ||
            (method.access & Opcodes.ACC_PRIVATE) != 0) {
            return Optional.empty();
        }

        // The argument count is read from the descriptor, which is present whether or not the
        // class file carries a MethodParameters attribute.
        if (org.objectweb.asm.Type.getArgumentTypes(method.desc).length != 0) {
            return Optional.empty();
        }

        final org.objectweb.asm.Type returnType = org.objectweb.asm.Type.getType(method.desc).getReturnType();

        if (returnType.equals(org.objectweb.asm.Type.VOID_TYPE)) {
            return Optional.empty();
        }

        final List<String> expectedPrefixes = Arrays.asList(
            "size", "get", "find", "toString");

        // A name passes if it is exactly one of the listed names or passes AsmUtils' prefix check
        // for get, find, to, is or has.
        if (!(expectedPrefixes.contains(method.name)
                || AsmUtils.identifierStartsWithAnyOf(method.name,
                        "get", "find", "to", "is", "has"))) {
            return Optional.empty();
        }

        final FieldValueInterpreter interpreter = new FieldValueInterpreter();
        final Analyzer<?> analyzer = new Analyzer<>(interpreter);
        try {
            // A method that fails bytecode analysis is treated as not being a getter, so one bad
            // method does not stop analysis of the others.
            analyzer.analyze(declaringClass, method);
        } catch (final AnalyzerException e) {
            return Optional.empty();
        }

        return interpreter.sourceFieldName();
    }

    /**
     * Allows to match case-insensitive prefixes against a set of prefixes.
     *
     * @param prefixes
     *            list of lower-case prefixes to check the method-name against.
     * @param m
     *            method node used to extract a name to compare with.
     * @return whether the method-name <b>starts-with any</b> of the prefixes.
     */
    private static boolean matchesAnyPrefix(List<String> prefixes, MethodNode m) {
        // Lowercasing makes the prefixes case-insensitive, and only the start is compared:
        // "isolate" matches "is", and "hashCode" becomes "hashcode", which matches "has".
        final String lowerCaseName = m.name.toLowerCase();
        return prefixes.stream().anyMatch(p -> lowerCaseName.startsWith(p));
    }

    private static final List<String> getterPrefixes = Arrays.asList("get", "is", "has", "clone",
            "duplicate", "find", "search", "lookup", "iter", "contains", "comprise", "compare", "equal");
    private static final List<String> adderPrefixes = Arrays.asList("add", "put");
    /**
     * Tested with find through asPredicate, so it can match a lowercase "to" followed by an
     * uppercase letter anywhere in the name, not only at the start, e.g. "toString".
     */
    private static final Pattern toPattern = Pattern.compile("to\\p{javaUpperCase}");
    /**
     * Anchored at the start and applied to the lowercased name, so the lowercase lookahead works:
     * "checkValue" is matched, while "checkSetValue" becomes "checksetvalue" and is not.
     */
    private static final Pattern checkPattern = Pattern.compile("^check(?!(?:set|update))");

    /** Rough heuristic helper function to find queries */
    private static boolean isNoArgQuery(MethodNode m) {
        // A descriptor beginning with "()" means zero parameters. Example: size with "()I" counts
        // as a query, while updateAll with "()V" does not, because its name contains "update"
        // regardless of case.
        return m.desc.startsWith("()") && !(
            m.name.toLowerCase().contains("update")
          ||
            m.name.toLowerCase().contains("compute")
        );
    }

    /**
     * Reports a field that ThisFieldInterpreter ties to the method, after rejecting private or
     * non-instance methods, hashCode, names matching toPattern, getter-like prefixes, check-names
     * other than checkset/checkupdate, and parameterless queries. Cheap name checks run before the
     * costly analysis.
     */
    private static Optional<String> findSetter(final MethodNode method, final String declaringClass) {

        if (!AsmUtils.isInstanceMethod(method) ||
            (method.access & Opcodes.ACC_PRIVATE) != 0) {
            return Optional.empty();
        }

        final String methodName = method.name;

        if (methodName.equals("hashCode")) {
            return Optional.empty();
        }

        if (toPattern.asPredicate().test(methodName)) {
            return Optional.empty();
        }

        if (matchesAnyPrefix(getterPrefixes, method)) {
            return Optional.empty();
        }

        // Exclude "check..." methods, except "checkset" and "checkupdate"
        if (checkPattern.asPredicate().test(methodName.toLowerCase())) {
            return Optional.empty();
        }

        // Skip no-argument queries
        if (isNoArgQuery(method)) {
            return Optional.empty();
        }

        final ThisFieldInterpreter interpreter = new ThisFieldInterpreter();
        final Analyzer<?> analyzer = new Analyzer<>(interpreter);
        try {
            analyzer.analyze(declaringClass, method);
        } catch (final AnalyzerException e) {
            return Optional.empty();
        }

        return interpreter.sourceFieldName();
    }

    /**
     * Unlike findSetter, this requires ACC_PUBLIC rather than mere non-private access, and the
     * name must start with add or put in any case, e.g. "putAll" or "AddItem".
     */
    private static Optional<String> findAdderSetter(final MethodNode method, final String declaringClass) {

        if (!AsmUtils.isInstanceMethod(method) ||
                (method.access & Opcodes.ACC_PUBLIC) == 0) {
            return Optional.empty();
        }

        final String methodName = method.name;

        if (methodName.equals("hashCode")) {
            return Optional.empty();
        }

        if (toPattern.asPredicate().test(methodName)) {
            return Optional.empty();
        }

        // Only names starting with add or put pass; every other name ends here before any bytecode
        // analysis.
        if (!matchesAnyPrefix(adderPrefixes, method)) {
            return Optional.empty();
        }

        // Skip no-argument queries
        if (isNoArgQuery(method)) {
            return Optional.empty();
        }

        // AdderSetterFinder reports its result through getFieldName, unlike the sourceFieldName of
        // the getter and setter interpreters.
        final AdderSetterFinder interpreter = new AdderSetterFinder();
        final Analyzer<?> analyzer = new Analyzer<>(interpreter);
        try {
            analyzer.analyze(declaringClass, method);
        } catch (final AnalyzerException e) {
            return Optional.empty();
        }

        return interpreter.getFieldName();
    }

    private static Optional<String> findFactory(final MethodNode method, final String declaringClass) {

        // only non-private static methods
        if ((method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != Opcodes.ACC_STATIC) {
            return Optional.empty();
        }

        final org.objectweb.asm.Type returnType = org.objectweb.asm.Type.getMethodType(method.desc).getReturnType();

        // Sort OBJECT excludes primitives, void and arrays, so a method returning int[] or
        // String[] is never a factory.
        if (returnType.getSort() != org.objectweb.asm.Type.OBJECT) {
            //not a reference return type
            return Optional.empty();
        }

        final FactoryFinder factoryCheck = new FactoryFinder();
        final Analyzer<?> analyzer = new Analyzer<>(factoryCheck);
        try {
            analyzer.analyze(declaringClass, method);
        } catch (final AnalyzerException e) {
            // Unlike the getter and setter checks, an analysis failure here is not swallowed: the
            // AssertionError escapes collectMethodInfos and aborts the whole class.
            throw new AssertionError("Unexpected AnalyzerException", e);
        }

        // When FactoryFinder reports a new-object result, the factory's return type is given in
        // dotted form, e.g. java/util/List becomes java.util.List; '$' in nested names is kept.
        if (!factoryCheck.isNew()) {
            //not a factory
            return Optional.empty();
        }

        //is a factory: return the return-type of the factory
        return Optional.of(returnType.getInternalName().replace('/', '.'));
    }

    /**
     * Constructors are the methods named "<init>"; Modifier.isPublic tests the same bit as
     * ACC_PUBLIC, so the raw ASM access flags can be used directly.
     */
    public final boolean hasPublicConstructor() {
        return classNode.methods
            .stream()
            .anyMatch((method) -> {
                if (method.name.equals("<init>") && Modifier.isPublic(method.access)) {
                    return true;
                }
                return false;
            });
    }

    /**
     * Any constructor that is neither public nor private counts, so a protected constructor also
     * makes this true.
     */
    public final boolean hasPackageConstructor() {
        return classNode.methods
            .stream()
            .anyMatch((method) -> {
                if (method.name.equals("<init>")
                        && !Modifier.isPublic(method.access)
                        && !Modifier.isPrivate(method.access)) {
                    return true;
                }
                return false;
            });
    }

    /**
     * Only runtime-visible annotations placed directly on the class are examined; annotations on
     * those annotations are not followed.
     */
    public final boolean hasSpringAnnotation() {
        // ASM leaves visibleAnnotations null when the class has none, so the null check comes
        // first.
        if (classNode.visibleAnnotations == null) {
            return false;
        }
        /* Exclude the Spring Boot application annotation class itself. */
        if (className.equals("org/springframework/boot/autoconfigure/SpringBootApplication")) {
            return false;
        }
        // Each descriptor such as "Lorg/springframework/boot/SpringBootConfiguration;" is turned
        // into its slash-separated internal name before the lookup.
        return classNode.visibleAnnotations.stream()
            .map(a -> org.objectweb.asm.Type.getType(a.desc).getInternalName())
            .anyMatch(springConfigAnnotations::contains);
    }
}
