// Stand-in for the server's ResourceOperation: a URL template, the methods it serves and the service behind them.
package com.wm.lang.ns.rest;

import com.wm.net.HTTPMethod;

import java.util.Collection;
import java.util.List;

public class ResourceOperation {
	private final String urlTemplate;
	private final List<HTTPMethod> httpMethods;
	private final String serviceName;

	public ResourceOperation(String urlTemplate, List<HTTPMethod> httpMethods, String serviceName) {
		this.urlTemplate = urlTemplate;
		this.httpMethods = httpMethods;
		this.serviceName = serviceName;
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public Collection<HTTPMethod> getHttpMethods() {
		return httpMethods;
	}

	/** The service's full name. */
	public String getServiceName() {
		return serviceName;
	}
}
