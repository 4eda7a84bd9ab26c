package com.zalviren.cover.errors;

/** The reasons of internal errors that the program reports by code, as their messages name them. */
public final class ErrorCodes {
  private ErrorCodes() {}

  /** The community licence key server answered with no key. */
  public static final String COMMUNITY_KEY_RESPONSE = "Unexpected response from the community licence key server";
}
