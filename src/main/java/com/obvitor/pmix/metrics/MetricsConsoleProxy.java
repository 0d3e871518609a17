/*
 * Fetches the site's metrics settings from the console through an injected RestTemplate, filling
 * the {siteCode} placeholder from the rx.console.siteCode property. Unlike EnableMetrics, it sends
 * no apiKey header and passes failures on to its caller.
 */
package com.obvitor.pmix.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

public class MetricsConsoleProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsConsoleProxy.class);
    private final String metricsInfoUri = "/api/metrics/metricsConfig/{siteCode}";
    private final RestTemplate template;
    private final WebClient.Builder webClientBuilder;
    final ParameterizedTypeReference<ApiResponse<RxMetricsDTO>> typeMetricsDTO = new ParameterizedTypeReference<ApiResponse<RxMetricsDTO>>() {
    };
    @Value("${rx.console.siteCode}")
    private String siteCode;


    public MetricsConsoleProxy(RestTemplate template, WebClient.Builder webClientBuilder) {
        this.template = template;
        this.webClientBuilder = webClientBuilder;
    }


    public RxMetricsDTO getMetricsInfo() throws RuntimeException {
        LOGGER.info("Fetching Metrics  Info...");
        try {
            // A null request entity means no headers and no body are sent; siteCode is the single
            // URI variable that expands {siteCode}.
            ResponseEntity<ApiResponse<RxMetricsDTO>> exchange = template.exchange(metricsInfoUri, HttpMethod.GET, null, typeMetricsDTO, siteCode);
            ApiResponse<RxMetricsDTO> body = exchange.getBody();
            LOGGER.info("Received Metrics Info");
            // The data is returned as received, without setting enabled; a null body surfaces as a
            // NullPointerException through the catch below.
            return body.data;
        } catch (Exception ex) {
            LOGGER.warn("Error in getting Metrics Info", ex);
            // Rethrown after logging, so the caller decides how a failed fetch is handled.
            throw ex;
        }
    }

}
