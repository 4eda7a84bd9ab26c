/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.stream;

import javax.annotation.ParametersAreNonnullByDefault;
