package com.zalviren.cover.logging;

/** A representation of a progress event, containing information about the bar. */
public class ProgressEvent {
  private static final String FULL_CHARACTER = "#";
  private static final String EMPTY_CHARACTER = "_";
  private final int width;
  private final int current;
  private final int total;
  private final boolean enabled;

  /** Initialize a progress event with full details. */
  public ProgressEvent(int width, int total, int current) {
    // Widths outside 10 to 10000 are replaced by 60, not clamped.
    this.width = (10 <= width && width <= 10000) ? width : 60;
    // Non-positive totals become 1, which keeps the divisions below from dividing by zero.
    this.total = (total > 0) ? total : 1;
    this.current = (current > total) ? total : (current >= 0) ? current : 0;
    this.enabled = true;
  }

  /** Initialize a progress event to delete or stop the existing progress bar. */
  public ProgressEvent(boolean enabled) {
    this.width = 60;
    this.total = 1; // Guaranteed to not be used.
    this.current = 0; // Guaranteed to not be used.
    this.enabled = enabled;
  }

  /** Enabled determines whether to display the progress bar. */
  public boolean isEnabled() {
    return this.enabled;
  }

  /** Prints a bar with 0 progress, but with width of the progress event. */
  public String toBlank() {
    // Spaces over the whole width, then '\r' to return to the line start so the next output
    // overwrites them.
    StringBuilder bar = new StringBuilder();
    for (int pos = 0; pos < this.width; pos++) {
      bar.append(' ');
    }
    bar.append('\r');
    return bar.toString();
  }

  @Override
  public String toString() {
    if (this.enabled) {
      // Trims the value to be between 0 (for a negative value) and "width" (if current >> total).
      // This ensures the displayed value is robust to errors.
      int valuePos =
          (int) Math.max(0, Math.min(this.width, (long) this.width * this.current / this.total));
      int percentage = this.getPercentage();
      StringBuilder bar = new StringBuilder();
      for (int pos = 0; pos < this.width; pos++) {
        // The label replaces bar cells near the middle. With width 60, positions 28 to 32 read "
        // 45% " at 45%, and positions 27 to 32 read " 100% " at 100%.
        if (pos == this.width / 2 - 3 && percentage == 100) {
          bar.append(' ');
        } else if (pos == this.width / 2 - 2 && percentage == 100) {
          bar.append('1');
        } else if (pos == this.width / 2 - 2 && percentage >= 10) {
          bar.append(' ');
        } else if (pos == this.width / 2 - 1 && percentage >= 10) {
          bar.append((percentage / 10) % 10);
        } else if (pos == this.width / 2 - 1) {
          bar.append(' ');
        } else if (pos == this.width / 2) {
          bar.append(percentage % 10);
        } else if (pos == this.width / 2 + 1) {
          bar.append('%');
        } else if (pos == this.width / 2 + 2) {
          bar.append(' ');
        } else if ((FULL_CHARACTER.length() == 1 || pos % 2 == 0) && pos < valuePos) {
          bar.append(FULL_CHARACTER);
        } else if ((EMPTY_CHARACTER.length() == 1 || pos % 2 == 0) && pos >= valuePos) {
          bar.append(EMPTY_CHARACTER);
        }
      }
      bar.append('\r');
      return bar.toString();
    } else {
      return this.toBlank();
    }
  }

  public int getPercentage() {
    // Integer division truncates: 1 of 3 gives 33, so 100 appears only when current equals total.
    return (int) Math.max(0, Math.min(100, (100L * this.current / this.total)));
  }
}
