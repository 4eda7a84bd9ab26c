/*
 * Catalogues known library artefacts, each fixed to a display name, a Maven group and artefact ID,
 * and the BuildContext it belongs to. Callers either look up a constant from a group/artefact
 * pair, or take a constant and a Semver version and turn them into a Dependency value. The
 * constants hold no mutable state, so lookups and factory calls can happen in any order.
 */
package com.zalviren.cover.commons.dependency;

import com.vdurmont.semver4j.Semver;

import java.util.Objects;
import java.util.Optional;

/**
 * Represents a type of dependency, which is unique on group/artefact ID.
 */
public enum DependencyType {

	/**
	 * Display names are not unique: JUNIT_JUPITER_API and JUNIT_JUPITER_ENGINE share one, as do
	 * MOCKITO_CORE and MOCKITO_JUNIT_JUPITER, so identify a constant by its group and artefact
	 * IDs, not by its name.
	 */
	JUNIT_JUPITER_PARAMS("JUnit Jupiter Params", "org.junit.jupiter", "junit-jupiter-params", BuildContext.TEST),
	JUNIT_JUPITER_API("JUnit Jupiter", "org.junit.jupiter", "junit-jupiter-api", BuildContext.TEST),
	JUNIT_JUPITER_ENGINE("JUnit Jupiter", "org.junit.jupiter", "junit-jupiter-engine", BuildContext.TEST),
	JUNIT_VINTAGE_ENGINE("JUnit Vintage Engine", "org.junit.vintage", "junit-vintage-engine", BuildContext.TEST),
	JUNIT_PLATFORM_LAUNCHER("JUnit Platform Launcher", "org.junit.platform", "junit-platform-launcher", BuildContext.TEST),
	JUNIT_PLATFORM_ENGINE("JUnit Platform Engine", "org.junit.platform", "junit-platform-engine", BuildContext.TEST),
	JUNIT_CONSOLE_DEPENDENCY("JUnit Console", "org.junit.platform", "junit-platform-console-standalone", BuildContext.TEST),
	JUNIT("JUnit", "junit", "junit", BuildContext.TEST),
	TESTNG("TestNG", "org.testng", "testng", BuildContext.TEST),
	/**
	 * Hamcrest 1 and 2 share a group and differ only in artefact ID, so both IDs are needed to
	 * tell them apart.
	 */
	HAMCREST_CORE("Hamcrest 1", "org.hamcrest", "hamcrest-core", BuildContext.TEST),
	HAMCREST("Hamcrest 2", "org.hamcrest", "hamcrest", BuildContext.TEST),
	MOCKITO_CORE("Mockito", "org.mockito", "mockito-core", BuildContext.TEST),
	BYTE_BUDDY("ByteBuddy", "net.bytebuddy", "byte-buddy", BuildContext.TEST),
	MOCKITO_INLINE("Mockito Inline", "org.mockito", "mockito-inline", BuildContext.TEST),
	MOCKITO_JUNIT_JUPITER("Mockito", "org.mockito", "mockito-junit-jupiter", BuildContext.TEST),
	/**
	 * The database engines are tagged PRODUCTION, so their Dependency carries the
	 * compile/implementation context rather than the test one.
	 */
	DERBY("Apache Derby Database Engine and Embedded JDBC Driver", "org.apache.derby", "derby", BuildContext.PRODUCTION),
	H2("H2 Database Engine", "com.h2database", "h2", BuildContext.PRODUCTION),
	HSQLDB("HyperSQL Database", "org.hsqldb", "hsqldb", BuildContext.PRODUCTION),
	SPRING_TEST("Spring Test", "org.springframework", "spring-test", BuildContext.TEST),
	SPRING_CORE("Spring Core", "org.springframework", "spring-core", BuildContext.PRODUCTION),
	SPRING_BOOT("Spring Boot", "org.springframework.boot", "spring-boot", BuildContext.PRODUCTION),
	SPRING_BOOT_TEST("Spring Boot Test", "org.springframework.boot", "spring-boot-test", BuildContext.TEST),
	SPRING_BOOT_TEST_AUTOCONFIGURE("Spring Boot Test AutoConfigure", "org.springframework.boot", "spring-boot-test-autoconfigure", BuildContext.TEST),
	SPRING_BOOT_STARTER_WEBFLUX("Spring Boot Starter Webflux", "org.springframework.boot", "spring-boot-starter-webflux", BuildContext.TEST),
	JACKSON_DATABIND("Jackson Databind", "com.fasterxml.jackson.core", "jackson-databind", BuildContext.PRODUCTION),
	SPRING_SECURITY_CONFIG("Spring Security Config", "org.springframework.security", "spring-security-config", BuildContext.PRODUCTION),
	SPRING_SECURITY_WEB("Spring Security Web", "org.springframework.security", "spring-security-web", BuildContext.PRODUCTION),
	SPRING_WEB("Spring Web", "org.springframework", "spring-web", BuildContext.PRODUCTION),
	SPRING_WEBMVC("Spring WebMVC", "org.springframework", "spring-webmvc", BuildContext.PRODUCTION),
	HIBERNATE_CORE("Hibernate Core", "org.hibernate", "hibernate-core", BuildContext.PRODUCTION),
	MAVEN_SUREFIRE_PLUGIN("Surefire Plugin", "org.apache.maven.plugins", "maven-surefire-plugin", BuildContext.TEST),
	KOTLIN_STDLIB("Kotlin Standard Library for JVM", "org.jetbrains.kotlin", "kotlin-stdlib", BuildContext.PRODUCTION),
	KOTLIN_TEST("Kotlin Test", "org.jetbrains.kotlin", "kotlin-test", BuildContext.TEST),
	CACHE_API("JSR107 API and SPI (Cache)", "javax.cache", "cache-api", BuildContext.PRODUCTION),
	JAVAX_SERVLET_API("Java Servlet API", "javax.servlet", "javax.servlet-api", BuildContext.PRODUCTION),
	JAKARTA_JAKARTAEE_API("Jakarta JakartaEE API", "jakarta.platform", "jakarta.jakartaee-api", BuildContext.PRODUCTION),
	JAVAEE_API("Javaee", "javax", "javaee-api", BuildContext.PRODUCTION),
	REACTOR_CORE("Reactor core", "io.projectreactor", "reactor", BuildContext.PRODUCTION),
	REACTOR_TEST("Reactor test", "io.projectreactor", "reactor-test", BuildContext.TEST),
	// Fake example dependencies, not real artefacts
	FAKE_EXAMPLE_DEPENDENCY("Example", "org.example.diffblue", "example", BuildContext.TEST),
	FAKE_EXAMPLE_DEPENDENCY_TWO("Foo", "bar.baz.diffblue", "foo", BuildContext.TEST),
	;

	private final String name;
	private final String groupId;
	private final String artefactId;

	/**
	 * Has no getter; it reaches callers only inside the Dependency built by makeDependency.
	 */
	private final BuildContext buildContext;

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getArtefactId() {
		return artefactId;
	}

	DependencyType(final String name, final String groupId, final String artefactId,
			final BuildContext buildContext) {
		this.name = name;
		this.groupId = groupId;
		this.artefactId = artefactId;

		this.buildContext = buildContext;
	}

	/**
	 * Builds a new Dependency from this constant's four fixed fields plus the caller's version, so
	 * calls with different versions give separate values sharing coordinates and context; e.g. H2
	 * with a parsed 2.1.214 yields an H2 dependency in the PRODUCTION context.
	 */
	public Dependency makeDependency(final Semver version) {
		return new Dependency(this.name, this.groupId, this.artefactId, version, this.buildContext);
	}

	/**
	 * Scans the constants in declaration order and returns the first whose group and artefact IDs
	 * both equal the arguments; no pair repeats in the table, so at most one can match.
	 * Objects.equals keeps a null argument from throwing, and it matches nothing because no
	 * constant has a null ID.
	 */
	public static Optional<DependencyType> getDependencyType(final String groupId, final String artefactId) {
		for (final DependencyType value : DependencyType.values()) {
			if (Objects.equals(value.groupId, groupId) && Objects.equals(value.artefactId, artefactId)) {
				return Optional.of(value);
			}
		}
		// Matching is exact and case-sensitive, so an unknown or differently cased coordinate
		// gives empty rather than an error.
		return Optional.empty();
	}
}
