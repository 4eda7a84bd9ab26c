/*
 * Turns the messages YAML file into one template per message class, named by the class's simple
 * name, holding its code, summary, visibility, docs suggestion, optional URL and detail texts.
 * parseMessageTemplates loads the top-level mapping and hands each entry to parseMethodTemplate,
 * which converts the keys to YamlKey constants and then consumes them one by one through
 * parseTrimmed, so leftover keys can be detected. A template is either plain (detail plus optional
 * plugin HTML) or markdown (CLI and IntelliJ markdown both set). The constructor and getters
 * assert that split. fallback builds a codeless plain template from a message's own text.
 */
package com.zalviren.cover.commons.messages;

import com.zalviren.cover.commons.CoverCommonsObfuscatedResources;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * A message template parsed from the messages YAML file.
 */
public class MessageTemplate {

	/** Keys used to retrieve the data from the YAML file. */
	enum YamlKey {
		CODE,
		SUMMARY,
		DETAIL,
		DETAIL_PLUGIN_HTML,
		DETAIL_MARKDOWN,
		DETAIL_CLI_MARKDOWN,
		DETAIL_INTELLIJ_MARKDOWN,
		VISIBILITY,
		DOCS_SUGGESTION_HTML,
		URL;

		/**
		 * Maps a kebab-case YAML key to its constant, for example "detail-cli-markdown" to
		 * DETAIL_CLI_MARKDOWN; an unknown key fails with the list of all constant names.
		 */
		static YamlKey parse(String yaml) {
			String name = yaml.toUpperCase(Locale.ENGLISH).replace('-', '_');
			try {
				return YamlKey.valueOf(name);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(
					String.format(
						"Unable to parse YAML key: %s. "
							+ "Expected constant %s to be a member of %s",
						yaml,
						name,
						Stream.of(values()).map(Enum::name).collect(Collectors.toList())),
					e);
			}
		}

		/** @return the kebab case string value */
		@Override
		public String toString() {
			// Inverse of parse, so error texts such as "Missing X docs-suggestion-html" show the
			// key as written in the YAML.
			return name().toLowerCase(Locale.ENGLISH).replace('_', '-');
		}
	}

	static Collection<MessageTemplate> parseMessageTemplates() {
		Yaml yaml = new Yaml();
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Map<String, String>> rawMessages = yaml.loadAs(
			CoverCommonsObfuscatedResources.readMessagesYml(), LinkedHashMap.class);
		// An empty YAML document loads as null rather than an empty map.
		if (rawMessages == null) {
			throw new BaseException(new UnexpectedMessage("Can't parse YAML file"));
		}
		// The LinkedHashMap keeps the file's order, so the returned templates follow the YAML
		// order.
		return rawMessages.entrySet()
			.stream()
			.map(MessageTemplate::parseMethodTemplate)
			.collect(Collectors.toList());
	}

	private static MessageTemplate parseMethodTemplate(Map.Entry<String, Map<String, String>> entry) {
		String simpleName = entry.getKey();
		// Every key is converted here, so an unknown key fails before any value is read.
		// parseTrimmed removes entries from this map, so it must be mutable.
		Map<YamlKey, String> templates = entry.getValue()
			.entrySet()
			.stream()
			.collect(StreamCollectors.toMap(
				e -> YamlKey.parse(e.getKey()),
				e -> e.getValue().replace("\n", System.lineSeparator())));
		String detailMarkdown = parseTrimmed(simpleName, templates, YamlKey.DETAIL_MARKDOWN);
		String detailCliMarkdown = parseTrimmed(simpleName, templates, YamlKey.DETAIL_CLI_MARKDOWN);
		// The shared detail-markdown fills both client slots, so it may not be combined with a
		// client-specific one.
		if ((detailMarkdown != null) && (detailCliMarkdown != null)) {
			throw new BaseException(new UnexpectedMessage(String.format(
				"Unexpected %s %s",
				simpleName,
				YamlKey.DETAIL_MARKDOWN)));
		}
		String detailIntellijMarkdown = parseTrimmed(
			simpleName,
			templates,
			YamlKey.DETAIL_INTELLIJ_MARKDOWN);
		if ((detailMarkdown != null) && (detailIntellijMarkdown != null)) {
			throw new BaseException(new UnexpectedMessage(String.format(
				"Unexpected %s %s",
				simpleName,
				YamlKey.DETAIL_MARKDOWN)));
		}
		// When a client-specific markdown is absent, the shared one is used, e.g. only
		// detail-markdown gives both fields the same text. If only one client-specific markdown is
		// set, the template is not markdown and the constructor's assertions reject it when
		// enabled.
		MessageTemplate template = new MessageTemplate(
			simpleName,
			parseCode(simpleName, templates),
			parseRequired(simpleName, templates, YamlKey.SUMMARY),
			parseUrl(simpleName, templates),
			parseRequired(simpleName, templates, YamlKey.DOCS_SUGGESTION_HTML),
			parseVisibility(simpleName, templates),
			parseTrimmed(simpleName, templates, YamlKey.DETAIL),
			parseTrimmed(simpleName, templates, YamlKey.DETAIL_PLUGIN_HTML),
			Optional.ofNullable(detailCliMarkdown).orElse(detailMarkdown),
			Optional.ofNullable(detailIntellijMarkdown).orElse(detailMarkdown));
		// Each YamlKey constant is removed by one of the parse calls above, so anything left here
		// is a constant added to the enum without a matching parse call.
		if (!templates.isEmpty()) {
			throw new BaseException(new UnexpectedMessage(
				String.format("Unexpected %s keys: %s", simpleName, templates.keySet())));
		}
		return template;
	}

	@VisibleForTesting
	static String parseCode(String simpleName, Map<YamlKey, String> templates) {
		String code = parseRequired(simpleName, templates, YamlKey.CODE);
		// A valid code is a category letter followed by three digits.
		Pattern pattern = Pattern.compile("[DEFLRTVW]\\d{3}");
		Matcher matcher = pattern.matcher(code);
		if (!matcher.matches()) {
			throw new BaseException(
				new UnexpectedMessage(String.format("Invalid %s code: %s", simpleName, code)));
		}
		return code;
	}

	@VisibleForTesting
	static MessageVisibility parseVisibility(String simpleName, Map<YamlKey, String> templates) {
		// The values are: always, verbose, log-only, support-only
		String visibility = parseRequired(simpleName, templates, YamlKey.VISIBILITY);
		// lookUp lowercases its input, so "Log-Only" still maps to SHOW_LOGFILE_ONLY.
		return MessageVisibility.lookUp(visibility)
			.orElseThrow(() -> new BaseException(new UnexpectedMessage(
				"Invalid " + simpleName + " visibility: " + visibility)));
	}

	@Nullable
	@VisibleForTesting
	static URI parseUrl(String simpleName, Map<YamlKey, String> templates) {
		String url = parseTrimmed(simpleName, templates, YamlKey.URL);
		if (url == null) {
			return null;
		}
		try {
			// Any syntactically valid URI is accepted, including a relative one.
			return new URI(url);
		} catch (URISyntaxException e) {
			throw new BaseException(new UnexpectedMessage("Invalid " + simpleName + " url: " + url, e));
		}
	}

	@VisibleForTesting
	static String parseRequired(String simpleName, Map<YamlKey, String> templates, YamlKey key) {
		// A value of only whitespace trims to an empty string, which is not null and so passes as
		// present.
		String required = parseTrimmed(simpleName, templates, key);
		if (required == null) {
			throw new BaseException(new UnexpectedMessage(String.format("Missing %s %s", simpleName, key)));
		}
		return required;
	}

	@Nullable
	@VisibleForTesting
	static String parseTrimmed(String simpleName, Map<YamlKey, String> templates, YamlKey key) {
		// The key is removed, so reading the same key twice gives null the second time.
		String trimmed = templates.remove(key);
		if (trimmed == null) {
			return null;
		}
		return trimmed.trim();
	}

	private final String simpleName; // Java class name, without the full path
	private final String code;
	@Nullable
	private final URI url;
	private final String summary;
	private final String docsSuggestionHtml;
	private final MessageVisibility visibility;

	@Nullable private final String detail; // message for the product
	@Nullable private final String detailPluginHtml; // message for the product
	@Nullable private final String detailCliMarkdown; // message for the CLI
	@Nullable private final String detailIntellijMarkdown; // message for the IDEA plugin

	MessageTemplate(
		String simpleName,
		String code,
		String summary,
		@Nullable URI url,
		String docsSuggestionHtml,
		MessageVisibility visibility,
		@Nullable String detail,
		@Nullable String detailPluginHtml,
		@Nullable String detailCliMarkdown,
		@Nullable String detailIntellijMarkdown) {
		this.simpleName = simpleName;
		this.code = code;
		this.summary = summary;
		this.docsSuggestionHtml = docsSuggestionHtml;
		this.visibility = visibility;
		this.url = url;
		this.detail = detail;
		this.detailPluginHtml = detailPluginHtml;
		this.detailCliMarkdown = detailCliMarkdown;
		this.detailIntellijMarkdown = detailIntellijMarkdown;
		// These checks run only with assertions enabled; otherwise an inconsistent mix of detail
		// fields is stored as given.
		if (isMarkdown()) {
			assert detail == null :
				String.format("Expected no detail for %s template, but found: %s", simpleName, detail);
			assert detailPluginHtml == null :
				String.format(
					"Expected no detailPluginHtml for %s template, but found: %s",
					simpleName,
					detailPluginHtml);
			assert detailCliMarkdown != null :
				String.format("Expected detailCliMarkdown for %s template", simpleName);
			assert detailIntellijMarkdown != null :
				String.format("Expected detailIntellijMarkdown for %s template", simpleName);
		} else {
			assert detail != null : String.format("Expected detail for %s template", simpleName);
			assert detailCliMarkdown == null :
				String.format(
					"Expected no detailCliMarkdown for %s template, but found: %s",
					simpleName,
					detailCliMarkdown);
			assert detailIntellijMarkdown == null :
				String.format("Expected no detailIntellijMarkdown for %s template, but found: %s",
					simpleName,
					detailIntellijMarkdown);
		}
	}

	/** A template that shows the message's fallback text as summary and detail, with no code. */
	static MessageTemplate fallback(BaseMessage message) {
		// Code and docs suggestion are empty strings and visibility is always shown; the fallback
		// text serves as both summary and plain detail, so isMarkdown is false.
		String text = message.getFallbackMessage();
		return new MessageTemplate(message.getClass().getSimpleName(), "", text, null, "",
			MessageVisibility.SHOW_ALWAYS, text, null, null, null);
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getCode() {
		return code;
	}

	public String getSummary() {
		return summary;
	}

	/**
	 * Both client texts must be present; parseMethodTemplate fills both from the shared markdown
	 * when needed.
	 */
	public boolean isMarkdown() {
		return (detailCliMarkdown != null) && (detailIntellijMarkdown != null);
	}

	public String getDetail() {
		assert !isMarkdown() : "Detail property is not available for markdown messages";
		return detail;
	}

	public Optional<String> getDetailPluginHtml() {
		assert !isMarkdown() : "Detail property is not available for markdown messages";
		return Optional.ofNullable(detailPluginHtml);
	}

	public String getDetailMarkdown(ClientType clientType) {
		assert isMarkdown() :
			String.format("Missing markdown content for %s %s", simpleName, clientType);
		// Any client type other than command line or IntelliJ plugin throws, even for a valid
		// markdown template.
		switch (clientType) {
			case COMMAND_LINE:
				return detailCliMarkdown;
			case INTELLIJ_PLUGIN:
				return detailIntellijMarkdown;
			default:
				throw new BaseException(new UnexpectedMessage(String.format(
					"Unexpected %s client type %s",
					simpleName,
					clientType)));
		}
	}

	public String getDetailCliMarkdown() {
		assert isMarkdown() : String.format("Expected markdown content for %s", simpleName);
		return detailCliMarkdown;
	}

	public String getDetailIntellijMarkdown() {
		assert isMarkdown() : String.format("Expected markdown content for %s", simpleName);
		return detailIntellijMarkdown;
	}

	public MessageVisibility getVisibility() {
		return visibility;
	}

	public String getDocsSuggestionHtml() {
		return docsSuggestionHtml;
	}

	public Optional<URI> getUrl() {
		return Optional.ofNullable(url);
	}

}
