/*
 * Reports that a service could not start because one of its parts was not found. It names the
 * service, which part from a fixed set, and optionally where that part was expected. The Component
 * enum supplies the readable label that the fallback text prints. The optional path is appended
 * only when it is present.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

public class ServiceStartupComponentUnavailableMessage extends EnvironmentMessage
    implements NonSerializableException, NotRefactorable {

    /**
     * Each constant is paired with a fixed label that the text uses instead of the constant name,
     * so LAUNCHER prints as launcher and SERVICE as service itself.
     */
    public enum Component {
        SERVICE("service itself"),
        LAUNCHER("launcher"),
        ISOLATION_LAYER("isolation layer");

        /**
         * This label is read only through getUserFriendlyLabel; the fallback text below uses it.
         */
        private final String userFriendlyLabel;

        Component(String userFriendlyLabel) {
            this.userFriendlyLabel = userFriendlyLabel;
        }

        public String getUserFriendlyLabel() {
            return userFriendlyLabel;
        }
    }

    @AllowedString
    public final String service;
    public final Component component;
    /**
     * Optional location, stored as given and appended verbatim after " in ".
     */
    @Nullable
    @AllowedString
    public final String expectedPath;

    public ServiceStartupComponentUnavailableMessage(String service, Component component, @Nullable String expectedPath) {
        this.service = service;
        this.component = component;
        this.expectedPath = expectedPath;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The component is shown by its user-friendly label. When expectedPath is null the
        // location is omitted. Example: "Failed to start up test: component launcher not found".
        String message = String.format("Failed to start up %s: component %s not found", service, component.getUserFriendlyLabel());
        // With a path, the second sample gives "Failed to start up test: component service itself
        // not found in /expected/path".
        return expectedPath == null ? message : message + " in " + expectedPath;
    }

    static BaseMessageSamples samples() {
        // The three samples cover every Component constant and both the null-path and
        // non-null-path cases.
        return BaseMessageSamples.builder()
                .addSample("Sample with launcher and no expected path",
                        new ServiceStartupComponentUnavailableMessage("test", Component.LAUNCHER, null))
                .addSample("Sample with service and expected path",
                        new ServiceStartupComponentUnavailableMessage("test", Component.SERVICE, "/expected/path"))
                .addSample("Sample with isolation layer and expected path",
                        new ServiceStartupComponentUnavailableMessage("test", Component.ISOLATION_LAYER, "/expected/path"))
                .build();
    }
}
