/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.io;

import javax.annotation.ParametersAreNonnullByDefault;
