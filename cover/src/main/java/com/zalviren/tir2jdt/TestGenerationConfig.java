/*
 * Holds the settings that test generation reads: name templates for test classes and methods, the
 * inline strategy, the test and mocking frameworks, and a set of boolean feature flags. The public
 * constructor reads most values from a Configuration and takes a few from DefaultConfiguration
 * constants, while the test-only constructor supplies fixed values. Both pass everything by
 * position to one private constructor that just assigns fields. withSectionComments builds a new
 * config with section comments on and a reset copy of the strategy. The getters return the stored
 * values, except the message formatter, which is fetched from its supplier on each call.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.jetbrains.annotations.TestOnly;

public final class TestGenerationConfig {
	/**
	 * values() returns a clone, so callers cannot alter VALUES.
	 */
	public static final class SortOrder {
		/**
		 * These are plain int codes rather than an enum. The order field holds one of them, and
		 * both non-private constructors pick LEXICOGRAPHIC.
		 */
		public static final int LEXICOGRAPHIC = 1;
		public static final int CLASS_UNDER_TEST = 2;

		private static final int[] VALUES = {LEXICOGRAPHIC, CLASS_UNDER_TEST};

		public static int[] values() {
			return VALUES.clone();
		}
	}

	private final String testClassNameTemplate;
	private final String testMethodNameTemplate;
	/**
	 * This is the inline strategy. withSectionComments does not share it: the new config gets the
	 * duplicate returned by copyAndReset.
	 */
	private InlineOptions strategy;

    private boolean assertionHeaders;
    private boolean showSectionComments;
	private boolean disabledInAot;
    private boolean descriptorEnabled;
    private boolean byEnabled;
    /**
     * The private constructor sets this flag and testngAtLeast695 independently. Only the public
     * constructor derives one from the other.
     */
    private boolean testngBelow695;
	private boolean testngAtLeast695;
    private boolean mockitoSession;
	private boolean springTestsEnabled;

    private MockitoVersion mockingFramework;

	private final List<String> warningsToSuppress;

	private boolean springMocksManagementFix;
	/**
	 * Asked only when a message is to be described, because the configuration's formatter needs
	 * the message texts.
	 */
	private final Supplier<MessageFormatter> messageFormatter;
	private TestFrameworkSetting junitFramework;
	/**
	 * One of the SortOrder codes. It is fixed at construction and passed unchanged into configs
	 * built by withSectionComments.
	 */
	private final int order;

	/**
	 * Order is always LEXICOGRAPHIC. testngAtLeast695 is the negation of TESTNG_BELOW_6_9_5, so
	 * exactly one of the two flags is set. A null mocking framework becomes DEFAULT. Arguments are
	 * positional and must follow the private constructor's order, where springTestsEnabled
	 * precedes disabledInAot.
	 */
	public TestGenerationConfig(Configuration configuration, ExpressionInlineOptions inlineOptions) {
		// DefaultConfiguration's ADD_ASSERTION_COMMENTS, IS_ASSERT_NOT_EQUALS_AVAILABLE and
		// USE_IMPORTS land, by position, in assertionHeaders, descriptorEnabled and byEnabled. The
		// method reference defers configuration.getMessageFormatter until getMessageFormatter is
		// called on this config.
		this(
			configuration.getClassScheme(),
			configuration.getMethodScheme(),
			inlineOptions,
            configuration.getTestFramework(),
			SortOrder.LEXICOGRAPHIC,
            DefaultConfiguration.ADD_ASSERTION_COMMENTS,
			configuration.isEnabled(Feature.SHOW_SECTION_COMMENTS),
            DefaultConfiguration.IS_ASSERT_NOT_EQUALS_AVAILABLE,
            DefaultConfiguration.USE_IMPORTS,
            configuration.isEnabled(Feature.TESTNG_BELOW_6_9_5),
			!configuration.isEnabled(Feature.TESTNG_BELOW_6_9_5),
            configuration.isEnabled(Feature.MOCKITO_SESSION),
			configuration.isEnabled(Feature.SPRING_TESTS_ENABLED),
			configuration.isEnabled(Feature.USE_DISABLED_IN_AOT_MODE),
			Optional.ofNullable(configuration.getMockingFramework())
					.orElse(MockitoVersion.DEFAULT),
            configuration.isEnabled(Feature.SPRING_MOCKS_MANAGEMENT_FIX),
			configuration.getWarningsToSuppress(),
			configuration::getMessageFormatter
		);
	}

	/** Copies the TestGenerationConfig but sets showSectionComments = true, and resets the InlineOptions */
	public final TestGenerationConfig withSectionComments() {
		// Passes the same warningsToSuppress list and formatter, so the copy shares them with this
		// instance.
		return new TestGenerationConfig(
			testClassNameTemplate,
			testMethodNameTemplate,
			strategy.copyAndReset(),
			junitFramework,
			order,
			assertionHeaders,
			true, descriptorEnabled, byEnabled, testngBelow695, testngAtLeast695,
			mockitoSession,
			springTestsEnabled,
			disabledInAot,
			mockingFramework,
			springMocksManagementFix,
			warningsToSuppress,
			messageFormatter);
	}

	public final String getTestClassNameTemplate() {
		return testClassNameTemplate;
	}

	public final String getTestMethodNameTemplate() {
		return testMethodNameTemplate;
	}

	/**
	 * Returns the stored instance itself, not a copy. withSectionComments is what produces a reset
	 * duplicate.
	 */
	public final InlineOptions getStrategy() {
		return strategy;
	}

    @TestOnly
    public TestGenerationConfig() {
        // Fixed values, by position: assertionHeaders false, showSectionComments true,
        // descriptorEnabled false, byEnabled true, testngBelow695 false, testngAtLeast695 true,
        // mockitoSession true, springTestsEnabled false, disabledInAot false,
        // springMocksManagementFix true. Its formatter supplier yields null, so
        // getMessageFormatter returns null for this config.
        this(
			"${CLASS_NAME}Test",
			"test${INNER_CLASS_NAME}${METHOD_NAME}",
			new ExpressionInlineOptions(),
			TestFrameworkSetting.JUnit4point7to12,
			SortOrder.LEXICOGRAPHIC,
			false, true, false, true, false, true,
			true,
			false,
			false,
			MockitoVersion.DEFAULT,
			true,
			new ArrayList<>(),
			() -> null);
    }

	/**
	 * Many adjacent boolean parameters: swapping two of them still compiles and silently changes
	 * behaviour, so every caller must match this order.
	 */
	private TestGenerationConfig(String testClassNameTemplate,
								 String testMethodNameTemplate,
								 InlineOptions inlineOptions,
                                 TestFrameworkSetting junitFramework,
                                 int order,
                                 boolean assertionHeaders,
								 boolean showSectionComments,
                                 boolean descriptorEnabled,
                                 boolean byEnabled,
                                 boolean testngBelow695,
								 boolean testngAtLeast695,
                                 boolean mockitoSession,
								 boolean springTestsEnabled,
								 boolean disabledInAot,
								 MockitoVersion mockingFramework,
								 boolean springMocksManagementFix,
								 List<String> warningsToSuppress,
								 Supplier<MessageFormatter> formatter) {
        // Each argument is assigned to its field with no checks, so null templates, options or
        // framework settings are stored as given.
        this.testClassNameTemplate = testClassNameTemplate;
        this.testMethodNameTemplate = testMethodNameTemplate;
        this.strategy = inlineOptions;
        this.junitFramework = junitFramework;
        this.order = order;
        this.assertionHeaders = assertionHeaders;
        this.showSectionComments = showSectionComments;
		this.disabledInAot = disabledInAot;
        this.descriptorEnabled = descriptorEnabled;
        this.byEnabled = byEnabled;
        this.testngBelow695 = testngBelow695;
		this.testngAtLeast695 = testngAtLeast695;
        this.mockitoSession = mockitoSession;
		this.springTestsEnabled = springTestsEnabled;
		this.mockingFramework = mockingFramework;
		this.springMocksManagementFix = springMocksManagementFix;
		// Stored without copying; the getter returns this same list.
		this.warningsToSuppress = warningsToSuppress;
		this.messageFormatter = formatter;
    }

	public final TestFrameworkSetting getJunitFramework() {
		return junitFramework;
	}

	public final boolean getAssertionHeaders() {
		return assertionHeaders;
	}

	public final boolean getShowSectionComments() {
		return showSectionComments;
	}

	public final boolean getDisabledInAot() {
		return disabledInAot;
	}

	public final boolean getDescriptorEnabled() {
		return descriptorEnabled;
	}

	public final boolean getByEnabled() {
		return byEnabled;
	}

	public final boolean getTestngBelow695() {
		return testngBelow695;
	}

	public final boolean getTestngAtLeast695() {
		return testngAtLeast695;
	}

	public final boolean getMockitoSession() {
		return mockitoSession;
	}

	public final MockitoVersion getMockingFramework() {
		return mockingFramework;
	}

	public final boolean getSpringMocksManagementFix() {
		return springMocksManagementFix;
	}

	/**
	 * A caller that changes this list also changes it for every config built from this one by
	 * withSectionComments, because they hold the same list.
	 */
	public final List<String> getWarningsToSuppress() {
		return warningsToSuppress;
	}

	@Nullable
	public final MessageFormatter getMessageFormatter() {
		// Calls the supplier each time without caching. For a config from the public constructor,
		// every call asks the Configuration for its formatter again.
		return messageFormatter.get();
	}

	public final boolean getSpringTestsEnabled() {
		return springTestsEnabled;
	}
}
