/**
 * Makes method and constructor parameters in this package non-null unless annotated Nullable.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.message.coveragereport;

import javax.annotation.ParametersAreNonnullByDefault;
