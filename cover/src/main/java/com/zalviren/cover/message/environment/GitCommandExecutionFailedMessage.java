/*
 * Reports that a git command failed, keeping the command line, the exit code and the output lines
 * so the failure can be shown or serialized. It offers no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GitCommandExecutionFailedMessage extends EnvironmentMessage implements NotRefactorable {

    @AllowedString
    public final String cmd;
    /**
     * Exit code of the command as reported; both samples use 128.
     */
    public final int exitCode;
    /**
     * Lines of command output; the list may be empty, as in the second sample.
     */
    public final List<String> output;

    public GitCommandExecutionFailedMessage(@JsonProperty("cmd") String cmd,
                                            @JsonProperty("exitCode") int exitCode,
                                            @JsonProperty("output") List<String> output) {
        this.cmd = cmd;
        this.exitCode = exitCode;
        this.output = output;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample("Sample with output", new GitCommandExecutionFailedMessage(
                        "/usr/bin/git commit -m Boo!", 128, Arrays.asList("Something failed!", "But with some output!")))
                .addSample("Sample with no output", new GitCommandExecutionFailedMessage(
                        "/usr/bin/git commit -m Boo!", 128, Collections.emptyList()))
                .build();
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // Puts the exit code before the command, giving "Git command failed (128): /usr/bin/git
        // commit -m Boo!" for the samples. Output lines are not included.
        return "Git command failed (" + exitCode + "): " + cmd;
    }
}
