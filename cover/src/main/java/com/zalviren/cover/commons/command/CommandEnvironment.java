package com.zalviren.cover.commons.command;

import com.zalviren.cover.commons.messages.MessageFormatter;

/** What the command that runs the environment checks offers them: its message formatter. */
@FunctionalInterface
public interface CommandEnvironment {
  MessageFormatter getMessageFormatter();
}
