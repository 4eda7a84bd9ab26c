/*
 * Environment message with no fields and no refactoring. The no-argument @JsonCreator constructor
 * lets it be read from JSON, and since BaseMessage compares by class, all its instances are equal.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;

public class ReportFileLocationsInMultiModuleProjectMessage extends EnvironmentMessage
    implements NotRefactorable {

  @JsonCreator
  public ReportFileLocationsInMultiModuleProjectMessage() {}

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new ReportFileLocationsInMultiModuleProjectMessage());
  }
}
