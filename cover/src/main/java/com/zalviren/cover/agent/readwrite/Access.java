package com.zalviren.cover.agent.readwrite;

/**
 * One recorded read or write: an object and the member of it that was accessed (a field name, an
 * array index, or {@code "<data>"} for the contents of a library object). Objects are compared by
 * identity, so overridden {@code equals}/{@code hashCode} of code under test are never run.
 */
public final class Access {
  public final Object object;
  public final String member;

  public Access(Object object, String member) {
    this.object = object;
    this.member = member;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Access)) {
      return false;
    }
    final Access access = (Access) other;
    return object == access.object && member.equals(access.member);
  }

  @Override
  public int hashCode() {
    return 31 * System.identityHashCode(object) + member.hashCode();
  }
}
