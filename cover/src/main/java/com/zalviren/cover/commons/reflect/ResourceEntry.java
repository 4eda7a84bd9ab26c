/*
 * Serializable, sortable record of a named resource and its location, held as a URI string.
 * Ordering, equality and hashing use only uri and name; the optional qualifier is ignored by all
 * three. The no-argument constructor leaves every field null, and the comparator accepts that.
 */
package com.zalviren.cover.commons.reflect;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nullable;

public class ResourceEntry implements Serializable, Comparable<ResourceEntry>
{
  /**
   * A null entry sorts first, then entries are compared by uri and then by name, with null fields
   * first; with equal uris, "a" sorts before "b".
   */
  private static final Comparator<ResourceEntry> ORDER =
      Comparator.nullsFirst(
      Comparator.comparing((ResourceEntry resourceEntry) -> resourceEntry.uri,
                          Comparator.nullsFirst(String::compareTo))
                .thenComparing((resourceEntry) -> resourceEntry.name,
                          Comparator.nullsFirst(String::compareTo)));

  public String name;
  public String uri;
  @Nullable private String qualifier;

  @SuppressWarnings("unused")
  public ResourceEntry()
  {
    this.name = null;
    this.uri = null;
    this.qualifier = null;
  }
  public ResourceEntry(String name, Path uri)
  {
    this(name, uri, null);
  }

  public ResourceEntry(String name, Path uri, @Nullable String qualifier)
  {
    this.name = name;
    // Stores the Path's URI form, for example a "file:" URI, and a null path throws
    // NullPointerException.
    this.uri = uri.toUri().toString();
    this.qualifier = qualifier;
  }

  @Override
  public int compareTo(final ResourceEntry o)
  {
    return ORDER.compare(this, o);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    // The exact-class check means a subclass instance is never equal to a plain ResourceEntry.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    final ResourceEntry that = (ResourceEntry) o;
    // Entries that differ only in qualifier are equal.
    return Objects.equals(name, that.name) &&
         Objects.equals(uri, that.uri);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, uri);
  }
}
