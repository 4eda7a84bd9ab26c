/**
 * Parameters throughout this package default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.timer;

import javax.annotation.ParametersAreNonnullByDefault;
