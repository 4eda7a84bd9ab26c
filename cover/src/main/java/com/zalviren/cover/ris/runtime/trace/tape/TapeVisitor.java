package com.zalviren.cover.ris.runtime.trace.tape;

import javax.annotation.Nullable;

/**
 * Visitor over the contents of a tape file.
 *
 * <p>A walk of a tape file starts with a call to `beginTape`. Then, each record is visited in
 * sequence. Finally, `endTape` is called at the end of the walk.
 */
public interface TapeVisitor {
  /** Marks the beginning of a tape. */
  void beginTape(long size);

  /** Marks the end of a tape. */
  void endTape();

  /**
   * Marks the visit of a regular (act or arrange) record.
   *
   * @param threadId the ID of the thread that generated the record
   * @param clock the clock of the invocation in its thread
   * @param callerClock the clock of the calling invocation
   * @param memberId the ID of the invoked member
   * @param flags the record flags
   * @param target value stored as the target record
   * @param trgThis the 'this' reference, if any
   * @param args the recorded arguments
   */
  void visitRecord(
      int threadId,
      long clock,
      long callerClock,
      int memberId,
      int flags,
      TapeValue target,
      @Nullable ReferenceRecord trgThis,
      TapeValue[] args);

  /**
   * Marks the visit of a record holding a single value.
   *
   * @param threadId the ID of the thread that generated the record
   * @param clock the clock of the field write in its thread
   * @param memberId the ID of the written field
   * @param value the value stored in the record
   */
  void visitSimpleRecord(
      int threadId, long clock, long callerClock, int memberId, @Nullable ReferenceRecord trgThis,
      TapeValue value);

  /**
   * Called before each record with its byte offset and zero-based index. It is called once more
   * after the last record with the end offset and the record count, just before endTape.
   * visitSimpleRecord also receives the caller clock and the optional 'this' reference.
   */
  void beginRecord(long position, int index);
}
