/*
 * Builds and prints the environment check table: one row per fact, each sent to one of four output
 * consumers chosen by that fact's error, warning or detection state. printSummary gathers rows
 * from the detector's facts and asks createSummaryEntry for each row's status and consumer.
 * createSummaryEntry first tries createSummaryEntryFromThrowable, which maps a recognised error
 * message to a fixed status. The table ends with one overall result line taken from the detector's
 * status.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.config.ConfigDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.message.environment.UnsupportedClassVersionMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;
import com.zalviren.cover.messages.MessageTemplates;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Prints summary of status for settings and set on the cli
 */
public class EnvironmentChecksSummary {
    /**
     * Rows come in two groups: facts flagged as settings that have a supplied value, then facts
     * not flagged as settings for which the detector holds a message. A setting with no supplied
     * value, or a non-setting fact with no message, gets no row. Title and header always go to
     * out, even when every row goes elsewhere.
     */
    public static void printSummary(
            ConfigDetector<?> environment,
            Consumer<String> out,
            Consumer<String> notDetectedOut,
            Consumer<String> warningOut,
            Consumer<String> failureOut,
            MessageFormatter formatter) {
        // LinkedList keeps insertion order, so setting rows print before non-setting rows, each
        // group in the iteration order of Facts.
        final List<Pair<EnvironmentChecksSummaryLine, Consumer<String>>> summaryLines = new LinkedList<>();
        final Facts settings = environment.getSettings();

        settings.forEach(setting -> {
            if (setting.isSetting() && setting.getSuppliedValue(settings).isPresent()) {
                summaryLines.add(createSummaryEntry(environment, setting, out, notDetectedOut,
                        warningOut, failureOut, formatter));
            }
        });

        settings.forEach(cliSettings -> {
            if (!cliSettings.isSetting() && environment.hasMessage(cliSettings)) {
                summaryLines.add(createSummaryEntry(environment, cliSettings, out, notDetectedOut,
                        warningOut, failureOut, formatter));
            }
        });

        final ConfigDetector.Status finalStatus = environment.getStatus();

        out.accept("");
        out.accept(MessageTemplates.SUMMARY_TITLE);
        out.accept(MessageTemplates.SUMMARY_HEADER);
        // Each row goes to the consumer chosen for it, so a caller can handle failures, warnings
        // and undetected facts separately.
        summaryLines.forEach(lineAndConsumer -> lineAndConsumer.second.accept(lineAndConsumer.first.toString()));
        out.accept("");
        // The result line comes from the detector's overall status, not from the rows, and goes to
        // the consumer matching that status.
        switch (finalStatus) {
            case FAILURE:
                failureOut.accept(MessageFormat.format(
                        MessageTemplates.SUMMARY_RESULT_FORMAT,
                        MessageTemplates.STATUS_FAILURE));
                break;
            case WARNING:
                warningOut.accept(MessageFormat.format(
                        MessageTemplates.SUMMARY_RESULT_FORMAT,
                        MessageTemplates.STATUS_WARNING));
                break;
            case SUCCESS:
                out.accept(MessageFormat.format(
                        MessageTemplates.SUMMARY_RESULT_FORMAT,
                        MessageTemplates.STATUS_SUCCESS));
                break;
            // Any other status prints no result line.
            default:
                break;
        }
    }

    /**
     * Picks the status text and the output consumer for one fact. A recognised error wins over
     * every later check. An error that is not recognised falls through to the error, warning and
     * detection checks.
     */
    private static Pair<EnvironmentChecksSummaryLine, Consumer<String>> createSummaryEntry(
            ConfigDetector<?> environment,
            Fact<?> setting,
            Consumer<String> out,
            Consumer<String> notDetectedOut,
            Consumer<String> warningOut,
            Consumer<String> failureOut,
            MessageFormatter formatter) {
        Facts settings = environment.getSettings();
        String name = setting.getName();
        // A fact with no summary value shows an empty value column.
        String value = setting.getSummaryValue(settings).map(formatter::getSummary).orElse("");

        Optional<Throwable> maybeAppException = setting.getError(settings);
        if (maybeAppException.isPresent()) {
            Optional<Pair<EnvironmentChecksSummaryLine, Consumer<String>>> summaryEntryFromAppException =
                    createSummaryEntryFromThrowable(
                            maybeAppException.get(),
                            out,
                            notDetectedOut,
                            warningOut,
                            failureOut,
                            setting,
                            value);
            // An empty result means the error was not one of the recognised message types, so the
            // checks below still run.
            if (summaryEntryFromAppException.isPresent()) {
                return summaryEntryFromAppException.get();
            }
        }

        // These maps hold errors and warnings the detector recorded against the fact itself; they
        // are consulted only when no recognised error message decided the row.
        if (environment.getErrors().containsKey(setting)) {
            return Pair.of(new EnvironmentChecksSummaryLine(name, value, MessageTemplates.STATUS_FAILURE), failureOut);
        }

        if (environment.getWarnings().containsKey(setting)) {
            return Pair.of(new EnvironmentChecksSummaryLine(name, value, MessageTemplates.STATUS_WARNING), warningOut);
        }

        if (setting.getDetectedValue(settings).isPresent()) {
            return Pair.of(new EnvironmentChecksSummaryLine(name, value, MessageTemplates.STATUS_SUCCESS), out);
        }

        // Last case: no error, no warning and no detected value. The value column is blanked even
        // if a summary value exists, and the row is marked as a warning but sent to
        // notDetectedOut.
        return Pair.of(
                new EnvironmentChecksSummaryLine(name, "", MessageTemplates.STATUS_WARNING),
                notDetectedOut);
    }

    /**
     * Maps an error to a row by the type of its message. Types are tested in the order written and
     * the first match wins. Any other type returns empty so the caller falls back to its own
     * checks.
     */
    private static Optional<Pair<EnvironmentChecksSummaryLine, Consumer<String>>> createSummaryEntryFromThrowable(
            Throwable throwable,
            Consumer<String> out,
            Consumer<String> notDetectedOut,
            Consumer<String> warningOut,
            Consumer<String> failureOut,
            Fact<?> setting,
            String value) {
        if (BaseException.messageInstanceOf(throwable, FactNotUserSuppliedMessage.class)) {
            // A value the user did not supply counts as not detected but is printed through the
            // normal out consumer, unlike the next branch.
            return Optional.of(
                    Pair.of(
                            new EnvironmentChecksSummaryLine(
                                    setting.getName(),
                                    value,
                                    MessageTemplates.STATUS_NOT_DETECTED),
                            out));
        } else if (BaseException.messageInstanceOf(throwable,
                FactNotDetectedMessage.class,
                FactDetectionSkippedMessage.class)) {
            return Optional.of(
                    Pair.of(
                            new EnvironmentChecksSummaryLine(
                                    setting.getName(),
                                    value,
                                    MessageTemplates.STATUS_NOT_DETECTED),
                            notDetectedOut));
        } else if (BaseException.messageInstanceOf(throwable,
                UnsupportedJavaVersionMessage.class)) {
            return Optional.of(Pair.of(
                    new EnvironmentChecksSummaryLine(setting.getName(),
                            value,
                            MessageTemplates.STATUS_UNSUPPORTED),
                    failureOut));
        } else if (BaseException.messageInstanceOf(throwable,
                DependencyIncompatibleWithJavaMessage.class)) {
            // This message type carries an isError flag that decides whether the incompatibility
            // shows as a failure or only as a warning.
            final DependencyIncompatibleWithJavaMessage baseMessage =
                    (DependencyIncompatibleWithJavaMessage) ((BaseException) throwable).getBaseMessage();

            if (baseMessage.isError) {
                return Optional.of(Pair.of(
                        new EnvironmentChecksSummaryLine(setting.getName(),
                                value,
                                MessageTemplates.STATUS_FAILURE),
                        failureOut));
            } else {
                return Optional.of(Pair.of(
                        new EnvironmentChecksSummaryLine(setting.getName(),
                                value,
                                MessageTemplates.STATUS_WARNING),
                        warningOut));
            }
        } else if (BaseException.messageInstanceOf(throwable,
                SpringCoreIncompatibleMessage.class)) {
            return Optional.of(Pair.of(
                    new EnvironmentChecksSummaryLine(setting.getName(),
                            value,
                            MessageTemplates.STATUS_WARNING),
                    warningOut));
        } else if (BaseException.messageInstanceOf(throwable,
                UnsupportedClassVersionMessage.class)) {
            // This row uses a fixed label naming the JVM versus compilation JDK check instead of
            // the fact's name.
            return Optional.of(Pair.of(
                    new EnvironmentChecksSummaryLine("JVM matches compilation JDK",
                            value,
                            MessageTemplates.STATUS_FAILURE),
                    failureOut));
        }
        return Optional.empty();
    }
}
