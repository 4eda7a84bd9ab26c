/**
 * Marks parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.dependency.detector;

import javax.annotation.ParametersAreNonnullByDefault;
