/*
 * Stands in for an object by its identity hash alone, printed as 'x' plus hex digits.
 */
package com.zalviren.shaded.cover.ris.runtime.shadow;

public final class IdentityShadow {
	public final int identityHash;

	public IdentityShadow(Object o) {
		this.identityHash = System.identityHashCode(o);
	}

	@Override
	public final String toString() {
		return "x" + Integer.toHexString(identityHash);
	}
}
