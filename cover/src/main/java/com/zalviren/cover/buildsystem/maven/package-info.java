/**
 * Parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.buildsystem.maven;

import javax.annotation.ParametersAreNonnullByDefault;
