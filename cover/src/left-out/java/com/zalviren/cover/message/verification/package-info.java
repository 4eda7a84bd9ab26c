/**
 * The verification package gets a non-null default for parameters here.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.verification;

import javax.annotation.ParametersAreNonnullByDefault;
