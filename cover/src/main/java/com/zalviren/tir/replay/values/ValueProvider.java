package com.zalviren.tir.replay.values;

import com.zalviren.tir.execution.backend.BackendProvider;

public class ValueProvider extends BackendProvider {
}
