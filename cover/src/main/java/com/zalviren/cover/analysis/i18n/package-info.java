/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.analysis.i18n;

import javax.annotation.ParametersAreNonnullByDefault;
