package com.zalviren.combiner.changes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Keeps one handler per change set, in registration order. */
public final class ChangeSetRegistry {

  private final Map<ChangeSet, ChangeSetHandler> handlers = new LinkedHashMap<>();

  /** Registers a handler for the given change set unless one is already registered. */
  public final void register(ChangeSet changeSet, Consumer<ChangeSet> key) {
    // The first handler wins. A later registration for an equal change set, meaning the same class
    // name and commands, is ignored.
    handlers.putIfAbsent(changeSet, new ChangeSetHandler(changeSet, key));
  }

  /**
   * Resolves the given handler, or a no-op handler for the change set if there is none.
   */
  private static ChangeSetHandler resolveHandler(
      ChangeSet changeSet, ChangeSetHandler changeSetHandler) {
    // A missing handler is replaced by a no-op one, so callers always get a resolved handler.
    if (changeSetHandler != null) {
      return changeSetHandler.resolve();
    } else {
      return new ChangeSetHandler(changeSet, changeSet1 -> {}).resolve();
    }
  }
}
