@ParametersAreNonnullByDefault
package com.zalviren.cover.message.environment;

import javax.annotation.ParametersAreNonnullByDefault;
