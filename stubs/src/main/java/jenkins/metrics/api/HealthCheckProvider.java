/*
 * Stand-in for the metrics plugin's jenkins.metrics.api.HealthCheckProvider: a provider of named
 * health checks, which the plugin's health-check page runs.
 */
package jenkins.metrics.api;

import com.codahale.metrics.health.HealthCheck;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HealthCheckProvider {

  @NonNull
  public abstract Map<String, HealthCheck> getHealthChecks();

  protected static Map.Entry<String, HealthCheck> check(String name, HealthCheck healthCheck) {
    return new AbstractMap.SimpleImmutableEntry<>(name, healthCheck);
  }

  @SafeVarargs
  protected static Map<String, HealthCheck> checks(Map.Entry<String, HealthCheck>... entries) {
    Map<String, HealthCheck> checks = new LinkedHashMap<>();
    for (Map.Entry<String, HealthCheck> entry : entries) {
      checks.put(entry.getKey(), entry.getValue());
    }
    return checks;
  }
}
