package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.lang.ns.NSName;

/**
 * The last step of the chain: the REST API descriptor made from what the nested builders left in
 * the RestData. Its refresh copies the descriptor to "<backupFolder>:<RADName>" first.
 */
public abstract class RADBuilder extends GenericBuilder {

	/** The failure level a refresh of the descriptor sets. */
	public static final int FAILURE_LEVEL = 4;

	public RADBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		generateRAD();
	}

	protected abstract void generateRAD() throws SwaggerBuilderException;

	/**
	 * Only a failure of the descriptor's own refresh can have changed it: then its backup copy is put
	 * back, when the refresh got as far as making one.
	 */
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		NSName copy = NSName.create(backupFolder, restData.getRADName());
		if (restData.getFailureLevel() == FAILURE_LEVEL && restData.getNamespace().nodeExists(copy))
			copyNode(copy.getFullName(), NSName.create(restData.getFolder(), restData.getRADName()).getFullName());
	}
}
