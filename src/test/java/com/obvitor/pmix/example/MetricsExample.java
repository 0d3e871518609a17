/*
 * Runnable Spring Boot service that imports RxMetricsConfig and supplies its own console proxy,
 * built with the console's base URL and apiKey. At startup a runner fetches the settings once and
 * then bumps four inbound counters on the global Metrics registry.
 */
package com.obvitor.pmix.example;

import com.obvitor.pmix.metrics.MetricsConstant;
import com.obvitor.pmix.metrics.MetricsConsoleProxy;
import com.obvitor.pmix.metrics.RxMetricsConfig;

import io.micrometer.core.instrument.Metrics;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The host service's part: imports the library, asks the console for its settings, counts some
 * inbound work, and stays up so the registry posts at every step.
 */
@SpringBootApplication
@Import(RxMetricsConfig.class)
public class MetricsExample {

    /**
     * All properties are set inline, so the service needs no properties file. With no web server,
     * nothing but the join below keeps the JVM alive.
     */
    public static void main(String[] args) throws InterruptedException {
        new SpringApplicationBuilder(MetricsExample.class)
                .properties("spring.main.web-application-type=none",
                        "rx.console.baseUrl=http://localhost:8089",
                        "rx.console.siteCode=SITE01",
                        "rx.console.apiKey=local-console-key",
                        "application.name=metrics-example",
                        "application.version=1.0.0")
                .run(args);
        // Blocks the main thread forever, so the registry keeps publishing at each step until the
        // process is killed.
        Thread.currentThread().join();
    }

    @Bean
    public MetricsConsoleProxy metricsConsoleProxy(RestTemplateBuilder restTemplateBuilder, WebClient.Builder webClientBuilder,
                                                   @Value("${rx.console.baseUrl}") String baseUrl,
                                                   @Value("${rx.console.apiKey}") String apiKey) {
        // rootUri makes the proxy's relative paths resolve against the console. defaultHeader
        // sends the apiKey on every request, which the tests check on the settings call.
        return new MetricsConsoleProxy(restTemplateBuilder.rootUri(baseUrl).defaultHeader("apiKey", apiKey).build(), webClientBuilder);
    }

    @Bean
    public CommandLineRunner countInboundWork(MetricsConsoleProxy metricsConsoleProxy) {
        return args -> {
            // Makes a live HTTP call. The proxy test shows that a 5xx answer throws
            // HttpServerErrorException, which would abort this runner.
            System.out.println("Metrics settings from the console: " + metricsConsoleProxy.getMetricsInfo());
            // These counters live in the global composite. They reach the console only through a
            // registry that has been added to Metrics.globalRegistry.
            Metrics.counter(MetricsConstant.INBOUND_PICKLIST_COUNT).increment(7);
            Metrics.counter(MetricsConstant.INBOUND_PICKLIST_ERROR_COUNT).increment(2);
            // This is a literal name, not a constant. The registry test shows it posted as
            // inbound_prescription_count.
            Metrics.counter("inbound.prescription.count").increment(5);
            Metrics.counter(MetricsConstant.INBOUND_PRESCRIPTION_ERROR_COUNT).increment(1);
            System.out.println("Counted 7 picklists (2 errors) and 5 prescriptions (1 error); the registry posts them at the next step");
        };
    }
}
