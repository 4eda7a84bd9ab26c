/*
 * Maps each product edition to the exact label of its license, and tells whether a product name
 * names that edition.
 */
package com.zalviren.cover.licensing.spring;

import javax.annotation.Nullable;

import com.zalviren.cover.logging.LoggerFactory;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * The editions of the product, each identified by the label of its license.
 */
public enum LicenseEdition {
  ENTERPRISE("Enterprise Edition"),
  TEAMS("Teams Edition"),
  COMMUNITY("Community Edition");

  private static final Logger logger = LoggerFactory.getLogger(LicenseEdition.class);

  private final String label;

  LicenseEdition(String label) {
    this.label = label;
  }

  @VisibleForTesting
  public final String getLabel() {
    return label;
  }

  public final boolean hasLabel(@Nullable String productName) {
    logger.debug("Licence label to match: {}", productName);
    if (productName != null) {
      // Only surrounding whitespace is ignored and the comparison is case-sensitive, so " Teams
      // Edition " matches TEAMS but "teams edition" does not.
      return label.equals(productName.trim());
    }
    return false;
  }
}
