package com.zallador.is.rest;

import com.zallador.is.rest.swagger.Warning;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one run of the builder chain reads and fills: where the nodes go, and the document types and
 * services made so far. The maps keep insertion order.
 */
public class RestData {

	private Namespace namespace;
	private Package pkg;
	private String folder;
	private String radName;
	private String sourceUri;
	private String swaggerUrl;
	/** Schema name (component name or inline key) -> document type. */
	private final Map<String, NSName> doctypes = new LinkedHashMap<>();
	/** Service key "path_METHOD" -> service made or updated in this run. */
	private final Map<String, NSName> services = new LinkedHashMap<>();
	/** The previous run's services under the same keys; null outside a refresh. */
	private Map<String, NSName> prevServices;
	/** Resource name -> REST resource made in this run. */
	private final Map<String, NSName> restResources = new LinkedHashMap<>();
	/** The previous run's resources; null outside a refresh. */
	private Map<String, NSName> prevRestResources;
	/** How the descriptor groups its resources. */
	private String radVersion;
	private final List<Warning> warnings = new ArrayList<>();
	private int failureLevel;

	protected RestData() {
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public Package getPkg() {
		return pkg;
	}

	/** The folder that holds the descriptor and its "<RADName>_" assets. */
	public String getFolder() {
		return folder;
	}

	public String getRADName() {
		return radName;
	}

	public String getSourceUri() {
		return sourceUri;
	}

	public String getSwaggerUrl() {
		return swaggerUrl;
	}

	public Map<String, NSName> getDoctypes() {
		return doctypes;
	}

	public NSName getDoctype(String key) {
		return doctypes.get(key);
	}

	public void setDoctype(String key, NSName name) {
		doctypes.put(key, name);
	}

	public Map<String, NSName> getServices() {
		return services;
	}

	public NSName getService(String key) {
		return services.get(key);
	}

	public void setService(String key, NSName name) {
		services.put(key, name);
	}

	public Map<String, NSName> getPrevServices() {
		return prevServices;
	}

	public Map<String, NSName> getRestResources() {
		return restResources;
	}

	public void addRestResource(String name, NSName resource) {
		restResources.put(name, resource);
	}

	public Map<String, NSName> getPrevRestResources() {
		return prevRestResources;
	}

	public String getRadVersion() {
		return radVersion;
	}

	public void addWarning(Warning warning) {
		warnings.add(warning);
	}

	/** Which step of a refresh failed (the builders set it before they rethrow). */
	public int getFailureLevel() {
		return failureLevel;
	}

	public void setFailureLevel(int failureLevel) {
		this.failureLevel = failureLevel;
	}

	/**
	 * Collects the settings and copies them into the instance given to setData (a new RestData when
	 * none was given) on build.
	 */
	public static class RestDataBuilder {

		private final Namespace namespace;
		private Package pkg;
		private String folder;
		private String radName;
		private String sourceUri;
		private String swaggerUrl;
		private String radVersion;
		private Map<String, NSName> prevServices;
		private Map<String, NSName> prevRestResources;
		private RestData data;

		public RestDataBuilder(Namespace ns) {
			this.namespace = ns;
		}

		protected void setData(RestData data) {
			this.data = data;
		}

		public RestData build() {
			if (data == null)
				data = new RestData();
			data.namespace = namespace;
			data.pkg = pkg;
			data.folder = folder;
			data.radName = radName;
			data.sourceUri = sourceUri;
			data.swaggerUrl = swaggerUrl;
			data.radVersion = radVersion;
			data.prevServices = prevServices;
			data.prevRestResources = prevRestResources;
			return data;
		}

		public RestDataBuilder setPkg(Package pkg) {
			this.pkg = pkg;
			return this;
		}

		public RestDataBuilder setFolder(String folder) {
			this.folder = folder;
			return this;
		}

		public RestDataBuilder setRADName(String radName) {
			this.radName = radName;
			return this;
		}

		public RestDataBuilder setSourceUri(String sourceUri) {
			this.sourceUri = sourceUri;
			return this;
		}

		public RestDataBuilder setSwaggerUrl(String swaggerUrl) {
			this.swaggerUrl = swaggerUrl;
			return this;
		}

		public RestDataBuilder setRadVersion(String radVersion) {
			this.radVersion = radVersion;
			return this;
		}

		/** For a refresh: the previous run's services, under their keys "path_METHOD". */
		public RestDataBuilder setPrevServices(Map<String, NSName> prevServices) {
			this.prevServices = prevServices;
			return this;
		}

		/** For a refresh: the previous run's REST resources. */
		public RestDataBuilder setPrevRestResources(Map<String, NSName> prevRestResources) {
			this.prevRestResources = prevRestResources;
			return this;
		}
	}
}
