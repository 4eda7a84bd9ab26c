/**
 * Sandbox execution parameters default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.zalviren.cover.sandbox.execution;

import javax.annotation.ParametersAreNonnullByDefault;
