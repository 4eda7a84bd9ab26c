/**
 * Treats every parameter in this package's types as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.graph;

import javax.annotation.ParametersAreNonnullByDefault;
