/**
 * Refactoring package parameters are non-null by default under this annotation.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.refactoring;

import javax.annotation.ParametersAreNonnullByDefault;
