/*
 * Walks Invocation objects from a given first one along nextSibling links until null. remove does
 * nothing, and next past the end throws NullPointerException.
 */
package com.zalviren.cover.ris.runtime.shadow;

import java.util.Iterator;
import java.util.function.Consumer;

import javax.annotation.Nullable;

final class ForwardIterator implements Iterator {
    @Nullable
    private Invocation current;

    public ForwardIterator(@Nullable Invocation first) {
        this.current = first;
    }

    @Override
    public final boolean hasNext() {
        return this.current != null;
    }

    private Invocation advance() {
        Invocation next = this.current;
        // current must be non-null here; hasNext guards every call made from forEachRemaining.
        this.current = current.nextSibling;
        return next;
    }

    @Override
    public final void remove() {
    }

    @Override
    public final void forEachRemaining(Consumer action) {
        while (this.hasNext()) {
            action.accept(this.advance());
        }
    }

    @Override
    public final Object next() {
        return this.advance();
    }
}
