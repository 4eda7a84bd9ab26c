/**
 * Sets the non-null parameter default for the testability package.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.testability;

import javax.annotation.ParametersAreNonnullByDefault;
