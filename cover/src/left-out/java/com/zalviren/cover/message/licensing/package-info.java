/**
 * Applies the non-null parameter default to the whole licensing package.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.licensing;

import javax.annotation.ParametersAreNonnullByDefault;
