@ParametersAreNonnullByDefault
package com.zalviren.cover.message.limitation;

import javax.annotation.ParametersAreNonnullByDefault;
