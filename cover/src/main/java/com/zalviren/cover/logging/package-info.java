/**
 * Parameters in this package are treated as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.logging;

import javax.annotation.ParametersAreNonnullByDefault;
