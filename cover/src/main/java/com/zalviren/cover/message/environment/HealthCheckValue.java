/*
 * Lets a message expose a single string value for health checks.
 */
package com.zalviren.cover.message.environment;

public interface HealthCheckValue {
    String getCheckValue();
}
