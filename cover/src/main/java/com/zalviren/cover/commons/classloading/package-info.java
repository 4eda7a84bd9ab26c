/**
 * Parameters in class-loading code default to non-null; mark nullable ones explicitly.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.classloading;

import javax.annotation.ParametersAreNonnullByDefault;
