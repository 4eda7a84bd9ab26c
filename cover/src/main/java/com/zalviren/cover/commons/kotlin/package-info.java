/**
 * Parameters in this package are non-null unless annotated otherwise, too.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.kotlin;

import javax.annotation.ParametersAreNonnullByDefault;
