/*
 * Assembles the class-level annotation entries for a generated Spring test from its configuration.
 * buildAnnotations first adds the property-source annotations and stops there for non-Spring
 * tests. Otherwise it adds the transactional marker and a repository or runner block built by one
 * of two private helpers. Last comes one context annotation, chosen by the test kind unless the
 * context spec is explicit. getAutowiredTypes separately collects the types of autowired fields.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.function.StreamUtils;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.MemberDeclaration;
import com.zalviren.tir.SpringContextSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Generate the right list of annotations for the specified configuration.
 */
public final class SpringTestAnnotations {

    private SpringTestAnnotations() {}

    /**
     * Build the annotations for a test class.
     *
     * <p>The caller provides a list of already existing annotations, which is
     * added to the created list of annotations.
     *
     * @param classInfo the Spring context specification
     * @param webApp when true, a web app configuration will be enabled
     */
    public static List<AnnotationEntry> buildAnnotations(
        List<String> annotationStrings,
        List<String> propertySources,
        SpringContextSpec classInfo,
        List<Class<?>> controllers,
        SpringTestConfig.TestKind testKind,
        List<Class<?>> contextConfiguration,
        boolean webApp,
        boolean allowBeanOverriding,
        @Nullable String entityScanPackage,
        boolean transactional) {
        // For example, one property source, transactional true, SPRING_BOOT_TEST_KIND, webApp
        // false and a non-explicit spec give ENABLE_CONFIGURATION_PROPERTIES, PROPERTY_SOURCE,
        // TRANSACTIONAL, RUN_WITH_SPRINGRUNNER, the parsed annotationStrings, and then
        // SPRING_BOOT_TEST.
        List<AnnotationEntry> result = new ArrayList<>();
        // The annotations are added in the following order:
        // 1. propertySources
        // 2. transactional
        // 3. activating annotation
        // 4. controller

        if (!propertySources.isEmpty()) {
            // Property sources apply to every test kind, non-Spring ones included, because they
            // are added before the kind check.
            result.add(new AnnotationEntry(AnnotationKind.ENABLE_CONFIGURATION_PROPERTIES));

            // Adds the given property sources, e.g.
            //   PropertySource("META-INF/clientname/app-config.properties")
            List<AnnotationValue> properties =
                    propertySources.stream()
                            .map(
                                    source -> new AnnotationValue.StringValue(source))
                            .collect(Collectors.toList());
            // A single source is passed as a plain string value and two or more as an array, so
            // one file gives PropertySource("a.properties") rather than an array of one.
            AnnotationValue data =
                    properties.size() == 1 ? properties.get(0) : new AnnotationValue.ArrayValue(properties);
            result.add(new AnnotationEntry(AnnotationKind.PROPERTY_SOURCE, data));
        }

        if (testKind == SpringTestConfig.TestKind.NON_SPRING_TEST_KIND) {
            // No further Spring annotations for non-Spring tests
            return result;
        }

        if (transactional) {
            result.add(new AnnotationEntry(AnnotationKind.TRANSACTIONAL));
        }

        if (testKind == SpringTestConfig.TestKind.REPOSITORY_TEST_KIND) {
            result.addAll(
                    repositoryAnnotationsWithAdditional(
                            annotationStrings, allowBeanOverriding, entityScanPackage));
        } else {
            result.addAll(
                    spingRunnerAnnotations(annotationStrings, webApp));
        }

        // An explicit spec is used as given and takes precedence over every kind-specific choice
        // below.
        if (classInfo.isExplicit()) {
            result.add(AnnotationEntry.forContext(classInfo));
        } else {
            List<AnnotationEntry> localResult;
            switch (testKind) {
                case CONTROLLER_TEST_KIND:
                    // This overwrites the classes of the caller's spec with contextConfiguration
                    // before building the context annotation, so the caller sees the change.
                    classInfo.setClasses(contextConfiguration);
                    localResult = Collections.singletonList(AnnotationEntry.forContext(classInfo));
                    break;
                case WEB_MVC_TEST_KIND:
                    // Each configured class becomes a class value in the controllers attribute.
                    // For example, classes A and B give WEB_MVC_TEST with controllers {A, B}, and
                    // an empty list gives an empty array.
                    AnnotationValue allControllers =
                        new AnnotationValue.ArrayValue(
                            contextConfiguration.stream()
                                .map(ClassName::of)
                                .map(AnnotationValue.ClassValue::new)
                                .collect(Collectors.toList()));
                    localResult =
                            Collections.singletonList(
                                    new AnnotationEntry(
                                            AnnotationKind.WEB_MVC_TEST,
                                            Collections.singletonMap("controllers", allControllers)));
                    break;
                // Spring Boot tests get the bare annotation, with no context classes from the
                // spec.
                case SPRING_BOOT_TEST_KIND:
                    localResult =
                            Collections.singletonList(new AnnotationEntry(AnnotationKind.SPRING_BOOT_TEST));
                    break;
                case SPRING_UNIT_TEST_KIND:
                case REPOSITORY_TEST_KIND:
                case WEBFLUX_TEST_KIND:
                    // These kinds reuse the spec unchanged for their context annotation.
                    localResult = Collections.singletonList(AnnotationEntry.forContext(classInfo));
                    break;
                case NON_SPRING_TEST_KIND:
                default:
                    // Any kind not listed adds no context annotation.
                    localResult = Collections.emptyList();
                    break;
            }
            result.addAll(localResult);
        }
        return result;
    }

    private static List<AnnotationEntry> repositoryAnnotationsWithAdditional(
            List<String> annotationStrings, boolean allowBeanOverriding, String entityPackage) {
        List<AnnotationEntry> result = new ArrayList<>();
        // With overriding allowed, DATA_JPA_TEST carries a properties array holding one entry that
        // enables bean definition overriding; otherwise it has no attributes.
        if (allowBeanOverriding) {
            Map<String, AnnotationValue> properties =
                    Collections.singletonMap(
                            "properties",
                            new AnnotationValue.ArrayValue(
                                    Collections.singletonList(
                                            new AnnotationValue.StringValue(
                                                    "spring.main.allow-bean-definition-overriding=true"))));
            result.add(new AnnotationEntry(AnnotationKind.DATA_JPA_TEST, properties));
        } else {
            result.add(new AnnotationEntry(AnnotationKind.DATA_JPA_TEST));
        }

        // A null package adds no ENTITY_SCAN; otherwise basePackages is a one-element array
        // holding that package.
        if (entityPackage != null) {
            List<String> entityPackages = Collections.singletonList(entityPackage);
            List<AnnotationValue> baseArray =
                    entityPackages.stream()
                            .map(AnnotationValue.StringValue::new)
                            .collect(Collectors.toList());
            Map<String, AnnotationValue> basePackage =
                    Collections.singletonMap("basePackages", new AnnotationValue.ArrayValue(baseArray));
            // Restrict entity scanning to the given package
            result.add(new AnnotationEntry(AnnotationKind.ENTITY_SCAN, basePackage));
        }
        // The caller's annotations sit between the JPA annotations and ENABLE_AUTO_CONFIGURATION,
        // which is always last in this block.
        result.addAll(AnnotationEntry.fromStrings(annotationStrings));
        result.add(new AnnotationEntry(AnnotationKind.ENABLE_AUTO_CONFIGURATION));
        return result;
    }

    private static List<AnnotationEntry> spingRunnerAnnotations(
            List<String> annotationStrings, boolean webApp) {
        List<AnnotationEntry> result = new ArrayList<>();
        // The runner annotation always comes first here, followed by the caller's parsed
        // annotations and, for web apps, WEB_APP_CONFIGURATION.
        result.add(new AnnotationEntry(AnnotationKind.RUN_WITH_SPRINGRUNNER));
        result.addAll(AnnotationEntry.fromStrings(annotationStrings));
        if (webApp) {
            result.add(new AnnotationEntry(AnnotationKind.WEB_APP_CONFIGURATION));
        }
        return result;
    }

    /**
     * Look through the configuration and extract a list of bean types that will be
     * autowired.
     */
    public static List<Class<?>> getAutowiredTypes(Collection<MemberDeclaration> fields) {
        // Only fields carrying AUTOWIRED count, and their runtime classes keep the order of the
        // fields.
        return fields.stream()
                .filter(field -> field.hasAnnotation(AnnotationKind.AUTOWIRED))
                .map(field -> field.getType().getRuntimeClass())
                .flatMap(StreamUtils::ofOptional)
                .collect(Collectors.toList());
    }
}
