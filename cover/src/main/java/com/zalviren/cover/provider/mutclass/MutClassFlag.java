/*
 * Exposes the isMutClass flag, which ProviderContext takes from Builder.setMutClass.
 */
package com.zalviren.cover.provider.mutclass;

public interface MutClassFlag {
  boolean isMutClass();
}
