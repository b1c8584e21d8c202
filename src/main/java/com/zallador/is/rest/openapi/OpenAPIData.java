/*
 * Holds the state for one OpenAPI-based REST resource on top of the RestData base: the parsed
 * OpenAPI model and its source text, inline schemas by name, service field mappings, and the
 * current and previous callback services. Instances come from OpenAPIDataBuilder, whose
 * constructor creates the object and whose build() lets the parent builder fill it before adding
 * the OpenAPI fields. The getters hand out the stored maps themselves, so callers that change them
 * change this object's state.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RestData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Holds the OpenAPI model and content, inline schemas, service field mappings
 * and callback services.
 *
 */
public class OpenAPIData extends RestData {

    private OpenAPI openAPI;
    private String untitledKey;
    private String openAPIContent;
    private int inlineSchemaDoctypeCounter = 0;
    /**
     * LinkedHashMap keeps the mappings in the order they were added.
     */
    private Map<String, ServiceFields> serviceFieldMapping = new LinkedHashMap<String, ServiceFields>();
    /**
     * ConcurrentHashMap rejects null keys and values, so addInlineSchemas needs a non-null name
     * and schema.
     */
    private Map<String, Schema> inlineSchemas = new ConcurrentHashMap<String, Schema>();
    /**
     * Has no initializer and stays null until setPrevCallbackServices is called.
     */
    private Map<String, NSName> prevCallbackServices;
    private Map<String, NSName> callbackServices = new LinkedHashMap<>();

    public int incrementCounter() {
        // Returns the counter after it has been incremented: with the counter at 0, the first call
        // returns 1 and leaves it at 1, and the next call returns 2.
        return (this.inlineSchemaDoctypeCounter++) + 1;
    }

    public String getUntitledKey() {
        return untitledKey;
    }

    public OpenAPI getOpenAPI() {
        return openAPI;
    }

    public void addInlineSchemas(String name, Schema schema) {
        inlineSchemas.put(name, schema);
    }

    public Map<String, Schema> getInlineSchemas() {
        return inlineSchemas;
    }

    public Map<String, ServiceFields> getServiceFieldMapping() {
        return serviceFieldMapping;
    }

    public void addServiceFieldMapping(String key, ServiceFields serviceField) {
        serviceFieldMapping.put(key, serviceField);
    }

    public String getOpenAPIContent() {
        return openAPIContent;
    }

    public Map<String, NSName> getPrevCallbackServices() {
        return prevCallbackServices;
    }

    public void setPrevCallbackServices(Map<String, NSName> prevCallbackServices) {
        this.prevCallbackServices = prevCallbackServices;
    }

    public void addCallbackService(String operationId, NSName serviceName) {
        callbackServices.put(operationId, serviceName);
    }

    /**
     * Replaces the whole map, and later addCallbackService calls write into the map given here.
     */
    public void setCallbackServices(Map<String, NSName> callbackServices) {
        this.callbackServices = callbackServices;
    }

    public Map<String, NSName> getCallbackServices() {
        return callbackServices;
    }

    public static class OpenAPIDataBuilder extends RestData.RestDataBuilder {

        private OpenAPI openAPI;
        private String untitledKey;
        private String openAPIContent;
        private RestData data;

        public OpenAPIDataBuilder(Namespace ns) {
            super(ns);
            data = new OpenAPIData();
        }

        /**
         * setData must come before super.build() so that the parent builder fills this same
         * instance. Only then are the OpenAPI fields copied. Each call returns the single instance
         * created in the constructor.
         */
        public OpenAPIData build() {
            super.setData(data);
            super.build();
            ((OpenAPIData) data).openAPI = openAPI;
            ((OpenAPIData) data).untitledKey = untitledKey;
            ((OpenAPIData) data).openAPIContent = openAPIContent;
            return (OpenAPIData) data;
        }

        public OpenAPIDataBuilder setOpenAPI(OpenAPI openAPI) {
            this.openAPI = openAPI;
            return this;
        }

        public OpenAPIDataBuilder setUntitledKey(String untitledKey) {
            this.untitledKey = untitledKey;
            return this;
        }

        public OpenAPIDataBuilder setOpenAPIContent(String openAPIContent) {
            this.openAPIContent = openAPIContent;
            return this;
        }

    }
}
