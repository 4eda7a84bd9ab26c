/**
 * Treats parameters across this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.reflect;

import javax.annotation.ParametersAreNonnullByDefault;
