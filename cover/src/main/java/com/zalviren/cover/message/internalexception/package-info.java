@ParametersAreNonnullByDefault
package com.zalviren.cover.message.internalexception;

import javax.annotation.ParametersAreNonnullByDefault;
