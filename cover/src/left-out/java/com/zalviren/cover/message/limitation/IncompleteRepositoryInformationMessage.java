/*
 * Records what is known about a repository class when that knowledge is incomplete. Jackson
 * rebuilds an instance through the annotated constructor by matching each JSON key to a parameter.
 * Every reference field except the repository name is marked @Nullable, and entityIdClass is a
 * plain flag. samples() builds three labelled instances: a partly filled case, a fully filled case
 * and an empty case.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodHandle;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class IncompleteRepositoryInformationMessage extends LimitationMessage
        implements ShouldBeRefactorableRequiresRefinement {
    public final ClassName repositoryClassName;
    @Nullable
    public final ClassName dataClassName;
    @Nullable
    public final ClassName idClassName;
    @Nullable
    public final MethodHandle dataIdGetter;
    @Nullable
    public final MethodHandle saveDataMethod;
    /**
     * Primitive, so unlike the fields above it can never be null; in the samples it is true only
     * in the case where every other detail is filled in.
     */
    public final boolean entityIdClass;

    @JsonCreator public IncompleteRepositoryInformationMessage(
            @JsonProperty("repositoryClassName") ClassName repositoryClassName,
            @JsonProperty("dataClassName") @Nullable ClassName dataClassName,
            @JsonProperty("idClassName") @Nullable ClassName idClassName,
            @JsonProperty("dataIdGetter") @Nullable MethodHandle dataIdGetter,
            @JsonProperty("saveDataMethod") @Nullable MethodHandle saveDataMethod,
            @JsonProperty("entityIdClass") boolean entityIdClass) {
        this.repositoryClassName = repositoryClassName;
        this.dataClassName = dataClassName;
        this.idClassName = idClassName;
        this.dataIdGetter = dataIdGetter;
        this.saveDataMethod = saveDataMethod;
        this.entityIdClass = entityIdClass;
    }

    /**
     * The first sample sets only the id class and save method, the second sets every field, and
     * the third sets only the repository name. Method handle strings take the form
     * owner.method:descriptor with JVM type descriptors, so
     * save:(Lcom/example/MyExample;)Lcom/example/MyExampleId; is a save that takes MyExample and
     * returns MyExampleId.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample(
                "Sample with no data class or id getter",
                new IncompleteRepositoryInformationMessage(
                    ClassName.of("com.example.MyExampleRepository"),
                    null,
                    ClassName.of("com.example.MyExampleId"),
                    null,
                    MethodHandle.of("com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;"),
                    false
                )
            )
            .addSample(
                "Sample with all details",
                new IncompleteRepositoryInformationMessage(
                    ClassName.of("com.example.MyExampleRepository"),
                    ClassName.of("com.example.MyExample"),
                    ClassName.of("com.example.MyExampleId"),
                    MethodHandle.of("com.example.MyExample.getId:()Lcom/example/MyExampleId;"),
                    MethodHandle.of("com.example.MyExampleRepository.save:(Lcom/example/MyExample;)Lcom/example/MyExampleId;"),
                    true
                )
            )
            .addSample(
                "Sample with no details",
                new IncompleteRepositoryInformationMessage(
                    ClassName.of("com.example.MyExampleRepository"),
                    null,
                    null,
                    null,
                    null,
                    false
                )
            )
            .build();
    }
}
