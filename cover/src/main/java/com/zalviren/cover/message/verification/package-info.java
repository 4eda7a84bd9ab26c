@ParametersAreNonnullByDefault
package com.zalviren.cover.message.verification;

import javax.annotation.ParametersAreNonnullByDefault;
