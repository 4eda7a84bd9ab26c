/*
 * Lists the kinds of client, each with a display title and a MessageFormatter built on first
 * request. All constants share one template collection. It is parsed from a resource on first use
 * while the context class loader is switched to MessageTemplate's loader. A missing resource gives
 * an empty collection instead of an error.
 */
package com.zalviren.cover.commons.messages;

import com.zalviren.cover.commons.system.SwitchContextClassLoader;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public enum ClientType {
    COMMAND_LINE("Command Line"), INTELLIJ_PLUGIN("IntelliJ Plugin");

    /**
     * Shared by all constants and filled once; null means not loaded yet.
     */
    @Nullable
    private static Collection<MessageTemplate> templates;

    private final String title;
    @Nullable
    private MessageFormatter formatter;

    private static Collection<MessageTemplate> getMessageTemplates() {
        if (templates == null) {
            try (SwitchContextClassLoader ignored =
                            new SwitchContextClassLoader(MessageTemplate.class)) {
                templates = MessageTemplate.parseMessageTemplates();
            } catch (BaseException e) {
                // The message texts are a hidden resource. Without it there are no templates, and
                // each message reads as its own fallback text.
                if (!BaseException.messageInstanceOf(e, ResourceExtractionMessage.class)) {
                    // Any other failure propagates and leaves templates null, so the next call
                    // tries to parse again.
                    throw e;
                }
                templates = Collections.emptyList();
            }
        }

        return templates;
    }



    ClientType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each constant keeps its own formatter. The first call creates it, and later calls return the
     * same instance.
     */
    public MessageFormatter getMessageFormatter() {
        if (formatter == null) {
            formatter = new MessageFormatter(this, getMessageTemplates());
        }
        return formatter;
    }
}
