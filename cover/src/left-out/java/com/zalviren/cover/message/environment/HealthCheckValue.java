/*
 * A single getter exposes a string check value for an environment message.
 */
package com.zalviren.cover.message.environment;

public interface HealthCheckValue {

  String getCheckValue();
}
