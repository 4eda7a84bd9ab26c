/**
 * Makes every parameter in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.buildsystem.maven.internal;

import javax.annotation.ParametersAreNonnullByDefault;
