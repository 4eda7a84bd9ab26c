/*
 * Classifies classes and methods for instrumentation. Two static composite rule sets are built
 * once when the class loads: a JDK set, and a default set that nests the JDK set between extra
 * allow and exclusion lists. The static methods checkExclusion and isSafeToInstrument answer
 * per-method questions without an instance. An instance answers per-class accessibility through
 * getDecision, which stores the results of computeDecision in a per-instance cache.
 * computeDecision uses the class hierarchy source, exclusionReason, the default rules and
 * visibility checks, and those checks call getDecision again for supertypes, so supertype
 * decisions land in the same cache.
 */
package com.zalviren.shaded.cover.ris.runtime.classmodel;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.transform.rules.AllowRule;
import com.zalviren.cover.ris.transform.rules.CompositeRule;
import com.zalviren.cover.ris.transform.rules.ExclusionRule;
import com.zalviren.cover.ris.transform.rules.GetterRule;
import com.zalviren.cover.ris.transform.rules.Rule;
import com.zalviren.shaded.cover.ris.runtime.util.CustomHashMap;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.transform.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Decides whether methods and classes are excluded from instrumentation,
 * and whether a class is accessible.
 *
 * Accessibility decisions are cached per class key.
 */
public final class InstrumentationFilter {

    /**
     * Written only through computeIfAbsent in getDecision, so each key's decision is computed on
     * first request and read from here afterwards.
     */
    private final CustomHashMap<ClassKey, Accessibility> decisionCache;
    /**
     * Supplies ClassInfo, enclosing classes and full interface lists; every exclusion and
     * visibility step queries it.
     */
    private final ClassHierarchy classInfoSource;

    /** Rules to determine JDK classes to instrument. */
    private static final Rule jdkRules;

    /** Rules applied to all other classes; they include the JDK rules. */
    private static final Rule defaultRules;

    static {
        // Entries are added in a fixed sequence: a short exclusion list, an explicit allow list, a
        // broad exclusion list, user includes and excludes from AgentConfig, an allow for
        // java.lang.reflect, and finally a blanket java.lang exclusion.
        CompositeRule jdkBuilder = new CompositeRule();
        // Sits ahead of the allow list below, which names java.lang.System as a whole, and singles
        // out one System method plus the reflect Array class.
        jdkBuilder.addRule(new ExclusionRule(
            "JCL excluded",
            "java.lang.System { getSecurityManager }",
            "java.lang.reflect.Array"
        ));
        // Mixes whole-class patterns with patterns that carry a braced list of member names; the
        // metadata class name from ShadowTransformer is listed with the JDK patterns.
        jdkBuilder.addRule(new AllowRule(
            ShadowTransformer.metadataClassName,
            "java.io.**InputStream { <init> }",
            "java.lang.**Exception",
            "java.lang.**Error",
            "java.lang.ClassLoader",
            "java.lang.Process",
            "java.lang.ProcessBuilder",
            "java.lang.Runtime",
            "java.lang.RuntimePermission",
            "java.lang.System",
            "java.lang.Throwable",
            "java.lang.ThreadDeath",
            "java.lang.ThreadGroup",
            "java.lang.Iterable",
            "java.util.Arrays { asList; stream; }"
        ));

        jdkBuilder.addRule(new ExclusionRule(
            "JCL excluded",
            "java.io.**InputStream",
            "java.util.zip.**InputStream",
            "java.net.URLEncoder",
            "java.net.URLDecoder",
            "java.nio.charset.Charset* { maxCharsPerByte }",
            "java.rmi.**",
            "java.sql.Types",
            "java.util.jar.JarFile$**",
            "java.util.jar.Manifest { getEntries; getAttributes }",
            "java.util.zip.ZipFile$**",
            "java.util.jar.Manifest$FastInputStream",
            "java.util.jar.JavaUtilJarAccessImpl",
            "java.util.stream.ReferencePipeline**",
            "java.util.stream.FindOps**",
            "java.util.stream.ReduceOps**",
            "java.util.stream.AbstractPipeline",
            "java.util.*Map$Node",
            "java.util.*Map$TreeNode",
            "java.util.*Map$Entry",
            "java.util.concurrent.*Map$MapEntry",
            "java.util.concurrent.*Map$Node",
            "java.util.regex.Matcher {start; end; group*; matches; regionStart; regionEnd; hitEnd}",
            "java.util.Abstract* { <init> }",
            "java.util.Arrays",
            "java.util.Collections { binarySearch; }",
            "java.util.logging.**",
            "java.util.Objects",

            "javax.management.**",
            "sun.misc.ASCIICaseInsensitiveComparator",
            "sun.reflect.annotation.AnnotationInvocationHandler",
            "sun.security.**",
            "java.security.**"
        ));
        // User-configured patterns come after all built-in JDK lists but before the
        // java.lang.reflect allow and the blanket java.lang exclusion.
        jdkBuilder.addRule(new AllowRule(AgentConfig.includes.toTypedArray(String.class)));
        jdkBuilder.addRule(new ExclusionRule(
                "user excluded",
                AgentConfig.excludes.toTypedArray(String.class)));

        // Added before the java.lang.** exclusion that follows, which would otherwise also name
        // the reflect package.
        jdkBuilder.addRule(new AllowRule("java.lang.reflect.**"));

        /* Everything in java.lang not included above is excluded. */
        jdkBuilder.addRule(new ExclusionRule(
            "java.lang not instrumented apart from manually included classes",
            "java.lang.**"
        ));

        // Assigned only after every rule is added, so readers of the static field see the complete
        // set.
        jdkRules = jdkBuilder;
    }

    static {
        // The default set is used for every non-JDK check, and it contains the JDK set as one
        // nested rule.
        CompositeRule filterBuilder = new CompositeRule();

        filterBuilder.addRule(new AllowRule(
            "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet",
            "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSetMetaData"
        ));

        // The getter rule is added only when hard exclusion is on or mocking is off. For example,
        // mocking enabled with hardExclusion false leaves it out.
        if (AgentConfig.hardExclusion || !AgentConfig.mockingEnabled) {
            filterBuilder.addRule(new GetterRule());
        }
        // Nests the whole JDK set, so default checks also apply every JDK pattern.
        filterBuilder.addRule(jdkRules);

        // Names specific classes inside packages that the exclusion list below removes wholesale,
        // such as org.springframework.** and org.hibernate.**.
        filterBuilder.addRule(new AllowRule(
                "org.springframework.data.repository.*Repository",
                "org.springframework.jdbc.core.JdbcTemplate",
                "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate",
                "org.springframework.objenesis.instantiator.ObjectInstantiator",
                "org.springframework.context.support.AbstractApplicationContext",
                "org.springframework.web.context.support.*ApplicationContext",
                "org.springframework.boot.web.servlet.context.*ApplicationContext",
                "org.springframework.util.LinkedCaseInsensitiveMap",
                "org.springframework.core.$Proxy*",
                "org.springframework.aop.framework.*AopProxy",
                "com.sun.proxy.$Proxy*",
                "org.springframework.boot.test.context.filter.TestTypeExcludeFilter",
                "org.springframework.samples.**",
                "org.hibernate.collection.**"
        ));

        // Package-wide patterns for logging, build, test, server and serialization libraries, plus
        // java.time.
        filterBuilder.addRule(new ExclusionRule(
            "heuristically excluded libraries",
            "ch.qos.logback.**",
            "org.slf4j.**",
            "org.aspectj.**",
            "org.h2.**",
            "org.hibernate.**",
            "org.springframework.**",
            "org.camunda.bpm.**Logger",
            "net.bytebuddy.**",
            "antlr.**",
            "com.fasterxml.**",
            "java.time.**",
            "org.yaml.**",
            "org.jboss.**",
            "org.apache.catalina.**",
            "org.apache.coyote.**",
            "org.apache.el.**",
            "org.apache.jasper.**",
            "org.apache.juli.**",
            "org.apache.logging.log4j.**",
            "org.apache.tomcat.**",
            "org.eclipse.jetty.**",
            "org.gradle.**",
            "org.junit.**"
        ));

        defaultRules = filterBuilder;
    }

    /**
     * The cache starts empty and fills lazily as decisions are requested.
     */
    public InstrumentationFilter(ClassHierarchy classInfoSource) {
        this.classInfoSource = classInfoSource;
        this.decisionCache = new CustomHashMap<>();
    }

    /**
     * Returns the rule's reason string when the verdict is NO, and null for any other verdict.
     * With jdk true only the JDK set is consulted, which skips the framework lists and the getter
     * rule.
     */
    public static String checkExclusion(
            boolean jdk,
            String owner,
            String method,
            String methodDescriptor
    ) {
        String ret = null;
        Rule rules;
        if (jdk) {
            rules = jdkRules;
        } else {
            rules = defaultRules;
        }
        Rule.Result r = rules.checkMethod(owner, method, methodDescriptor);
        if (r.verdict == Rule.Result.Verdict.NO) {
            ret = r.reason;
        }
        return ret;
    }

    /* Returns true only for owners in the JDK or Spring whose descriptor
     * starts with java/util/ or java/io/ByteArrayOutputStream, apart from
     * the cases excluded below. */
    public static boolean isSafeToInstrument(
            String owner,
            String methodName,
            String methodDescr) {
        // An exact match on any of these internal names rejects the call before the owner is
        // looked at.
        switch (methodDescr) {
        case "java/util/Date":
        case "java/util/Currency":
        case "java/util/Locale":
        case "java/util/Time":
        case "java/util/UUID":
            return false;
        }
        // Static initializers are never eligible, whatever the owner.
        if (methodName.equals("<clinit>")) {
            return false;
        }

        if (owner.equals("java/util/Arrays") && methodName.equals("asList")) {
            return false;
        }
        if (owner.equals("java/util/Optional")) {
            return false;
        }
        if (owner.equals("java/nio/file/Files")) {
            return false;
        }
        if (owner.equals("org/springframework/jdbc/core/RowMapperResultSetExtractor")) {
            return false;
        }
        if (owner.equals("org/springframework/data/jpa/repository/support/SimpleJpaRepository")) {
            return false;
        }

        // These are plain prefix tests, so "java" also matches owners such as javax/... and "sun"
        // matches any owner beginning with those letters.
        boolean ownerEligible = owner.startsWith("java")
                || owner.startsWith("jdk")
                || owner.startsWith("sun")
                || owner.startsWith("com/sun")
                || owner.startsWith("org/springframework");
        // Example: owner java/util/HashMap with descriptor java/util/List passes both tests and
        // returns true. With descriptor java/util/Date it already returned false at the switch.
        boolean methodEligible = methodDescr.startsWith("java/util/")
                || methodDescr.startsWith("java/io/ByteArrayOutputStream");
        return ownerEligible && methodEligible;
    }

    /** Generate an accessibility decision about the given class. */
    public final Accessibility getDecision(ClassKey key) {
        // Also reached from isVisibleType while computing another class's decision, so visibility
        // checks of subclasses fill the cache with supertype entries.
        return this.decisionCache.computeIfAbsent(key, this::computeDecision);
    }

    /**
     * Checks run in a set order, and the first one that fails ends the method: exclusionReason,
     * whole-class rule coverage, the synthetic flag, proxy or JDK-prefix classification, and then
     * visibility.
     */
    public final Accessibility computeDecision(ClassKey key) {
        // Fetched before the early exits because the synthetic check and the final visibility test
        // both need it.
        ClassInfo info = this.classInfoSource.getClassInfo(key);

        String reason;
        if ((reason = exclusionReason(key)) != null) {
            return Accessibility.fromDescription(reason);
        }

        // Only Coverage.NONE rejects the class here. Classes with partial coverage continue to the
        // structural checks.
        Rule.Summary res = defaultRules.checkClass(key.internalName);
        if (res.coverage == Rule.Summary.Coverage.NONE) {
            assert res.reason != null : "filter must provide reason for excluding entire class";
            return Accessibility.fromDescription(res.reason);
        }

        if ((info.access & Opcodes.ACC_SYNTHETIC) != 0) { /* synthetic class */
            return Accessibility.fromDescription("synthetic class");
        }

        Accessibility decision;
        // A proxy class counts as accessible only when its superclass or one of its direct
        // interfaces is itself accessible.
        if (ClassHierarchy.isProxyClass(key.internalName)) {
            assert ClassHierarchy.isProxyClass(key.internalName) : String.format("Expected proxy class but got %s", key.internalName);

            decision = this.isVisibleClass(key) ? Accessibility.ACCESSIBLE : Accessibility.fromDescription("dynamic proxy class");
        } else if (key.internalName.startsWith("com/sun/")) {
            decision = this.classifyJdkClass(key);
        } else if (key.internalName.startsWith("com/oracle/")) {
            decision = this.classifyJdkClass(key);
        } else if (key.internalName.startsWith("jdk/")) {
            decision = this.classifyJdkClass(key);
        } else if (key.internalName.startsWith("sun/")) {
            decision = this.classifyJdkClass(key);
        } else {
            decision = Accessibility.ACCESSIBLE;
        }

        // Rejections from the proxy or JDK branches are returned unchanged, skipping the
        // visibility walk.
        if (decision != Accessibility.ACCESSIBLE) {
            return decision;
        }
        // Only classes that passed every earlier check reach this point. A failed visibility test
        // yields plain INACCESSIBLE with no description.
        if (!this.isVisible(key, info)) {
            return Accessibility.INACCESSIBLE;
        }
        return Accessibility.ACCESSIBLE;
    }

    /**
     * Returns the first matching reason, checked in the order remote, JMX, annotation, Gradle, and
     * returns null when none applies.
     */
    public final String exclusionReason(ClassKey key) {
        ClassInfo info = this.classInfoSource.getClassInfo(key);
        if (this.extendsRemote(key, info)) {
            return "rmi remote class";
        }
        // Requires an interface. For example, an interface named FooMXBean, or any interface under
        // java/lang/management/, gets "JMX code".
        if (info.isInterface() && (key.internalName.endsWith("MXBean") || key.internalName.startsWith("java/lang/management/"))) {
            return "JMX code";
        }
        if (info.isAnnotation()) {
            return "annotation";
        }
        if (key.internalName.startsWith("org/gradle/")) {
            return "Gradle code";
        }
        return null;
    }

    /**
     * Classes are never treated as remote here; only interfaces count, whether they are Remote
     * itself or have Remote among all their interfaces.
     */
    private boolean extendsRemote(ClassKey key, ClassInfo info) {
        if (!info.isInterface()) {
            return false;
        }
        if (key.internalName.equals("java/rmi/Remote")) {
            return true;
        }
        for (ClassKey iface : this.classInfoSource.getAllInterfaces(key)) {
            ClassKey candidate = iface;
            if (candidate.internalName.equals("java/rmi/Remote")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Used for the JDK-internal prefixes: a visible supertype makes the class accessible, and
     * otherwise it is marked internal.
     */
    private Accessibility classifyJdkClass(ClassKey key) {
        if (this.isVisibleClass(key)) {
            return Accessibility.ACCESSIBLE;
        }
        return Accessibility.JCL_INTERNAL;
    }

    /**
     * Either test is enough. Any exception from the hierarchy lookups is logged, and the class is
     * then treated as visible.
     */
    private boolean isVisible(ClassKey key, ClassInfo info) {
        try {
            return (this.isVisibleInSuperChain(key, info) || this.hasVisibleSupertype(key, info));
        } catch (Exception e) {
            Log.warn("assuming that class '%s' is visible, because: %s", key, e);
            return true;
        }
    }

    /**
     * Walks outward from a nested class through its enclosing classes until a top-level class
     * settles the result. A public top-level class breaks out and returns true. A non-public
     * top-level class is visible only if ShadowTransformer can instrument it and it is not
     * private.
     */
    private boolean isVisibleInSuperChain(ClassKey key, ClassInfo info) {
        while (true) {
            boolean topLevel = info.isTopLevel();
            if (topLevel) {
                if (info.isPublic()) {
                    break;
                }
                if (!ShadowTransformer.isInstrumentable(key.internalName)) {
                    return false;
                }
                if (info.isPrivate()) {
                    return false;
                }
                return true;
            }

            // A class that is neither top-level nor a member class is rejected here.
            if (!info.isMemberClass()) {
                return false;
            }

            if (info.isNestedPrivate()) {
                return false;
            }

            // A public member class, or an instrumentable one, moves the walk to its enclosing
            // class; any other member class is not visible.
            if (info.isNestedPublic() || ShadowTransformer.isInstrumentable(key.internalName)) {
                // Continue the check with the enclosing class
                ClassInfo outerInfo = this.classInfoSource.getClassInfo(info.enclosingClass);
                ClassKey outerKey = info.enclosingClass;

                info = outerInfo;
                key = outerKey;
                continue;
            }
            return false;
        }

        return true;
    }

    private boolean hasVisibleSupertype(ClassKey key, ClassInfo info) {
        // A null superclass name makes isVisibleType return false, so such a class depends on its
        // interfaces alone.
        if (isVisibleType(info.superName, key.loader)) {
            return true;
        }
        for (String iface : info.interfaces) {
            if (isVisibleType(iface, key.loader)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the ClassInfo itself, for callers in computeDecision that hold only the key.
     */
    private boolean isVisibleClass(ClassKey key) {
        ClassInfo info = this.classInfoSource.getClassInfo(key);
        return this.hasVisibleSupertype(key, info);
    }

    /**
     * The listed widely used supertypes are skipped, so implementing Serializable or extending
     * Exception does not make a class count as visible.
     */
    private boolean isVisibleType(String className, ClassLoader loader) {
        if (className == null) {
            return false;
        }
        switch (className) {
            case "java/io/Serializable":
            case "java/lang/Throwable":
            case "java/lang/Exception":
            case "java/lang/Error":
            case "java/util/Spliterator":
                return false;
            default:
                // Resolved with the subclass's loader, then decided recursively through the cached
                // getDecision; only the decision's accessibleFromTarget flag is used.
                ClassKey key = ClassKey.resolve(className, loader);
                Accessibility decision = this.getDecision(key);
                return decision.accessibleFromTarget;
        }
    }
}
