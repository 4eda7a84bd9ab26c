package com.zalviren.cover.spring;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.files.PatternFileFinder;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.utils.StringUtils;
import com.zalviren.tir.model.code.ops.CodeElement;
import com.zalviren.tir.model.code.ops.MemberElement;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

/**
 * Index of the Spring XML configuration files found on a classpath.
 */
public class XmlConfigIndex {

    private static final Logger logger = LoggerFactory.getLogger(XmlConfigIndex.class);

    /**
     * One static index is shared across callers, together with the classpath it was built from.
     * Both are replaced as a pair.
     */
    private static XmlConfigIndex instance = null;
    private static Classpath classpath;

    private Map<String, XmlConfigFile> beanFiles;
    private Map<String, XmlConfigFile> aliasFiles;
    private Map<String, XmlConfigFile> componentFiles;
    private List<XmlConfigFile> xmlFiles;
    private SpringTypeMatcher matcher;

    private XmlConfigIndex(SpringTypeMatcher matcher) {
        beanFiles = new LinkedHashMap<>();
        aliasFiles = new LinkedHashMap<>();
        componentFiles = new LinkedHashMap<>();
        xmlFiles = new ArrayList<>();
        this.matcher = matcher;
    }

    /**
     * Create class or return a cached copy.
     *
     * <p>The index is cached only if the configuration is {@link SpringTypeConfiguration#DEFAULT}.
     *
     * @param requestedClasspath classpath to scan
     * @return an index of the XML configuration files on the classpath
     */
    public static XmlConfigIndex forClasspath(Classpath requestedClasspath) {
        // The scope is fixed to DEFAULT, so every index built here gets cached.
        SpringTypeConfiguration scope = SpringTypeConfiguration.DEFAULT;
        if (scope == SpringTypeConfiguration.DEFAULT && instance != null) {
            // The cache is reused only for an equal classpath. Any other classpath causes a full
            // rescan that replaces the cached index.
            if (requestedClasspath.equals(classpath)) {
                return instance;
            }
        }
        Watchdog.reset(Duration.ofSeconds(20));

        List<XmlConfigFile> files = new ArrayList<>();
        for (Path path : requestedClasspath.toPaths()) {
            // Collects every file whose name ends in ".xml" under each classpath entry, whether or
            // not it holds Spring configuration.
            PatternFileFinder iter = new PatternFileFinder(Pattern.compile(".*[.]xml"));
            for (Path file : iter.findMatching(path)) {
                // The root is kept separately so that the resource path is relative to its
                // classpath entry rather than absolute.
                files.add(new XmlConfigFile(path, path.relativize(file)));
            }
        }

        XmlConfigIndex index = new XmlConfigIndex(new SpringTypeMatcher(scope));
        StopWatch watch = StopWatch.createStarted();
        for (XmlConfigFile xmlFile : files) {
            StopWatch fileWatch = StopWatch.createStarted();
            logger.debug("Processing XML file: '{}'", xmlFile.getResourcePath());
            index.addXmlFile(xmlFile);
            logger.debug(
                "XML file: '{}' done Time: {}",
                xmlFile.getResourcePath(),
                StringUtils.nanoDurationToString(fileWatch.getNanoTime()));
        }

        logger.debug(
            "Processed all XML files: {} Time: {}",
            files.size(),
            StringUtils.nanoDurationToString(watch.getNanoTime()));

        if (scope == SpringTypeConfiguration.DEFAULT) {
            instance = index;
            classpath = requestedClasspath;
        }
        return index;
    }

    private void addXmlFile(XmlConfigFile xmlFile) {
        // Files that do not scan as configured are left out of every map and out of findFiles.
        ConfigScanResult scanResult = XmlConfigScanner.scan(xmlFile.file.toFile());
        if (scanResult.isConfigured()) {
            xmlFiles.add(xmlFile);
            // Files are added in scan order, so when several files name the same class, the last
            // one processed wins.
            scanResult.getExcludedClasses().forEach(name -> beanFiles.put(name, xmlFile));
            scanResult.getIncludedClasses().forEach(name -> aliasFiles.put(name, xmlFile));
            scanResult.getComponentClasses().forEach(name -> componentFiles.put(name, xmlFile));
        }
    }

    /** used to determine Spring context compatible tests. */
    public final boolean matchesClass(Class<?> type, boolean autodetect) {
        // With autodetect, a component entry matches when it is a package prefix of the type name.
        // For example, "com.a" matches "com.a.B" and "com.a.b.C", but not "com.ab.C".
        if (beanFiles.containsKey(type.getName()) ||
            (autodetect &&
             componentFiles.keySet()
               .stream()
               .anyMatch(c -> type.getName().startsWith(c + ".") &&
                              matcher.isConfigurationType(type)))) {
            return true;
        }
        return false;
    }

    /**
     * Whether the declaring class of the given code element is covered by the
     * XML configuration.
     */
    public final boolean matchesTestCase(CodeElement testCase) {
        // The test case must be a MemberElement, otherwise the cast throws.
        boolean autodetect = matcher.isConfigurationType(((MemberElement) testCase).getDeclaringClass());
        return matchesClass(((MemberElement) testCase).getDeclaringClass(), autodetect);
    }

    /**
     * Look for a list of files that might contain Spring configuration XML. This
     * returns a set that inserts elements in order of most to least likely.
     *
     * <ol>
     *   <li>Names matching the tool's own naming pattern
     *   <li>Class level hit
     *   <li>Name containing any string in the candidate list
     *   <li>File defining the transaction manager alias
     *   <li>Other
     * </ol>
     *
     * @param candidateList file name fragments of likely Spring configuration files
     * @param className the class name used to look up bean definitions
     * @return list of possibly relevant config files that the caller may turn
     *         into a Spring context
     */
    public final LinkedHashSet<XmlConfigFile> findFiles(
        List<String> candidateList, String className) {
        // The LinkedHashSet keeps a file at its first insertion position, so adding it again at a
        // later tier changes nothing.
        LinkedHashSet<XmlConfigFile> result = new LinkedHashSet<>();
        // 1) Files named after the tool
        xmlFiles.stream()
          .filter(f -> f.getFileName().matches(".*[Ee]xamplesoft.*"))
          .sorted(Comparator.comparing(XmlConfigFile::getResourcePath))
          .forEach(result::add);
        // 2) Class hits
        XmlConfigFile bpo = beanFiles.get(className);
        if (bpo != null) {
            result.add(bpo);
        }
        // 3) Candidates
        xmlFiles.stream()
          .filter(f -> candidateList.stream().anyMatch(c -> f.getFileName().contains(c)))
          .sorted(Comparator.comparing(XmlConfigFile::getResourcePath))
          .forEach(result::add);
        // 4) If there is a transaction manager, add that too
        XmlConfigFile transactionAlias = aliasFiles.get("transactionManager");
        if (transactionAlias != null) {
            result.add(transactionAlias);
        }
        // 5) Add all remaining files
        result.addAll(xmlFiles);
        return result;
    }

    private static String getPath(Map.Entry e) {
        return ((XmlConfigFile) e.getValue()).getResourcePath();
    }

    public static final class XmlConfigFile {
        private Path root;
        private Path relativePath;
        final Path file;

        XmlConfigFile(Path root, Path file) {
            this.root = root;
            this.relativePath = file;
            // Resolved against the root, so it points at the file itself.
            this.file = root.resolve(relativePath);
        }

        /**
         * Get path to file using Spring URI format, always with "/" as separator.
         */
        public final String getResourcePath() {
            // Example: a relative path of "conf\\app.xml" on Windows becomes "/conf/app.xml".
            return new StringBuilder("/")
              .append(FilenameUtils.separatorsToUnix(relativePath.toString()))
              .toString();
        }

        public final String getFileName() {
            return relativePath.getFileName().toString();
        }

        @Override
        public final String toString() {
            // Format is "root:/relative/path.xml".
            return new StringBuilder(root.toString()).append(":").append(getResourcePath())
              .toString();
        }
    }
}
