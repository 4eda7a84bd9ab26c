/**
 * Non-null becomes the default for parameters in this package.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.internalexception;

import javax.annotation.ParametersAreNonnullByDefault;
