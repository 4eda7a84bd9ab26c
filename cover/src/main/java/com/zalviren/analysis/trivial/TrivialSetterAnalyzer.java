package com.zalviren.analysis.trivial;

import com.zalviren.cover.commons.lang.Keywords;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Analyzer;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.AnalyzerException;

import org.slf4j.Logger;

public class TrivialSetterAnalyzer {

  private static final Logger log = LoggerFactory.getLogger(TrivialSetterAnalyzer.class);

  /**
   * Determines if the given method is a trivial setter.
   *
   * @param method the method to analyze
   * @param methodClass the class the method is a member of
   *
   * @return true iff the method is a trivial setter
   */
  public static boolean isTrivialSetter(MethodNode method, String methodClass) {
    // private methods and methods with more than one argument are not analysed
    if (((method.access & Opcodes.ACC_PRIVATE) != 0 || Type.getArgumentTypes(method.desc).length > 1)
        || Keywords.isSynthetic(method.name)) {
      return false;
    }

    // The interpreter gathers its verdict while the analyzer runs, so it is only read after
    // analyze returns without an exception.
    SetterInterpreter interpreter = new SetterInterpreter();
    Analyzer<?> analyzer = new Analyzer<>(interpreter);

    try {
      analyzer.analyze(methodClass, method);
    } catch (AnalyzerException e) {
      log.debug("trivial setter analysis failed on {}.{}{}, reason: ", methodClass, method.name,
                method.desc, e);

      // Besides the debug trace, a user-facing message names the class and method so a broken jar
      // can be spotted.
      log.info(LoggerFactory.getMarker(), "{} seems to be invalid; in particular {} could not be analysed. "
               + "This is likely due to a broken jar file. "
               + "Try replacing this class with a valid version.",
               methodClass,
               MethodIdentifier.of(TypeNames.slashesToDots(methodClass),
                                               method.name, method.desc)
                   .toPrettyString(MethodIdentifier.Qualification.UNQUALIFIED));
      // A method whose bytecode cannot be analysed is never reported as a trivial setter.
      return false;
    }
    return interpreter.isTrivialSetter();
  }
}
