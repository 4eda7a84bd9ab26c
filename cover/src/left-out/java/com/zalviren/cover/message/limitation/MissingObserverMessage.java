/*
 * Reports fields that have no way to be observed and turns them into a single getter-adding
 * refactoring. The constructor, also used by Jackson for the fields key, stores the given list
 * without copying it. getRefactorings wraps that same list in one AddGetterPrimitive. samples()
 * covers a three-field case and an empty case.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.FieldName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AddGetterPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingObserverMessage extends LimitationMessage {
    /**
     * Each entry pairs an owning class with a field name, so entries from different classes may
     * share a name, as com.example.Class.foo and com.example.Silly.foo do in the samples.
     */
    public final List<FieldName> fields;

    @JsonCreator
    public MissingObserverMessage(
            @JsonProperty("fields") List<FieldName> fields) {
        this.fields = fields;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with named fields",
                        new MissingObserverMessage(
                                Arrays.asList(
                                        FieldName.of(
                                                "com.example.Class",
                                                "foo"
                                        ),
                                        FieldName.of(
                                                "com.example.Class",
                                                "bar"
                                        ),
                                        FieldName.of(
                                                "com.example.Silly",
                                                "foo"
                                        )
                                )
                        )
                )
                .addSample(
                        "Sample with no named fields",
                        new MissingObserverMessage(
                                Collections.emptyList()
                        )
                )
                .build();
    }

    /**
     * Returns a list of exactly one AddGetterPrimitive even when fields is empty, so callers see
     * one refactoring covering every listed field rather than one per field.
     */
    @Override
    public List<RefactoringPrimitive> getRefactorings() {
        // The explicit type witness makes singletonList produce List<RefactoringPrimitive> rather
        // than List<AddGetterPrimitive>, which the declared return type would not accept.
        return Collections.<RefactoringPrimitive>singletonList(
                new AddGetterPrimitive(fields)
        );
    }
}
