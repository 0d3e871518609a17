/*
 * Holds one meter's reading together with the identity of the service and instance that produced
 * it. Every value is set once by the constructor and is read only through getters, so each
 * instance is fixed after construction. The registry test reads back the name, value and pdmpCode
 * keys from each posted object.
 */
package com.obvitor.pmix.metrics;

import java.util.Optional;

/**
 * One published meter, as posted to the console in a JSON list; Jackson writes it through the getters.
 */
public class DMeter {

    private final String name;
    private final String meterType;
    /**
     * The test reads gauge and counter readings back as doubles. For example, disk_used posts as
     * 70.0 from a total of 100 and a free space of 30.
     */
    private final double value;
    private final String type;
    private final String application;
    /**
     * Held as an Optional so that a meter with no description carries an empty value. The
     * constructor stores whatever it is given, so callers pass Optional.empty() rather than null.
     */
    private final Optional<String> description;
    private final String kind;
    private final String host;
    private final String instanceId;
    private final String appVersion;
    /**
     * The registry test expects every posted object to carry pdmpCode SITE7, the value set as a
     * common tag.
     */
    private final String pdmpCode;
    private final String timestamp;
    private final String ip;
    private final String mac;
    private final String instanceUuid;

    /**
     * Every argument except value and description is a String, so swapping two of them still
     * compiles. Keep each call site in this exact order.
     */
    public DMeter(String name, String meterType, double value, String type, String application,
                  Optional<String> description, String kind, String host, String instanceId,
                  String appVersion, String pdmpCode, String timestamp, String ip, String mac,
                  String instanceUuid) {
        this.name = name;
        this.meterType = meterType;
        this.value = value;
        this.type = type;
        this.application = application;
        this.description = description;
        this.kind = kind;
        this.host = host;
        this.instanceId = instanceId;
        this.appVersion = appVersion;
        this.pdmpCode = pdmpCode;
        this.timestamp = timestamp;
        this.ip = ip;
        this.mac = mac;
        this.instanceUuid = instanceUuid;
    }

    public String getName() {
        return name;
    }

    public String getMeterType() {
        return meterType;
    }

    public double getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getApplication() {
        return application;
    }

    public Optional<String> getDescription() {
        return description;
    }

    public String getKind() {
        return kind;
    }

    public String getHost() {
        return host;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPdmpCode() {
        return pdmpCode;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }
}
