package ch.qos.logback.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Operations on collections of strings.
 */
public class StringCollectionUtil {

  /**
   * Retain only those elements in the list that match one of the provided
   * [regex] patterns.
   * 
   * @param list
   *          A list of Strings that may or may not match one of the regexes
   * @param regex
   *          Zero or more string regex patterns
   */
  public static void retainMatching(Collection<String> list, String... regex) {
    // With no patterns this leaves the list unchanged, as the collection overload does.
    retainMatching(list, Arrays.asList(regex));
  }

  /**
   * Retain only those elements in the list that match one of the provided
   * [regex] patterns. If no patterns are given, the list is left unchanged.
   * 
   * @param list
   *          A list of Strings that may or may not match one of the regexes
   * @param regexes
   *          Zero or more string regex patterns
   */
  public static void retainMatching(Collection<String> list, Collection<String> regexes) {
    // This return is needed: with no patterns the result would stay empty and retainAll would
    // clear the list.
    if (regexes.isEmpty()) {
      return;
    }
    List<String> result = new ArrayList<String>(list.size());
    for (String regex : regexes) {
      Pattern pattern = Pattern.compile(regex);
      for (String value : list) {
        // matches() must match the whole string; a match on only part of it is not enough.
        if (pattern.matcher(value).matches()) {
          result.add(value);
        }
      }
    }
    // The result may hold the same value more than once. That does no harm, since retainAll only
    // checks membership.
    list.retainAll(result);
  }

  /**
   * Remove matching elements from the list
   * 
   * @param list
   *          Initial list of Strings to remove from
   * @param regex
   *          Zero or more regex patterns to match against and remove
   */
  public static void removeMatching(Collection<String> list, String... regex) {
    removeMatching(list, Arrays.asList(regex));
  }

  /**
   * Remove elements in the list that match one of the provided [regex] patterns.
   * 
   * @param list
   *          A list of Strings that may or may not match one of the regexes
   * @param regexes
   *          Zero or more string regex patterns
   */
  public static void removeMatching(Collection<String> list, Collection<String> regexes) {
    // With no patterns the result stays empty, so removeAll removes nothing.
    List<String> result = new ArrayList<String>(list.size());
    for (String regex : regexes) {
      Pattern pattern = Pattern.compile(regex);
      for (String value : list) {
        if (pattern.matcher(value).matches()) {
          result.add(value);
        }
      }
    }
    list.removeAll(result);
  }

}
