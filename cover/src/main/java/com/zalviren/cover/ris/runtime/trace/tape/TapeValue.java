package com.zalviren.cover.ris.runtime.trace.tape;

/** A value read from a tape record. */
public interface TapeValue {
}
