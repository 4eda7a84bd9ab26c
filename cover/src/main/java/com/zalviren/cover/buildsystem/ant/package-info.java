/**
 * Parameters here default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.buildsystem.ant;

import javax.annotation.ParametersAreNonnullByDefault;
