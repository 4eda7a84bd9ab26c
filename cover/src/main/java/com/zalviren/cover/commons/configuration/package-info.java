/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.configuration;

import javax.annotation.ParametersAreNonnullByDefault;
