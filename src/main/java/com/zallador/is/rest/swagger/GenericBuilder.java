package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * One step of the builder chain. Each builder runs its nested builder first, so the innermost one
 * runs first: document types, then services, then what is made from them.
 */
public abstract class GenericBuilder {

	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

	protected RestData restData;
	protected GenericBuilder nestedBuilder;
	/** Where a refresh keeps copies of what it changes: "<folder>.<RADName>_.$backup". */
	protected String backupFolder;

	public GenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		this.restData = restData;
		this.nestedBuilder = nestedBuilder;
		this.backupFolder = getAssetFolder() + ".$backup";
	}

	public void build() throws SwaggerBuilderException {
		if (nestedBuilder != null)
			nestedBuilder.build();
		buildSelf();
	}

	/**
	 * Applies a changed document over the chain, innermost first. On any failure every builder rolls
	 * back its own step, outermost first (it reads the failure level to know how far the refresh
	 * got), and the failure is rethrown as it came. The backups and their folder are dropped after a
	 * good refresh and after a good rollback; a failed rollback leaves them.
	 */
	public void refresh() throws SwaggerBuilderException {
		List<GenericBuilder> chain = new ArrayList<>();
		for (GenericBuilder b = this; b != null; b = b.nestedBuilder)
			chain.add(0, b);
		Exception failure = null;
		try {
			for (GenericBuilder b : chain)
				b.refreshSelf();
		} catch (SwaggerBuilderException | RuntimeException e) {
			failure = e;
			for (int i = chain.size() - 1; i >= 0; i--)
				chain.get(i).rollbackRefreshSelf();
		}
		for (GenericBuilder b : chain)
			b.deleteBackup();
		deleteNode(restData.getPkg().getName(), NSName.create(backupFolder));
		if (failure instanceof RuntimeException)
			throw (RuntimeException) failure;
		if (failure != null)
			throw (SwaggerBuilderException) failure;
	}

	protected abstract void buildSelf() throws SwaggerBuilderException;

	protected abstract void refreshSelf() throws SwaggerBuilderException;

	protected abstract void rollbackRefreshSelf() throws SwaggerBuilderException;

	/** Drops what refreshSelf backed up; nothing by default. */
	protected void deleteBackup() {
	}

	/** Copies each node into "<backupFolder>.<folderName>" under its own node name. */
	protected void backup(Map<String, NSName> nodes, String folderName) throws SwaggerBuilderException {
		if (nodes != null)
			for (NSName node : nodes.values())
				copyNode(node.getFullName(), NSName.create(backupFolder + "." + folderName, node.getNodeName()).getFullName());
	}

	protected void removeBackup(String folderName) {
		deleteNode(restData.getPkg().getName(), NSName.create(backupFolder + "." + folderName));
	}

	/** Deletes the listed nodes; they carry their full names, so the folder they were made in is not needed. */
	protected void removeAssets(Map<String, NSName> nodes, String folder) {
		if (nodes != null)
			for (NSName node : nodes.values())
				deleteNode(restData.getPkg().getName(), node);
	}

	/** Puts each node's copy from "<backupFolder>.<folderName>" back under its own name. */
	protected void copyBackFromBackup(Map<String, NSName> nodes, String folderName) throws SwaggerBuilderException {
		if (nodes != null)
			for (NSName node : nodes.values()) {
				NSName copy = NSName.create(backupFolder + "." + folderName, node.getNodeName());
				if (restData.getNamespace().nodeExists(copy))
					copyNode(copy.getFullName(), node.getFullName());
			}
	}

	/** The folder of everything generated besides the descriptor: "<folder>.<RADName>_". */
	protected String getAssetFolder() {
		return restData.getFolder() + "." + restData.getRADName() + "_";
	}

	/**
	 * The resource a path belongs to: its literal segments joined by "_" and made legal, so "/pets"
	 * and "/pets/{id}" share "pets"; "root" when there is none.
	 */
	protected String computeResourceName(String path) {
		StringBuilder name = new StringBuilder();
		for (String segment : path.split("/"))
			if (!segment.isEmpty() && !segment.startsWith("{"))
				name.append(name.length() == 0 ? "" : "_").append(segment);
		return name.length() == 0 ? "root" : replaceIllegalNodeChar(name.toString(), "_");
	}

	/** The folder of a path's resource. */
	protected String getInterface(String path) {
		return restData.getFolder() + "." + computeResourceName(path);
	}

	protected void setType(String type, String format, NSField field) {
		field.setType(getFieldType(type, format));
	}

	/**
	 * 1 (string) for a string whose format the mappers do not convert, else 3 (object: numbers,
	 * booleans, dates, date-times, bytes, binary, any).
	 */
	public static int getFieldType(String type, String format) {
		return "string".equals(type) && ParameterType.getParameterType(type, format) == ParameterType.STRING ? 1 : 3;
	}

	protected void setPasswordFieldType(String format, NSField field) {
		if ("password".equals(format))
			field.setPassword(true);
	}

	/** Makes the folder and its missing parents in the package; an existing folder is kept. */
	protected void createFolder(String fullFolderName) {
		namespace().createFolder(restData.getPkg(), fullFolderName);
	}

	/** Saves the document type under its name, replacing one of that name. */
	protected void createDoctypeNode(NSRecord doctype) throws SwaggerBuilderException {
		saveNode(doctype, doctype.getNSName());
	}

	/** Copies the node "folder:node" to the other name, replacing a node there. */
	protected void copyNode(String from, String to) throws SwaggerBuilderException {
		NSNode node = restData.getNamespace().getNode(NSName.create(from));
		if (node == null)
			throw new SwaggerBuilderException("No node " + from);
		saveNode(node, NSName.create(to));
	}

	/** Deletes the node or folder (with all under it) of the package. */
	protected void deleteNode(String pkgName, NSName node) {
		namespace().deleteNode(pkgName, node);
	}

	/**
	 * Saves the node's definition under the name through the built-in makeNode, or putNode when a
	 * node of that name exists.
	 */
	protected void saveNode(NSNode node, NSName name) throws SwaggerBuilderException {
		Values data = node.getAsData();
		data.put("node_nsName", name);
		data.put("LOCK_REQUIRED", Boolean.toString(isLockRequired()));
		String service = restData.getNamespace().nodeExists(name) ? "wm.server.ns:putNode" : "wm.server.ns:makeNode";
		try {
			Service.doInvoke(NSName.create(service), data);
		} catch (Exception e) {
			JournalLogger.logError(10, 166, node.getNodeTypeObj().toString(), name.getFullName());
			if (e.getMessage() != null)
				throw new SwaggerBuilderException(e.getMessage());
			throw new SwaggerBuilderException(e);
		}
	}

	protected boolean isValidName(String name) {
		return NSName.validateName(name) == null;
	}

	/** Each character that would make the name illegal is replaced; a leading digit gets the replacement before it. */
	protected String replaceIllegalNodeChar(String name, String replacement) {
		StringBuilder legal = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			String c = name.substring(i, i + 1);
			if (isValidName(legal + c))
				legal.append(c);
			else if (isValidName(legal + replacement + c))
				legal.append(replacement).append(c);
			else
				legal.append(replacement);
		}
		return legal.toString();
	}

	/** The in-memory namespace holds no locks. */
	protected boolean isLockRequired() {
		return false;
	}

	private Namespace namespace() {
		return (Namespace) restData.getNamespace();
	}
}
