package com.zallador.is.rest.swagger;

import com.zallador.is.rest.OperationHolder;
import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

/**
 * Makes one service per operation in "<folder>.<RADName>_.services"; the subclass supplies the
 * signature, the implementation and what else an operation makes.
 */
public abstract class ServiceBuilder extends GenericBuilder {

	protected String assetFolder;

	public ServiceBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
		assetFolder = getAssetFolder();
	}

	protected String getServicesFolderName() {
		return "services";
	}

	protected String getServicesFolder() {
		return assetFolder + "." + getServicesFolderName();
	}

	/**
	 * Makes the service of one operation, stores it under the key "path_METHOD" and passes the
	 * operation on to processOperation.
	 */
	protected void generateService(String path, String resourceName, String method, OperationHolder operationHolder) throws SwaggerBuilderException {
		String name = computeServiceName(getOperationId(operationHolder), resourceName + "_" + method.toLowerCase());
		NSService svc = (NSService) NSServiceFactory.getInstance().createFromNodeDef(restData.getPkg(),
				NSName.create(getServicesFolder(), name), null);
		saveService(svc, path, method, operationHolder);
		String key = path + "_" + method;
		restData.setService(key, svc.getNSName());
		processOperation(key, name, operationHolder);
	}

	/**
	 * Rewrites the previous run's service of the key in place and passes the operation on to
	 * updateOperation; a service that is gone is made anew.
	 */
	protected void updateService(String key, String path, String method, OperationHolder operationHolder) throws SwaggerBuilderException {
		NSService svc = Namespace.getService(restData.getPrevServices().get(key));
		if (svc == null) {
			generateService(path, computeResourceName(path), method, operationHolder);
			return;
		}
		saveService(svc, path, method, operationHolder);
		restData.setService(key, svc.getNSName());
		updateOperation(key, svc.getNSName().getNodeName(), operationHolder);
	}

	private void saveService(NSService svc, String path, String method, OperationHolder operationHolder) throws SwaggerBuilderException {
		svc.setSignature(getSignature(operationHolder, svc.getNSName()));
		setServiceImpl(svc, path, method, operationHolder);
		svc.setOriginURI(restData.getSourceUri());
		saveNode(svc, svc.getNSName());
		JournalLogger.logDebug(5, 166, svc.getNSName());
	}

	/**
	 * The operation id made legal when it is free in the services folder; else the first free of
	 * base, base1, base2...
	 */
	private String computeServiceName(String operationId, String base) {
		if (!Strings.isEmpty(operationId)) {
			String name = isValidName(operationId) ? operationId : replaceIllegalNodeChar(operationId, "_");
			if (!restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), name)))
				return name;
		}
		String name = base;
		for (int n = 1; restData.getNamespace().nodeExists(NSName.create(getServicesFolder(), name)); n++)
			name = base + n;
		return name;
	}

	/** Drops the backups of the services and of the callback services. */
	@Override
	protected void deleteBackup() {
		removeBackup(getServicesFolderName());
		removeBackup("callbacks");
	}

	protected abstract void updateOrGenerateServices() throws SwaggerBuilderException;

	protected abstract String getOperationId(OperationHolder operationHolder);

	protected abstract NSSignature getSignature(OperationHolder operationHolder, NSName svcName) throws SwaggerBuilderException;

	protected abstract void setServiceImpl(NSService svc, String path, String method, OperationHolder operationHolder) throws SwaggerBuilderException;

	protected abstract void processOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException;

	protected abstract void updateOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException;
}
