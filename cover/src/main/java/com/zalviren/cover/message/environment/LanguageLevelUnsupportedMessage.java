/*
 * Reports that the project's Java language level is not supported, keeping the found level as an
 * optional string. The type is not refactorable. Its samples cover a found level and the case
 * where no level was found.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class LanguageLevelUnsupportedMessage extends EnvironmentMessage
        implements NotRefactorable {

    /**
     * Null means no level was found, as in the second sample.
     */
    @Nullable
    @AllowedString
    public final String foundLanguageLevel;

    public LanguageLevelUnsupportedMessage(@JsonProperty("foundLanguageLevel") @Nullable String foundLanguageLevel) {
        this.foundLanguageLevel = foundLanguageLevel;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // String concatenation turns a null level into the text "null". For example, the null
        // sample gives "Unsupported Java Language Version: null" and the other sample ends in
        // "1.0".
        return "Unsupported Java Language Version: " + foundLanguageLevel;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with found version",
                        new LanguageLevelUnsupportedMessage("1.0")
                )
                .addSample(
                        "Sample with no found version",
                        new LanguageLevelUnsupportedMessage(null)
                )
                .build();
    }
}
