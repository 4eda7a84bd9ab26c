@ParametersAreNonnullByDefault
package com.zalviren.cover.message.validation;

import javax.annotation.ParametersAreNonnullByDefault;
