/*
 * Static reflection and bytecode helpers. They read a class name from a class-file path with the
 * shaded ASM reader and map inner-class files to the `.java` path of their top-level class. They
 * filter class names by package prefix and list methods, fields, constructors and annotations in a
 * repeatable sorted order. They also decide whether members and classes can be reached from a
 * given package under the public and package-private rules. When `getEnclosingClass` hits an
 * `IncompatibleClassChangeError`, it logs class-loader chains, resource locations and
 * protection-domain details for both classes named in the error, then rethrows. Several lookups
 * fall back to name-based rules when `Class.forName` cannot load the class.
 */
package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.file.PathsUtils;
import com.zalviren.cover.commons.framework.HibernateFramework;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Holds no state besides the logger and the constants; the private constructor keeps it from being
 * instantiated.
 */
public final class ClassUtils {
    private ClassUtils() {}

    private static final Logger logger = LoggerFactory.getLogger(ClassUtils.class);

    public static final String CLASS_FILE_SUFFIX = ".class";
    /**
     * Separates an outer from a nested class in binary names, e.g. Outer$Inner; the inner-class
     * helpers use it as their fallback when a class cannot be loaded.
     */
    public static final String INNER_CLASS_SEPARATOR = "$";
    public static final String PACKAGE_SEPARATOR = ".";
    /**
     * Package separator inside ASM internal names such as java/lang/String.
     */
    public static final String INTERNAL_NAME_SEPARATOR = "/";
    public static final char JAVA_PATH_SEPARATOR = '/';

    /**
     * Reads the class-file bytes with ASM, so the class does not have to be loadable; the internal
     * name java/util/Map$Entry becomes the binary name java.util.Map$Entry. A missing or
     * unreadable file is logged at trace level and rethrown wrapped in an unchecked
     * `RuntimeException`.
     */
    public static String getFullyQualifiedClassName(Path classFile) {
        try (FileInputStream fis = new FileInputStream(classFile.toFile())) {
            ClassReader reader = new ClassReader(fis);
            return reader.getClassName().replace("/", ".");
        } catch (IOException exception) {
            logger.trace("Error when trying to read the fully qualified name from the class file.");

            throw new RuntimeException(exception);
        }
    }

    /**
     * Prefers the JVM's own answer from the loaded class (member, local or anonymous);
     * one-argument `Class.forName` also initializes the class. If loading fails, it falls back to
     * looking for '$' in the name, which also holds for a top-level class whose name contains '$'.
     */
    public static boolean isInnerClass(Path classFile) {
        String className = getFullyQualifiedClassName(classFile);

        try {
            return Class.forName(className).isMemberClass()
                || Class.forName(className).isLocalClass()
                || Class.forName(className).isAnonymousClass();
        } catch (ClassNotFoundException | NoClassDefFoundError exception) {
            return className.contains(INNER_CLASS_SEPARATOR);
        }
    }

    /**
     * The ASM list holds every InnerClasses entry the class file carries, including entries for
     * other classes' nested types. Only names that start with this class's name plus '$' are kept,
     * and an absent attribute gives an empty list.
     */
    public static List<InnerClassNode> getInnerClasses(ClassNode classNode) {
        if (classNode.innerClasses == null) {
            return Collections.emptyList();
        }
        return classNode
            .innerClasses
            .stream()
            .filter(ic -> isInnerClassNameOf(ic.name, classNode.name))
            .collect(Collectors.toList());
    }

    /**
     * Unlike `getInnerClasses`, this hands back the ASM list unfiltered, and it is null when the
     * attribute is absent.
     */
    public static List<InnerClassNode> getRawInnerClasses(ClassNode classNode) {
        return classNode.innerClasses;
    }

    /**
     * Example with outer a/B: a/B$C passes, and a/B$C$D also passes because only a '/' after the
     * outer name rejects. a/Bx$C fails the prefix test because '$' must follow the outer name
     * directly.
     */
    private static boolean isInnerClassNameOf(String innerClassName, String outerClassName) {
        return innerClassName.startsWith(outerClassName + INNER_CLASS_SEPARATOR)
            && !innerClassName.substring(outerClassName.length()).contains(INTERNAL_NAME_SEPARATOR);
    }

    private static String replacePackageSeparateWithFileSeparator(String fullyQualifiedClassName) {
        // com.example.Foo becomes com/example/Foo.java with the platform's separator, so it uses
        // backslashes on Windows.
        return fullyQualifiedClassName.replace(PACKAGE_SEPARATOR, File.separator) + ".java";
    }

    /**
     * Returns the `.java` path under srcDirPath for the top-level class that contains the given
     * class file. A class that is not inner maps straight to its own name.
     */
    public static Optional<Path> getSrcPathForInnerClass(Path innerClassClassFile, Path srcDirPath) {
        Function<String, Optional<Path>> makeSrcPath =
            (classNameInput ->
                Optional.of(Paths.get(srcDirPath.toString(), replacePackageSeparateWithFileSeparator(classNameInput))));

        if (!isInnerClass(innerClassClassFile)) {
            return makeSrcPath.apply(getFullyQualifiedClassName(innerClassClassFile));
        }

        try {
            String className = getFullyQualifiedClassName(innerClassClassFile);

            // Climbs enclosing classes until none is left, so a.B$C$D resolves to a.B and then to
            // a/B.java.
            Class<?> clazz = Class.forName(className).getEnclosingClass();
            while (clazz != null) {
                className = clazz.getName();
                clazz = Class.forName(className).getEnclosingClass();
            }

            return makeSrcPath.apply(className);
        } catch (ClassNotFoundException | NoClassDefFoundError exception) {
            // Fallback when the class cannot be loaded: the name is cut at the first '$', so
            // a.B$C$D also maps to a/B.java. A name without '$' gives an empty result.
            String className = getFullyQualifiedClassName(innerClassClassFile);

            if (className.contains(INNER_CLASS_SEPARATOR)) {
                return makeSrcPath.apply(className.substring(0, className.indexOf(INNER_CLASS_SEPARATOR)));
            }

            logger.trace("Something has gone wrong trying to find the source file for the inner class file.");
            return Optional.empty();
        }
    }

    /**
     * Name prefixes rejected by `acceptableAsImplementationClass`; the last entry is a full class
     * name but is matched by prefix like the others.
     */
    private static final List<String> BLOCK_LIST =
        Arrays.asList(
            "sun.",
            "com.sun.",
            "jdk.internal.",
            "org.eclipse.collections.impl.map.mutable.ConcurrentHashMapUnsafe");

    /**
     * A null name is rejected. A name passes only if it starts with no blocked prefix and the
     * Hibernate check does not flag it.
     */
    public static boolean acceptableAsImplementationClass(String name) {
        return name != null
            && BLOCK_LIST.stream().noneMatch(name::startsWith)
            && !HibernateFramework.isObviouslyGeneratedByHibernate(name);
    }

    public static boolean isJclClass(Class<?> clazz) {
        return isJclClass(clazz.getName());
    }

    /**
     * Purely prefix-based: java., javax., sun.misc. and jdk. names count, while other sun.
     * packages do not.
     */
    public static boolean isJclClass(String className) {
        return className.startsWith("java.")
            || className.startsWith("javax.")
            || className.startsWith("sun.misc.")
            || className.startsWith("jdk.");
    }

    public static boolean isObject(String className) {
        return className.equals("java.lang.Object");
    }

    /**
     * Collects declared methods of any visibility and public methods, including inherited
     * interface methods, for the class and recursively for each superclass. The `LinkedHashSet`
     * drops methods seen more than once, since `Method` equality covers declaring class, name and
     * signature. A `NoClassDefFoundError` from either lookup is logged and that part skipped.
     */
    public static List<Method> allMethods(Class<?> clazz) {
        Set<Method> result = new LinkedHashSet<>();
        try {
            result.addAll(Arrays.asList(clazz.getDeclaredMethods()));
        } catch (NoClassDefFoundError e) {
            logger.debug("Could not load declared methods of {}", clazz, e);
        }
        try {
            result.addAll(Arrays.asList(clazz.getMethods()));
        } catch (NoClassDefFoundError e) {
            logger.debug("Could not load declared methods of {}", clazz, e);
        }
        if (clazz.getSuperclass() != null) {
            result.addAll(allMethods(clazz.getSuperclass()));
        }
        // Sorts by declaring class and name only; the stream sort is stable, so overloads keep
        // their set order relative to each other.
        Comparator<Method> byName =
            Comparator.comparing(
                m -> m.getDeclaringClass().getName() + "#" + m.getName());
        return result.stream().sorted(byName).collect(Collectors.toList());
    }

    /**
     * Same walk as `allMethods`, but for fields and without catching `NoClassDefFoundError`, so a
     * field type that cannot be loaded propagates to the caller.
     */
    public static List<Field> allFields(Class<?> clazz) {
        Set<Field> result = new LinkedHashSet<>();
        result.addAll(Arrays.asList(clazz.getDeclaredFields()));
        result.addAll(Arrays.asList(clazz.getFields()));
        if (clazz.getSuperclass() != null) {
            result.addAll(allFields(clazz.getSuperclass()));
        }
        Comparator<Field> byName =
            Comparator.comparing(
                f -> f.getDeclaringClass().getName() + "#" + f.getName());
        return result.stream().sorted(byName).collect(Collectors.toList());
    }

    /**
     * Reflection returns fields in no particular order, so sorting by name keeps results
     * repeatable across runs.
     */
    public static List<Field> getDeclaredFields(Class<?> aClass) {
        return Arrays.stream(aClass.getDeclaredFields())
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    public static List<Field> getFields(Class<?> aClass) {
        return Arrays.stream(aClass.getFields())
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    public static boolean hasDeclaredField(Class<?> aClass, Predicate<Field> fieldPredicate) {
        return Arrays.stream(aClass.getDeclaredFields()).anyMatch(fieldPredicate);
    }

    public static List<Annotation> allAnnotations(Class<?> aClass) {
        List<Annotation> result = new ArrayList<>(Arrays.asList(aClass.getAnnotations()));
        for (Class<?> interfaceClass : aClass.getInterfaces()) {
            result.addAll(allAnnotations(interfaceClass));
        }
        Class<?> superclass = aClass.getSuperclass();
        if (superclass != null) {
            result.addAll(allAnnotations(superclass));
        }
        return result;
    }

    /**
     * Sorted by annotation type name, e.g. java.lang.Deprecated before javax.annotation.Nonnull,
     * for a repeatable order.
     */
    public static List<Annotation> getDeclaredAnnotations(Class<?> aClass) {
        return Arrays.stream(aClass.getDeclaredAnnotations())
            .sorted(Comparator.comparing(annotation -> annotation.annotationType().getName()))
            .collect(Collectors.toList());
    }

    public static List<Annotation> getAnnotations(Class<?> aClass) {
        return Arrays.stream(aClass.getAnnotations())
            .sorted(Comparator.comparing(annotation -> annotation.annotationType().getName()))
            .collect(Collectors.toList());
    }

    /**
     * All constructors share one name, so they are ordered by ASM descriptor such as
     * (ILjava/lang/String;)V.
     */
    public static List<Constructor> getDeclaredConstructors(Class<?> aClass) {
        return Arrays.stream(aClass.getDeclaredConstructors())
            .sorted(Comparator.comparing(Type::getConstructorDescriptor))
            .collect(Collectors.toList());
    }

    public static List<Constructor> getConstructors(Class<?> aClass) {
        return Arrays.stream(aClass.getConstructors())
            .sorted(Comparator.comparing(Type::getConstructorDescriptor))
            .collect(Collectors.toList());
    }

    public static List<Class<?>> getInterfaces(Class<?> aClass) {
        return Arrays.stream(aClass.getInterfaces())
            .sorted(Comparator.comparing(Class::getName))
            .collect(Collectors.toList());
    }

    /**
     * Counts constructors of any visibility, including private ones.
     */
    public static int countDeclaredConstructors(Class<?> aClass) {
        return aClass.getDeclaredConstructors().length;
    }

    public static boolean hasConstructor(
        Class<?> clazz, Predicate<Constructor<?>> constructorPredicate) {
        // Only public constructors of this class are tested; constructors are never inherited.
        return Arrays.stream(clazz.getConstructors()).anyMatch(constructorPredicate);
    }

    /**
     * Accepts a declared constructor of any modifier that has no parameters and passes
     * `isAccessible` from packageUnderTest. That means non-private in the same package, public
     * otherwise, and never synthetic.
     */
    public static boolean hasNoArgsConstructor(Class<?> clazz, String packageUnderTest) {
        return Arrays.stream(clazz.getDeclaredConstructors())
            .anyMatch(
                constructor ->
                    constructor.getParameterCount() == 0
                        && isAccessible(constructor, packageUnderTest));
    }

    // includeStaticFinal == true also returns fields that are both static and final
    // includeStaticFinal == false leaves out fields that are both static and final
    public static SortedSet<Field> collectFields(
        Class<?> clazz, String packageName, boolean includeStaticFinal) {
        // The `TreeSet` is keyed by field name alone. When a superclass declares a field with a
        // name already taken by a subclass, add keeps the existing entry, so the most derived
        // field wins.
        SortedSet<Field> result = new TreeSet<>(Comparator.comparing(Field::getName));
        do {
            // Per-class failures, such as a field type that cannot be loaded, are logged, and the
            // walk still moves on to the superclass.
            try {
                for (Field field : clazz.getDeclaredFields()) {
                    boolean isStaticFinal =
                        Modifier.isStatic(field.getModifiers())
                            && Modifier.isFinal(field.getModifiers());
                    // Enum constants are always skipped; fields that are both static and final are
                    // skipped only when includeStaticFinal is false.
                    if (isAccessible(field, packageName)
                        && !field.isEnumConstant()
                        && (includeStaticFinal || !isStaticFinal)) {
                        result.add(field);
                    }
                }
            } catch (Exception | NoClassDefFoundError exception) {
                logger.trace("Cannot get fields of class {}", clazz.getName(), exception);
            }
            clazz = clazz.getSuperclass();
        } while (clazz != null);
        return result;
    }

    /**
     * Synthetic members are never accessible; otherwise the modifiers are judged against the
     * package name that `Utils` gives for the declaring class.
     */
    public static boolean isAccessible(Member classMember, String packageName) {
        return !classMember.isSynthetic()
            && isAccessible(
            classMember.getModifiers(),
            Utils.getPackageName(classMember.getDeclaringClass()),
            packageName);
    }

    /**
     * Anonymous, local and synthetic classes are rejected. A member class also needs every
     * enclosing class to be accessible. A top-level class must additionally not be a dynamic
     * proxy. Any exception is logged and counts as inaccessible.
     */
    public static boolean isAccessible(Class<?> clazz, String packageName) {
        try {
            // Strips array dimensions one at a time, so String[][] is judged as String.
            for (; clazz.isArray(); clazz = clazz.getComponentType()) {}
            if (clazz.isPrimitive()) {
                return true;
            }
            if (clazz.isAnonymousClass()
                || clazz.isSynthetic()
                || clazz.isLocalClass()
                || !isAccessible(
                clazz.getModifiers(), Utils.getPackageName(clazz), packageName)) {
                return false;
            }
            if (clazz.isMemberClass()) {
                return isAccessible(clazz.getEnclosingClass(), packageName);
            }

            return !Proxy.isProxyClass(clazz);
        } catch (Exception e) {
            logger.trace(
                "isAccessible({}): Failed to determine its accessibility due to an exception.",
                clazz.getName(),
                e);
            return false;
        }
    }

    /**
     * In the same package everything but private passes, including protected and package-private;
     * from another package only public does. Example: a protected member of com.a viewed from
     * com.b is rejected.
     */
    public static boolean isAccessible(
        int modifiers, String currentPackageName, String homePackageName) {
        if (currentPackageName.equals(homePackageName)) {
            return !Modifier.isPrivate(modifiers);
        }
        return Modifier.isPublic(modifiers);
    }

    /**
     * Declared fields only, so private fields of superclasses are not included.
     */
    public static List<Field> getAllPrivateFields(Class<?> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
            .filter(f -> Modifier.isPrivate(f.getModifiers()))
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList());
    }

    public static String classNameFromInternalName(String internalName) {
        return internalName.replace("/", ".");
    }

    /**
     * Feeds the consumer one collection per group: first the annotations and parameter annotations
     * of the starting class's constructors. Then, for each class from
     * `SuperclassIterator.forClass`, it feeds that class's annotations, its declared methods'
     * annotations and parameter annotations, and each declared field's annotations. Constructors
     * are visited only for the starting class, and a group may be empty.
     */
    public static void populateAnnotationsFromClassHierarchy(
        Class<?> clazzUnderTest, Consumer<Collection<Annotation>> consumer) {
        populateAnnotationsFromExecutables(ClassUtils.getDeclaredConstructors(clazzUnderTest), consumer);
        for (Class<?> currClass : SuperclassIterator.forClass(clazzUnderTest)) {
            consumer.accept(getAnnotations(currClass));
            populateAnnotationsFromExecutables(ClassUtils.getDeclaredMethods(currClass), consumer);
            ClassUtils.getDeclaredFields(currClass)
                .stream()
                .map(AccessibleObject::getAnnotations)
                .map(Arrays::asList)
                .forEach(consumer::accept);
        }
    }

    /**
     * Two passes over the same executables: one collection per executable for its own annotations,
     * then one per parameter, since `getParameterAnnotations` returns one array per parameter.
     */
    private static void populateAnnotationsFromExecutables(List<? extends Executable> targets, Consumer<Collection<Annotation>> consumer) {
        targets.stream()
            .map(AccessibleObject::getAnnotations)
            .map(Arrays::asList)
            .forEach(consumer::accept);
        targets.stream()
            .flatMap(exec -> Stream.of(exec.getParameterAnnotations()))
            .map(Arrays::asList)
            .forEach(consumer::accept);
    }

    /**
     * Orders by name, then by ASM descriptor such as (I)Ljava/lang/String; to separate overloads.
     * The declaring class is ignored, so the same name and descriptor from two classes compare as
     * equal.
     */
    private static class PartialMethodComparator implements Comparator<Method> {
        @Override
        public int compare(Method method1, Method method2) {
            final int compareName = method1.getName().compareTo(method2.getName());
            if (compareName != 0) {
                return compareName;
            }

            return Type.getMethodDescriptor(method1).compareTo(Type.getMethodDescriptor(method2));
        }
    }

    /**
     * Public methods including inherited ones; the throws clause records that resolving a
     * signature type can fail at this point.
     */
    public static List<Method> getMethods(Class<?> clazz) throws NoClassDefFoundError {
        return Arrays.stream(clazz.getMethods())
            .sorted(new PartialMethodComparator())
            .collect(Collectors.toList());
    }

    public static List<Method> getDeclaredMethods(Class<?> clazz) throws NoClassDefFoundError {
        return Arrays.stream(clazz.getDeclaredMethods())
            .sorted(new PartialMethodComparator())
            .collect(Collectors.toList());
    }

    /**
     * Gets the enclosing class, logging information in case we get an IncompatibleClassChangeError.
     */
    public static Class<?> getEnclosingClass(Class<?> aClass) {
        // The error is logged and then rethrown unchanged, so callers still see the original
        // failure.
        try {
            return aClass.getEnclosingClass();
        } catch (IncompatibleClassChangeError e) {
            logIncompatibleClassChange(e, aClass.getClassLoader());
            throw e;
        }
    }

    @VisibleForTesting
    static void logIncompatibleClassChange(IncompatibleClassChangeError e, ClassLoader classLoader) {
        // Only a whole message of the form "<A> and <B> disagree on InnerClasses attribute" is
        // analysed, each group capturing one space-free class name. Anything else logs one line
        // and returns.
        Pattern pattern = Pattern.compile("([^ ]*) and ([^ ]*) disagree on InnerClasses attribute");
        Matcher matcher = pattern.matcher(e.getMessage());
        if (!matcher.matches()) {
            logger.debug("Unrecognized error message pattern");
            return;
        }
        String className1 = matcher.group(1);
        String className2 = matcher.group(2);
        // Everything here is diagnostic; any `Exception`, including a failure to load either
        // class, is logged and swallowed, so the caller's rethrow still happens.
        try {
            logger.debug("User class loader: {}", classLoaderToString(classLoader));
            Class<?> class1 = classLoader.loadClass(className1);
            Class<?> class2 = classLoader.loadClass(className2);

            logger.debug("Class loader for {}: {}", className1, classLoaderToString(class1.getClassLoader()));
            logger.debug("Class loader for {}: {}", className2, classLoaderToString(class2.getClassLoader()));

            // Built as one multi-line message so the details for both classes stay together in the
            // log.
            final ArrayList<String> infos = new ArrayList<>();
            infos.add("Disagreement on InnerClasses attribute between:");
            infos.add("  - " + class1);
            debugResourceInfoOfClass(classLoader, className1)
                    .forEach(line -> infos.add("    " + line));
            debugInfoOfProtectionDomain(class1.getProtectionDomain())
                    .forEach(line -> infos.add("    " + line));
            infos.add("  - " + class2);
            debugResourceInfoOfClass(classLoader, className2)
                    .forEach(line -> infos.add("    " + line));
            debugInfoOfProtectionDomain(class2.getProtectionDomain())
                    .forEach(line -> infos.add("    " + line));

            logger.debug(infos.stream().collect(Collectors.joining("\n")));

        } catch (Exception exception) { // catch all
            logger.debug("Exception during debug logging", exception);
        }

    }

    /**
     * Looks up the class-file resource named by `Utils.toRawName` plus `.class`. A null URL is
     * still reported as "- null" before returning, and protocols other than jar and file get only
     * the URL line.
     */
    private static List<String> debugResourceInfoOfClass(ClassLoader classLoader, String className) {
        ArrayList<String> result = new ArrayList<>();
        final String rawName = Utils.toRawName(className) + CLASS_FILE_SUFFIX;
        final URL resource = classLoader.getResource(rawName);
        result.add("- " + resource);
        if (resource == null) {
            return result;
        }
        if ("jar".equals(resource.getProtocol())) {
            // Opens the jar as a zip file system to read the entry's attributes; it is closed by
            // try-with-resources. Any failure becomes a "cannot be read" line.
            try (FileSystem fileSystem = FileSystems.newFileSystem(resource.toURI(), Collections.emptyMap())) {
                Path path = fileSystem.getPath(rawName);
                PathsUtils.debugInfoOfFileAttributes(path).forEach(line -> result.add("  " + line));
            } catch (Exception e) {
                result.add("  - cannot be read: " + e.getMessage());
            }
        } else if ("file".equals(resource.getProtocol())) {
            PathsUtils.debugInfoOfFileAttributes(Paths.get(resource.getPath()))
                    .forEach(line -> result.add("  " + line));
        }

        return result;
    }

    /**
     * Walks the parent chain up to the bootstrap loader, written as null: a loader X whose parent
     * is Y gives "X --|> Y --|> null", and a null argument gives just "null".
     */
    public static String classLoaderToString(ClassLoader classLoader) {
        StringBuilder builder = new StringBuilder();
        for (ClassLoader current = classLoader; current != null; current = current.getParent()) {
            builder.append(current.getClass().getName()).append(" --|> ");
        }
        builder.append("null");
        return builder.toString();
    }

    /**
     * Lists principals, permissions, the loader chain and the code source; permissions are
     * appended one after another with no separator.
     */
    public static List<String> debugInfoOfProtectionDomain(
            ProtectionDomain protectionDomain) {
        ArrayList<String> result = new ArrayList<>();
        result.add("- protection domain:");
        final Principal[] principals = protectionDomain.getPrincipals();
        if (principals.length == 0) {
            result.add("  - no principals");
        } else {
            result.add(
                "  - principals: "
                    + Arrays.stream(principals)
                    .map(Principal::toString)
                    .collect(Collectors.joining(","))
            );
        }
        StringBuilder permissionStringBuilder = new StringBuilder();
        final Enumeration<Permission> permissionEnumeration = protectionDomain.getPermissions().elements();
        while (permissionEnumeration.hasMoreElements()) {
            permissionStringBuilder.append(permissionEnumeration.nextElement());
        }
        result.add("  - permissions: " + permissionStringBuilder);
        result.add("  - class loader: " + classLoaderToString(protectionDomain.getClassLoader()));

        final CodeSource codeSource = protectionDomain.getCodeSource();
        if (codeSource == null) {
            result.add("  - no code source");
        } else {
            debugInfoOfCodeSource(codeSource).forEach(line -> result.add("  " + line));
        }

        return result;
    }

    /**
     * A location that cannot be turned into a URI adds a "uri syntax issue" line in place of file
     * attributes.
     */
    public static List<String> debugInfoOfCodeSource(CodeSource codeSource) {
        ArrayList<String> result = new ArrayList<>();
        result.add("- code source: " + codeSource);
        try {
            PathsUtils.debugInfoOfFileAttributes(Paths.get(codeSource.getLocation().toURI()))
                .forEach(line -> result.add("  " + line));
        } catch (URISyntaxException e) {
            result.add("  - uri syntax issue: " + e.getMessage());
        }

        return result;
    }

    public static boolean hasDeclaredMethod(Class<?> clazz, Predicate<Method> methodPredicate) {
        // Declared methods of any visibility; inherited ones are not seen.
        return Arrays.stream(clazz.getDeclaredMethods()).anyMatch(methodPredicate);
    }

    /**
     * Goes up the extends superclass hierarchy (not including interfaces) to see if the class or
     * any of its superclasses meet the specified predicate.
     */
    public static boolean classOrSuperHasDeclaredMethod(
        Class<?> clazz, Predicate<Method> methodPredicate) {
        // interfaces and primitives have no superclass, so the walk can end at null
        if (clazz == null || clazz.getName().equals("java.lang.Object")) {
            // java.lang.Object is excluded by name, so methods it declares never count.
            return false;
        }
        if (hasDeclaredMethod(clazz, methodPredicate)) {
            return true;
        }
        // Recurses one superclass at a time, stopping at the first class with a matching declared
        // method.
        return classOrSuperHasDeclaredMethod(clazz.getSuperclass(), methodPredicate);
    }

    public static List<Method> getAllPublicMethods(Class<?> clazz) {
        // Public methods including inherited ones, sorted by name then descriptor.
        return Arrays.stream(clazz.getMethods())
            .filter(m -> Modifier.isPublic(m.getModifiers()))
            .sorted(new PartialMethodComparator())
            .collect(Collectors.toList());
    }

    public static boolean hasAnnotation(
        Class<?> aClass, Predicate<Annotation> annotationPredicate) {
        // `getAnnotations` also returns `@Inherited` annotations from superclasses.
        return Arrays.stream(aClass.getAnnotations()).anyMatch(annotationPredicate);
    }

    /**
     * Tests whether the class is a Record by checking if it directly extends the base Record class.
     *
     * @param maybeRecord the class to test
     * @return true if the class directly extends Record; false otherwise or if Record cannot be loaded
     */
    public static boolean isRecord(Class<?> maybeRecord) {
        // Every record class has java.lang.Record as its direct superclass, so this check matches
        // exactly the record classes.
        return directlyExtends(maybeRecord, "java.lang.Record");
    }

    @VisibleForTesting
    static boolean directlyExtends(Class<?> classToTest, String classNameOfSuperclass) {
        Class<?> superClass;
        try {
            superClass = Class.forName(classNameOfSuperclass);
        } catch (ClassNotFoundException e) {
            return false;
        }

        Class<?> superClassOfClassToTest = classToTest.getSuperclass();

        if (superClassOfClassToTest == null) {
            return false;
        }

        return superClassOfClassToTest.equals(superClass);
    }
}
