/*
 * Reports that no Spring profile is active even though the project defines profiles. It keeps the
 * available profile names in a public list that Jackson binds through the annotated constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpringProfilesSelectionMessage extends EnvironmentMessage implements NotRefactorable {
    public final List<String> availableProfiles;

    public SpringProfilesSelectionMessage(@JsonProperty("availableProfiles") List<String> availableProfiles) {
        this.availableProfiles = availableProfiles;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The available profiles do not appear in this fixed text; they are kept only in the
        // field.
        return "No active profiles selected but the project uses profiles";
    }

    static BaseMessageSamples samples() {
        // The samples cover both a two-profile list and an empty list, so the message has to work
        // with zero profiles as well.
        return BaseMessageSamples.builder()
                .addSample("Sample with profiles",
                        new SpringProfilesSelectionMessage(Arrays.asList("foo", "bar")))
                .addSample("Sample with no profiles",
                        new SpringProfilesSelectionMessage(Collections.emptyList()))
                .build();
    }
}
