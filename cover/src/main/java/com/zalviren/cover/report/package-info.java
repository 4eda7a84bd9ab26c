/**
 * Treats parameters in this package as non-null unless a parameter is annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.report;

import javax.annotation.ParametersAreNonnullByDefault;
