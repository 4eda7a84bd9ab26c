/*
 * Limitation message about a repository class for which some details could not be determined: the
 * data class, the id class, the getter that reads an entity's id, and the method that saves data.
 * Only the repository class is required, and each of the other four is nullable. The fallback text
 * names only the repository, so the four detail fields reach only consumers that read them
 * directly. samples() shows a partial case, a complete case and a case with only the repository.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class IncompleteRepositoryInformationMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {
  public final ClassName repositoryClassName;
  @Nullable public final ClassName dataClassName;
  @Nullable public final ClassName idClassName;
  @Nullable public final MethodIdentifier dataIdGetter;
  @Nullable public final MethodIdentifier saveDataMethod;

  /**
   * Each parameter is bound to the JSON property with the same name as its field. Any of the last
   * four may be absent from the JSON and then stays null.
   */
  @JsonCreator
  public IncompleteRepositoryInformationMessage(
    @JsonProperty("repositoryClassName") ClassName repositoryClassName,
    @Nullable @JsonProperty("dataClassName") ClassName dataClassName,
    @Nullable @JsonProperty("idClassName") ClassName idClassName,
    @Nullable @JsonProperty("dataIdGetter") MethodIdentifier dataIdGetter,
    @Nullable @JsonProperty("saveDataMethod") MethodIdentifier saveDataMethod) {
    this.repositoryClassName = repositoryClassName;
    this.dataClassName = dataClassName;
    this.idClassName = idClassName;
    this.dataIdGetter = dataIdGetter;
    this.saveDataMethod = saveDataMethod;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Incomplete information about repository: " + this.repositoryClassName;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
      .addSample(
        "Sample with no data class or id getter",
        new IncompleteRepositoryInformationMessage(
          ClassName.ofString("com.example.MyExampleRepository"),
          null,
          ClassName.ofString("com.example.MyExampleId"),
          null,
          MethodIdentifier.parse(
            "com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")))
      .addSample(
        "Sample with all details",
        new IncompleteRepositoryInformationMessage(
          ClassName.ofString("com.example.MyExampleRepository"),
          ClassName.ofString("com.example.MyExample"),
          ClassName.ofString("com.example.MyExampleId"),
          MethodIdentifier.parse("com.example.MyExample.getId:()Lcom/example/MyExampleId;"),
          MethodIdentifier.parse(
            "com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;")))
      .addSample(
        "Sample with no details",
        new IncompleteRepositoryInformationMessage(
          ClassName.ofString("com.example.MyExampleRepository"), null, null, null, null))
      .build();
  }
}
