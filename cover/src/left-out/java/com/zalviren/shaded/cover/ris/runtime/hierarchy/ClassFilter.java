/*
 * Decides whether a class, or one of its members, should be instrumented. A static composite
 * decider, built once from AgentSettings, answers member questions and gives a first class-level
 * verdict. check then applies access-flag, RMI, JMX, annotation, proxy, platform-package and
 * nesting rules, reading class headers through the shared ClassHierarchy. For proxies and some
 * platform packages, check recurses into supertypes, so one call may load and classify a whole
 * ancestor chain.
 */
package com.zalviren.shaded.cover.ris.runtime.hierarchy;

import com.zalviren.shaded.cover.ris.runtime.AgentSettings;
import com.zalviren.shaded.cover.ris.transform.decision.AccessorDecider;
import com.zalviren.shaded.cover.ris.transform.decision.CompositeDecider;
import com.zalviren.shaded.cover.ris.transform.decision.Decider;
import com.zalviren.shaded.cover.ris.transform.decision.ExclusionDecider;
import com.zalviren.shaded.cover.ris.transform.decision.InclusionDecider;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;

/**
 * Determines based on built-in heuristics and configuration whether a class is suitable for instrumentation.
 */
public class ClassFilter {

    /**
     * The filter decider to use by default, a composite of configured and built-in deciders.
     */
    private static final Decider FILTER;

    /**
     * Given complete class and method/field names in the java package style (foo.bar.Baz), returns a reason for
     * excluding that member, or null if the member is not excluded.
     */
    public static String memberExclusionReason(String className, String memberName, String desc) {
        Decider.MethodDecision decision = FILTER.decide(
                className,
                memberName,
                desc
        );

        // Only a NO verdict yields a reason. Every other verdict from the composite counts as not
        // excluded and gives null.
        if (decision.decision == Decider.MethodDecision.Verdict.NO) {
            return decision.reason;
        }

        return null;
    }

    static {
        // Deciders go in in this order: accessor (optional), configured includes, configured
        // excludes, built-in includes, then the built-in exclusions. Put new patterns in the
        // matching batch, because the built-in inclusion batch is meant to win over the exclusion
        // batches added after it.
        CompositeDecider filter = new CompositeDecider();
        if (AgentSettings.HARD_EXCLUSION || !AgentSettings.MOCKING_ENABLED) {
            filter.add(new AccessorDecider());
        }
        filter.add(new InclusionDecider(AgentSettings.INCLUDES.values(String.class)));
        filter.add(new ExclusionDecider("excluded by configuration", AgentSettings.EXCLUDES.values(String.class)));
        // Ensure Java exception classes are included even if they would be excluded in the next batch
        // also includes Spring decisions
        filter.add(new InclusionDecider(
                "java.lang.**Exception",
                "java.lang.**Error",
                "java.lang.reflect.Proxy",
                "java.lang.ClassLoader",
                "java.lang.Process",
                "java.lang.ProcessBuilder",
                "java.lang.Runtime",
                "java.lang.RuntimePermission",
                "java.lang.System",
                "java.lang.Throwable",
                "java.lang.ThreadDeath",
                "java.lang.ThreadGroup",
                "java.util.Arrays { asList; stream; }",

                "org.springframework.data.repository.*Repository",
                "org.springframework.jdbc.core.JdbcTemplate",
                "org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate",
                "org.springframework.objenesis.instantiator.ObjectInstantiator",
                "org.springframework.context.support.AbstractApplicationContext",
                "org.springframework.web.context.support.*ApplicationContext",
                "org.springframework.boot.web.servlet.context.*ApplicationContext",
                "org.springframework.core.$Proxy*",
                "org.springframework.aop.framework.*AopProxy",

                "org.springframework.boot.test.context.filter.TestTypeExcludeFilter"

        ));
        // Exclude internal classes by default.
        filter.add(new ExclusionDecider("heuristically excluded",
                "java.lang.**",
                "java.rmi.**",
                "java.util.Abstract* { <init> }",
                "java.util.Arrays",
                "java.util.Collections { binarySearch; }",
                "java.util.logging.**",
                "java.util.Objects",
                "javax.management.**",
                "sun.security.**"
        ));
        // Exclude common library classes.
        filter.add(new ExclusionDecider("heuristically excluded libraries",
                "ch.qos.logback.**", "org.aspectj.**", "org.h2.**",
                "org.hibernate.**", "org.springframework.**"));
        // FILTER is assigned only after every decider is added, so the static methods never see a
        // partly built composite.
        FILTER = filter;
    }

    /**
     * check and its helpers read every ClassInfo through this object, so a lookup may trigger a
     * class file read.
     */
    private final ClassHierarchy hierarchy;

    public ClassFilter(ClassHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    /**
     * The tests run in this order: coverage NONE from FILTER, the synthetic flag,
     * classExclusionReason, package rules, then nesting. Any verdict other than INCLUDE ends the
     * checks at that point.
     */
    public final Verdict check(ClassIdentity id) {
        // The header is loaded before the filter runs, so even classes the filter excludes get
        // read and cached.
        ClassInfo info = hierarchy.info(id);
        String reason;
        Decider.ClassDecision decision = FILTER.classify(id.internalName);
        if (decision.coverage == Decider.ClassDecision.Coverage.NONE) {
            assert decision.reason != null : "filter must provide reason for excluding entire class";
            return Verdict.exclude(decision.reason);
        }
        if ((info.access & Opcodes.ACC_SYNTHETIC) != 0) {
            return Verdict.exclude("synthetic class");
        }
        if ((reason = classExclusionReason(id)) != null) {
            return Verdict.exclude(reason);
        }

        Verdict verdict;
        // The proxy test must come before the com/sun/ branch, because com/sun/proxy/ names also
        // start with com/sun/. A proxy is kept only if some supertype is included.
        if (ClassHierarchy.isProxyClass(id.internalName)) {
            assert ClassHierarchy.isProxyClass(id.internalName);
            verdict = hasIncludedSupertype(id) ? Verdict.INCLUDE : Verdict.exclude("dynamic proxy class");
        } else if (id.internalName.startsWith("com/sun/")) {
            // Classes under com/sun/, com/oracle/, jdk/ and sun/ follow their supertypes. java/
            // and javax/ classes that pass FILTER fall through to INCLUDE.
            verdict = libraryDecision(id);
        } else if (id.internalName.startsWith("com/oracle/")) {
            verdict = libraryDecision(id);
        } else if (id.internalName.startsWith("jdk/")) {
            verdict = libraryDecision(id);
        } else if (id.internalName.startsWith("sun/")) {
            verdict = libraryDecision(id);
        } else {
            verdict = Verdict.INCLUDE;
        }
        if (verdict != Verdict.INCLUDE) {
            return verdict;
        }

        // A class whose InnerClasses chain reaches an entry with a null outerName or a private
        // entry is only partly covered, unless it directly declares java.util.Iterator.
        if (isTopLevelOrPrivate(id.internalName, info)) {
            if (!implementsIterator(id)) {
                return Verdict.PARTIAL;
            }
        }

        return Verdict.INCLUDE;
    }

    /**
     * Checks exclusion list.
     */
    public final String classExclusionReason(ClassIdentity id) {
        ClassInfo info = hierarchy.info(id);
        // isRemote returns false for every non-interface, so only interfaces can be excluded as
        // RMI code.
        if (isRemote(id, info)) {
            return "rmi remote class";
        }
        // A non-interface class whose name ends in MXBean passes this test.
        if (info.isInterface()
                && (id.internalName.endsWith("MXBean")
                || id.internalName.startsWith("java/lang/management/"))) {
            return "JMX code";
        }
        if (info.isAnnotation()) {
            return "annotation";
        }
        return null;
    }

    /**
     * @return true if this class is remote call related code
     */
    private boolean isRemote(ClassIdentity id, ClassInfo info) {
        if (!info.isInterface()) {
            return false;
        }
        if (id.internalName.equals("java/rmi/Remote")) {
            return true;
        }
        // allInterfaces is transitive, so an interface that reaches Remote through another
        // interface is caught too.
        for (ClassIdentity itf : hierarchy.allInterfaces(id)) {
            if (itf.internalName.equals("java/rmi/Remote")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Decides if a platform library class should be traced, based on whether its superclass or any of its
     * superinterfaces is included.
     */
    private Verdict libraryDecision(ClassIdentity id) {
        // include the class if any ancestor class or interface is included
        if (hasIncludedSupertype(id)) {
            return Verdict.INCLUDE;
        }
        return Verdict.EXCLUDE;
    }

    /**
     * @return true if the superclass or any implemented interface is included
     */
    private boolean hasIncludedSupertype(ClassIdentity id) {
        ClassInfo info;
        // Stops the recursion at the root. ClassInfo also turns a superclass of Object into a null
        // superName, so the walk usually ends at the null check below.
        if (id.internalName.equals("java/lang/Object")) {
            return false;
        }
        info = hierarchy.info(id);
        if (info.superName != null) {
            // check on the superclass may call back here for that class, climbing until some
            // supertype is included or the chain ends.
            if (check(ClassIdentity.fromNameAndLoader(info.superName, id.loader)) == Verdict.INCLUDE) {
                return true;
            }
        }
        // check parent interfaces
        for (String itfName : info.interfaces) {
            // Only the directly declared interfaces are checked here; deeper ones are reached when
            // check recurses into them.
            if (check(ClassIdentity.fromNameAndLoader(itfName, id.loader)) == Verdict.INCLUDE) {
                return true;
            }
        }
        return false;
    }

    private boolean implementsIterator(ClassIdentity id) {
        ClassInfo info = hierarchy.info(id);
        // Only interfaces this class declares itself are seen. Iterator inherited from a
        // superclass or a subinterface does not count.
        for (String i : info.interfaces) {
            if ("java/util/Iterator".equals(i)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTopLevelOrPrivate(String currName, ClassInfo info) {
        // Follows InnerClasses entries outward by name. A class with no entry for its own name
        // returns false. For A$1, whose entry has a null outerName, the result is true. For A$B$C,
        // a non-private C moves the loop on to the A$B entry.
        while (info.innerClasses.containsKey(currName)) {
            InnerClassNode outer = info.innerClasses.get(currName);
            if (outer.outerName == null) {
                return true;
            }
            if ((outer.access & Opcodes.ACC_PRIVATE) != 0) {
                return true;
            }
            currName = outer.outerName;
        }
        return false;
    }
}
