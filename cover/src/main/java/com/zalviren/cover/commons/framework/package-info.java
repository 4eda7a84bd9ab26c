/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.framework;

import javax.annotation.ParametersAreNonnullByDefault;
