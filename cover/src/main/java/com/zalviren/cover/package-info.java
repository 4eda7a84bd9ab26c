/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover;

import javax.annotation.ParametersAreNonnullByDefault;
