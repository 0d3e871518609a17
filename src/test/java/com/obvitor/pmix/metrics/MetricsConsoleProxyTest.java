/*
 * Tests MetricsConsoleProxy alone, in a context holding only the proxy bean and the site code
 * property. The proxy uses a RestTemplate rooted at a LoopbackConsole. getMetricsInfo must unwrap
 * "data" into an RxMetricsDTO and request the site-coded path. A 500 answer must surface as
 * HttpServerErrorException.
 */
package com.obvitor.pmix.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.reactive.function.client.WebClient;

class MetricsConsoleProxyTest {

    private ApplicationContextRunner service(LoopbackConsole console) {
        return new ApplicationContextRunner()
                .withPropertyValues("rx.console.siteCode=SITE7")
                .withBean(MetricsConsoleProxy.class, () -> new MetricsConsoleProxy(
                        new RestTemplateBuilder().rootUri(console.url()).build(), WebClient.builder()));
    }

    @Test
    void getMetricsInfoReturnsTheSettingsAndRethrowsErrors() throws Exception {
        try (LoopbackConsole console = new LoopbackConsole(200,
                "{\"data\": {\"siteCode\": \"SITE7\", \"time\": 5, \"url\": \"http://localhost/api/metrics\"}}")) {
            service(console).run(context -> {
                RxMetricsDTO info = context.getBean(MetricsConsoleProxy.class).getMetricsInfo();
                assertEquals("SITE7", info.getSiteCode());
                assertEquals(5L, info.getTime());
                assertEquals("http://localhost/api/metrics", info.getUrl());
            });
            // Checked after run returns, once the single settings call has been recorded.
            assertEquals("/api/metrics/metricsConfig/SITE7", console.requests.get(0).path);
        }
        // A 500 with an empty body must propagate as an exception rather than yield a result.
        try (LoopbackConsole failing = new LoopbackConsole(500, "")) {
            service(failing).run(context -> assertThrows(HttpServerErrorException.class,
                    () -> context.getBean(MetricsConsoleProxy.class).getMetricsInfo()));
        }
    }
}
