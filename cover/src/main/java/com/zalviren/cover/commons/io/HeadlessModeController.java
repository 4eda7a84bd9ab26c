package com.zalviren.cover.commons.io;

/**
 * Controls the java.awt.headless property. If you create an instance, it will be switched to
 * Headless Mode and will switch back when it's closed - more exactly, it will be switched back
 * to what it was. To see if a portion of your program runs in Headless Mode (regardless of who
 * switched it there), see {@link java.awt.GraphicsEnvironment#isHeadless()}
 */
public class HeadlessModeController extends SavedProperty {

  public static final String HEADLESS_PROPERTY = "java.awt.headless";

  /**
   * Switches this programme to Headless Mode by setting the java.awt.headless property.
   * <p>
   * It's a global change. Code that already read the property before this call is not affected,
   * therefore this should be called as soon as possible during programme start, ideally before
   * the first use of a {@link java.awt.GraphicsEnvironment} class.
   */
  public static void switchToHeadlessMode() {
    System.setProperty(HEADLESS_PROPERTY, "true");
  }

  /** Call {@link HeadlessModeController#switchToHeadlessMode()} and remember how to switch back. */
  public HeadlessModeController() {
    super(HEADLESS_PROPERTY);
    switchToHeadlessMode();
  }
}
