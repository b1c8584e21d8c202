package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RestData;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Map;
import java.util.Map.Entry;

/**
 * Makes one document type per components/schemas entry in "<folder>.<RADName>_.docTypes". It runs
 * first in the chain: every component name is registered before any document type is made, so that
 * references between schemas (and to themselves) become record references.
 */
public class OpenAPIDoctypeBuilder extends GenericBuilder {

	private static final String DOCTYPES = "docTypes";
	private final OpenAPIData openAPIData;
	/** The previous run's document types; set by refreshSelf. */
	private Map<String, NSName> previous;

	public OpenAPIDoctypeBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
		openAPIData = (OpenAPIData) restData;
	}

	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		Components components = openAPIData.getOpenAPI().getComponents();
		Map<String, Schema> schemas = components == null ? null : components.getSchemas();
		if (schemas == null || schemas.isEmpty())
			return;
		String doctypesFolder = getAssetFolder() + "." + DOCTYPES;
		createFolder(doctypesFolder);
		for (String name : schemas.keySet())
			openAPIData.setDoctype(name, NSName.create(doctypesFolder, isValidName(name) ? name : replaceIllegalNodeChar(name, "_")));
		OpenAPIDoctypeGenerator generator = new OpenAPIDoctypeGenerator(openAPIData, doctypesFolder);
		for (Entry<String, Schema> entry : schemas.entrySet()) {
			createDoctypeNode(generator.createDocType(entry.getKey(), entry.getValue(), openAPIData.getDoctypes()));
			JournalLogger.logDebug(4, 166, openAPIData.getDoctype(entry.getKey()));
		}
	}

	/**
	 * Backs up the previous run's document types, as its descriptor lists them, then makes the
	 * document types again from the document; each replaces the one of its name.
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		previous = ((NSProviderDescriptor) openAPIData.getNamespace()
				.getNode(NSName.create(openAPIData.getFolder(), openAPIData.getRADName()))).getGeneratedDoctypes();
		createFolder(backupFolder + "." + DOCTYPES);
		backup(previous, DOCTYPES);
		buildSelf();
	}

	/** The document types of this run go and the backed-up ones come back. */
	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		for (NSName doctype : openAPIData.getDoctypes().values())
			deleteNode(null, doctype);
		copyBackFromBackup(previous, DOCTYPES);
	}

	/** Document types and their copies are saved without a package, so any package's are deleted. */
	@Override
	protected void deleteBackup() {
		deleteNode(null, NSName.create(backupFolder + "." + DOCTYPES));
	}
}
