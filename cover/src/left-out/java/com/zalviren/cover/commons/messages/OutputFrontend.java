package com.zalviren.cover.commons.messages;

import com.zalviren.cover.commons.system.ContextClassLoaderScope;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * An enum of frontends that output messages and the respective user-friendly names.
 */
public enum OutputFrontend {
    COMMAND_LINE("Command Line"),
    INTELLIJ_PLUGIN("IntelliJ Plugin");

    /**
     * Templates used to format the messages.
     */
    private static @Nullable Collection<MessageTemplate> templates;

    /**
     * Lazy initialisation - only load if needed.
     */
    private static Collection<MessageTemplate> getMessageTemplates() {
        // Loaded once and shared by all frontends; later calls return the same collection.
        if (templates == null) {
            // As in MessageFormatter, the context class loader is replaced for the duration so
            // template resources are found through MessageTemplate's loader.
            try (final var ignored = new ContextClassLoaderScope(MessageTemplate.class)) {
                templates = MessageTemplate.loadTemplates();
            }
        }
        return templates;
    }
    /**
     * The user-friendly name of the platform.
     */
    private final String title;

    OutputFrontend(final String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * The formatter of this output frontend, created lazily.
     */
    private @Nullable MessageFormatter formatter;

    /** Lazy initialization of a {@link MessageFormatter} for this frontend. */
    public final MessageFormatter getMessageFormatter() {
        // Each constant builds its own formatter on first use and reuses it afterwards.
        if (formatter == null) {
            formatter = new MessageFormatter(this, getMessageTemplates());
        }
        return formatter;
    }
}
