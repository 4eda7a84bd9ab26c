/**
 * Preflight package parameters default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.preflight;

import javax.annotation.ParametersAreNonnullByDefault;
