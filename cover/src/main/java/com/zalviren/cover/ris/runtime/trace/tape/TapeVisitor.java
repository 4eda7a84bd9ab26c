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
   * @param id the ID of the record
   * @param thread the ID of the thread that generated the record
   * @param time the time stored in the record
   * @param kind the record kind
   * @param flags the record flags
   * @param target value stored as the target record
   * @param trgThis the 'this' reference, if any
   * @param args the recorded arguments
   */
  void visitRecord(
      int id,
      long thread,
      long time,
      int kind,
      int flags,
      TapeValue target,
      @Nullable ReferenceRecord trgThis,
      TapeValue[] args);

  /**
   * Marks the visit of a record holding a single value.
   *
   * @param id the ID of the record
   * @param thread the ID of the thread that generated the record
   * @param kind the record kind
   * @param value the value stored in the record
   */
  void visitSimpleRecord(
      int id, long thread, long time, int kind, @Nullable ReferenceRecord trgThis, TapeValue value);

  /**
   * Called before each record with its byte offset and zero-based index. It is called once more
   * after the last record with the end offset and the record count, just before endTape.
   * visitSimpleRecord also receives the record time and the optional 'this' reference.
   */
  void beginRecord(long position, int index);
}
