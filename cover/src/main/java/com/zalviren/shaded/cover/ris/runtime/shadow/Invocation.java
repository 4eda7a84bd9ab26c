/*
 * Packs a recorded call's thread id, logical clock and six status bits into one long, and links
 * each record to its caller and into the two newest-first lists a Shadow keeps. A record is
 * created first, and its outcome is marked later with setReturn, setReturnVoid or setException;
 * the one-argument constructor starts it already complete. The selection bits (act, arrange,
 * caller) are set and cleared apart from the outcome bits. toString prints one trace line, using
 * the receiver shadow to find the record's position among that receiver's recorded invocations.
 */
package com.zalviren.shaded.cover.ris.runtime.shadow;

import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.MemberState;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

/**
 * A recorded invocation or field write. The thread id, the clock and the
 * status flags are packed into a single long.
 */
public final class Invocation {
	/**
	 * Bits 0-35 hold the clock, bits 36-57 the thread id and bits 58-63 the six flags, so the
	 * three masks never overlap.
	 */
	private static final long MASK_CLOCK =       0x0000000fffffffffL;
	private static final long MASK_TID =         0x03fffff000000000L;
	private static final long MASK_FLAGS =       0xfc00000000000000L;

	private static final long FLAG_THROWS =      0x0400000000000000L;
	private static final long FLAG_COMPLETE =    0x0800000000000000L;
	private static final long FLAG_WRITTEN =     0x1000000000000000L;
	private static final long FLAG_ACT =         0x2000000000000000L;
	private static final long FLAG_ARRANGE =     0x4000000000000000L;
	private static final long FLAG_CALLER =      0x8000000000000000L;

	private static final Object[] EMPTY_ARGUMENTS = new Object[0];

	private long flags;

	/**
	 * The member that was invoked or written.
	 */
	public final MemberState member;
	/**
	 * Receiver's storage shadow; may be null, in which case toString pads the receiver column, but
	 * index() requires it.
	 */
	public final Shadow this_;
	private final Object[] arguments;
	/**
	 * Enclosing invocation; toString walks this chain to print the call depth.
	 */
	public Invocation caller;
	/**
	 * Link in the receiver Shadow's invocation list, set by Shadow.add.
	 */
	public Invocation next;
	/**
	 * Link in the returned object's Shadow list, set by Shadow.addReturn; it is kept apart from
	 * next so one record can sit in both lists at once.
	 */
	public Invocation nextReturn;
	/**
	 * Holds the return value, or the thrown exception when FLAG_THROWS is set.
	 */
	private Object ret;

	/**
	 * Starts incomplete; a null args array is stored as null and read back as empty by
	 * getArguments.
	 */
	public Invocation(MemberState member, long clock, Invocation caller, Shadow thisShadow, Object... args) {
		long
			tid = Thread.currentThread().getId();
		// An id of 2^22 or more would spill into the flag bits, and with assertions off nothing
		// checks it.
		assert tid < (1<<22) : "The thread id must be 22 bits wide at most";
		assert clock <= MASK_CLOCK : "The clock number must be 36 bits wide at most";
		// For tid 5 and clock 100, flags becomes (5 << 36) | 100, so getTid() gives 5 and
		// getClock() gives 100.
		flags = (tid << 36) | clock;
		this.member = member;
		this.this_ = thisShadow;
		this.arguments = args;
		this.caller = caller;
	}

	/**
	 * Overload resolution picks this constructor when a single argument of non-array static type
	 * is passed, and such a record starts complete.
	 */
	public Invocation(MemberState member, long clock, Invocation caller, Shadow thisShadow, Object arg) {
		long
			tid = Thread.currentThread().getId();
		assert tid < (1<<22) : "The thread id must be 22 bits wide at most";
		assert clock <= MASK_CLOCK : "The clock number must be 36 bits wide at most";
		flags = FLAG_COMPLETE | (tid << 36) | clock;
		this.member = member;
		this.this_ = thisShadow;
		this.arguments = new Object[]{ arg };
		this.caller = caller;
	}

	public final void setReturn(Object ret) {
		this.ret = ret;
		flags |= FLAG_COMPLETE;
	}

	public final void setReturnVoid() {
		flags |= FLAG_COMPLETE;
	}

	public final void setException(Object exception) {
		this.ret = exception; // Non-null return object is thrown exception
		flags |= FLAG_COMPLETE | FLAG_THROWS;
	}

	public final void setWritten() {
		flags |= FLAG_WRITTEN;
	}

	public final void setAct() {
		flags |= FLAG_ACT;
	}

	public final void setArrange() {
		flags |= FLAG_ARRANGE;
	}

	public final void setCaller() {
		flags |= FLAG_CALLER;
	}

	/**
	 * Clears only the three selection bits; the complete, throws and written bits stay.
	 */
	public final void unselect() {
		flags &= ~(FLAG_ACT | FLAG_ARRANGE | FLAG_CALLER);
	}

	/**
	 * Never returns null, so callers can loop without a check; it hands back the stored array
	 * itself.
	 */
	public final Object[] getArguments() {
		if (arguments == null) {
			return EMPTY_ARGUMENTS;
		}
		return arguments;
	}

	public final Object getReturn() {
		return ret;
	}

	public final long getClock() {
		return flags & MASK_CLOCK;
	}

	public final int getTid() {
		// The mask excludes the sign bit, so the signed shift cannot bring in ones.
		return (int)((flags & MASK_TID) >> 36);
	}

	public final boolean isThrows() {
		return (flags & FLAG_THROWS) != 0;
	}

	public final boolean isComplete() {
		return (flags & FLAG_COMPLETE) != 0;
	}

	public final boolean isWritten() {
		return (flags & FLAG_WRITTEN) != 0;
	}

	public final boolean isAct() {
		return (flags & FLAG_ACT) != 0;
	}

	public final boolean isArrange() {
		return (flags & FLAG_ARRANGE) != 0;
	}

	public final boolean isCaller() {
		return (flags & FLAG_CALLER) != 0;
	}

	public final boolean isSelected() {
		return (flags & (FLAG_ACT | FLAG_ARRANGE | FLAG_CALLER)) != 0;
	}

	/**
	 * Position of this invocation among the invocations recorded on its
	 * receiver shadow, or -1 if it is not among them.
	 */
	public final int index() {
		assert this_ != null : "Expected non-null this_";
		int
			afterCount = 0, // Invocations iterated after this one
			position = 0; // Position of this invocation in iteration order, from 1
		boolean
			found = false; // Whether this invocation was found
		// Walks the whole list even after a match; since afterCount restarts at the match, it ends
		// as the number of records older than this one.
		for (Invocation candidate : this_.invocations()) {
			afterCount++;
			if (candidate == this) {
				position = afterCount;
				afterCount = 0;
				found = true;
			}
		}
		// This works out to size() - position. The list is newest-first, so the oldest recorded
		// invocation gets 0. For example, with A, B, C added, A has position 3 and index 0.
		final int unreached = this_.size() - position - afterCount; // Recorded but not reached by iteration
		final int index = afterCount + unreached;
		// A record that Shadow.add skipped because of its cap is never found and gets -1.
		if (found) {
			return index;
		}
		return -1;
	}

	@Override
	public final String toString() {
		final TextBuilder b = new TextBuilder();
		// Gives lines like 't3/42 x1f/0 c----- 2 7 = x1f.size()' for a completed call at depth 2
		// that returned 7.
		b.append('t'); b.append(getTid());
		b.append('/'); b.append(getClock());
		b.append(' ');
		if (this_ == null) {
			// Twelve spaces fill the receiver column when there is no receiver.
			b.append("            ");
		} else {
			b.append(RuntimeUtil.formatValue(this_));
			b.append('/');
			b.append(index());
			b.append(' ');
		}
		// Flag letters come in a fixed order, each position printing '-' when its bit is clear.
		b.append(isComplete() ? 'c' : '-');
		b.append(isThrows() ? 't' : '-');
		b.append(isWritten() ? 'w' : '-');
		b.append(isAct() ? 'A' : '-');
		b.append(isArrange() ? 'a' : '-');
		b.append(isCaller() ? 'k' : '-');
		b.append(' ');
		// Depth starts at 1 for this record and grows by one per caller link.
		int c = 1;
		Invocation r = caller;
		while (r != null) {
			++c;
			r = r.caller;
		}
		b.append(c);

		b.append(' ');
		// A return value is shown only for executables that finished normally; a thrown exception
		// is printed after the argument list instead.
		if (member.info.kind.isExecutable()
		  && isComplete()
		  && !isThrows()) {
			b.append(RuntimeUtil.formatValue(ret));
			b.append(" = ");
		}
		// Static members and constructors print the class name instead of a receiver.
		if (!member.info.isStatic && member.info.kind != MethodKind.CTOR) {
			b.append(RuntimeUtil.formatValue(this_));
		} else {
			b.append(member.info.className);
		}
		b.append('.');
		b.append(member.info.methodName);
		// Field records hold the written value as their single argument, printed after ' = ' with
		// no parentheses.
		if (member.info.kind.isField()) {
			b.append(" = ");
			assert arguments != null : "Expected non-null arguments";
			assert arguments.length == 1 : String.format("Expected 1 argument but got %d", arguments.length);
			b.append(RuntimeUtil.formatArguments(arguments[0]));
		} else {
			b.append('(');
			if (arguments != null) {
				b.append(RuntimeUtil.formatArguments(arguments));
			}
			b.append(')');
			if (isComplete() && isThrows()) {
				b.append(" throw ");
				b.append(RuntimeUtil.formatValue(ret));
			}
		}
		return b.toString();
	}

}
