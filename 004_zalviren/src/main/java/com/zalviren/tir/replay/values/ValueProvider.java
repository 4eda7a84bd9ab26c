package com.zalviren.tir.replay.values;

import com.zalviren.tir.defaults.providers.DefaultProvider;

public class ValueProvider extends DefaultProvider {
}
