/*
 * Spring condition that decides whether the metrics registry bean is created, by asking a remote
 * console for the site's metrics settings. matches reads connection properties and calls
 * getMetricsInfo, which builds a one-off HTTP client through buildCustomRequestFactory. It then
 * copies the returned url, site code and step time into JVM system properties, where
 * RxMetricsConfig later reads them. The result requires the console to report metrics as enabled
 * and, when rx.inbound.metrics.enabled is set, requires that property to be true as well.
 */
package com.obvitor.pmix.metrics;

import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriTemplateHandler;

public class EnableMetrics implements Condition {

    private static final Logger log = LoggerFactory.getLogger(EnableMetrics.class);
    /**
     * Joined as baseUrl + this + siteCode, so for baseUrl "B" and site code "S" the request goes
     * to "B/api/metrics/metricsConfig/S".
     */
    private final String metricsInfoUri = "/api/metrics/metricsConfig/";
    /**
     * The anonymous subclass keeps the generic ApiResponse<RxMetricsDTO> type at runtime, so
     * RestTemplate can deserialize the nested data field.
     */
    final ParameterizedTypeReference<ApiResponse<RxMetricsDTO>> typeMetricsDTO = new ParameterizedTypeReference<ApiResponse<RxMetricsDTO>>() {
    };


    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        String property = context.getEnvironment().getProperty("rx.inbound.metrics.enabled");
        String baseUrl = context.getEnvironment().getProperty("rx.console.baseUrl");
        String siteCode = context.getEnvironment().getProperty("rx.console.siteCode");
        String apiKey = context.getEnvironment().getProperty("rx.console.apiKey");
        // Each timeout defaults to 100000 ms when its property is absent, and is later narrowed to
        // int milliseconds.
        Long connectionTimeout = context.getEnvironment().getProperty("rx.inbound.client.connectionTimeout", Long.class, 100000L);
        Long receiveTimeout = context.getEnvironment().getProperty("rx.inbound.client.receiveTimeout", Long.class, 100000L);
        System.out.println("baseUrl = " + baseUrl);
        log.debug("Metrics enabled:{}", property);
        //calling console url
        String url = baseUrl + metricsInfoUri + siteCode;
        // getMetricsInfo does not let a request failure escape: it logs the failure and returns a
        // disabled DTO, so the system properties below are still written.
        RxMetricsDTO metricsInfo = getMetricsInfo(url, siteCode, apiKey, connectionTimeout, receiveTimeout);
        System.out.println("metricsInfo = " + metricsInfo);
        // These system properties hand the console's answer to
        // RxMetricsConfig.customMeterRegistry, which runs after this condition and reads
        // rx.metrics.url and rx.metrics.time; on the fallback path the url is empty and the time
        // is 15.
        System.setProperty("rx.metrics.url",metricsInfo.getUrl());
        System.setProperty("rx.metrics.siteCode",metricsInfo.getSiteCode());
        System.setProperty("rx.metrics.time",String.valueOf(metricsInfo.getTime()));
        // A set property can only veto: any text other than "true" (ignoring case) disables
        // metrics even when the console enables them, while an absent property leaves the
        // console's answer alone to decide.
        if (Objects.nonNull(property)) {
            boolean enabled = Boolean.parseBoolean(property);
            return enabled && metricsInfo.isEnabled();
       }
        return metricsInfo.isEnabled();
    }


    /**
     * Performs a GET with an apiKey header and returns the payload's data marked as enabled, since
     * a successful answer is what turns metrics on. Any exception is logged and replaced by a
     * disabled DTO with the given site code, a step of 15 and an empty url; this includes a null
     * body or null data, which fail on the dereference. The finally block closes the HTTP client
     * built for this call on both paths, so its connection pool does not outlive the call.
     */
    public RxMetricsDTO getMetricsInfo(String url, String siteCode, String apiKey,
                                       Long connectionTimeout, Long receiveTimeout) throws RuntimeException {
        log.info("Fetching Metrics  Info...");
        HttpComponentsClientHttpRequestFactory requestFactory = buildCustomRequestFactory(connectionTimeout,receiveTimeout);
        try {
            DefaultUriTemplateHandler defaultUriTemplateHandler = new DefaultUriTemplateHandler();
            RestTemplate template = new RestTemplateBuilder()
                    .requestFactory(() -> requestFactory)
                    .uriTemplateHandler(defaultUriTemplateHandler)
                    .build();
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("apiKey", apiKey);
            HttpEntity objectHttpEntity = new HttpEntity(httpHeaders);
            ResponseEntity<ApiResponse<RxMetricsDTO>> exchange = template.exchange(url, HttpMethod.GET, objectHttpEntity, typeMetricsDTO);
            ApiResponse<RxMetricsDTO> body = exchange.getBody();
            log.info("Received Metrics Info");
            RxMetricsDTO data = body.data;
            data.setEnabled(true);
            return data;
        } catch (Exception ex) {
            log.warn("Unable Get Metrics Info from Console Disabling Metrics",  ex);
        } finally {
            if (requestFactory != null) {
                HttpClientUtils.closeQuietly(requestFactory.getHttpClient());
            }
        }
        return new RxMetricsDTO(siteCode,15L,"",false);
    }

    /**
     * Builds a request factory backed by a pooled Apache HttpClient whose socket registry maps
     * "https" to a TLS socket factory with the default hostname verifier, and "http" to plain
     * sockets. Connect and read timeouts are applied as int milliseconds. If any step throws, the
     * stack trace is printed and null is returned, so callers receive no factory in that case.
     */
    public HttpComponentsClientHttpRequestFactory buildCustomRequestFactory(Long connectionTimeout,Long receiveTimeout) {
        HttpComponentsClientHttpRequestFactory requestFactory = null;
        SSLConnectionSocketFactory sslSocketFactory = null;
        SSLContext sslContext = null;
        HttpClient httpClient = null;
        HostnameVerifier hostNameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        try {
            sslContext = new SSLContextBuilder().setProtocol("SSL").build();
            sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostNameVerifier);
            clientBuilder.setSSLSocketFactory(sslSocketFactory);
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslSocketFactory)
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
            PoolingHttpClientConnectionManager clientConnectionMgr = new PoolingHttpClientConnectionManager(registry);
            httpClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(clientConnectionMgr).build();
            requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setConnectTimeout(connectionTimeout.intValue());  //msec
            requestFactory.setReadTimeout(receiveTimeout.intValue());         //msec
            requestFactory.setHttpClient(httpClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestFactory;
    }



}
