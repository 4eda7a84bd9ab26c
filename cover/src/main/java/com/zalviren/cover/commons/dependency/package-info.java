/**
 * Declares parameters across this package non-null unless annotated Nullable.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.dependency;

import javax.annotation.ParametersAreNonnullByDefault;
