/*
 * Describes a failure to create a Spring context. It holds the class text involved, an optional
 * class to mock statically, and the underlying cause. Both constructors set the same two fields.
 * One takes any Throwable as the cause and carries the JSON key names. The other takes a
 * BaseMessage and wraps it in a BaseException first, because initCause accepts only a Throwable.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class SpringContextCreationMessage extends LimitationMessage
        implements ShouldBeRefactorableRequiresRefinement {
    @AllowedString
    public final String classContents;
    @Nullable
    public final ClassName classToStaticallyMock;

    /**
     * The parameter named contents is stored in classContents, and the JSON key is also
     * classContents, so the key and the field stay aligned even though the parameter name differs.
     */
    public SpringContextCreationMessage(
            @JsonProperty("classContents") String contents,
            @JsonProperty("cause") Throwable cause,
            @JsonProperty("classToStaticallyMock") @Nullable ClassName classToStaticallyMock) {
        this.classContents = contents;
        this.classToStaticallyMock = classToStaticallyMock;
        initCause(cause);
    }

    public SpringContextCreationMessage(
            String contents,
            BaseMessage cause,
            @Nullable ClassName classToStaticallyMock) {
        this.classContents = contents;
        this.classToStaticallyMock = classToStaticallyMock;
        // Wrapping adds one extra level to the cause chain compared with the Throwable
        // constructor, so code walking the chain finds a BaseException before the original
        // message.
        initCause(new BaseException(cause));
    }

    /**
     * In both samples the IllegalStateException argument selects the Throwable constructor and
     * gives a two-level chain, with a NullPointerException as its cause. The two samples differ
     * only in whether classToStaticallyMock is null.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample(
                "without class to statically mock",
                new SpringContextCreationMessage(
                    "class MyClass {}",
                    new IllegalStateException(
                        "A bean is missing",
                        new NullPointerException("Got null")
                    ),
                    null
                )
            )
            .addSample(
                "with class to statically mock",
                new SpringContextCreationMessage(
                    "class MyClass {}",
                    new IllegalStateException(
                        "A bean is missing",
                        new NullPointerException("Got null")
                    ),
                    ClassName.of("com.example.EnvironmentFactory")
                )
            )
            .build();
    }
}
