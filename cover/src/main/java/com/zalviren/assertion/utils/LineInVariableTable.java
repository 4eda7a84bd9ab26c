package com.zalviren.assertion.utils;

import javassist.bytecode.LineNumberAttribute;
import javassist.bytecode.MethodInfo;

/**
 * This class takes line numbers and index positions from the Local Variable Table atributes
 * of Javassist objects and stores them in a sensible structure.
 */
public class LineInVariableTable {

  public final int lineNumber;
  public final int index;

  /**
   * index is the bytecode offset where the line starts, and lineNumber is its source line.
   */
  private LineInVariableTable(LineNumberAttribute.Pc pc) {
    lineNumber = pc.line;
    index = pc.index;
  }

  private LineInVariableTable(int lineNumber, int index) {
    this.lineNumber = lineNumber;
    this.index = index;
  }

  /**
   * Create a LineInVariableTable at the Pc position the LineNumberTable finds near the
   * position provided.
   *
   * @param methodInfo MethodInfo object from Javassist
   * @param position   The baseline position to fetch a Pc within the LineNumberTable.
   * @return A LineInVariableTable object for the Pc position found near the baseline position.
   */
  public static LineInVariableTable nextAfter(MethodInfo methodInfo, int position) {

    LineNumberAttribute baseLineNumberAttribute = (LineNumberAttribute)
        methodInfo.getCodeAttribute().getAttribute("LineNumberTable");

    // toNearPc treats its argument as a source line number. It picks that line, or the nearest
    // following line that has code, and returns the offset where it begins.
    return new LineInVariableTable(
        baseLineNumberAttribute.toNearPc(position)
    );
  }

  /**
   * Here position is a bytecode offset. The line is the one whose code range contains it.
   */
  public static LineInVariableTable ofPc(MethodInfo methodInfo, int position) {
    return new LineInVariableTable(
        methodInfo.getLineNumber(position),
        position
    );
  }

}
