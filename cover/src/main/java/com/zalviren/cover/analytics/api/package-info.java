/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.analytics.api;

import javax.annotation.ParametersAreNonnullByDefault;
