/**
 * Declares parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.test;

import javax.annotation.ParametersAreNonnullByDefault;
