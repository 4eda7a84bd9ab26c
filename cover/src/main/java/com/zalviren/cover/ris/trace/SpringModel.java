/*
 * Holds a recorded trace in memory and answers queries about it: the flat event list, invocation
 * records keyed by method or by traced value, Spring bean definitions, property values, proxy
 * interfaces and reflectively constructed types. The constructor takes a TraceLoader2 and copies
 * its maps. For beans that name a source bean, it also builds a merged definition of that source.
 * Events refer to their parent through the parent's index in the event list, and invocation
 * records cover a span of that list; getAncestors, getChildren and dump use both to rebuild the
 * call tree. Map lookups that find nothing return an empty list or null, while class and value
 * resolution go through the supplied class loader.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.printer.TraceIndex;
import com.zalviren.cover.ris.runtime.recording.RecordingHeader;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class SpringModel implements Iterable<Event> {
    /**
     * Wraps a null value; resolveValue returns null for it, while getClassName fails on it with a
     * NullPointerException.
     */
    public static final ObjectValue NULL_OBJECT = new ObjectValue(null);

    private final Path rootPath;
    private final TraceIndex classIndex;
    /**
     * Every traced event in recorded order; getParent reads an event's depth as an index into this
     * list, and getChildren reads an invocation record's start and end as indices of its span.
     */
    private final List<Event> instructions;
    /**
     * Invocation records per method, served by getMethodCalls; a missing key means no records.
     */
    private final Map<MethodIdentifier, List<InvocationRecord>> methodCalls;
    /**
     * Records getCalls always returns for a value; the next map's records are appended only when
     * super calls are requested.
     */
    private final Map<TraceElement, List<InvocationRecord>> declaredCalls;
    private final Map<TraceElement, List<InvocationRecord>> inheritedCalls;
    private final Map<TraceElement, List<MethodInvocation>> interceptors;
    private final Map<TraceElement, List<FieldAssignment>> extensions;
    private final ClassLoader classLoader;
    private final Map<TraceElement, List<FieldIdentifier>> staticFinalFields;
    private final Map<TraceElement, Set<TraceElement>> contexts;
    /**
     * Every bean from the loader, with each source bean replaced by a copy carrying the merged
     * dependencies of its group; getClassName, hasBean and dump read it.
     */
    private final Map<TraceElement, Bean> beanDefinitions;
    private Map<TraceElement, List<Advisor>> advisors;

    private Map<String, String> matchedConditions;
    private Map<String, String> appliedPlaceholders;
    private Map<String, String> systemProperties;
    private Map<String, String> environmentVariables;
    /**
     * Keyed by class name, each mapping to the interface names shown by dump.
     */
    private final Map<String, String[]> proxyInterfaces;
    private final Map<TraceElement, ClassValue> reflectiveTypes;
    private final RecordingHeader.Header runConfig;
    /**
     * Taken from the loader's traceCorrupted flag and exposed only through isVerbose.
     */
    private final boolean verbose;


    SpringModel(TraceLoader2 traceLoader, ClassLoader classLoader) {
        this.rootPath = traceLoader.reader.getDirectory();
        this.classIndex = traceLoader.memberIndex;
        this.instructions = traceLoader.invocations;
        this.methodCalls = traceLoader.invocationMap;
        this.declaredCalls = traceLoader.returnValueMap;
        this.inheritedCalls = traceLoader.returnArrayMap;
        this.interceptors = traceLoader.thisUseMap;
        this.extensions = traceLoader.putFieldMap;
        this.classLoader = classLoader;
        this.staticFinalFields = traceLoader.instanceMethodCalls;
        this.contexts = traceLoader.contextBeans;

        Map<TraceElement, Bean> beanMap = traceLoader.beanMap;

        /* Group the beans by their source bean and merge the dependencies of every bean in a group
           onto the source bean. */

        Map<TraceElement, Set<TraceElement>> beanInstances = new LinkedHashMap<>();
        // Collects, for each source, the keys of the beans that name it; beans with a null source
        // join no group, so a bean nobody names as source gets no merged copy.
        for (Map.Entry<TraceElement, Bean> entry : beanMap.entrySet()) {
            Bean b = entry.getValue();
            if (b.source != null) {
                beanInstances.computeIfAbsent(b.source, k -> new LinkedHashSet<>()).add(entry.getKey());
            }
        }
        // Each group also holds its source, so the source's own dependencies join the merge below.
        beanInstances.forEach((bean, set) -> set.add(bean));

        Map<TraceElement, Set<TraceElement>> sourceDependencies = new LinkedHashMap<>();
        for (Map.Entry<TraceElement, Set<TraceElement>> entry : beanInstances.entrySet()) {
            Set<TraceElement> merge = new LinkedHashSet<>();
            for (TraceElement bean : entry.getValue()) {
                // Every member, source included, is looked up in beanMap, so each source is
                // expected to have its own definition there.
                Bean def = beanMap.get(bean);
                merge.addAll(Arrays.asList(def.dependencies));
            }
            // Drops the source so it never depends on itself. Example: A(source S, deps X, S),
            // B(source S, deps Y) and S(deps Z) give S the merged deps X, Y, Z.
            merge.remove(entry.getKey());
            sourceDependencies.put(entry.getKey(), merge);
        }

        Map<TraceElement, Bean> sourceDependencyBeans = new LinkedHashMap<>();
        for (Map.Entry<TraceElement, Set<TraceElement>> entry : sourceDependencies.entrySet()) {
            Bean originalBean = beanMap.get(entry.getKey());
            TraceElement[] deps = entry.getValue().toArray(new TraceElement[0]);
            // The new Bean takes the source's definition together with the merged dependency
            // array.
            Bean proxyBean = new Bean(originalBean, deps);
            sourceDependencyBeans.put(entry.getKey(), proxyBean);
        }

        Map<TraceElement, Bean> allBeans = new LinkedHashMap<>();
        allBeans.putAll(beanMap);
        // Overwrites the source entries with the merged beans; LinkedHashMap keeps a replaced key
        // at its first position, so iteration order still follows beanMap.
        allBeans.putAll(sourceDependencyBeans);
        this.beanDefinitions = allBeans;

        this.advisors = traceLoader.springPropertySources;
        this.matchedConditions = traceLoader.conditionalProperties;
        this.appliedPlaceholders = traceLoader.placeholderProperties;
        this.systemProperties = traceLoader.systemProperties;
        this.environmentVariables = traceLoader.systemEnvironmentVariables;
        this.proxyInterfaces = traceLoader.proxyInterfaceMap;
        this.reflectiveTypes = traceLoader.constructorArguments;
        this.runConfig = traceLoader.traceHeader;
        this.verbose = traceLoader.traceCorrupted;
    }

    public static SpringModel load(Path rootPath) throws IOException {
        // Loads with a class loader that ClassLoaders.create builds from an empty URL array.
        return load(rootPath, com.zalviren.cover.loading.ClassLoaders.create(new URL[0]));
    }

    public static SpringModel load(Path rootPath, ClassLoader classLoader) throws IOException {
        return new TraceLoader2(rootPath).load(classLoader);
    }

    public final String getRunName() {
        return runConfig.target;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final List<MethodIdentifier> getUserClasses() {
        // Leaves out fields and the class whose name ends in "cover.ris.runtime.Metadata".
        return classIndex.getInfos().stream().filter(info -> info.kind.isExecutable() && !info.className.endsWith("cover.ris.runtime.Metadata")).map(ExecutableLookup::toMemberKey).collect(Collectors.toList());
    }

    public final List<InvocationRecord> getMethodCalls(MethodIdentifier sig) {
        List<InvocationRecord> records = methodCalls.get(sig);
        // Returns the stored list itself, or an immutable empty list when the method has no
        // records.
        return records == null ? Collections.emptyList() : records;
    }

    /**
     * Keeps only the records whose isAct() holds.
     */
    public final List<InvocationRecord> getCallableMethodCalls(MethodIdentifier sig) {
        List<InvocationRecord> snapshot = getMethodCalls(sig);
        // Builds a fresh list, so the caller can change it without touching the model.
        return snapshot.stream().filter(InvocationRecord::isAct).collect(Collectors.toList());
    }

    /**
     * Returns the declared records and, when includeSuperCalls is set, the inherited ones after
     * them. A new list is built only when both exist; otherwise the stored list or an immutable
     * empty list comes back, so callers must not modify the result.
     */
    public final List<InvocationRecord> getCalls(TraceElement v, boolean includeSuperCalls) {
        List<InvocationRecord> result = declaredCalls.get(v);
        List<InvocationRecord> inherited = includeSuperCalls ? inheritedCalls.get(v) : null;

        if (result == null && inherited == null) {
            return Collections.emptyList();
        }
        if (result == null) {
            return inherited;
        }
        if (inherited == null) {
            return result;
        }

        result = new ArrayList<>(result);
        result.addAll(inherited);

        return result;
    }

    public final List<MethodInvocation> getInterceptors(TraceElement v) {
        List<MethodInvocation> records = interceptors.get(v);
        return records == null ? Collections.emptyList() : records;
    }

    public final List<FieldAssignment> getExtensions(TraceElement v) {
        List<FieldAssignment> assignmentTraces = extensions.get(v);
        return assignmentTraces == null ? Collections.emptyList() : assignmentTraces;
    }

    public final List<FieldIdentifier> getStaticFields(TraceElement v) {
        List<FieldIdentifier> fields = staticFinalFields.get(v);
        return fields == null ? Collections.emptyList() : fields;
    }

    public final boolean hasContexts() {
        // True once at least one Spring context was recorded.
        return !contexts.isEmpty();
    }

    @Nullable
    public final Bean getBeanDefinition(TraceElement v) {
        return beanDefinitions.get(v);
    }

    public final boolean hasBean(TraceElement v) {
        return beanDefinitions.containsKey(v);
    }

    public final List<Advisor> getAdvisors(TraceElement v) {
        // Gives an empty list when no advisors are recorded for the value.
        return advisors.getOrDefault(v, Collections.emptyList());
    }

    /**
     * Keeps only conditions whose key and value both reappear in the recorded system properties or
     * environment variables, in the map's own order. Example: a.b=1 is kept if system properties
     * hold a.b=1, but dropped if they hold a.b=2.
     */
    public final List<Pair<String, String>> getMatchedConditions() {
        return matchedConditions.entrySet().stream()
                .filter(this::matchesEntry)
                .map(e -> Pair.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    public final List<Pair<String, String>> getAppliedPlaceholders() {
        // Applies the same filter as getMatchedConditions, to placeholders.
        return appliedPlaceholders.entrySet().stream()
                .filter(this::matchesEntry)
                .map(e -> Pair.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private boolean matchesEntry(Map.Entry<String, String> e) {
        return containsEntry(e, systemProperties) || containsEntry(e, environmentVariables);
    }

    private static boolean containsEntry(Map.Entry<String, String> e, Map<String, String> map) {
        // Requires an equal value, not just a present key.
        return map.containsKey(e.getKey()) && map.get(e.getKey()).equals(e.getValue());
    }

    public final boolean hasProxyInterfaces(String cls) {
        return proxyInterfaces.containsKey(cls);
    }

    @Nullable
    public final String[] getProxyInterfaces(String cls) {
        return proxyInterfaces.get(cls);
    }

    @Nullable
    public final ClassValue getReflectiveType(TraceElement v) {
        return reflectiveTypes.get(v);
    }

    @Nullable
    private InvocationRecord getParent(Event invocation) {
        // A negative depth marks a top-level event; otherwise depth is the parent's index in
        // instructions, and that event is cast to InvocationRecord.
        return invocation.depth < 0 ? null : (InvocationRecord) instructions.get(invocation.depth);
    }

    /**
     * Walks parent links upward, so index 0 holds the direct parent and the last element the
     * top-level record; a top-level event gives an empty array.
     */
    public final InvocationRecord[] getAncestors(Event event) {
        List<InvocationRecord> trace = new ArrayList<>();
        InvocationRecord frame;
        while ((frame = getParent(event)) != null) {
            trace.add(frame);
            event = frame;
        }
        return trace.toArray(new InvocationRecord[0]);
    }

    public final Collection<Event> getChildren(InvocationRecord invocationRecord) {
        int tail = instructions.size() - 1;
        // Rejects spans that do not fit the list: an unfinished record (end of -1), a start at or
        // past the last index, an end past it, or a start after the end.
        if (invocationRecord.start >= tail || invocationRecord.end > tail ||
                invocationRecord.end == -1 || invocationRecord.start > invocationRecord.end) {
            return Collections.emptySet();
        }
        // Events at indices start+1 through end, as a view backed by instructions. Example: start
        // 3 and end 6 yield events 4, 5 and 6; start equal to end yields an empty list.
        return instructions.subList(invocationRecord.start + 1, invocationRecord.end + 1);
    }

    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Tries the bean definition first, so a bean's qualifier wins over the value's own kind.
     * Constructor invocations give their method's class, and live objects give their runtime class
     * after unproxiedClass; arrays and every other kind throw UnsupportedOperationException.
     */
    public String getClassName(TraceElement v) {
        Bean bean = beanDefinitions.get(v);
        if (bean != null) {
            return bean.qualifier;
        }
        if (v instanceof ConstructorInvocation) {
            return ((ConstructorInvocation) v).method.className;
        }
        if (v instanceof ObjectValue) {
            ObjectValue o = (ObjectValue) v;
            // Fails fast on NULL_OBJECT, whose value has no class.
            Objects.requireNonNull(o.value);
            return RuntimeUtil.unproxiedClass(o.value.getClass()).getName();
        }
        if (v instanceof ArrayValue) {
            throw new UnsupportedOperationException();
        }
        // Only checked when assertions are enabled; either way the call ends in
        // UnsupportedOperationException.
        assert v instanceof ObjectIdValue :
                String.format("Expected v to be of type UnknownObjectValue but got %s", v.getClass().getName());
        throw new UnsupportedOperationException();
    }

    public Class<?> getValueClass(TraceElement v) {
        return loadClass(getClassName(v));
    }

    public final Class<?> loadClass(String qualifier) {
        try {
            return ReflectionUtils.getClassForName(qualifier, classLoader);
        } catch (ClassNotFoundException x) {
            // ClassNotFoundException is rethrown as an unchecked RuntimeException, so callers need
            // no throws clause.
            throw new RuntimeException(x);
        }
    }

    /**
     * Live objects give their value, class references the loaded Class, and arrays a recursively
     * resolved Object[]; any other kind raises AssertionError.
     */
    @Nullable
    public final Object resolveValue(TraceElement v) {
        if (v instanceof ObjectValue) {
            return ((ObjectValue) v).value;
        }
        if (v instanceof ClassValue) {
            return loadClass(((ClassValue) v).className);
        }
        if (v instanceof ArrayValue) {
            ArrayValue a = (ArrayValue) v;
            // The result is always Object[], and nested arrays become nested Object[], whatever
            // their recorded component type.
            Object[] elements = new Object[a.length];
            int ix = 0;
            for (TraceElement element : a.elements) {
                elements[ix++] = resolveValue(element);
            }
            return elements;
        }
        throw new AssertionError("Values of type '" + v.getClass() + "' cannot be loaded");
    }

    @Override
    public Iterator<Event> iterator() {
        return instructions.iterator();
    }

    /**
     * Prints the event tree, then contexts and beans, the property maps, proxy classes, reflective
     * types and static fields to standard output in the platform default charset. Both
     * PrintWriters wrap the same writer and flush on println.
     */
    public final void dump() {
        OutputStreamWriter writer = new OutputStreamWriter(System.out, Charset.defaultCharset());
        int n = instructions.size();
        if (n != 0) {
            PrintWriter printer = new PrintWriter(writer, true);

            // nesting level of every event, seeded with the ancestors of the first event
            Map<Event, Integer> depths = new IdentityHashMap<>();
            // Walks from the first event up to its top-level ancestor, storing each one's level as
            // its count of parents, so the first event's ancestors have a level before the main
            // loop needs them.
            Event v = instructions.get(0);
            // IdentityHashMap accepts a null key; mapping null to -1 makes top-level events, whose
            // parent is null, come out at level 0.
            depths.put(null, -1);
            while (v != null) {
                int level = 0;
                for (Event q = v, parent; (parent = getParent(q)) != null; q = parent) {
                    ++level;
                }
                depths.put(v, level);
                v = getParent(v);
            }

            for (int i = 0; i < n; ++i) {
                v = instructions.get(i);
                // The parent's level must already be in depths, either seeded above or set earlier
                // in this loop; the event's level is one more than its parent's.
                int level = depths.get(getParent(v)) + 1;
                depths.put(v, level);

                // indentation preparation
                StringBuilder sb = new StringBuilder(4 + (level << 1));
                sb.append(String.format("%2d ", level));
                for (int j = 0; j < level; ++j) {
                    sb.append("| ");
                }
                String padding = sb.toString();

                // 'A' marks act records, 'a' marks arrange records (flag 0x10), and '-' marks
                // everything else.
                char type = '-';
                if (v instanceof InvocationRecord) {
                    InvocationRecord a = (InvocationRecord) v;
                    if (a.isAct()) {
                        type = 'A';
                    } else if ((a.flags & 0x10) != 0) {
                        type = 'a';
                    }
                }
                // Columns: start right-aligned in eight, thread id as two zero-padded digits,
                // sequence as nine zero-padded digits, the type mark, the indentation, and the
                // event's toString.
                printer.printf("%8d t%02d/%09d %c %s%s%n",
                        v.start, v.threadId, v.sequence, type, padding, v);
            }
            printer.flush();
        }
        // Reached even with no events, so the summary sections always print.
        PrintWriter printer = new PrintWriter(writer, true);

        printer.println();
        printer.printf("Spring contexts (%d):%n", contexts.size());
        for (Map.Entry<TraceElement, Set<TraceElement>> e : contexts.entrySet()) {
            TraceElement context = e.getKey();
            Set<TraceElement> beans = e.getValue();

            printer.printf("  %-30s: %d beans%n", context.getDescription(), beans.size());
        }

        // Second pass lists each context's beans; every bean in a context is expected to have a
        // definition.
        for (Map.Entry<TraceElement, Set<TraceElement>> e : contexts.entrySet()) {
            TraceElement context = e.getKey();
            Set<TraceElement> beans = e.getValue();

            printer.println();
            printer.printf("Beans in context '%s':%n", context.getDescription());
            for (TraceElement v : beans) {
                Bean b = beanDefinitions.get(v);
                assert b != null : "Expected non-null attr";

                String source = b.source == null ? "own class" : b.source.getDescription();
                String depString = Arrays.stream(b.dependencies)
                        .map(TraceElement::getDescription)
                        .collect(Collectors.joining(", "));

                // Joining with "%n    " puts each label on its own line, indented by four. The
                // joined string then serves as the printf format, so its seven %s fill from the
                // arguments in order.
                String msg = String.join("%n    ",
                        "  bean:", "name: '%s'", "type: %s", "bean: %s", "aoptarget: %s", "source: %s",
                        "deps: %s", "scope: %s");
                printer.printf(msg + "%n", b.name, b.qualifier, b.bean.getDescription(),
                        b.aopTarget == null ? "n/a" : b.aopTarget.getDescription(),
                        source, depString, b.scope);
            }
        }

        // Printed unfiltered, unlike the lists from getMatchedConditions and
        // getAppliedPlaceholders.
        printer.printf("Spring property conditions matched" + " (%d):%n", matchedConditions.size());
        for (Map.Entry<String, String> e : matchedConditions.entrySet()) {
            printer.printf("  %-30s = %-20s%n", e.getKey(), e.getValue());
        }

        printer.printf("Spring property placeholders applied" + " (%d):%n", appliedPlaceholders.size());
        for (Map.Entry<String, String> e : appliedPlaceholders.entrySet()) {
            printer.printf("  %-30s = %-20s%n", e.getKey(), e.getValue());
        }

        printer.printf("System Properties" + " (%d):%n", systemProperties.size());
        for (Map.Entry<String, String> e : systemProperties.entrySet()) {
            printer.printf("  %-30s = %-20s%n", e.getKey(), e.getValue());
        }

        printer.printf("Environment Variables" + " (%d):%n", environmentVariables.size());
        for (Map.Entry<String, String> e : environmentVariables.entrySet()) {
            printer.printf("  %-30s = %-20s%n", e.getKey(), e.getValue());
        }

        printer.println();
        printer.printf("Proxy classes" + " (%d):%n", proxyInterfaces.size());
        for (Map.Entry<String, String[]> e : proxyInterfaces.entrySet()) {
            // All interfaces of a class are joined by commas on one line.
            String interfaces = String.join(", ", e.getValue());
            printer.printf("  class %s: implements %s%n", e.getKey(), interfaces);
        }

        printer.println();
        printer.printf("Types of reflectively constructed objects" + " (%d):%n", reflectiveTypes.size());
        for (Map.Entry<TraceElement, ClassValue> e : reflectiveTypes.entrySet()) {
            printer.printf("  %-40s : %s%n", e.getKey().getDescription(), e.getValue().className);
        }

        printer.println();
        printer.printf("Static final fields" + " (%d):%n", staticFinalFields.size());
        for (Map.Entry<TraceElement, List<FieldIdentifier>> e : staticFinalFields.entrySet()) {
            // Each entry's fields are printed by toString, joined by commas.
            printer.printf("  %-40s = %s%n", e.getKey().getDescription(),
                    e.getValue().stream().map(FieldIdentifier::toString)
                            .collect(Collectors.joining(", ")));
        }

        printer.flush();
    }
}
