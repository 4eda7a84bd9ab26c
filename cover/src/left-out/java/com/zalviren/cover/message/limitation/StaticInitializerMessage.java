/*
 * Reports a failure tied to a class's static initialization. It holds an optional class name and
 * attaches the failure as the Throwable cause; Jackson rebuilds it from the className and cause
 * keys.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class StaticInitializerMessage extends LimitationMessage
        implements ShouldBeRefactorableRequiresRefinement {
    /**
     * May be null, as in the second sample, so anything reading this message must handle a missing
     * class name.
     */
    @Nullable
    public final ClassName className;

    @JsonCreator public StaticInitializerMessage(
            @Nullable @JsonProperty("className") ClassName className,
            @JsonProperty("cause") Throwable cause) {
        this.className = className;
        // As in the other limitation messages here, the cause is attached through initCause, which
        // Throwable accepts only once per object.
        initCause(cause);
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample(
                "Sample with class name",
                new StaticInitializerMessage(ClassName.of("com.example.MyClass"), new RuntimeException())
            )
            .addSample(
                "Sample with no class name",
                new StaticInitializerMessage(null, new RuntimeException())
            )
            .build();
    }
}
