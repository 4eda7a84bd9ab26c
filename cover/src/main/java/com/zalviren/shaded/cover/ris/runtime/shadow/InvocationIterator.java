package com.zalviren.shaded.cover.ris.runtime.shadow;

import java.util.Iterator;

/**
 * Iterates a shadow's invocations from the given head along {@link Invocation#next}, newest
 * first.
 */
final class InvocationIterator implements Iterator<Invocation> {
	private Invocation current;

	InvocationIterator(Invocation head) {
		this.current = head;
	}

	@Override
	public final boolean hasNext() {
		return current != null;
	}

	@Override
	public final Invocation next() {
		final Invocation next = current;
		current = current.next;
		return next;
	}
}
