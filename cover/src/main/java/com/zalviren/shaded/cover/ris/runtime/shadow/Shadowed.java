/*
 * Default hooks give each implementer a new IdentityShadow per call and the shared Shadow.DUMMY.
 */
package com.zalviren.shaded.cover.ris.runtime.shadow;

public interface Shadowed {
	public default Object $__getUseShadow() {
		return new IdentityShadow(this);
	}

	public default Shadow $__getStorageShadow() {
		return Shadow.DUMMY;
	}
}
