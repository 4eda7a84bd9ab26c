package com.zalviren.index.i18n;

import com.zalviren.shaded.org.eclipse.osgi.util.NLS;

public class Messages {

  /**
   * NLS loads the properties bundle with this base name and fills the public static fields.
   */
  private static final String BUNDLE_NAME = "com.zalviren.index.i18n.messages"; // $NON-NLS-1$

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  // NLS binds message keys to fields by name
  public static String a;
}
