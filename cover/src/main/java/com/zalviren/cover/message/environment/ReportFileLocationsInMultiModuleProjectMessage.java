/*
 * Reports that the report-file and JaCoCo output options were given for a multi-module project,
 * where the fallback text says they are unsupported. The message carries no data.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ReportFileLocationsInMultiModuleProjectMessage extends EnvironmentMessage
  implements NotRefactorable {
    @JsonCreator
    public ReportFileLocationsInMultiModuleProjectMessage() {}

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Options --report-file, --jacoco-diffblue and --jacoco-manual are not supported for multi-module projects.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ReportFileLocationsInMultiModuleProjectMessage());
    }
}
