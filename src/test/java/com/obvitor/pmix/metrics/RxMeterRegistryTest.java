/*
 * Drives RxMeterRegistry directly with a MockClock and a one-minute step against a
 * LoopbackConsole. Each test registers meters, moves the clock past one step, then calls publish()
 * by hand so the POST happens synchronously. The first test checks the request's method, path,
 * headers and JSON body. The second shows that without disk gauges nothing is posted at all.
 */
package com.obvitor.pmix.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.MockClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RxMeterRegistryTest {

    /**
     * Step boundaries move only when the test calls clock.add, which makes the published interval
     * predictable.
     */
    private final MockClock clock = new MockClock();

    @AfterEach
    void clearGlobalRegistry() {
        new ArrayList<>(Metrics.globalRegistry.getRegistries()).forEach(Metrics::removeRegistry);
        Metrics.globalRegistry.clear();
    }

    private RxMeterRegistry registry(LoopbackConsole console) {
        // customRegistryConfig(1) gives the one-minute step. The url becomes the POST target,
        // which is checked as /api/metrics below.
        RxMeterRegistry registry = new RxMeterRegistry(new RxMetricsConfig().customRegistryConfig(1), clock,
                "SITE7", "key-7", console.url() + "/api/metrics");
        // Adds the pdmpCode tag directly; the last assertion expects it on every posted meter.
        registry.config().commonTags("pdmpCode", "SITE7");
        // Joining the global composite lets the Metrics.counter calls below reach this registry.
        Metrics.addRegistry(registry);
        return registry;
    }

    @Test
    void publishPostsListedMetersWithDiskUsed() throws Exception {
        try (LoopbackConsole console = new LoopbackConsole(200, "")) {
            RxMeterRegistry registry = registry(console);
            try {
                // With a total of 100 and 30 free, the posted disk_used is 100 − 30 = 70.0.
                Gauge.builder("disk.total", () -> 100).register(registry);
                Gauge.builder("disk.free", () -> 30).register(registry);
                // This name is not among the posted ones, so it must not appear in the body.
                registry.counter("unlisted.meter").increment();
                Metrics.counter(MetricsConstant.INBOUND_PICKLIST_COUNT).increment(4);
                Metrics.counter(MetricsConstant.INBOUND_PICKLIST_ERROR_COUNT).increment(3);
                Metrics.counter("inbound.prescription.count").increment(2);
                Metrics.counter(MetricsConstant.INBOUND_PRESCRIPTION_ERROR_COUNT).increment(1);
                // Moves into the next one-minute step, so the counters report the increments from
                // the interval just finished.
                clock.add(Duration.ofMinutes(1));
                registry.publish();
            } finally {
                // Closed in finally so that even a failing publish leaves no registry running.
                registry.close();
            }
            LoopbackConsole.Request request = console.requests.get(0);
            assertEquals("POST", request.method);
            assertEquals("/api/metrics", request.path);
            assertEquals("SITE7", request.headers.getFirst("X-Site"));
            assertEquals("key-7", request.headers.getFirst("apiKey"));
            // Parsed into plain maps, so the checks depend only on the JSON keys.
            List<Map<String, Object>> meters = new ObjectMapper().readValue(request.body, new TypeReference<List<Map<String, Object>>>() {
            });
            // toMap throws on a repeated name, so each meter name must be posted only once.
            Map<String, Object> values = meters.stream().collect(Collectors.toMap(m -> (String) m.get("name"), m -> m.get("value")));
            assertEquals(70.0, values.get("disk_used"));
            // Dotted names arrive with underscores; for example, inbound.prescription.count posts
            // as inbound_prescription_count.
            assertEquals(4.0, values.get("inbound_picklist_count"));
            assertEquals(3.0, values.get("inbound_picklist_errorCount"));
            assertEquals(2.0, values.get("inbound_prescription_count"));
            assertEquals(1.0, values.get("inbound_prescription_errorCount"));
            assertFalse(values.containsKey("unlisted_meter"));
            assertTrue(meters.stream().allMatch(m -> "SITE7".equals(m.get("pdmpCode"))));
        }
    }

    @Test
    void publishWithoutDiskMetersSendsNothing() throws Exception {
        try (LoopbackConsole console = new LoopbackConsole(200, "")) {
            RxMeterRegistry registry = registry(console);
            try {
                // A listed counter has a count, but no disk gauges are registered.
                Metrics.counter(MetricsConstant.INBOUND_PICKLIST_COUNT).increment();
                clock.add(Duration.ofMinutes(1));
                registry.publish();
            } finally {
                registry.close();
            }
            // No request at all is made, not even an empty list.
            assertTrue(console.requests.isEmpty());
        }
    }
}
