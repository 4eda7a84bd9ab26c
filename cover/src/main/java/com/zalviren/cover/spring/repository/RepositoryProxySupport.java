package com.zalviren.cover.spring.repository;

import com.zalviren.cover.di.spring.ClassFilter;

/**
 * Takes the Spring Data repositories: the classes that are, or implement, a
 * {@code org.springframework.data.repository.Repository}, whose beans Spring makes as proxies.
 */
public class RepositoryProxySupport implements ClassFilter {

  private static final String REPOSITORY = "org.springframework.data.repository.Repository";

  @Override
  public boolean accepts(final Class<?> type) {
    if (type == null) {
      return false;
    }
    if (type.getName().equals(REPOSITORY) || accepts(type.getSuperclass())) {
      return true;
    }
    for (Class<?> implemented : type.getInterfaces()) {
      if (accepts(implemented)) {
        return true;
      }
    }
    return false;
  }
}
