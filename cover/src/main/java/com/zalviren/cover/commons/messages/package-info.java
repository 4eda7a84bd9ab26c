@ParametersAreNonnullByDefault
package com.zalviren.cover.commons.messages;

import javax.annotation.ParametersAreNonnullByDefault;
