/*
 * Defines string constants that name inbound metrics, such as picklist counts and picklist or
 * prescription error counts, and blocks instantiation.
 */
package com.obvitor.pmix.metrics;

public class MetricsConstant {

    private MetricsConstant(){}

    public static final String INBOUND_PICKLIST_COUNT = "inbound.picklist.count";
    public static final String INBOUND_PICKLIST_ERROR_COUNT = "inbound.picklist.errorCount";

    public static final String INBOUND_PRESCRIPTION_ERROR_COUNT = "inbound.prescription.errorCount";


    /**
     * Equals the first dotted segment of each metric name above.
     */
    public static final String INBOUND = "inbound";



}
