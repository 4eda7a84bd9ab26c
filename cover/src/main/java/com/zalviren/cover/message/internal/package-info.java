@ParametersAreNonnullByDefault
package com.zalviren.cover.message.internal;

import javax.annotation.ParametersAreNonnullByDefault;
