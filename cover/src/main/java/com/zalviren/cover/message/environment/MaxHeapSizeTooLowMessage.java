/*
 * Reports that the JVM's maximum heap size is below a recommended size, with both values in
 * megabytes. The type is not refactorable.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxHeapSizeTooLowMessage extends EnvironmentMessage implements NotRefactorable {
    public final long recommendedMb;
    public final long detectedMb;

    /**
     * The recommended size comes first and the detected size second. Jackson binds each by its
     * JSON name, recommendedMb or detectedMb, whatever its position.
     */
    public MaxHeapSizeTooLowMessage(
            @JsonProperty("recommendedMb") long recommendedMb,
            @JsonProperty("detectedMb") long detected) {
        this.recommendedMb = recommendedMb;
        this.detectedMb = detected;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Prints the detected size before the recommended one. For example, the sample (4096,
        // 1234) gives "Max heap size too low: 1234 MB < 4096 MB".
        return String.format(
                "Max heap size too low: %d MB < %d MB",
                detectedMb,
                recommendedMb
        );
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MaxHeapSizeTooLowMessage(4096, 1234));
    }
}
