/*
 * Spring configuration that creates the RxMeterRegistry bean only when the EnableMetrics condition
 * passes, and builds the registry's step settings and identifying tags. It depends on that
 * condition having run first, because the step length and endpoint URL come from the
 * rx.metrics.time and rx.metrics.url system properties that the condition writes. Site code, key,
 * application name and application version come from injected properties.
 */
package com.obvitor.pmix.metrics;

import io.micrometer.core.instrument.Clock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.obvitor.pmix.metrics")
public class RxMetricsConfig {

    private final static Logger log = LoggerFactory.getLogger(RxMetricsConfig.class);

    @Value("${rx.console.siteCode}")
    private String siteCode;
    @Value("${rx.console.apiKey}")
    private String apiKey;
    @Value("${application.name}")
    private String applicationName;
    @Value("${application.version}")
    private String applicationVersion;

    /**
     * Step is in minutes, so 15 gives a 15-minute publish interval; get returns null for every
     * key, so all other step settings fall back to their defaults.
     */
    public CustomRegistryConfig customRegistryConfig(long step) {
        return new CustomRegistryConfig() {
            @Override
            public String get(String s) {
                return null;
            }
            @Override
            public Duration step() {
                return Duration.ofMinutes(step);
            }
        };
    }

    @Bean
    @Conditional(EnableMetrics.class)
    public RxMeterRegistry customMeterRegistry(final Clock clock) {
        // A missing or non-numeric value keeps the 15-minute default; Long.valueOf also throws
        // NumberFormatException for null, so both cases take the same path.
        String timeStr = System.getProperty("rx.metrics.time");
        Long time = 15L;
        try {
            time = Long.valueOf(timeStr);
        } catch (NumberFormatException e) {
            log.debug("Invalid metrics time {}, using default", timeStr);
        }
        String url = System.getProperty("rx.metrics.url");
        CustomRegistryConfig customRegistryConfig = customRegistryConfig(time);
        log.debug("customRegistryConfig:{}", customRegistryConfig);
        log.debug("customRegistryConfig.prefix():{}", customRegistryConfig.prefix());
        RxMeterRegistry registry = new RxMeterRegistry(customRegistryConfig, clock, siteCode, apiKey, url);
        // A new random UUID per bean creation tells apart process instances that share a host and
        // site.
        String instanceUuid = UUID.randomUUID().toString();
        String hostName = getHostName(siteCode);
        String instanceId = getInstanceId(hostName, instanceUuid);
        // publish reads these tags back through id.getTag to fill each DMeter's descriptive
        // fields.
        registry.config().commonTags("application", applicationName,
                "host", hostName,
                "pdmpCode", siteCode,
                "appVersion", applicationVersion,
                "instanceUuid", instanceUuid,
                "instanceId", instanceId
        );
        log.debug("registry.config():{} " + registry.config());
        log.debug("registry.config().getClass():{}" + registry.config().getClass());
        return registry;
    }

    private static String getHostName(String siteCode) {
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.error("error in getting host name");
            // The fallback keeps the host tag non-empty; for example, site code S gives "host-S".
            host = "host-" + siteCode;
        }
        return host;
    }

    private static String getInstanceId(String host, String instanceUuid) {
        // A UUID string has 36 characters, so offset 24 keeps its last 12 hex digits; for example,
        // host h1 yields "h1-" followed by those 12 digits.
        String instanceSubStr = instanceUuid.substring(24);
        return host + "-" + instanceSubStr;
    }

}
