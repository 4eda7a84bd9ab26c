@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.function;

import javax.annotation.ParametersAreNonnullByDefault;
