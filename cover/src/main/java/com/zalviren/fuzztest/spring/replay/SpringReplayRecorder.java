package com.zalviren.fuzztest.spring.replay;

import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The calls recorded while a test replays in the Spring proxy's context, offered as calls to
 * build values from. Plain stand-in: recording a replay in the Spring context stands nowhere in
 * this build, so it offers no call, and the round-trip scenario's other source makes its tests.
 */
public final class SpringReplayRecorder implements CallProvider {

  public SpringReplayRecorder(
      final ClassLoaderTypes types,
      @Nullable final SpringProxy proxy,
      final MethodIndex index,
      final int rank) {}

  @Override
  public List<CallResult> provide(
      final ExecutableInvocation executable, final ProviderContext context) {
    return Collections.emptyList();
  }

  @Override
  public List<DirectCallResult> provideFirst(
      final ExecutableInvocation executable, final ProviderContext context) {
    return Collections.emptyList();
  }
}
