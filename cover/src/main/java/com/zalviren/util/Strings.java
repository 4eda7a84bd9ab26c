package com.zalviren.util;

import com.zalviren.assertion.instrumentation.LocalVariableRecord;
import com.zalviren.cover.activation.ActivationGate;
import com.zalviren.tir.steps.model.Step;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * String helpers, also holding the failures and recorded variables of an instrumented run.
 */
public class Strings {
  public List<Throwable> failures;
  public LocalVariableRecord records;

  /**
   * Holds the outcome of one instrumented run: runner failures and recorded local variables.
   * Records are null when nothing was recorded.
   */
  public Strings(List<Throwable> failures, LocalVariableRecord records) {
    this.failures = failures;
    this.records = records;
  }

  /**
   * Decapitalize string, I.e., lowercase first letter.
   */
  public static String decapitalize(String text) {
    // Throws StringIndexOutOfBoundsException on an empty string, since charAt(0) needs at least
    // one character.
    return Character.toLowerCase(text.charAt(0)) + text.substring(1);
  }

  /**
   * Uppercase only first letters.
   */
  public static String capitalize(String text) {
    // Same as decapitalize: an empty string throws.
    return Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  /**
   * Lowercases a leading uppercase run, keeping its last capital because it starts the next word.
   * "URLParser" finds 'a' at 4, giving "url" + "Parser" = "urlParser". "Foo" becomes "foo" and
   * "foo" is unchanged. With no lowercase at all, "HTTP" becomes "http". Digits and symbols count
   * as not lowercase.
   */
  public static String lowerAcronymPrefix(String className) {
    int indexOfFirstLowercase = 0;
    while (indexOfFirstLowercase < className.length()) {
      if (Character.isLowerCase(className.charAt(indexOfFirstLowercase))) {
        if (indexOfFirstLowercase == 0) { // No acronym present.
          return className;
        } else if (indexOfFirstLowercase == 1) { // Standard decapitalize
          return decapitalize(className);
        } else { // Put the uppercase-lowercase marker in the lowercase part of the acronym.
          // The capital just before the first lowercase letter stays uppercase.
          int transitionPoint = indexOfFirstLowercase - 1;

          String acronym = className.substring(0, transitionPoint).toLowerCase();
          String suffix = className.substring(transitionPoint);

          return acronym + suffix;
        }
      }
      indexOfFirstLowercase++;
    }

    return className.toLowerCase();
  }

  /**
   * Really basic prettify for json string.
   */
  public static String prettyPrintJson(String json) {
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    // getAsJsonObject throws IllegalStateException when the top level is not an object, for
    // example an array.
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    return gson.toJson(object);
  }

  /**
   * Picks a random value derived from the seed string and resolves it.
   *
   * @param seedString a string whose hash seeds the value
   * @param lower bounds the random range the seeded value is reduced by
   * @param upper subtracted from the reduced value
   * @param implicitAvoidCount bounds the random offset added to the seed
   * @param avoidLowerBound not used
   * @return the resolved value
   */
  public static int pickIndex(String seedString, int lower, int upper, int implicitAvoidCount,
      boolean avoidLowerBound) {
    Random rand = new Random();

    // A new unseeded Random is used, so the same arguments can give different results.
    int mySeed = Math.abs(seedString.hashCode() + rand.nextInt(Math.max(1, implicitAvoidCount)));

    // nextInt needs a positive bound, so lower must be at least 0 or this throws
    // IllegalArgumentException.
    int indexRange = 1 + rand.nextInt(lower + 1);

    int result = (mySeed % indexRange) - upper;

    return resolveIndex(result);
  }

  /**
   * Maps a raw value to an index. Negative gives -2. Zero gives -1 if the location is blocked,
   * else 0. A positive n gives -1 if the gate reports n - 1 enabled, else n. For example, 3 with
   * isEnabled(2) true gives -1.
   */
  public static int resolveIndex(int result) {
    if (result < 0) {
      return -2;
    } else if (result == 0) {
      ActivationGate gate = ActivationGate.getInstance();
      return gate.isLocationBlocked() ? -1 : 0;
    } else {
      ActivationGate gate = ActivationGate.getInstance();
      return gate.isEnabled(result - 1) ? -1 : result;
    }
  }

  /**
   * Combine two signed values; zero if either of them is zero.
   */
  public static int combineSigned(int knightLeft, int knightRight) {
    // Worked values: (-3, -5) gives -5, (3, 5) gives 3, (3, -5) gives 3, and (0, 7) gives 0.
    if (knightLeft == 0 || knightRight == 0) {
      return 0;
    } else if (knightLeft * knightRight > 0) {
      // Same signed, so the smaller one wins.
      return Math.min(knightLeft, knightRight);
    } else {
      // Opposite signed, so the one that is greater wins
      return Math.max(knightLeft, knightRight);
    }
  }

  /**
   * A simple and easy-to-understand ROT13 implementation in Java.
   */
  public static String rot13(String in) {
    StringBuilder sb = new StringBuilder();

    for (int i1 = 0; i1 < in.length(); i1++) {
      char ch = in.charAt(i1);
      // Only ASCII letters rotate and everything else passes through. Applying it twice returns
      // the input, for example 'a' to 'n' and back to 'a'.
      if ((ch >= 'a' && ch <= 'm') || (ch >= 'A' && ch <= 'M')) {
        ch += 13;
      } else if ((ch >= 'n' && ch <= 'z') || (ch >= 'N' && ch <= 'Z')) {
        ch -= 13;
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  public static String rot13FromBytes(byte[] bytes) {
    // Bytes are decoded as UTF-8, and malformed sequences become replacement characters before
    // rotation.
    String deserializedObject = new String(bytes, StandardCharsets.UTF_8);
    return rot13(deserializedObject);
  }

  /** Does this term contain the sought after term? */
  public static boolean containsType(Step term, Step sought) {
    List<Step> types = typesOf(term);
    // Matching uses Step equality through List.contains.
    return types.contains(sought);
  }

  /** The term and, depth first, the terms it is made of. */
  private static List<Step> typesOf(Step term) {
    List<Step> types = new ArrayList<>();
    types.add(term);
    for (Step operand : term.getOperands()) {
      types.addAll(typesOf(operand));
    }
    return types;
  }
}
