package com.zalviren.cover.activation;

import com.zalviren.util.Strings;

import java.security.CodeSource;
import java.util.Arrays;

/**
 * Activation gate for distribution of product executables.
 *
 * <p>Checks the location of the running jar and, per check index, the build date, and caches the
 * results.
 */
public final class ActivationGate {

  /** Singleton. */
  private static ActivationGate instance = null;
  /**
   * Null means the location has not been checked yet.
   */
  private Boolean locationCache = null;
  /**
   * One entry per threshold, indexed like THRESHOLDS. Null means the result is not computed yet.
   */
  private Boolean[] firstChecks;
  private Boolean[] secondChecks;

  private ActivationGate() {
    firstChecks = new Boolean[BuildInfo.THRESHOLDS.length]; Arrays.fill(firstChecks, Boolean.TRUE);
    secondChecks = new Boolean[BuildInfo.THRESHOLDS.length]; Arrays.fill(secondChecks, Boolean.TRUE);
  }

  /**
   * Returns the codeSource.
   *
   */
  private static CodeSource getCodeSource() {
    return ActivationGate.class.getProtectionDomain().getCodeSource();
  }

  /**
   * Encoded location fragments.
   */
  private static final byte[][] encodedPaths = new byte[][] {{47, 103, 114, 102, 103, 45, 116, 114, 97, 45, 112, 98, 101, 114, 47, 112, 98, 122, 122, 98, 97, 102, 47, 103, 110, 101, 116, 114, 103, 47, 112, 98, 122, 122, 98, 97, 102, 45}, {47, 46, 122, 50, 47, 101, 114, 99, 98, 102, 118, 103, 98, 101, 108, 47, 112, 98, 122, 47, 113, 118, 115, 115, 111, 121, 104, 114, 47, 112, 98, 105, 114, 101, 47, 112, 98, 122, 122, 98, 97, 102, 47}};

  /**
   * Returns instance singleton.
   *
   */
  public static synchronized ActivationGate getInstance() {
    // Synchronized, so concurrent first calls still create a single instance.
    if (instance == null) {
      instance = new ActivationGate();
    }
    return instance;
  }

  /**
   * Checks the location of the jar. Returns true at once if it contains one of the encoded
   * fragments, otherwise caches and returns the result of the location check.
   */
  public final synchronized boolean isLocationBlocked() {
    // A fragment match returns true without filling the cache, so it is matched again on every
    // call. Any exception, including a null code source or location, caches false.
    if (locationCache == null) {
      try {
        String location = getCodeSource().getLocation().toString();
        byte[][] paths = encodedPaths;

        // The bound 2 must match the number of rows in encodedPaths.
        for (int i = 0; i < 2; ++i) {
          if (location.contains(Strings.rot13FromBytes(paths[i]))) {
            return true;
          }
        }
        locationCache = LocationCheck.check(getCodeSource().getLocation(), Environment.current());
      } catch (Exception ex) {
        locationCache = Boolean.FALSE;
      }
    }
    return locationCache;
  }

  /**
   * True only if both the first and the second check pass for the index, clamped to the valid range.
   *
   */
  public final synchronized boolean isEnabled(int index) {
    // Out-of-range indexes clamp to the ends. With five thresholds, -3 uses slot 0 and 9 uses slot
    // 4.
    int slot = Math.max(0, Math.min(index, firstChecks.length - 1));
    // Each check runs at most once per slot. An exception is cached as false and never retried.
    if (firstChecks[slot] == null) {
      try {
        firstChecks[slot] = FirstCheck.passes(BuildInfo.BUILD_DATE, BuildInfo.THRESHOLDS[slot]);
      } catch (Exception ex) {
        firstChecks[slot] = Boolean.FALSE;
      }
    }
    if (secondChecks[slot] == null) {
      try {
        secondChecks[slot] = SecondCheck.passes(BuildInfo.BUILD_DATE, BuildInfo.THRESHOLDS[slot]);
      } catch (Exception ex) {
        secondChecks[slot] = Boolean.FALSE;
      }
    }
    // Both entries are non-null here, so unboxing cannot throw.
    return firstChecks[slot] && secondChecks[slot];
  }
}
