/*
 * Describes a limitation where a class cannot be used from a given package. Jackson fills the two
 * public final fields through the annotated constructor, and samples() supplies one fixed
 * instance.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClassNotAccessibleMessage extends LimitationMessage implements ShouldBeRefactorable {
    public final ClassName className;
    @AllowedString
    public final String targetPackage;

    /**
     * The JSON keys className and targetPackage map to these parameters, so renaming either key
     * changes the serialized form.
     */
    @JsonCreator
    public ClassNotAccessibleMessage(
            @JsonProperty("className") ClassName className, @JsonProperty("targetPackage")
            String targetPackage) {
        this.className = className;
        this.targetPackage = targetPackage;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(
                new ClassNotAccessibleMessage(
                        ClassName.of("foo.pkg.Foo"), "bla.pkg"
                )
        );
    }
}
