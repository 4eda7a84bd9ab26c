/*
 * Keeps a set of beans known only by class info and a map of beans keyed by name, and flattens
 * both into one list of name-tagged entries. Entry gives value equality over the name and class
 * info together.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds unique (unnamed) beans and named beans.
 */
public class BeanDependencies {
  private final Set<BeanClassInfo> uniqueBeans;
  private final Map<String, BeanClassInfo> namedBeans;

  /**
   * Helper class to add names to each entry.
   */
  public static class Entry {
    public final String beanName;
    public final BeanClassInfo beanClassInfo;

    public Entry(String beanName, BeanClassInfo beanClassInfo) {
      this.beanName = beanName;
      this.beanClassInfo = beanClassInfo;
    }

    @Override
    public String toString() {
      return "Entry{"
          + "beanName='" + beanName + '\''
          + ", beanClassInfo=" + beanClassInfo
          + '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Entry entry = (Entry) o;
      // Objects.equals makes two null names, or two null class infos, compare equal.
      return Objects.equals(beanName, entry.beanName)
          && Objects.equals(beanClassInfo, entry.beanClassInfo);
    }

    @Override
    public int hashCode() {
      return Objects.hash(beanName, beanClassInfo);
    }
  }

  public BeanDependencies(
      Set<BeanClassInfo> uniqueBeans,
      Map<String, BeanClassInfo> namedBeans) {
    // Both collections are stored by reference, so any later change the caller makes to them shows
    // through here.
    this.uniqueBeans = uniqueBeans;
    this.namedBeans = namedBeans;
  }

  public boolean isEmpty() {
    return uniqueBeans.isEmpty() && namedBeans.isEmpty();
  }

  /**
   * Unique beans come first, each tagged with an empty name, and named beans follow in the map's
   * iteration order; for example, unique bean A with map {x=B} gives [Entry("",A), Entry("x",B)].
   */
  public List<Entry> allBeans() {
    return Stream
        .concat(
            uniqueBeans
                .stream()
                .map(beanClassInfo -> new Entry("", beanClassInfo)),
            namedBeans
                .entrySet()
                .stream()
                .map(entry -> new Entry(entry.getKey(), entry.getValue())))
        .collect(Collectors.toList());
  }
}
