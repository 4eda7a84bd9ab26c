package com.zalviren.fuzztest.scoring;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import javax.annotation.Nullable;

/**
 * A scorer that applies no penalty and returns the total value as-is.
 */
public final class NoPenaltyScorer implements Scorer {
    @Override
    public final int score(TypeFactory type, @Nullable Object value, int totalValue) {
        // Every input keeps its full score, whatever its type or value.
        return totalValue;
    }
}
