package com.zalviren.fuzztest.provider;

import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A Provider that builds paired hints.
 */
public final class PairedStepProvider implements TypeProvider {
    /**
     * The rank given to the generated hints.
     */
    private final int offset;

    /**
     * Creates a new PairedStepProvider.
     *
     * @param offset not used; the rank is always 0.
     */
    public PairedStepProvider(int offset) {
        // The argument is ignored, so paired hints get ranks 0 and -1 and any other type gets rank
        // 0.
        this.offset = 0;
    }

    /**
     * Splits the paired type into two hints, the second one ranked lower; any other type is
     * hinted as it is.
     */
    @Override
    public final List<TypeHint>
    provide(TypeModel type, Object context) {
        // Each call returns a new list holding one or two hints.
        List<TypeHint> matchers = new ArrayList<>();
        if (type.equals(ModelAttributeNames.PAIRED)) {
            matchers.add(new TypeHint(ModelAttributeNames.PAIR_FIRST,
                                  offset, this));
            // offset - 1 ranks the second half just below the first, -1 against 0.
            matchers.add(new TypeHint(ModelAttributeNames.PAIR_SECOND,
                                  offset - 1, this));
        } else {
            matchers.add(new TypeHint(type, offset, this));
        }
        return matchers;
    }
}
