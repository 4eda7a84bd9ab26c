/*
 * Holds an int length and prints it beside a fixed zero, as '[len=0, true-len=N]'.
 */
package com.zalviren.shaded.cover.ris.runtime.shadow;

public final class LengthShadow {
	public final int trueLength;

	public LengthShadow(int trueLength) {
		this.trueLength = trueLength;
	}

	@Override
	public final String toString() {
		return "[len=0, true-len=" + trueLength + "]";
	}
}
