package com.zalviren.cover.generation;

/** Different styles of generation can be configured from this enum */
public enum GenerationMode
{
    /**
     * The only mode; the trailing comma lets further constants follow.
     */
    FUZZTEST,
}
