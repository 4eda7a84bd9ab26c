/**
 * Makes method parameters in this package non-null by default unless annotated otherwise, for
 * example with Nullable.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.detector;

import javax.annotation.ParametersAreNonnullByDefault;
