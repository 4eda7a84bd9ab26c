/*
 * Decides which classes and methods the instrumentation may touch, using two rule chains built
 * once in the static initializer and a per-instance cache of class verdicts. The JCL chain
 * combines fixed allow and exclusion lists for platform classes with the user's includes and
 * excludes from AgentConfig. The third-party chain wraps that JCL chain between library-specific
 * lists. classify memoizes computeVisibility, which tries name-based reasons, the third-party
 * class summary, the synthetic flag, proxy and JDK-internal packages, and finally nesting and
 * supertype visibility. Supertype checks call classify again, so one lookup can classify a whole
 * hierarchy through the shared cache and ClassHierarchy.
 */
package com.zalviren.cover.ris.runtime.classinfo;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.ObjectMap;
import com.zalviren.cover.ris.shadow.Transformer;
import com.zalviren.cover.ris.transform.rules.AllowRule;
import com.zalviren.cover.ris.transform.rules.CompositeRule;
import com.zalviren.cover.ris.transform.rules.ExclusionRule;
import com.zalviren.cover.ris.transform.rules.GetterRule;
import com.zalviren.cover.ris.transform.rules.Rule;

import javax.annotation.Nullable;

public final class ClassFilter {
    /**
     * Verdict per class identity, filled lazily by classify. Each ClassFilter owns its own cache,
     * while both rule chains are static and shared by all instances.
     */
    private ObjectMap<ClassIdentity, Accessibility> cache;

    private static final Rule jclFilter;
    private static final Rule thirdPartyFilter;
    /**
     * Source of ClassInfo and supertype lists; every check that needs access flags, nesting or
     * interfaces reads through it.
     */
    private ClassHierarchy classInfo;

    static {
        // Narrower allow entries are added ahead of broader exclusions for the same names, for
        // example java.io.**InputStream { <init> } before java.io.**InputStream, and
        // java.lang.System before the java.lang.** exclusion.
        CompositeRule jclRules = new CompositeRule();
        jclRules.addRule(
                new ExclusionRule("JCL excluded", "java.lang.System { getSecurityManager }", "java.lang.reflect.Array")
        );
        jclRules.addRule(new AllowRule(
                Transformer.METADATA_CLASS_NAME,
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
        jclRules.addRule(new ExclusionRule("JCL excluded",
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

        // User includes and excludes are read from AgentConfig once, during class initialization.
        // They are placed after the built-in JCL lists and before the java.lang.reflect allow and
        // the java.lang.** exclusion.
        jclRules.addRule(new AllowRule(AgentConfig.includes.toTypedArray(String.class))); // user included
        jclRules.addRule(new ExclusionRule("user excluded", AgentConfig.excludes.toTypedArray(String.class))); // user excluded

        jclRules.addRule(new AllowRule("java.lang.reflect.**"));
        jclRules.addRule(new ExclusionRule("java.lang not instrumented apart from manually included classes", "java.lang.**"));

        jclFilter = jclRules;

        CompositeRule thirdPartyRules = new CompositeRule();

        thirdPartyRules.addRule(new AllowRule(
                "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet",
                "org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSetMetaData"
        ));

        // GetterRule joins the third-party chain only when hard exclusion is on or mocking is off.
        // It sits after the two Spring rowset allows and before the whole JCL chain.
        if(  AgentConfig.hardExclusion
                ||  !AgentConfig.mockingEnabled
        )
        {
            thirdPartyRules.addRule(new GetterRule());
        }
        // The JCL chain is nested as a single rule, so third-party checks also see every JCL and
        // user entry before the Spring allows and the library exclusions below.
        thirdPartyRules.addRule(jclFilter);
        thirdPartyRules.addRule(new AllowRule(
                // Spring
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
        thirdPartyRules.addRule(new ExclusionRule("heuristically excluded libraries",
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
                )
        );

        thirdPartyFilter = thirdPartyRules;
    }

    public ClassFilter(ClassHierarchy classInfo) {
        this.classInfo = classInfo;
        this.cache = new ObjectMap<>();
    }

    /**
     * Picks the JCL or third-party chain by the jcl flag and returns the rule's reason only for a
     * NO verdict. Any other verdict gives null, so null means these rules do not exclude the
     * method.
     */
    static @Nullable
    public String excludedReason(boolean jcl, String owner, String method, String desc) {
        Rule.Result result;
        if (jcl) {
            result = jclFilter.checkMethod(owner, method, desc);
        } else {
            result = thirdPartyFilter.checkMethod(owner, method, desc);
        }

        if (result.verdict == Rule.Result.Verdict.NO) {
            return result.reason;
        }
        else {
            return null;
        }
    }

    /**
     * Works on slash-separated internal names, with descriptor compared as a type name such as
     * java/util/Map. Class initializers and the listed special classes are rejected before the
     * prefixes are tested. Example: HashMap.put with descriptor java/util/Map passes both prefixes
     * and returns true, while descriptor java/util/Date is refused first even though it starts
     * with java/util/.
     */
    public static boolean isInstrumentable(String className, String methodName, String descriptor) {
        if (    descriptor.equals("java/util/Date")
             || descriptor.equals("java/util/Currency")
             || descriptor.equals("java/util/Locale")
             || descriptor.equals("java/util/Time")
             || descriptor.equals("java/util/UUID")
        ) return false;

        if (methodName.equals("<clinit>")) return false;
        if (  (className.equals("java/util/Arrays") && methodName.equals("asList"))
            || className.equals("java/util/Optional")
            || className.equals("java/nio/file/Files")
            || className.equals("org/springframework/jdbc/core/RowMapperResultSetExtractor")
            || className.equals("org/springframework/data/jpa/repository/support/SimpleJpaRepository")
        ) return false;                   // Special cases
        // startsWith("java") also accepts javax/ and any other name beginning with those four
        // letters.
        boolean packageInstrumentable = className.startsWith("java")
                                    || className.startsWith("jdk")
                                    || className.startsWith("sun")
                                    || className.startsWith("com/sun")
                                    || className.startsWith("org/springframework");
        boolean typeInstrumentable = descriptor.startsWith("java/util/")
                || descriptor.startsWith("java/io/ByteArrayOutputStream");

        return packageInstrumentable && typeInstrumentable;
    }


/* ************************************************************************** */

    public final Accessibility classify(ClassIdentity id) {
        // Each identity is computed once and then served from the cache; computeVisibility may
        // recurse into classify for supertypes while this entry is still being computed.
        return cache.computeIfAbsent(id, this::computeVisibility);
    }

/* ************************************************************************** */

    public final Accessibility computeVisibility(ClassIdentity id) {
        ClassInfo info = classInfo.infoOf(id);

        // by name
        String verbiage;
        // Reasons based on name and hierarchy (RMI, JMX, annotation, Gradle) win over every later
        // check.
        if ((verbiage = getExclusionReason(id)) != null) {
            return Accessibility.custom(verbiage);
        }

        // by name
        Rule.Summary summary = thirdPartyFilter.checkClass(id.internalName);
        // Only a fully excluded class stops here, with the reason the filter gives.
        if (summary.coverage == Rule.Summary.Coverage.NONE) {
            assert summary.reason != null : "filter must provide reason for excluding entire class";
            return Accessibility.custom(summary.reason);
        }

        // by access flags (0x1000 is ACC_SYNTHETIC)
        if ((info.accessFlags & 0x1000) != 0) {
            return Accessibility.custom("synthetic class");
        }

        // proxies and JDK internals
        Accessibility a;
        // A proxy class is kept only if its superclass or some interface, other than the five
        // ignored in isExcludedSupertype, classifies as accessible. The assert repeats the
        // condition just tested.
        if (ClassHierarchy.isProxyClass(id.internalName)) {
            assert ClassHierarchy.isProxyClass(id.internalName) : String.format("Expected proxy class but got %s", id.internalName);
            if (  isExcludedType(id)) a = Accessibility.ACCESSIBLE;
            else                      a = Accessibility.custom("dynamic proxy class");
        } else {
            // Classes under com/sun/, com/oracle/, jdk/ and sun/ go through the same supertype
            // test but fail as JCL_INTERNAL instead of with a custom reason. All other packages
            // pass this step.
            if      (id.internalName.startsWith("com/sun/")) a = classifyProxy(id);
            else if (id.internalName.startsWith("com/oracle/")) a = classifyProxy(id);
            else if (id.internalName.startsWith("jdk/")) a = classifyProxy(id);
            else if (id.internalName.startsWith("sun/")) a = classifyProxy(id);
            else a = Accessibility.ACCESSIBLE;
        }
        // Any verdict other than ACCESSIBLE from the proxy or internal-package step is final.
        if (a != Accessibility.ACCESSIBLE) return a;
        // by modifiers of this or enclosing classes, or by type hierarchy
        if (!isVisible(id, info)) return Accessibility.INACCESSIBLE;

        return Accessibility.ACCESSIBLE;
    }

    /**
     * Checks run in order and the first match wins; null means none of these reasons applies.
     */
    public final String getExclusionReason(ClassIdentity id) {
        ClassInfo info = classInfo.infoOf(id);

        if (isRmiRemote(id, info)) {
            return "rmi remote class";
        }
        if (info.isInterface() &&
                (id.internalName.endsWith("MXBean") || id.internalName.startsWith("java/lang/management/"))) {
            return "JMX code";
        }
        if (info.isAnnotation()) {
            return "annotation";
        }
        if (id.internalName.startsWith("org/gradle/")) {
            return "Gradle code";
        }
        return null;
    }

    /**
     * Only interfaces qualify: the result is true for java/rmi/Remote itself or when any entry of
     * allSupertypes is java/rmi/Remote. A class that implements Remote returns false.
     */
    private boolean isRmiRemote(final ClassIdentity id, ClassInfo info) {
        if (!info.isInterface()) {
            return false;
        }

        if (id.internalName.equals("java/rmi/Remote")) {
            return true;
        }
        for (ClassIdentity supertype : classInfo.allSupertypes(id)) {
            if (supertype.internalName.equals("java/rmi/Remote")) {
                return true;
            }
        }

        return false;
    }

    private Accessibility classifyProxy(ClassIdentity id) {
        if (  isExcludedType(id))
            return Accessibility.ACCESSIBLE;
        else
            return Accessibility.JCL_INTERNAL;
    }

    /**
     * Visible when the class and its enclosing chain pass the modifier walk, or when its
     * superclass or an interface classifies as accessible. Any exception from either check is
     * logged and treated as visible.
     */
    private boolean isVisible(ClassIdentity id, ClassInfo info) {
        try {
            return isVisibleInHierarchy(id, info) || matchesAnySupertype(id, info);
        } catch (Exception e) {
            Log.warn("assuming that class '%s' is visible, because: %s", id, e);
            return true;
        }
    }

    /**
     * Walks outward through enclosing classes until a top-level one decides. Example: public
     * nested Inner in public top-level Outer passes the member, private and public checks, moves
     * to Outer, and returns true. A local or anonymous class fails isMemberClass at once.
     */
    private boolean isVisibleInHierarchy(ClassIdentity id, ClassInfo info) {
        while (true) {
            if (info.isTopLevel()) {
                return info.isPublic() || (Transformer.isAgentClass(id.internalName) && !info.isPrivate());
            }
            if (!info.isMemberClass()) return false;
            if (info.isPrivateNested()) return false;
            if (!info.isPublicNested() && !Transformer.isAgentClass(id.internalName)) return false;

            // id and info advance together, so the agent-class test in the next step uses the name
            // of the class being checked there.
            ClassIdentity nextId = info.enclosingClass;
            info = classInfo.infoOf(info.enclosingClass);
            id = nextId;
        }
    }

    private boolean matchesAnySupertype(ClassIdentity id, ClassInfo info) {
        // True as soon as the superclass or any listed interface classifies as accessible. Each
        // name is resolved with the loader of the class being checked.
        if (isExcludedSupertype(info.superName, id.loader)) return true;
        for (String supertype : info.interfaces) {
            if (isExcludedSupertype(supertype, id.loader)) return true;
        }
        return false;
    }


    /**
     * Applies the supertype test to the stored info of id; used for proxies and JDK-internal
     * packages.
     */
    private boolean isExcludedType(ClassIdentity id) {
        ClassInfo c = classInfo.infoOf(id);
        return matchesAnySupertype(id, c);
    }

    private boolean isExcludedSupertype(@Nullable String name, @Nullable ClassLoader loader) {
        // A null name, such as an absent superclass, never counts.
        if (name == null) return false;
        // These five common supertypes never make a class accessible, so implementing Serializable
        // alone does not pass the supertype test.
        switch (name) {
            case "java/io/Serializable":
            case "java/lang/Throwable":
            case "java/lang/Exception":
            case "java/lang/Error":
            case "java/util/Spliterator":
                return false;
        }
        Accessibility a;
        // Other names are resolved against the same loader and classified recursively through the
        // shared cache; the result is the verdict's accessible flag.
        return (a = classify(ClassIdentity.resolve(name, loader))).accessible;
    }

}
