/*
 * A combining message that holds one filename, is marked not refactorable, and supplies example
 * instances as message samples.
 */
package com.zalviren.cover.message.combining;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

public class JerseyConfigureMessage extends CombiningMessage implements NotRefactorable {

    @Getter @AllowedString private final String filename;

    /**
     * Jackson binds the JSON "filename" property to this parameter, so the final field needs no
     * setter.
     */
    public JerseyConfigureMessage(@JsonProperty("filename") String filename) {
        this.filename = filename;
    }

    /**
     * Builds two samples, one with a plain test file and one with a Jersey test file.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample("Sample with Test", new JerseyConfigureMessage("BusinessLogicTest.java"))
                .addSample("Sample with Jersey Test", new JerseyConfigureMessage("UserJerseyTest.java"))
                .build();
    }
}
