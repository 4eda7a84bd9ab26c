/**
 * Every parameter in this package is treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.utils;

import javax.annotation.ParametersAreNonnullByDefault;
