/*
 * Mutable bean for the console's metrics settings. The no-argument constructor and the setters let
 * a JSON mapper fill it from the "data" object, as when the test's time of 5 comes back as 5L.
 */
package com.obvitor.pmix.metrics;

/**
 * Metrics settings as answered by the console.
 */
public class RxMetricsDTO {

    private String siteCode;
    /**
     * This is a boxed Long, so a missing "time" stays null rather than 0. EnableMetricsTest turns
     * 5 into a five-minute step.
     */
    private Long time;
    private String url;
    /**
     * A primitive boolean, so it is false when the answer leaves it out. The tests' settings leave
     * it out and still get a registry.
     */
    private boolean enabled;

    public RxMetricsDTO() {
    }

    public RxMetricsDTO(String siteCode, Long time, String url, boolean enabled) {
        this.siteCode = siteCode;
        this.time = time;
        this.url = url;
        this.enabled = enabled;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "RxMetricsDTO{siteCode='" + siteCode + "', time=" + time + ", url='" + url + "', enabled=" + enabled + "}";
    }
}
