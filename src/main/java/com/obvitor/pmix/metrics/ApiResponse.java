package com.obvitor.pmix.metrics;

/**
 * The console's answer envelope: the payload sits under "data".
 */
public class ApiResponse<T> {

    /**
     * Public and unannotated, so Jackson fills it straight from the answer's "data" field.
     */
    public T data;
}
