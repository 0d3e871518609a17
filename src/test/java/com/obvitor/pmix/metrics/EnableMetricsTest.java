/*
 * Runs RxMetricsConfig in an ApplicationContextRunner against a LoopbackConsole. It checks that
 * the settings are fetched with the site code and apiKey, and that the registry gets the console's
 * step and six common tags. It also checks that the settings land in system properties. The second
 * test checks that an explicit false flag or a 401 answer leaves no registry. The @AfterEach
 * undoes the system properties and global registry changes the config makes, so the tests do not
 * depend on their run order.
 */
package com.obvitor.pmix.metrics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.step.StepRegistryConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

class EnableMetricsTest {

    /**
     * A time of 5 must become a five-minute step. The siteCode and url must come back as system
     * properties.
     */
    private static final String SETTINGS = "{\"data\": {\"siteCode\": \"SITE7\", \"time\": 5, \"url\": \"http://localhost/api/metrics\"}}";

    @AfterEach
    void clearMetricsState() {
        System.clearProperty("rx.metrics.url");
        System.clearProperty("rx.metrics.siteCode");
        System.clearProperty("rx.metrics.time");
        // The list is copied first because removeRegistry changes the set being iterated.
        new ArrayList<>(Metrics.globalRegistry.getRegistries()).forEach(Metrics::removeRegistry);
        // Drops the meters still held by the global composite, so one test's counts cannot leak
        // into the next.
        Metrics.globalRegistry.clear();
    }

    /**
     * Each test gets a fresh context aimed at its own console's port. SITE7, key-7, svc and 2.1
     * are the values the assertions look for.
     */
    private ApplicationContextRunner service(LoopbackConsole console) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MetricsAutoConfiguration.class))
                .withUserConfiguration(RxMetricsConfig.class)
                .withPropertyValues("rx.console.baseUrl=" + console.url(), "rx.console.siteCode=SITE7",
                        "rx.console.apiKey=key-7", "application.name=svc", "application.version=2.1");
    }

    @Test
    void consoleSettingsEnableTheRegistry() throws Exception {
        try (LoopbackConsole settings = new LoopbackConsole(200, SETTINGS)) {
            service(settings).run(context -> {
                RxMeterRegistry registry = context.getBean(RxMeterRegistry.class);
                // The step sits in the registry's config field, read here by reflection. The
                // answer's 5 must come out as five minutes.
                StepRegistryConfig config = (StepRegistryConfig) ReflectionTestUtils.getField(registry, "config");
                assertEquals(Duration.ofMinutes(5), config.step());
                // A probe counter exposes the common tags. The key list must match exactly, so
                // adding a common tag breaks this assertion.
                List<Tag> tags = registry.counter("probe").getId().getTags();
                assertThat(tags).extracting(Tag::getKey).containsExactlyInAnyOrder(
                        "application", "host", "pdmpCode", "appVersion", "instanceUuid", "instanceId");
                assertThat(tags).contains(Tag.of("application", "svc"), Tag.of("pdmpCode", "SITE7"), Tag.of("appVersion", "2.1"));
            });
            // The settings call happened during context startup, so it is the console's first
            // recorded request.
            LoopbackConsole.Request request = settings.requests.get(0);
            assertEquals("/api/metrics/metricsConfig/SITE7", request.path);
            assertEquals("key-7", request.headers.getFirst("apiKey"));
            assertEquals("http://localhost/api/metrics", System.getProperty("rx.metrics.url"));
            assertEquals("SITE7", System.getProperty("rx.metrics.siteCode"));
            assertEquals("5", System.getProperty("rx.metrics.time"));
        }
    }

    @Test
    void explicitFalseOrARefusingConsoleLeavesMetricsOff() throws Exception {
        try (LoopbackConsole settings = new LoopbackConsole(200, SETTINGS)) {
            // The registry must be absent even though this console would answer normally.
            service(settings).withPropertyValues("rx.inbound.metrics.enabled=false")
                    .run(context -> assertThat(context).doesNotHaveBean(RxMeterRegistry.class));
        }
        try (LoopbackConsole refusing = new LoopbackConsole(401, "")) {
            // A 401 with no body means no settings are obtained, so no registry may be created.
            service(refusing).run(context -> assertThat(context).doesNotHaveBean(RxMeterRegistry.class));
        }
        // These are the values the refusing run left behind: a time of 15 and an empty url, not
        // those from SETTINGS.
        assertEquals("15", System.getProperty("rx.metrics.time"));
        assertEquals("", System.getProperty("rx.metrics.url"));
    }
}
