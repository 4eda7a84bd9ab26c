/*
 * Keeps two singly linked, newest-first lists of Invocation records for one object: calls made on
 * it, threaded through Invocation.next, and calls that returned it, threaded through
 * Invocation.nextReturn. Each list stops growing at 256 entries, so later records are skipped
 * silently and the first 256 stay, until chop or chopReturn empties that list. The object is known
 * only by its identity hash, which need not be unique across objects. The iterables read the
 * current head each time iterator() is called, and toString dumps both lists with their counts.
 */
package com.zalviren.shaded.cover.ris.runtime.shadow;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

import java.util.Iterator;

/**
 * Records the invocations on an object and the invocations that returned it,
 * up to a fixed number of each.
 */
public final class Shadow {
	/**
	 * One shared instance, returned by the Shadowed default, whose oid is the identity hash of
	 * Shadow.class.
	 */
	public static final Shadow DUMMY = new Shadow(Shadow.class);
	private static final int MAX_INVOCATIONS = 256;
	public final int oid;
	private Invocation invocationsHead;
	private int invocationsSize;
	private Invocation returnThisHead; // Invocations that returned this object
	private int returnThisSize;

	public Shadow(Object o) {
		oid = System.identityHashCode(o);
	}

	/**
	 * Prepending is constant time and overwrites inv.next; once 256 are stored, later records are
	 * dropped without notice.
	 */
	public final void add(Invocation inv) {
		if (invocationsSize >= MAX_INVOCATIONS) {
			return;
		}
		inv.next = invocationsHead;
		invocationsHead = inv;
		invocationsSize++;
	}

	public final void addReturn(Invocation inv) {
		if (returnThisSize >= MAX_INVOCATIONS) {
			return;
		}
		inv.nextReturn = returnThisHead;
		returnThisHead = inv;
		returnThisSize++;
	}

	/**
	 * Drops the recorded invocations.
	 */
	public final void chop() {
		// Only the head and count reset, so the cap applies afresh; the dropped records keep their
		// own next links.
		invocationsHead = null;
		invocationsSize = 0;
	}

	/**
	 * Drops the recorded returning invocations.
	 */
	public final void chopReturn() {
		returnThisHead = null;
		returnThisSize = 0;
	}

	public final Iterable<Invocation> invocations() {
		return new Iterable<Invocation>() {
			@Override
			public Iterator<Invocation> iterator() {
				// Starts from the head as it stands when iteration begins, so a record added after
				// that is not seen by that loop.
				return new InvocationIterator(invocationsHead);
			}
		};
	}

	public final Iterable<Invocation> invocationsReturning() {
		return new Iterable<Invocation>() {
			@Override
			public Iterator<Invocation> iterator() {
				return new ReturningIterator(returnThisHead);
			}
		};
	}

	public final int size() {
		return invocationsSize;
	}

	public final int sizeReturning() {
		return returnThisSize;
	}

	@Override
	public final String toString() {
		final TextBuilder b = new TextBuilder(1024);
		b.append("== begin shadow ==");
		// The same 'x' plus hex form that RuntimeUtil.formatValue uses for a Shadow, so dumps and
		// trace lines match.
		b.append("\nOID: x"); b.append(Integer.toHexString(oid));
		b.append("\nInstance methods: "); b.append(size());
		for (Invocation i : invocations()) {
			b.append("\n  "); b.append(i);
		}
		b.append("\nInvocations returning: "); b.append(sizeReturning());
		for (Invocation i : invocationsReturning()) {
			b.append("\n  "); b.append(i);
		}
		b.append("\n== end shadow ==");
		return b.toString();
	}

}
