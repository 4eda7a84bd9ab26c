/**
 * Treats method parameters in this package as non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.mocking;

import javax.annotation.ParametersAreNonnullByDefault;
