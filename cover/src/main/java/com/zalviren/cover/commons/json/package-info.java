/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.json;

import javax.annotation.ParametersAreNonnullByDefault;
