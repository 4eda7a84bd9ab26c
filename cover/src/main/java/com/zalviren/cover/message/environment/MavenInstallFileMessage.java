/*
 * Reports that installing a file into the Maven repository failed, keeping the command that was
 * run. The type is not refactorable.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MavenInstallFileMessage extends EnvironmentMessage implements NotRefactorable {


    @AllowedString
    public final String command;

    public MavenInstallFileMessage(
            @JsonProperty("command") String command
    ) {
        this.command = command;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Appends the command verbatim. The sample yields "Failed to install file into maven
        // repository: mvn install-file file=myfile.jar".
        return "Failed to install file into maven repository: " + command;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new MavenInstallFileMessage("mvn install-file file=myfile.jar"));
    }
}
