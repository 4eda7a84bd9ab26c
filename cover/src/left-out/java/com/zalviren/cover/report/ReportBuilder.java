/*
 * Groups methods under shared report messages and renders parts of the report text. Each
 * MessageGroup pairs a list of method identifiers with one message. Groups can be built from
 * OutputCodeData, merged into one group, or re-created for a narrower list of methods.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassLoaderHolder;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.reporting.format.text.parts.TextPart;
import com.zalviren.cover.message.environment.EnvironmentMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.cover.message.limitation.StaticInitializerMessage;
import com.zalviren.cover.report.OutputCodeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ReportBuilder {
  /**
   * Weight for each message class, from environment messages (largest) down to missing-observer
   * messages (smallest). The LinkedHashMap keeps the entries in that descending order when
   * iterated.
   */
  private static final Map<Class<?>, Integer> priorities = new LinkedHashMap<>();

  static {
    priorities.put(EnvironmentMessage.class, 100000);
    priorities.put(ClassLoadingMessage.class, 1000);
    priorities.put(StaticInitializerMessage.class, 100);
    priorities.put(NoNonThrowingInputsMessage.class, 10);
    priorities.put(NoSuitableConstructorMessage.class, 3);
    priorities.put(MissingObserverMessage.class, 1);
  }

  private MessageGroup createReport(MessageGroup source, List<MethodIdentifier> group) {
    MessageGroup result = new MessageGroup(group, source.getMessage());
    // The MessageGroup constructor leaves priority at 0, so it is copied here to keep the source
    // group's rank.
    result.setPriority(source.getPriority());
    Stream<?>[] parts = new Stream<?>[4];
    parts[0] = Stream.of("Fix the following issue preventing test creation for:");
    parts[1] = group.stream().map(Objects::toString);
    parts[2] = Stream.of("");
    throw null;
  }

  /**
   * Joins the method lists in first-seen order and drops duplicates by equals. The message comes
   * from the first group only, and the priority stays 0. An empty list fails with
   * IndexOutOfBoundsException at get(0).
   */
  private static MessageGroup mergeGroups(List<MessageGroup> groups) {
    List<MethodIdentifier> methods = groups.stream()
            .flatMap(x -> x.getMethods().stream())
            .distinct()
            .collect(Collectors.toList());
    return new MessageGroup(methods, groups.get(0).getMessage());
  }

  private static String describe(MessageGroup group) {
    return group.getMessage().toString();
  }

  private static MessageGroup fromOutput(OutputCodeData data) {
    // A null methodGroup gives an empty method list. Any other value must be a ClassLoaderHolder,
    // or the cast throws ClassCastException.
    return new MessageGroup(
            data.methodGroup == null ? Collections.emptyList() : ((ClassLoaderHolder) data.methodGroup).getMethods(),
            data.baseMessage
    );
  }

  static final class ExceptionText implements TextPart {
    @Override
    public final String toString() {
      throw null;
    }

    /**
     * Puts the header first and then one frame per line. For example, ("boom", [A.f, B.g]) becomes
     * "boom\n  at A.f\n  at B.g". An empty trace gives just the header.
     */
    private static String formatTrace(Pair<String, StackTraceElement[]> trace) {
      List<String> lines = new ArrayList<>();
      lines.add(trace.getFirst());
      for (StackTraceElement e : trace.getSecond()) {
        lines.add(e.toString());
      }
      return String.join("\n  at ", lines);
    }
  }
}
