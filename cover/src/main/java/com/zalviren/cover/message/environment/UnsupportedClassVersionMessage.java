package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Compiled classes were found that are not supported by the running Java version.
 */
public class UnsupportedClassVersionMessage
    extends EnvironmentMessage
    implements HealthCheckValue, NotRefactorable {
  /**
   * The Java version that the classes were compiled under, used as part of the message displayed
   * to the user.
   */
  @AllowedString public final String compiledJavaVersion;
  /**
   * The Java version under which the compiled classes are not supported, used as part of the
   * message displayed to the user.
   */
  @AllowedString public final String runningJavaVersion;
  /** Paths to the offending compiled classes. */
  public final List<String> classes;

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with named classes",
            new UnsupportedClassVersionMessage("8", "99",
                Collections.singletonList("target/classes/CompiledForNewerJava.class")))
        .addSample("Sample with no named classes",
            new UnsupportedClassVersionMessage("8", "99", Collections.emptyList()))
        .build();
  }

  /**
   * The parameter order is running then compiled, the reverse of the field declarations. The
   * samples therefore mean classes compiled for "99" found while running "8".
   */
  public UnsupportedClassVersionMessage(
      @JsonProperty("runningJavaVersion") String runningJavaVersion,
      @JsonProperty("compiledJavaVersion") String compiledJavaVersion,
      @JsonProperty("classes") List<String> classes) {
    super();
    this.runningJavaVersion = runningJavaVersion;
    this.compiledJavaVersion = compiledJavaVersion;
    this.classes = classes;
  }

  /**
   * Only the compiled version appears, e.g. "Unsupported Java classes found: 99". The running
   * version and the class list do not.
   */
  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Unsupported Java classes found: " + compiledJavaVersion;
  }

  /**
   * The health check value is the compiled version, the same text the fallback message shows.
   */
  @Override
  @JsonIgnore
  public String getCheckValue() {
    return compiledJavaVersion;
  }
}
