package com.zalviren.cover.commons.io;

/** Base class for keeping system properties constant. */
public class SavedProperty implements AutoCloseable {

  private final String property;
  private final String savedValue;

  /** Save a snapshot of a property and restore the property when closed.
   *
   * @param property the system property to monitor
   */
  public SavedProperty(String property) {
    this.property = property;
    this.savedValue = System.getProperty(property);
  }

  @Override
  public void close() {
    if (this.savedValue == null) {
      System.clearProperty(this.property);
    } else {
      System.setProperty(this.property, this.savedValue);
    }
  }
}
