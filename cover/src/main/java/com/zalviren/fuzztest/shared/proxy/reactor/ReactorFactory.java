package com.zalviren.fuzztest.shared.proxy.reactor;

import javax.annotation.Nullable;

/** Used to proxy reactor specification. */
public interface ReactorFactory {

  /**
   * Convert an object into a mono
   * @param object The object to convert to a mono
   */
  @Nullable
  Mono<?> makeMono(Object object);

  /**
   * Convert an object into a flux
   * @param object The object to convert to a flux
   */
  @Nullable
  Flux<?> makeFlux(Object object);

  /**
   * Access Schedulers
   */
  Schedulers getSchedulers();

  /**
   * Convert an object into an exchangeresult
   * @param object The object to convert to an exchange result
   */
  @Nullable
  ExchangeResult makeExchangeResult(Object object);

  /**
   * Convert an object's exchange result into an exchangeresult
   * @param object The object to convert to an exchange result
   */
  @Nullable
  ExchangeResult getExchangeResultField(Object object);
}
