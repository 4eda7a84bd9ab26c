/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.concurrent;

import javax.annotation.ParametersAreNonnullByDefault;
