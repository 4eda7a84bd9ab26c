package com.zalviren.shaded.cover.ris.runtime.shadow;

import java.util.Iterator;

/**
 * Iterates the invocations that returned a shadow along {@link Invocation#nextReturn}, newest
 * first.
 */
final class ReturningIterator implements Iterator<Invocation> {
	private Invocation current;

	ReturningIterator(Invocation head) {
		this.current = head;
	}

	@Override
	public final boolean hasNext() {
		return current != null;
	}

	@Override
	public final Invocation next() {
		final Invocation next = current;
		current = current.nextReturn;
		return next;
	}
}
