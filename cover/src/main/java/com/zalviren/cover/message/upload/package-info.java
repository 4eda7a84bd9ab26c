/**
 * Makes method parameters in the upload messages non-null unless they are marked Nullable.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.upload;

import javax.annotation.ParametersAreNonnullByDefault;
