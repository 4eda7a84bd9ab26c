package com.zalviren.fuzztest.scoring;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import javax.annotation.Nullable;

/**
 * A scorer that is passed the amount of scoring associated with an input and
 * can optionally adjust it.
 */
public interface Scorer {
    /**
     * Modify the score passed in, possibly depending on the value of the
     * parameter to a fuzz test.
     *
     * @param type       The type of the parameter in question.
     * @param value      The value of the parameter provided.
     * @param totalValue The value before performing the scoring.
     * @return A possibly modified total value
     */
    int score(TypeFactory type, @Nullable Object value, int totalValue);
}
