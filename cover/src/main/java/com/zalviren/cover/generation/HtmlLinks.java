/*
 * Builds small HTML fragments: anchors whose href uses a custom reference or action scheme, and
 * strong text. Every value inserted into markup goes through escapeHtml4 first, so names
 * containing <, > or & appear as text rather than tags.
 */
package com.zalviren.cover.generation;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.messages.MessageTemplates;

import java.text.MessageFormat;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/** HtmlLinks builds HTML snippets with Diffblue links. */
public final class HtmlLinks {

  public static String methodLink(final MethodIdentifier method) {
    // The href carries the full signature, while the link text is the simply qualified pretty form
    // of the method.
    final String methodHtml = StringEscapeUtils.escapeHtml4(method.getSignature());
    final String methodDisplayHtml =
        StringEscapeUtils.escapeHtml4(method.toPrettyString(MethodIdentifier.Qualification.SIMPLY_QUALIFIED));
    // escapeHtml4 turns double quotes into &quot;, so an escaped value cannot close the
    // double-quoted href early.
    return MessageFormat.format(
        "<a href=\"{0}\">{1}</a>",
        "diffblue-method-reference:" + methodHtml,
        methodDisplayHtml);
  }

  public static String methodListLink(final MethodGroup classInfo) {
    // Joins one link per method with a comma and a space; a group with no methods yields an empty
    // string.
    return classInfo.getMethods().stream().map(HtmlLinks::methodLink).collect(Collectors.joining(", "));
  }

  public static String classLink(final String className) {
    final String classNameHtml = StringEscapeUtils.escapeHtml4(className);
    // The anchor targets the fully qualified name but displays only the simple name.
    final String classDisplayNameHtml =
        StringEscapeUtils.escapeHtml4(ClassNames.getSimpleName(className));
    return MessageFormat.format(
        "<a href=\"{0}\">{1}</a>",
        "diffblue-class-reference:" + classNameHtml,
        classDisplayNameHtml);
  }

  public static String strongText(final String text) {
    return MessageFormat.format(
        "<strong>{0}</strong>", StringEscapeUtils.escapeHtml4(text));
  }

  public static String settingsLink() {
    // The href is a fixed action string, so only the link text needs escaping.
    return MessageFormat.format(
        "<a href=\"{0}\">{1}</a>",
        "diffblue-action:change-settings",
        StringEscapeUtils.escapeHtml4(MessageTemplates.SETTINGS_LINK_TEXT));
  }
}
