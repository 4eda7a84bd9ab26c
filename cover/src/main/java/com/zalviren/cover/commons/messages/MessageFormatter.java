package com.zalviren.cover.commons.messages;

import com.zalviren.cover.commons.i18n.Messages;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.SwitchContextClassLoader;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.utils.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.tools.generic.EscapeTool;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * This class contains a set of services to fill in human-readable information about
 * error messages. In particular, message numeric codes, summary and detail messages.
 */
public class MessageFormatter {
	/**
	 * Shared by all instances; extraction failures go to trace and formatting failures go to
	 * debug, so a fallback result leaves no trace at default log levels.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MessageFormatter.class);

	/** Bitmask for method modifiers (synthetic, bridge, static) that imply that the method is not a getter. */
	private static final int NON_GETTER_MODIFIERS = 0x1048;

	/**
	 * Built and initialised once per formatter, then reused for every template evaluation.
	 */
	private final VelocityEngine velocityEngine;
	private final Map<String, MessageTemplate> templates;
	private final ClientType clientType;

	@VisibleForTesting
	MessageFormatter(ClientType clientType, MessageTemplate template) {
		this(clientType, Collections.singleton(template));
	}

	/**
	 * Templates are looked up by simple class name only, so message classes in different packages
	 * that share a simple name resolve to the same template.
	 */
	MessageFormatter(ClientType clientType, Collection<MessageTemplate> templates) {
		this.clientType = clientType;
		// Velocity is set up while the context class loader is switched to this class's loader, so
		// the engine and the resource loader class named below resolve against it.
		try (SwitchContextClassLoader dummy = new SwitchContextClassLoader(getClass())) {
			velocityEngine = new VelocityEngine();
			// Strict references make an undefined $name throw instead of rendering the literal
			// text. Callers catch this as VelocityException and fall back to message.toString().
			velocityEngine.setProperty("runtime.references.strict", "true");
			// Every classpath resource the engine asks for goes through the loader class named
			// below, which serves one bundled macros template whatever name is requested.
			velocityEngine.setProperty("resource.loader", "classpath");
			velocityEngine.setProperty("classpath.resource.loader.class",
				ObfuscatedResourceLoader.class.getName());
			velocityEngine.init();
		}
		this.templates = templates.stream()
			.collect(StreamCollectors.toMap(MessageTemplate::getSimpleName, Function.identity()));
	}

	/**
	 * Return the formatted message from the template and message.
	 *
	 * @param message the message instance.
	 * @param methodGroup optional method group used if some unambiguous name is required
	 * @param template the template to evaluate.
	 * @param code the code for this error message.
	 * @param comment true if to be formatted as a Javadoc comment.
	 * @param html true if an HTML context.
	 */
	private String formatVelocityTemplate(
		BaseMessage message,
		@Nullable MethodGroup methodGroup,
		String template,
		String code,
		boolean comment,
		boolean html)
		throws IOException, VelocityException {
		// Evaluation runs under the same class-loader switch as engine setup.
		try (SwitchContextClassLoader dummy = new SwitchContextClassLoader(getClass());
			StringWriter output = new StringWriter()) {
			VelocityContext context = extractContext(message);
			context.put("code", code);
			context.put("comment", comment);
			context.put("html", html);
			// With strict references, a template that uses $methodGroup fails when no group is
			// passed, and the caller then takes its fallback.
			if (methodGroup != null) {
				context.put("methodGroup", methodGroup);
			}
			// The simple class name only tags Velocity's error output; it is not used to find the
			// template.
			velocityEngine.evaluate(context, output, message.getClass().getSimpleName(), template);
			output.flush();
			return output.toString();
		}
	}

	/**
	 * Example: "a\r\n\r\nb " becomes "a\n\n\n\nb ", then "a\nb ", then "a<sep>b". Blank lines
	 * never survive, so paragraphs cannot be separated by an empty line. The separator replacement
	 * must come last, or the '\r' step would split CRLF separators again.
	 */
	private static String postProcessNewLines(String text) {
		// Turn Windows CRLF and Mac newline into Unix newline.
		text = text.replace('\r', '\n');
		// Remove extra newlines if text contains repeating new lines
		text = text.replaceAll("\n{2,}", "\n");
		// Return correct newlines in line with the platform.
		text = text.replace("\n", System.lineSeparator());
		return text.trim();
	}

	/**
	 * Match a getter name and capture the model. This is conventionally reversible, so capturing
	 * the model lets us recreate the getter name.
	 */
	private static final Pattern GETTER_PATTERN = Pattern.compile("(?:get|is)(\\p{javaUpperCase}.*)");

	/**
	 * Create the VelocityContext that is passed to the Velocity template engine.
	 * For each field in the class/interface hierarchy, set the model to the name
	 * of the field and the value to the current value in the message. That way,
	 * if the Velocity template refers to "$fullPath", Velocity will take its value
	 * from message.fullPath. The same applies to getters.
	 *
	 * @param message the message instance
	 * @return a new instance of VelocityContext with all the fields loaded from the message attribute.
	 */
	VelocityContext extractContext(BaseMessage message) {
		// Helpers go in first, then fields, then getters, and each put overwrites an earlier value
		// with the same name. A getter therefore wins over a field, and a message member named
		// esc, format, newline or noSpace hides the helper.
		VelocityContext context = new VelocityContext();

		// Store the helper objects used by the velocity template.
		EscapeTool escapeTool = new EscapeTool();
		context.put("esc", escapeTool);
		context.put("format", new FormatTools());
		context.put("newline", System.lineSeparator());
		context.put("noSpace", "");

		populateContextWithFieldValues(message, context);
		populateContextWithGetterValues(message, context);

		// These two are put last, so no message field or getter can override them.
		context.put("_logfile", LogFiles.getUserInterfaceLogFiles().getUserLog());
		context.put("_messageFormatter", this);

		return context;
	}

	/**
	 * Populate the context with all the message attributes.
	 *
	 * @param message the message instance.
	 * @param context the context instance.
	 */
	private static void populateContextWithFieldValues(BaseMessage message, VelocityContext context) {
		Class<?> instanceClass = message.getClass();

		for (Field field : ClassUtils.getFields(instanceClass)) {
			try {
				// An unreadable field is skipped. Under strict references the template then sees
				// it as undefined.
				context.put(field.getName(), field.get(message));
			} catch (IllegalAccessException e) {
				logger.trace("Could not extract {} from object of type {}, ignoring. Reason: ",
					field.getName(), instanceClass, e);
			}
		}
	}

	/**
	 * Populate the context with calculated values from getters.
	 *
	 * @param message the message instance.
	 * @param context the context instance.
	 */
	private static void populateContextWithGetterValues(BaseMessage message, VelocityContext context) {
		Class<?> instanceClass = message.getClass();

		for (Method method : ClassUtils.getMethods(instanceClass)) {

			// The mask 0x1048 combines the JVM flags 0x1000 (synthetic), 0x0040 (bridge) and
			// 0x0008 (static). A method with any of them, any parameter, or an Object declaration
			// is never treated as a getter.
			if (method.getDeclaringClass() == Object.class
				|| method.getParameterCount() > 0
				|| (method.getModifiers() & NON_GETTER_MODIFIERS) != 0) {
				// Ignore mundane methods, or those that are definitely not getters.
				continue;
			}

			Matcher nameMatcher = GETTER_PATTERN.matcher(method.getName());

			if (!nameMatcher.matches()) {
				// This is not a getter because it does not match the pattern above.
				continue;
			}

			// Examples: getFullPath gives fullPath and isStatic gives static. getter and a bare
			// get do not match, because the pattern needs an uppercase letter right after the
			// prefix.
			String property = StringUtils.lowerCaseFirst(nameMatcher.group(1));
			try {
				// If the getter throws, the property is left as it was. A same-named field value
				// put earlier stays in place.
				context.put(property, method.invoke(message));
			} catch (InvocationTargetException | IllegalAccessException e) {
				logger.trace("Could not extract {} from object of type {}, ignoring. Reason: ",
					property, instanceClass, e);
			}
		}
	}

	/**
	 *
	 * @param message the message instance.
	 * @return the error message template.
	 */
	private MessageTemplate getTemplate(BaseMessage message) {
		Class<? extends BaseMessage> messageClass = message.getClass();
		// With no templates at all (the hidden message texts are absent) the message's fallback
		// text stands in, with no code.
		if (templates.isEmpty()) {
			return MessageTemplate.fallback(message);
		}
		// A message class without a template throws NullPointerException naming the class. No
		// format method catches it, because they only catch IOException and VelocityException.
		return Objects.requireNonNull(templates.get(messageClass.getSimpleName()),
			() -> "Could not get templates for " + messageClass.getName());
	}

	/**
	 * Formats the detail message for the message as product code HTML.
	 */
	public String formatPluginDetailHtml(BaseMessage message, @Nullable MethodGroup methodGroup) {
		// Markdown templates are rendered and then converted to HTML. Plugin HTML templates are
		// rendered with html=true and used as is. A plain detail is rendered and then
		// HTML-escaped.
		MessageTemplate template = getTemplate(message);
		try {
			if (template.isMarkdown()) {
				return postProcessNewLines(
					Markdown.toHtml(formatVelocityTemplate(
						message,
						methodGroup,
						template.getDetailMarkdown(clientType),
						template.getCode(),
						false,
						false)));
			} else {
				Optional<String> detailPluginHtml = template.getDetailPluginHtml();
				if (detailPluginHtml.isPresent()) {
					// Plugin HTML templates are already HTML, so only the newlines are fixed.
					return postProcessNewLines(
						formatVelocityTemplate(
							message,
							methodGroup,
							detailPluginHtml.get(),
							template.getCode(),
							false,
							true));
				} else {
					// Escaping happens after rendering, so characters such as < and & from the
					// detail or from message values are shown literally instead of being read as
					// markup.
					return StringEscapeUtils.escapeHtml4(
						postProcessNewLines(
							formatVelocityTemplate(
								message,
								methodGroup,
								template.getDetail(),
								template.getCode(),
								false,
								false)));
				}
			}
		} catch (IOException | VelocityException e) {
			logger.debug(
				"Failed to format error message for {}, using fallback. Reason: ",
				message.getClass().getSimpleName(),
				e);
			// The fallback text is escaped as well, since toString output is plain text.
			return StringEscapeUtils.escapeHtml4(message.toString());
		}
	}

	public String formatPluginDetailHtml(BaseMessage message) {
		return formatPluginDetailHtml(message, null);
	}

	/**
	 * Formats the detail message for the message as readable text.
	 */
	public String formatAllMultiLineForTestSourceComment(
		BaseMessage message,
		MethodGroup methodGroup) {
		// Support-only messages are never rendered; every caller gets the same fixed text.
		if (getVisibility(message) == MessageVisibility.SHOW_SUPPORT_ONLY) {
			return Messages.diffblue_was_unable_to_find_test;
		}
		try {
			MessageTemplate template = getTemplate(message);
			String detail;
			if (template.isMarkdown()) {
				detail = postProcessNewLines(
					Markdown.toText(formatVelocityTemplate(
						message,
						methodGroup,
						template.getDetailMarkdown(clientType),
						template.getCode(),
						false,
						false))
				);
			} else {
				// Only this plain-detail path renders with comment=true; the markdown path
				// converts to text instead.
				detail = postProcessNewLines(
					formatVelocityTemplate(
						message,
						methodGroup,
						template.getDetail(),
						template.getCode(),
						true,
						false));
			}
			// The summary is passed as an argument rather than as part of the pattern, so quotes
			// or braces in it are not interpreted. Result: "Reason: <summary>." then a line
			// separator, then the detail.
			return MessageFormat.format("Reason: {0}.{1}{2}",
				template.getSummary(),
				System.lineSeparator(),
				detail);
		} catch (IOException | VelocityException e) {
			logger.debug(
				"Failed to format error message for {}, using fallback. Reason: ",
				message.getClass().getSimpleName(),
				e);
			return message.toString();
		}
	}

	/**
	 * Renders the detail as plain text; markdown templates are converted to text after rendering.
	 */
	public String formatDetail(BaseMessage message, @Nullable MethodGroup methodGroup) {
		MessageTemplate template = getTemplate(message);
		try {
			String detail;
			if (template.isMarkdown()) {
				detail = postProcessNewLines(
					Markdown.toText(formatVelocityTemplate(
						message,
						methodGroup,
						template.getDetailMarkdown(clientType),
						template.getCode(),
						false,
						false))
				);
			} else {
				detail = postProcessNewLines(
					formatVelocityTemplate(
						message,
						methodGroup,
						template.getDetail(),
						template.getCode(),
						false,
						false));
			}
			return detail;
		} catch (IOException | VelocityException e) {
			logger.debug(
				"Failed to format error message for {}, using fallback. Reason: ",
				message.getClass().getSimpleName(),
				e);
			return message.toString();
		}
	}

	public String formatDetail(BaseMessage message) {
		return formatDetail(message, null);
	}

	/** Same as {@link #formatDetail(BaseMessage)}. */
	public String format(BaseMessage message) {
		return formatDetail(message);
	}

	public String formatAllMultiLine(BaseMessage message) {
		return formatAllMultiLine(message, null);
	}

	/**
	 * Formats the detail message for the message as readable text.
	 *
	 * @param methodGroup optional method group used if some unambiguous name is required
	 */
	public String formatAllMultiLine(BaseMessage message, @Nullable MethodGroup methodGroup) {
		// Example: a template with code W012 gives "W012: <summary>", a line separator, then the
		// detail. A rendering failure only replaces the detail part with message.toString().
		MessageTemplate template = getTemplate(message);
		return template.getCode() + ": " + template.getSummary() + System.lineSeparator()
			+ formatDetail(message, methodGroup);
	}

	/**
	 * Returns the doc suggestion for the message.
	 */
	public String getDocsSuggestion(BaseMessage message) {
		return getTemplate(message).getDocsSuggestionHtml();
	}

	/**
	 * Returns the reason code for the message class.
	 */
	public String getCode(BaseMessage message) {
		return getTemplate(message).getCode();
	}

	/**
	 * Returns the reason description for the message.
	 */
	public String getSummary(BaseMessage message) {
		return getTemplate(message).getSummary();
	}

	/**
	 * Returns the visibility for the message.
	 */
	public MessageVisibility getVisibility(BaseMessage message) {
		return getTemplate(message).getVisibility();
	}

	/**
	 * Returns the reason code message for success.
	 */
	public String getReasonSuccessCode() {
		return Messages.reason_code_success;
	}

	/**
	 * Returns the reason message for success.
	 */
	public String getReasonSuccessMessage() {
		return Messages.reason_code_success_message;
	}

	/**
	 * Returns the reason code for testability success.
	 */
	public String getTestabilitySuccessCode() {
		// The new message exists only so its simple class name can find its template. A missing
		// template throws here.
		return getCode(new ShouldBeTestedMessage());
	}

	/**
	 * Returns the reason message for testability success.
	 */
	public String getTestabilitySuccessMessage() {
		return getSummary(new ShouldBeTestedMessage());
	}

	/**
	 * Returns the reason message code for success in postvalidation.
	 */
	public String getValidationSuccessCode() {
		return Messages.validation_code_success;
	}

	/**
	 * Returns the reason message for success in postvalidation.
	 */
	public String getValidationSuccessMessage() {
		return Messages.validation_code_success_message;
	}

	// The names under which the reports ask for codes and texts.

	public String getTitle(BaseMessage message) {
		return getCode(message);
	}

	public String getDescription(BaseMessage message) {
		return getSummary(message);
	}

	public String getDetails(BaseMessage message, @Nullable MethodGroup methodGroup) {
		return formatDetail(message, methodGroup);
	}

	/** The code a message is grouped under in the reports. */
	public String resolve(BaseMessage message) {
		return getCode(message);
	}

	/** The code of complete results, which have no message. */
	public String getDefaultName() {
		return getReasonSuccessCode();
	}

	public String defaultReasonCode() {
		return getReasonSuccessCode();
	}

	public String defaultWarningCode() {
		return getReasonSuccessCode();
	}

	public String defaultTestabilityCode() {
		return getTestabilitySuccessCode();
	}

	public static String defaultReasonDescription() {
		return Messages.reason_code_success_message;
	}

	public static String defaultWarningDescription() {
		return Messages.reason_code_success_message;
	}

	/**
	 * @return a list containing all the message names for all templates
	 */
	@VisibleForTesting
	List<String> getAllNames() {
		// A snapshot copy, so the list keeps the key order current at the time of the call.
		return Collections.unmodifiableList(new ArrayList<>(templates.keySet()));
	}
}
