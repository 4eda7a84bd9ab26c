/*
 * Builds a rendering tree from the internal node graph of a compiled java.util.regex.Pattern,
 * reading private fields through reflection. toRegexString reads the pattern's root field, and
 * wrap turns each reflected node into a subclass chosen by createNode, using the shared nodeCache
 * so that a node reached again is not wrapped again. Subclasses read their own fields and call
 * readNext, which wraps the successor the same way, so the whole chain is built eagerly from the
 * root. render then walks the wrappers and appends characters to one StringBuilder.
 */
package com.zalviren.fuzztest.pattern;

import com.zalviren.cover.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Reflective model of the node graph of a compiled java.util.regex.Pattern,
 * rendered into an example input for the pattern.
 */
public abstract class PatternNode {

  protected static final Logger logger = LoggerFactory.getLogger(PatternNode.class);

  static String reflectionErrorMessage =
      "Issue while reflectively accessing the java.util.regex.Pattern"
          + " class, possibly caused by a mismatch in JDK/JRE versions.";

  PatternNode next;

  /**
   * A class missing from the running JDK becomes an empty Optional and then a null field below,
   * instead of failing class initialization.
   */
  private static Optional<Class<?>> loadClass(String className) {
    try {
      return Optional.of(Class.forName(className));
    } catch (ClassNotFoundException e) {
      return Optional.empty();
    }
  }

  // Non-public node classes of java.util.regex.Pattern, resolved by name.
  private static Class<?> nodeClass = loadClass("java.util.regex.Pattern$Node").orElse(null);
  static Class<?> curlyClass = loadClass("java.util.regex.Pattern$Curly").orElse(null);
  static Class<?> groupCurlyClass = loadClass("java.util.regex.Pattern$GroupCurly").orElse(null);
  static Class<?> singleClass = loadClass("java.util.regex.Pattern$Single").orElse(null);
  private static Class<?> startClass = loadClass("java.util.regex.Pattern$Start").orElse(null);
  private static Class<?> lastNodeClass =
      loadClass("java.util.regex.Pattern$LastNode").orElse(null);
  static Class<?> anonymousNodeClass = loadClass("java.util.regex.Pattern$1").orElse(null);
  private static Class<?> dotClass = loadClass("java.util.regex.Pattern$Dot").orElse(null);
  static Class<?> sliceNodeClass = loadClass("java.util.regex.Pattern$SliceNode").orElse(null);
  static Class<?> bnmClass = loadClass("java.util.regex.Pattern$BnM").orElse(null);
  private static Class<?> beginClass = loadClass("java.util.regex.Pattern$Begin").orElse(null);
  static Class<?> branchClass = loadClass("java.util.regex.Pattern$Branch").orElse(null);
  static Class<?> charPropertyClass =
      loadClass("java.util.regex.Pattern$CharProperty").orElse(null);
  static Class<?> charPropertyGreedyClass =
      loadClass("java.util.regex.Pattern$CharPropertyGreedy").orElse(null);
  static Class<?> loopClass = loadClass("java.util.regex.Pattern$Loop").orElse(null);
  static Class<?> prologClass = loadClass("java.util.regex.Pattern$Prolog").orElse(null);
  static Class<?> charPredicateClass =
      loadClass("java.util.regex.Pattern$CharPredicate").orElse(null);

  /**
   * Null-tolerant check: a class that failed to load never matches.
   */
  private static boolean isInstanceOf(Class clazz, Object instance) {
    if (clazz != null) {
      if (clazz.isInstance(instance)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the private root field of Pattern; on failure it prints the stack trace and returns
   * null, which toRegexString passes on as its result.
   */
  private static PatternNode readRoot(Pattern input) {
    try {
      final Field f = Pattern.class.getDeclaredField("root");
      f.setAccessible(true);
      Object rootNode = f.get(input);
      return wrap(rootNode);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Static, so its entries are shared by every call of toRegexString, keyed by the reflected node
   * object.
   */
  static Map<Object, PatternNode> nodeCache = new LinkedHashMap<>();

  /**
   * Returns the cached wrapper when one exists; otherwise it builds the wrapper and caches it. A
   * null node yields null.
   */
  protected static PatternNode wrap(Object rootNode) {
    PatternNode cachedNode = nodeCache.get(rootNode);
    if (cachedNode != null) {
      return cachedNode;
    }
    PatternNode xNode = createNode(rootNode);
    nodeCache.put(rootNode, xNode);
    return xNode;
  }

  /**
   * Picks the wrapper type by testing against the loaded node classes in a fixed order, and the
   * first match wins, so a class that extends another listed one must be tested before it.
   * Anything unmatched falls through to Wildcard.createNode.
   */
  private static PatternNode createNode(Object rootNode) {
    if (rootNode == null) {
      return null;
    }
    if (curlyClass.isInstance(rootNode)) {
      return CurlyNode.createNode(rootNode);
    }
    if (groupCurlyClass.isInstance(rootNode)) {
      return CurlyNode.ofGroupCurly(rootNode);
    }
    if (loopClass.isInstance(rootNode)) {
      return LoopNode.createNode(rootNode);
    }
    // A prolog node is handed to Loop.createNode, not to LoopNode.
    if (prologClass.isInstance(rootNode)) {
      return Loop.createNode(rootNode);
    }

    if (isInstanceOf(singleClass, rootNode)) {
      return CharLiteral.createNode(rootNode);
    }
    // Start and Begin nodes, like any unmatched node at the end, go to Wildcard.createNode.
    if (isInstanceOf(startClass, rootNode)) {
      return Wildcard.createNode(rootNode);
    }
    if (isInstanceOf(beginClass, rootNode)) {
      return Wildcard.createNode(rootNode);
    }
    if (isInstanceOf(lastNodeClass, rootNode)) {
      return EndNode.createNode(rootNode);
    }

    if (isInstanceOf(anonymousNodeClass, rootNode)) {
      return Range.createNode(rootNode);
    }

    if (isInstanceOf(dotClass, rootNode)) {
      return DotNode.createNode(rootNode);
    }

    if (isInstanceOf(sliceNodeClass, rootNode)) {
      return Slice.createNode(rootNode);
    }

    // BnM nodes are built through Slice.createFromOther rather than Slice.createNode.
    if (isInstanceOf(bnmClass, rootNode)) {
      return Slice.createFromOther(rootNode);
    }

    if (isInstanceOf(branchClass, rootNode)) {
      return BranchNode.createNode(rootNode);
    }

    if (isInstanceOf(charPropertyClass, rootNode)) {
      return CharPropertyNode.createNode(rootNode);
    }
    if (isInstanceOf(charPropertyGreedyClass, rootNode)) {
      return CharPropertyNode.ofGreedy(rootNode);
    }
    return Wildcard.createNode(rootNode);
  }

  /**
   * Reads the next field declared on the base Node class, so it works for every node subclass. A
   * null successor ends the chain with null, and a reflection failure logs a warning and also
   * returns null.
   */
  static PatternNode readNext(Object rootNode) {
    try {
      final Field f = nodeClass.getDeclaredField("next");
      f.setAccessible(true);
      Object nextNode = f.get(rootNode);

      if (nextNode == null) {
        return null;
      }
      return wrap(nextNode);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      logger.warn(reflectionErrorMessage + " " + e);
    }
    return null;
  }

  /**
   * Implementations append their own text to the shared builder and decide for themselves whether
   * to follow next.
   */
  protected abstract void render(StringBuilder builder);

  /**
   * Returns null for a null pattern or when the root cannot be read; otherwise it returns the text
   * rendered from the root node, for example an empty string when the root is an EndNode.
   */
  public static String toRegexString(final Pattern compiledPattern) {
    if (compiledPattern == null) {
      return null;
    }
    PatternNode root = readRoot(compiledPattern);
    if (root == null) {
      return null;
    }
    final StringBuilder builder = new StringBuilder();
    root.render(builder);
    return builder.toString();
  }
}
