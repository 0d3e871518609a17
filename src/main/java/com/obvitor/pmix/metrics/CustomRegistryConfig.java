/*
 * Step registry settings whose DEFAULT answers null for every key, with prefix "rx".
 */
package com.obvitor.pmix.metrics;

import io.micrometer.core.instrument.step.StepRegistryConfig;

public interface CustomRegistryConfig extends StepRegistryConfig {

    CustomRegistryConfig DEFAULT = k -> null;

    default String prefix() {
        return "rx";
    }
}
