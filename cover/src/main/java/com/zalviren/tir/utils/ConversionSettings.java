package com.zalviren.tir.utils;

/** How a test is converted to source: which steps it must keep and what it sets up. */
public class ConversionSettings {

  /** Drop arrange steps whose value is used outside the arrange phase. */
  public boolean requireArrange;
  /** Drop arrange and act steps whose value an assertion uses. */
  public boolean assertsRequired;
  /** Register the mocks of the test before it is converted. */
  public boolean setupEnabled;
}
