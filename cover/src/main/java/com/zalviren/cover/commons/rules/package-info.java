/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.rules;

import javax.annotation.ParametersAreNonnullByDefault;
