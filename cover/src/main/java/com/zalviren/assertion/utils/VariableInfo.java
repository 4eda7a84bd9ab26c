package com.zalviren.assertion.utils;

import com.zalviren.assertion.AnalysisException;
import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.bytecode.LineNumberAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;

import org.slf4j.Logger;

/**
 * This class holds information about individual elements from the LocalVariable table of Javassist.
 */
public class VariableInfo {
  private static final Logger logger = LoggerFactory.getLogger(VariableInfo.class);

  public String name;
  public String signature;
  /**
   * index is the local variable slot. Variables in disjoint scopes can share a slot, so several
   * entries may have the same index.
   */
  public int index;
  public LineInVariableTable startLine;
  // Pc position after which the variable is out of scope; null if its scope
  // reaches the last line of the method.
  public Integer lastPositionInScope = null;

  /**
   * Takes a MethodInfo object and returns the local variables of the method.
   * If the LocalVariableTable doesn't exist (because no debug info has been compiled
   * into the classfiles), a warning is sent to the logger and a null is
   * returned instead of an empty array.
   *
   * @param methodInfo MethodInfo object from Javassist
   * @return An array of VariableInfo instances containing details about the variables within the
   * method, or null if there is not sufficient debugging info loaded.
   */
  public static VariableInfo[] localVariables(MethodInfo methodInfo) {
    LocalVariableAttribute localVariableTableAttribute = (LocalVariableAttribute)
        methodInfo.getCodeAttribute().getAttribute("LocalVariableTable");
    if (null == localVariableTableAttribute) {
      logger.warn(
          "No local variable attribute for method "
              + methodInfo.getName()
      );
      logger.warn(
          "The class may not have been compiled with debugging information"
      );
      return null;
    }

    LineNumberAttribute lineNumberAttribute =
        (LineNumberAttribute) methodInfo.getCodeAttribute().getAttribute(
            "LineNumberTable");
    // The line of the last table entry is taken as the method's final line.
    int finalLineNumber =
        lineNumberAttribute.lineNumber(lineNumberAttribute.tableLength() - 1);

    VariableInfo[] infoList =
        new VariableInfo[localVariableTableAttribute.tableLength()];

    for (int i = 0; i < infoList.length; i++) {
      infoList[i] = new VariableInfo();
      infoList[i].index = localVariableTableAttribute.index(i);
      infoList[i].name = localVariableTableAttribute.variableName(i);
      infoList[i].signature = localVariableTableAttribute.signature(i);
      // startLine.index holds the variable's start offset, which lastDefinedAtPosition compares
      // against.
      infoList[i].startLine = LineInVariableTable.ofPc(
          methodInfo, localVariableTableAttribute.startPc(i));
      // endPc is the first offset past the scope. For example, startPc 4 and length 10 give 14.
      int endPc = localVariableTableAttribute.startPc(i) +
          localVariableTableAttribute.codeLength(i);
      int lastLine = methodInfo.getLineNumber(endPc);
      // A scope ending on the final line keeps lastPositionInScope null, meaning the variable
      // stays in scope to the end of the method.
      if (lastLine != finalLineNumber) {
        infoList[i].lastPositionInScope = endPc - 1;
      }
    }

    return infoList;
  }

  /**
   * Find the MethodInfo object from javassist for the method indicated by a class name and method
   * name.
   *
   * @param declarationClassName Class name, of the form "com.example.classname"
   * @param typeName             Name of the declared method
   * @param transientClassLoader TransientClassLoader holding the class to inspect
   * @return MethodInfo object pertaining to the method
   */
  public static MethodInfo methodInfo(
      String declarationClassName, String typeName, TransientClassLoader transientClassLoader
  ) throws AnalysisException {
    // The pool is built fresh on every call, so nothing is cached between lookups. Appending the
    // loader path lets classes found only in the transient loader be resolved after the system
    // path.
    ClassPool localPool = new ClassPool(true);
    localPool.appendClassPath(new LoaderClassPath(transientClassLoader));
    CtClass methodClass;
    try {
      methodClass = localPool.getCtClass(declarationClassName);
    } catch (NotFoundException e) {
      throw new AnalysisException(
          String.format(
              "Class %s does not seem to be loaded",
              declarationClassName
          ), e
      );
    }
    CtMethod testMethod;
    try {
      // Overloads are not told apart: with several methods of this name, one of them is returned.
      testMethod = methodClass.getDeclaredMethod(typeName);
    } catch (NotFoundException e) {
      throw new AnalysisException(
          String.format("Could not find method %s of class %s",
              typeName, methodClass.getName()
          ), e
      );
    }
    return testMethod.getMethodInfo();
  }

  /**
   * Using the index field of LineInVariableTable, this will show the most recent iteration of each
   * index that should be "active" at the position denoted by the 'index' field.
   *
   * @param methodInfo MethodInfo object from Javassist
   * @param position   LineInfoVariableTable Location that indicates that we don't want definitions
   *                   made after the indicated position.
   * @return An list of VariableInfo elements that represent the active variables at the provided
   * position.
   */
  public static List<VariableInfo> localVariables(
      MethodInfo methodInfo, LineInVariableTable position) {
    // This needs a LocalVariableTable. Without one the array is null and streaming it throws.
    VariableInfo[] allLocalVariables = localVariables(methodInfo);
    Set<Integer> validIndexes = Arrays.stream(allLocalVariables)
        .map(
            info -> info.index
        ).collect(
            Collectors.toSet()
        );
    // For each distinct slot, this keeps the entry that started latest at or before
    // position.index. Entries whose scope has already ended are not removed here;
    // lastPositionInScopeIsAfter can check that.
    return validIndexes.stream()
        .map(
            indexToCheck -> lastDefinedAtPosition(
                Arrays.stream(allLocalVariables),
                position.index,
                indexToCheck
            )
        )
        .filter(
            Optional::isPresent
        )
        .map(
            Optional::get
        )
        .collect(
            Collectors.toList()
        );
  }

  /**
   * Using a stream of VariableInfo objects, extract the latest-started valid VariableInfo object
   * for a particular index.
   *
   * @param variableStream stream of VariableInfo objects pertaining to a method,
   *                       retrievable using localVariables
   * @param localPosition  Pc position that we want the most recent variable before
   * @param variableIndex  index value of the variable we want
   * @return Optional of a VariableInfo element, or empty if none were found.
   */
  public static Optional<VariableInfo> lastDefinedAtPosition(
      Stream<VariableInfo> variableStream,
      int localPosition,
      int variableIndex
  ) {
    return variableStream.filter(
        candidateVariable -> {
          // An entry starting exactly at localPosition counts as defined there.
          if ((candidateVariable.index != variableIndex)
              || (candidateVariable.startLine.index > localPosition)) {
            return false;
          }
          return true;
        }
    ).reduce(
        (a, b) -> {
          // On equal starts the later entry wins. For example, with slot 2 entries starting at 5
          // and 20, position 15 selects the entry at 5 and position 25 selects the one at 20.
          if (a.startLine.index > b.startLine.index) {
            return a;
          } else {
            return b;
          }
        }
    );
  }

  /**
   * Null means in scope to the method's end. The comparison is inclusive, so lastPositionInScope
   * 14 with index 14 gives true.
   */
  public boolean lastPositionInScopeIsAfter(int index) {
    if (null == this.lastPositionInScope) {
      return true;
    }
    if (this.lastPositionInScope >= index) {
      return true;
    }
    return false;
  }
}
