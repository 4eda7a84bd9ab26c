/**
 * Parameters in the upload package default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.upload;

import javax.annotation.ParametersAreNonnullByDefault;
