/**
 * Listener parameters in this package are non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.listeners;

import javax.annotation.ParametersAreNonnullByDefault;
