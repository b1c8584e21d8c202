package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Makes the REST resources the descriptor builder reads, in "<folder>.<RADName>_.resources": one
 * resource per resource name (paths sharing their literal segments share one), holding one
 * operation per service, whose URL template is the document's path key as written.
 */
public class ResourceBuilder extends GenericBuilder {

	/** The failure level a refresh of the resources sets. */
	public static final int FAILURE_LEVEL = 3;
	private static final String RESOURCES = "resources";

	public ResourceBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	/**
	 * Reads the services of this run: each key is "path_METHOD". Saves each resource (replacing one of
	 * its name) and lists it in the RestData.
	 */
	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		String folder = getAssetFolder() + "." + RESOURCES;
		createFolder(folder);
		Map<String, NSRESTResource> resources = new LinkedHashMap<>();
		for (Entry<String, NSName> service : restData.getServices().entrySet()) {
			int cut = service.getKey().lastIndexOf('_');
			String path = service.getKey().substring(0, cut);
			HTTPMethod method = HTTPMethod.valueOf(service.getKey().substring(cut + 1));
			resources.computeIfAbsent(computeResourceName(path), name -> new NSRESTResource(restData.getNamespace()))
					.getOperations().add(new ResourceOperation(path, Collections.singletonList(method), service.getValue().getFullName()));
		}
		for (Entry<String, NSRESTResource> resource : resources.entrySet()) {
			NSName name = NSName.create(folder, resource.getKey());
			resource.getValue().setPackage(restData.getPkg());
			resource.getValue().setNSName(name);
			saveNode(resource.getValue(), name);
			restData.addRestResource(resource.getKey(), name);
		}
	}

	/**
	 * Backs up the previous run's resources, makes the resources again and deletes the previous ones
	 * no longer made.
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		Map<String, NSName> previous = restData.getPrevRestResources();
		try {
			createFolder(backupFolder + "." + RESOURCES);
			backup(previous, RESOURCES);
			buildSelf();
			if (previous != null)
				for (Entry<String, NSName> resource : previous.entrySet())
					if (!restData.getRestResources().containsKey(resource.getKey()))
						deleteNode(restData.getPkg().getName(), resource.getValue());
		} catch (SwaggerBuilderException e) {
			restData.setFailureLevel(FAILURE_LEVEL);
			throw e;
		}
	}

	/** When the refresh got as far as the resources: the new ones go, the backed-up ones come back. */
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		if (restData.getFailureLevel() >= FAILURE_LEVEL) {
			removeAssets(restData.getRestResources(), null);
			copyBackFromBackup(restData.getPrevRestResources(), RESOURCES);
		}
	}

	@Override
	protected void deleteBackup() {
		removeBackup(RESOURCES);
	}
}
