/*
 * Micrometer step registry that turns an allow-list of meters into DMeter records once per
 * configured step. The constructor starts the publishing thread, after which the StepMeterRegistry
 * machinery calls publish each step. publish maps each matching meter through getName,
 * getMeterType and getCount, takes descriptive fields from the common tags set in RxMetricsConfig,
 * and appends a disk_used record that getDiskUsed derives from disk_total and disk_free. An
 * exception in any cycle is logged, and the next step tries again.
 */
package com.obvitor.pmix.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.step.StepMeterRegistry;
import io.micrometer.core.instrument.step.StepRegistryConfig;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * A {@link StepMeterRegistry} that periodically posts a selected set of meters, plus a computed
 * disk usage value, to the configured console URL.
 */
public class RxMeterRegistry extends StepMeterRegistry {
    private final static Logger log = LoggerFactory.getLogger(RxMeterRegistry.class);
    private final static DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_INSTANT;

    private ObjectMapper objectMapper = new ObjectMapper().registerModules(new Jdk8Module());

    /**
     * Site code sent as the X-Site header of every post.
     */
    private String pdmp;
    private String apiKey;
    /**
     * Full endpoint URL of the POST; RxMetricsConfig supplies it from the rx.metrics.url system
     * property.
     */
    private String baseUrl;

    /**
     * Exact, case-sensitive allow-list of meter names; meters under any other name are never
     * posted. disk.total and disk.free must both be present for the disk_used record to be
     * computed.
     */
    private final List<String> metrixList = Arrays.asList("jvm.memory.committed", "jvm.memory.used",
            "disk.free", "jvm.compilation.time",
            "jvm.gc.memory.promoted",
            "jvm.gc.memory.allocated",
            "jvm.gc.pause",
            "jvm.gc.overhead",
            "jvm.gc.max.data.size",
            "jvm.buffer.total.capacity", "jvm.buffer.memory.used",
            "inbound.picklist.count", "inbound.prescription.count", "inbound.picklist.errorCount", "inbound.prescription.errorCount",
            "jvm.threads.live", "jvm.threads.daemon", "process.cpu.usage", "system.cpu.usage", "disk.total", "disk.used", "jvm.memory.max");


    public RxMeterRegistry(StepRegistryConfig config, Clock clock, String pdmp, String apiKey, String baseUrl) {
        super(config, clock);
        this.pdmp = pdmp;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        // Because the thread starts in the constructor, publish runs at every step from then on
        // with no further call needed.
        start(new NamedThreadFactory("custom-metrics-publisher"));
    }


    @Override
    protected void publish() {

        try {
            log.debug("Trying to publish metrics");
            // Each meter's Id supplies the descriptive tags, and a tag that is not set on the
            // meter comes back null in its DMeter.
            List<DMeter> dMeters = this.getMeters()
                    .stream()
                    .filter(m -> metrixList.contains(m.getId().getName()))
                    .map(m -> {
                        log.debug(m.getId().getName() + " : " + m.getId().getType());
                        Meter.Id id = m.getId();
                        String timestamp = generateTimestamp();
                        return new DMeter(getName(id), getMeterType(id), getCount(id, m),
                                id.getType().name(), id.getTag("application"), Optional.empty(),
                                id.getType().name(), id.getTag("host"), id.getTag("instanceId"),
                                id.getTag("appVersion"), id.getTag("pdmpCode"),  timestamp,
                                getIP(), "", id.getTag("instanceUuid"));
                    })
                    .collect(Collectors.toList());
            // The disk_used value needs disk_total and disk_free among the records, and its
            // descriptive fields are copied from the first record. If either disk record is
            // missing, or the list is empty, an exception ends the cycle before anything is
            // posted.
            dMeters.add(new DMeter("disk_used", "Optional.empty()", getDiskUsed(dMeters), "", dMeters.get(0).getApplication(), Optional.empty(),
                    "", dMeters.get(0).getHost(), dMeters.get(0).getInstanceId(), dMeters.get(0).getAppVersion(), dMeters.get(0).getPdmpCode(), generateTimestamp(),
                    getIP(), "", dMeters.get(0).getInstanceUuid()));
            log.debug("Publishing metrics: {}", dMeters);
            // A new default RestTemplate is created for each cycle; the headers identify the site
            // and carry the key.
            RestTemplate restClient = new RestTemplate();
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.add("X-Site", pdmp);
            httpHeaders.add("apiKey", apiKey);
            HttpEntity httpEn = new HttpEntity(dMeters, httpHeaders);
            final ResponseEntity<String> re = restClient.exchange(baseUrl, HttpMethod.POST, httpEn, String.class);
            log.debug("Response: {}", re.getBody());
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("Exception occurred while publishing metrics {}", ex);
        }
    }

    /**
     * Looks records up by their converted names, so disk.total and disk.free must have passed the
     * allow-list and the dot-to-underscore renaming; for example, a total of 500 and free space of
     * 200 yield 300. A missing record makes get() throw NoSuchElementException.
     */
    public Double getDiskUsed(List<DMeter> dMeters) {
        DMeter diskTotal = dMeters.stream().filter(d -> d.getName().equalsIgnoreCase("disk_total")).findAny().get();
        DMeter diskFree = dMeters.stream().filter(d -> d.getName().equalsIgnoreCase("disk_free")).findAny().get();
        return diskTotal.getValue() - diskFree.getValue();
    }

    /**
     * Four inbound counters are special-cased. The prescription count is read from the meter
     * itself, while the picklist count and both error counts are looked up by name in Micrometer's
     * global registry, and Optional.get throws when no such counter exists there. Every other
     * meter reports only its first Measurement, for example a gauge's single value, so later
     * measurements of multi-value meters are dropped.
     */
    public double getCount(Meter.Id id, Meter m) {
        String name = id.getName();

        if ("inbound.prescription.count".equalsIgnoreCase(name)) {
            log.debug("Getting count for prescription");
            return ((Counter) m).count();
        }
        if ("inbound.picklist.count".equalsIgnoreCase(name)) {
            log.debug("Getting count for picklist");
            Optional<Counter> counterOptional = Optional.ofNullable(Metrics.globalRegistry.find("inbound.picklist.count").counter());
            return counterOptional.get().count();
        }
        if ("inbound.prescription.errorCount".equalsIgnoreCase(name)) {
            log.debug("Getting errorCount for prescription");
            Optional<Counter> counterOptional = Optional.ofNullable(Metrics.globalRegistry.find("inbound.prescription.errorCount").counter());
            return counterOptional.get().count();
        }
        if ("inbound.picklist.errorCount".equalsIgnoreCase(name)) {
            log.debug("Getting errorCount for picklist");
            Optional<Counter> counterOptional = Optional.ofNullable(Metrics.globalRegistry.find("inbound.picklist.errorCount").counter());
            return counterOptional.get().count();
        }
        return m.measure().iterator().next().getValue();
    }


    private String getName(Meter.Id id) {
        String name = id.getName();
        // For example, "jvm.memory.used" becomes "jvm_memory_used"; getDiskUsed depends on this
        // form.
        return name.replaceAll("\\.", "_");
    }

    /**
     * Returns the meter's "id" tag, or its "state" tag for jvm.threads.states, and null when that
     * tag is absent.
     */
    private String getMeterType(Meter.Id id) {
        String name = id.getName();
        if ("jvm.threads.states".equalsIgnoreCase(name)) {
            return id.getTag("state");
        }
        return id.getTag("id");
    }

    /**
     * Generates an ISO-8601 instant timestamp for all {@link DMeter}s from the registry clock.
     *
     * @return The generated timestamp
     */
    protected String generateTimestamp() {
        // Uses wall time rather than monotonic time, so the string follows the host clock in UTC
        // with a trailing Z.
        return TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(this.config().clock().wallTime()));

    }

    @Override
    protected TimeUnit getBaseTimeUnit() {
        // Durations such as jvm.gc.pause are recorded in this registry in seconds.
        return TimeUnit.SECONDS;
    }


    /**
     * Resolves the local host address again on every call, which happens once per record in each
     * cycle; an empty string is returned when resolution fails.
     */
    private String getIP() {
        log.debug("Fetching ip address");
        String hostAddress = "";
        try {
            InetAddress IP = InetAddress.getLocalHost();
            hostAddress = IP.getHostAddress();
        } catch (UnknownHostException e) {
            log.error("Error in fetching ip address", e);
        }
        return hostAddress;
    }

    /**
     * Formats the local interface's hardware address as two uppercase hex digits per byte joined
     * by hyphens, so bytes 0x0A and 0xFF give "0A-FF"; an UnknownHostException or SocketException
     * gives an empty string.
     */
    private String getMAC() {
        log.debug(" Fetching MAC address");
        String macAddress = "";
        try {
            InetAddress IP = InetAddress.getLocalHost();
            NetworkInterface ni = NetworkInterface.getByInetAddress(IP);
            byte[] hardwareAddress = ni.getHardwareAddress();

            String[] hexadecimal = new String[hardwareAddress.length];
            for (int i = 0; i < hardwareAddress.length; i++) {
                hexadecimal[i] = String.format("%02X", hardwareAddress[i]);
            }

            macAddress = String.join("-", hexadecimal);
        } catch (UnknownHostException | SocketException se) {
            log.error("error in fetching mac address", se);
        }
        return macAddress;
    }
}
