package com.zalviren.combiner.changes;

import java.util.function.Consumer;

/** What to do with a change set when it is taken back, such as removing it from a combiner. */
final class ChangeSetHandler {

  private final ChangeSet changeSet;

  private final Consumer<ChangeSet> handler;

  ChangeSetHandler(ChangeSet changeSet, Consumer<ChangeSet> handler) {
    this.changeSet = changeSet;
    this.handler = handler;
  }

  /** Runs the handler on its change set. */
  ChangeSetHandler resolve() {
    handler.accept(changeSet);
    return this;
  }
}
