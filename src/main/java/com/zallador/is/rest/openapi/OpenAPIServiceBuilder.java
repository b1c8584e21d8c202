/*
 * Generates namespace services from the operations of an OpenAPI document held in OpenAPIData,
 * along with services for operation callbacks and document types for inline schemas. A first build
 * walks every path and HTTP method and creates a service for each operation. A refresh first backs
 * up the previous services and callbacks, then updates the ones whose keys existed before, creates
 * the new ones and deletes those no longer present. Each service signature puts the parameters
 * under params/<in>, adds an optional requestBody record, and adds one output record per response
 * code. The media-type-to-field names chosen along the way are stored in a ServiceFields object
 * registered in openAPIData under the service's full name. Inline schemas collected while
 * signatures are built are turned into doctypes at the end of both build and refresh.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationHolder;
import com.zallador.is.rest.RestData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.openapi.schema.RefType;
import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.NSServiceFactory;
import com.zallador.is.rest.swagger.ServiceBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.util.RefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

/**
 * Takes its OpenAPIData from the RestData passed to the constructor; the folder fields, the folder
 * and node helpers, and generateService and updateService all come from ServiceBuilder.
 */
public class OpenAPIServiceBuilder extends ServiceBuilder {

	/**
	 * Name of the input record that groups parameters by their "in" location; QUERY, PATH, HEADER
	 * and COOKIE are the location values OpenAPI uses for those sub-records.
	 */
	public static final String PARAMS = "params";
	public static final String QUERY = "query";
	public static final String PATH = "path";
	public static final String HEADER = "header";
	public static final String COOKIE = "cookie";
	/**
	 * Field names used inside generated signatures: the request body record, plus the contentType
	 * and headers fields of each multipart part.
	 */
	public static final String REQUEST_BODY_KEY = "requestBody";
	public static final String CONTENT_TYPE_KEY = "contentType";
	public static final String HEADERS_KEY = "headers";
	public static final String ACCEPT_KEY = "accept";
	/**
	 * Prefix of the numbered part records in a multipart body, so the first property of the schema
	 * is wrapped in $part_1, the second in $part_2, and so on.
	 */
	public static final String PART_PREFIX = "$part_";
	private String callbacksFolderNameOnly = "callbacks";
	/**
	 * Field initializers run after the ServiceBuilder constructor returns, so this uses whatever
	 * value assetFolder holds at that point.
	 */
	private String callbacksFolder = assetFolder + "."  + callbacksFolderNameOnly;
	/**
	 * Header parameters whose names exactly match an entry here (List.contains, so case matters)
	 * are left out of the input signature.
	 */
	public static List<String> ignoreHeaderParams = new ArrayList<String>();
	/**
	 * Response and encoding headers named here are skipped when header records are built.
	 */
	public static List<String> ignoreResponseHeader = new ArrayList<String>();
	static {
		ignoreHeaderParams.add("Accept");
		ignoreHeaderParams.add("Content-Type");
		ignoreHeaderParams.add("Authorization");
	}
	static {
		ignoreResponseHeader.add("Content-Type");
	}
	
	/**
	 * Message bundle used to build exception texts from keys such as "166.134" (unresolvable
	 * reference) and "166.101".
	 */
	protected static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	OpenAPIData openAPIData;

	/**
	 * The cast fails with a ClassCastException if restData is not an OpenAPIData.
	 */
	public OpenAPIServiceBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData, nestedBuilder);
		openAPIData = ((OpenAPIData) restData);
	}

	/**
	 * Build services.
	 */
	@Override
	protected void buildSelf() throws SwaggerBuilderException {
		// Each operation found on a path goes to generateService, and the methods are always tried
		// in the fixed order GET, PUT, POST, DELETE, PATCH, HEAD, OPTIONS, TRACE.
		OpenAPI openAPI = openAPIData.getOpenAPI();
		Paths paths = openAPI.getPaths();
		
		// Both folders must exist before any service node is created inside them.
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		
		for (Entry<String, PathItem> pathEntry : paths.entrySet()) {
			PathItem pathObj = pathEntry.getValue();
			// The resource name is computed once per path and shared by every method of that path.
			String resourceName = computeResourceName(pathEntry.getKey());
			if (pathObj.getGet() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.GET.name(),
						new OperationHolder(pathObj.getGet()));
			}

			if (pathObj.getPut() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.PUT.name(),
						new OperationHolder(pathObj.getPut()));
			}

			if (pathObj.getPost() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.POST.name(),
						new OperationHolder(pathObj.getPost()));
			}

			if (pathObj.getDelete() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.DELETE.name(),
						new OperationHolder(pathObj.getDelete()));
			}

			if (pathObj.getPatch() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.PATCH.name(),
						new OperationHolder(pathObj.getPatch()));
			}

			if (pathObj.getHead() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.HEAD.name(),
						new OperationHolder(pathObj.getHead()));
			}

			if (pathObj.getOptions() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.OPTIONS.name(),
						new OperationHolder(pathObj.getOptions()));
			}

			if (pathObj.getTrace() != null) {
				generateService(pathEntry.getKey(), resourceName, HTTPMethod.TRACE.name(),
						new OperationHolder(pathObj.getTrace()));
			}

		}
		
		//generate doctypes for inline schemas
		while(!openAPIData.getInlineSchemas().isEmpty()) {
			// Doctypes go into a docTypes subfolder of the asset folder, and a fresh generator is
			// made on each pass of the outer loop.
			String doctypesFolder = assetFolder + "." + "docTypes";
			createFolder(doctypesFolder);
			OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, assetFolder + "." + "docTypes");
			// The outer while loop checks the map again after each pass, so inline schemas added
			// while doctypes are being created get handled in a later pass.
			for(Entry<String, Schema> entry : openAPIData.getInlineSchemas().entrySet()) {
				String key = entry.getKey();
				NSName docNsName =	NSName.create(doctypesFolder, key);
				// The doctype name is registered before createDocType runs, so it is already in
				// getDoctypes() when the schema is turned into a record.
				openAPIData.setDoctype(key, docNsName);
				Schema schema = entry.getValue();
				NSRecord doctype = doctypeGenerator.createDocType(key, schema, openAPIData.getDoctypes());
				createDoctypeNode(doctype);
				// Removing the handled key is what allows the outer loop to end.
				openAPIData.getInlineSchemas().remove(key);
				JournalLogger.logDebug(4, 166, doctype.getNSName());
			}
			
		}
	}

	/**
	 * Refresh services.
	 */
	@Override
	protected void refreshSelf() throws SwaggerBuilderException {
		// Besides the asset and services folders, this creates $backup.<services folder name> and
		// $backup.callbacks to hold the copies made below.
		createFolder(assetFolder);
		createFolder(getServicesFolder());
		createFolder(assetFolder + "." + "$backup" + "." + this.getServicesFolderName());
		createFolder(assetFolder + "." + "$backup" + "." + callbacksFolderNameOnly);

		// If either backup fails, failure level 2 is set before rethrowing. That tells
		// rollbackRefreshSelf the originals were never touched, so only the backup folders need to
		// be removed.
		try {
			backup(this.openAPIData.getPrevServices(), "services");
			backup(this.openAPIData.getPrevCallbackServices(), callbacksFolderNameOnly);
		} catch (SwaggerBuilderException e) {
			this.openAPIData.setFailureLevel(2);
			throw e;
		}
		// This runs only after both backups succeed, so a rollback always has the previous
		// services to copy back from.
		updateOrGenerateServices();
	}

	@Override
	protected void rollbackRefreshSelf() throws SwaggerBuilderException {
		JournalLogger.logInfo(8, 166, "Services");

		// Level 2 means the failure happened during backup, so the live services are unchanged and
		// only the partial backups are discarded.
		if (this.openAPIData.getFailureLevel() == 2) {
			removeBackup(this.getServicesFolderName());
			removeBackup(callbacksFolderNameOnly);
		} else {
			// remove assets from original location
			removeAssets(this.openAPIData.getServices(), this.getServicesFolder());
			if (this.openAPIData.getNamespace().nodeExists(NSName.create(backupFolder + "."	+ this.getServicesFolderName()))) {
				// copy back from backup location to original
				copyBackFromBackup(this.openAPIData.getPrevServices(), this.getServicesFolderName());
			}
			removeAssets(this.openAPIData.getCallbackServices(), callbacksFolderNameOnly);
			if (this.openAPIData.getNamespace().nodeExists(NSName.create(backupFolder + "."	+ callbacksFolderNameOnly))) {
				// copy back from backup location to original
				copyBackFromBackup(this.openAPIData.getPrevCallbackServices(), callbacksFolderNameOnly);
			}
		}

		JournalLogger.logInfo(9, 166, "Services");
	}
	
	/**
	 * Update or Generate Services.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void updateOrGenerateServices() throws SwaggerBuilderException {
		// The path walk is the same as in buildSelf, but each operation goes through
		// updateGenerate, which reuses an existing service when its key is found.
		OpenAPI openAPI = openAPIData.getOpenAPI();
		Paths paths = openAPI.getPaths();

		for (Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String path = pathEntry.getKey();
			PathItem pathItem = pathEntry.getValue();
			String resourceName = computeResourceName(pathEntry.getKey());
			if (pathItem.getGet() != null) {
				updateGenerate(path, resourceName, HTTPMethod.GET.name(),
						new OperationHolder(pathItem.getGet()));
			}

			if (pathItem.getPut() != null) {
				updateGenerate(path, resourceName, HTTPMethod.PUT.name(),
						new OperationHolder(pathItem.getPut()));
			}

			if (pathItem.getPost() != null) {
				updateGenerate(path, resourceName, HTTPMethod.POST.name(),
						new OperationHolder(pathItem.getPost()));
			}

			if (pathItem.getDelete() != null) {
				updateGenerate(path, resourceName, HTTPMethod.DELETE.name(),
						new OperationHolder(pathItem.getDelete()));
			}

			if (pathItem.getPatch() != null) {
				updateGenerate(path, resourceName, HTTPMethod.PATCH.name(),
						new OperationHolder(pathItem.getPatch()));
			}

			if (pathItem.getHead() != null) {
				updateGenerate(path, resourceName, HTTPMethod.HEAD.name(),
						new OperationHolder(pathItem.getHead()));
			}

			if (pathItem.getOptions() != null) {
				updateGenerate(path, resourceName, HTTPMethod.OPTIONS.name(),
						new OperationHolder(pathItem.getOptions()));
			}

			if (pathItem.getTrace() != null) {
				updateGenerate(path, resourceName, HTTPMethod.TRACE.name(),
						new OperationHolder(pathItem.getTrace()));
			}
		}

		// A previous service whose key was not registered again during this refresh no longer
		// matches any operation, so its node is deleted from the package.
		for (Entry<String, NSName> nsNameEntry : this.openAPIData.getPrevServices().entrySet()) {
			if (this.openAPIData.getService(nsNameEntry.getKey()) == null) {
				this.deleteNode(this.openAPIData.getPkg().getName(), nsNameEntry.getValue());
			}
		}
		
		// The same cleanup applies to callbacks: any previous callback id that is missing from
		// this run's callback map has its node deleted.
		for (Entry<String, NSName> nsNameEntry : this.openAPIData.getPrevCallbackServices().entrySet()) {
			if (!this.openAPIData.getCallbackServices().containsKey(nsNameEntry.getKey())) {
				this.deleteNode(this.openAPIData.getPkg().getName(), nsNameEntry.getValue());
			}
		}
		
		// Inline schemas are drained into doctypes the same way as in buildSelf.
		while(!openAPIData.getInlineSchemas().isEmpty()) {
			String doctypesFolder = assetFolder + "." + "docTypes";
			createFolder(doctypesFolder);
			OpenAPIDoctypeGenerator doctypeGenerator = new OpenAPIDoctypeGenerator(openAPIData, assetFolder + "." + "docTypes");
			for(Entry<String, Schema> entry : openAPIData.getInlineSchemas().entrySet()) {
				String key = entry.getKey();
				NSName docNsName =	NSName.create(doctypesFolder, key);
				openAPIData.setDoctype(key, docNsName);
				Schema schema = entry.getValue();
				NSRecord doctype = doctypeGenerator.createDocType(key, schema, openAPIData.getDoctypes());
				createDoctypeNode(doctype);
				openAPIData.getInlineSchemas().remove(key);
				JournalLogger.logDebug(4, 166, doctype.getNSName());
			}
			
		}
	}

	private void updateGenerate(String path, String resourceName, String method, OperationHolder operationHolder) throws SwaggerBuilderException {
		// The key has the form path_method, for example "/pets/{id}_GET". It is matched against
		// the keys of the previous services to choose between update and create.
		String oprId = path + "_" + method;
		if (this.openAPIData.getPrevServices().containsKey(oprId)) {
			this.updateService(oprId, path, method, operationHolder);
		} else {
			this.generateService(path, resourceName, method, operationHolder);
		}
	}

	@Override
	protected String getOperationId(OperationHolder operationHolder) {
		// Returns the operation's operationId as written in the document, which is null when the
		// document gives none.
		return operationHolder.getOpenAPIOperation().getOperationId();
	}

	@Override
	protected NSSignature getSignature(OperationHolder operationHolder, NSName svcNsName) throws SwaggerBuilderException {
		Operation opr = operationHolder.getOpenAPIOperation();
		// The ServiceFields object is registered under the service's full name before it is
		// filled, so the request and response field names recorded below are found under that
		// name.
		ServiceFields serviceFields = new ServiceFields();
		this.openAPIData.addServiceFieldMapping(svcNsName.getFullName(), serviceFields);
		// The top-level input and output records have no name; they are JSON records carrying
		// OpenAPI schema properties.
		NSRecord input = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		input.setJson(true);
		input.setJsonSchemaProperties(new OpenAPIProperties());
		output.setJson(true);
		output.setJsonSchemaProperties(new OpenAPIProperties());
		// Parameters are added first and the request body record last, so params comes before
		// requestBody in the input.
		processParameters(opr, input);
		NSRecord requestBody = getRequestBody(opr.getRequestBody(), serviceFields);
		processResponse(opr, output, serviceFields);
		input.addField(requestBody);
		
		return new NSSignature(input, output);
	}

	private boolean processResponse(Operation opr, NSRecord output, ServiceFields serviceFields) throws SwaggerBuilderException {
		// Only responses that have content or a $ref get an output record. A response with just a
		// description adds nothing, and such a response alone leaves the result false.
		ApiResponses responses = opr.getResponses();
		boolean isResponseBody = false;
		for (Entry<String, ApiResponse> responseEntry : responses.entrySet()) {
			ApiResponse response = responseEntry.getValue(); 
			if(response.getContent() != null || response.get$ref() != null) {
				isResponseBody = true;
				output.addField(getResponse(responseEntry.getKey(), response, serviceFields));
				
			}
		}
		// Both callers in this class ignore this value.
		return isResponseBody;
	}

	private void processParameters(Operation opr, NSRecord input) throws SwaggerBuilderException {
		List<Parameter> opParams = opr.getParameters();
		if (opParams != null && !opParams.isEmpty()) {
			for (Parameter opParam : opParams) {
				String in = opParam.getIn();
				// A parameter with an empty "in" is skipped. A header parameter named in
				// ignoreHeaderParams is also skipped, while a parameter with the same name in
				// another location is kept.
				if (!Strings.isEmpty(in)) {
					if (!(in.equals(OpenAPIServiceBuilder.HEADER) && ignoreHeaderParams.contains(opParam.getName()))) {
						// A query parameter "limit" ends up as params/query/limit. Further query
						// parameters join that same query record.
						NSRecord paramTypeField = createParamStructure(input, in);
						NSField field = createParamField(opParam);
						paramTypeField.addField(field);
					}
				}
			}
		}

	}

	/**
	 * Returns null when the operation has no request body. Otherwise it returns a requestBody
	 * record holding one field per distinct body shape.
	 */
	private NSRecord getRequestBody(RequestBody requestBody,  ServiceFields serviceFields) throws SwaggerBuilderException {
		if (requestBody != null) {
			NSRecord requestBodyRecord = new NSRecord(openAPIData.getNamespace(), REQUEST_BODY_KEY, 0);
			// A body with no content is treated as a $ref. It is looked up by definition name in
			// components.requestBodies first, then through ReferenceResolver, and if both fail an
			// exception carries the reference.
			if(requestBody.getContent() == null) {
				String ref = requestBody.get$ref();
				requestBody = openAPIData.getOpenAPI().getComponents().getRequestBodies().get(RefUtils.computeDefinitionName(ref));
				if (requestBody == null)
					requestBody = (RequestBody) ReferenceResolver.resolve(openAPIData.getOpenAPI(), ref);
				if (requestBody == null)
					throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{ref}));
			}
			requestBodyRecord.setJson(true);
			// The body is optional unless the document sets required to true.
			if (requestBody.getRequired() != null)
				requestBodyRecord.setOptional(!requestBody.getRequired());
			else
				requestBodyRecord.setOptional(true);
			// The ref map and the counter are shared by all media types of this body, so several
			// content types that point at the same schema share one field.
			Map<String, FieldNames> addedRef = new HashMap<String, FieldNames>();
			Incrementer counter = new Incrementer(1);
			for(Entry<String,MediaType> entry : requestBody.getContent().entrySet()) {
				addMediaType(entry.getKey(), entry.getValue(), addedRef, serviceFields.getRequestFields(), requestBodyRecord, counter);
			}
			return requestBodyRecord;
		}
		return null;
	}

	private void addMediaType(String key, MediaType mediaType, Map<String, FieldNames> addedRef, Map<String, String> mediaFieldMapping, NSRecord parentRecord, Incrementer counter)
			throws SwaggerBuilderException {
		Schema schema = mediaType.getSchema();
		// A media type without a schema adds no field and no mapping entry.
		if (schema == null) {
			return;
		}
		SchemaType schemaType = SchemaFactory.getInstance().getSchema(schema.getName(), schema);
		// This branch takes a direct $ref schema, or an array whose items are a $ref. Other
		// schemas get a fresh numbered field in the else branch.
		if (schemaType instanceof RefType || (schema instanceof ArraySchema && ((ArraySchema) schema).getItems().get$ref() != null)) {
			//Schema is a ref type, check if has been added earlier
			String ref = null;
			boolean isArray = false;
			boolean exists = false;
			if(schemaType instanceof RefType) {
				ref = schema.get$ref();
			} else {
				ref = ((ArraySchema)schema).getItems().get$ref();
				isArray = true;
			}
			
			// For each ref, addedRef records the name of the scalar field and of the array field
			// already added for it, so each shape is added at most once per body or response code.
			FieldNames fieldNames = addedRef.get(ref);
			if(fieldNames == null) {
				fieldNames = new FieldNames();
				addedRef.put(ref, fieldNames);
			} 
				
			// If a field of the same shape already exists for this ref, the media type is mapped
			// to that existing field and nothing new is added.
			if (isArray && !Strings.isEmpty(fieldNames.array)) {
				exists = true;
				mediaFieldMapping.put(key, fieldNames.array);
			}
			
			if (!isArray && !Strings.isEmpty(fieldNames.scalar)){
				exists = true;
				mediaFieldMapping.put(key, fieldNames.scalar);
			}
				
			if(!exists) {
				NSField body = schemaType.getField(openAPIData, schema.getName(), schema, openAPIData.getDoctypes(), true);
				//if body dimensions is same as exists, duplicate will be created 
				int bodyDim = body.getDimensions();
				// The field is added unless a field with the same dimension already exists for
				// this ref. The dimension comes from the built field, not from isArray.
				if ((bodyDim != 0 || Strings.isEmpty(fieldNames.scalar)) && (bodyDim != 1 || Strings.isEmpty(fieldNames.array))) {
					if(bodyDim == 0) {
						// Scalar and array fields built from one ref can get the same name, so the
						// second one gets "_1" appended. For example, with application/json as Pet
						// and application/xml as an array of Pet, the fields are Pet and Pet_1.
						if(!Strings.isEmpty(fieldNames.array))
							body.setName(body.getName() + "_1");
						fieldNames.scalar = body.getName();
					} else {
						if(!Strings.isEmpty(fieldNames.scalar))
							body.setName(body.getName() + "_1");
						fieldNames.array = body.getName();
					}
					parentRecord.addField(body);
					// The mapping tells which signature field carries the payload for this content
					// type, for example "application/json" to "Pet".
					mediaFieldMapping.put(key, body.getName());
				}
			}
		} else {
			// Inline schemas get numbered names. With the counter starting at 1, the first and
			// second inline media types of one body become <untitledKey>_1 and <untitledKey>_2.
			String name = openAPIData.getUntitledKey() + "_" + counter.getAndIncrement();
			NSField body = null;
			// Any content type that starts with multipart/ is split into parts.
			if(key.startsWith("multipart/")) {
				body = createMultiPart(name, schemaType, schema, mediaType.getEncoding());
			} else {
				body = schemaType.getField(openAPIData, name, schema, openAPIData.getDoctypes(), true);
			}
			parentRecord.addField(body);
			mediaFieldMapping.put(key, body.getName());
		}
	}
	
	private NSRecord createMultiPart(String name, SchemaType schemaType, Schema schema, Map<String,Encoding> encodings) throws SwaggerBuilderException {
		NSRecord body = new NSRecord(openAPIData.getNamespace(), name, 0);
		// The schema must produce a record, because its fields become the parts; any other field
		// type makes this cast fail.
		NSRecord multipartBody = (NSRecord)schemaType.getField(openAPIData, name, schema, openAPIData.getDoctypes(), true);
		NSField[] multipartFields = multipartBody.getFields();
		// Parts are numbered from 1 in property order. For properties file and meta, $part_1 holds
		// contentType, headers and file, and $part_2 holds the same with meta.
		for(int i = 1; i <= multipartFields.length; i++ ) {
			NSRecord part = new NSRecord(openAPIData.getNamespace(), PART_PREFIX+i, 0);
			NSField contentTypeField = new NSField(openAPIData.getNamespace(), CONTENT_TYPE_KEY, 1, 0);
			NSRecord headers = new NSRecord(openAPIData.getNamespace(), HEADERS_KEY, 0);
			// Encodings are looked up by property name. When an encoding defines headers, they
			// replace the empty headers record; otherwise the part keeps an empty one.
			if(encodings != null) {
				Encoding encoding = encodings.get(multipartFields[i-1].getName());
				if(encoding != null) {
					Map<String, Header> headerMap = encoding.getHeaders();
					if(headerMap != null && !headerMap.isEmpty()) {
						headers = createHeaders(headerMap);
					}
				}
			}
			part.addField(contentTypeField);
			part.addField(headers);
			part.addField(multipartFields[i-1]);
			body.addField(part);
		}
		return body;
	}

	private NSRecord getResponse(String code, ApiResponse response, ServiceFields serviceFields) throws SwaggerBuilderException {
		// The record is named after the response code, such as "200" or "default", and is optional
		// because only one code is returned at a time.
		NSRecord codeRec = new NSRecord(openAPIData.getNamespace(), code, 0);
		codeRec.setOptional(true);
		codeRec.setJson(true);
		// Without content the response is taken as a $ref. It is looked up in components first,
		// then through ReferenceResolver; if both fail, an exception is thrown.
		if(response.getContent() == null) {
			String ref = response.get$ref();
			Components components = openAPIData.getOpenAPI().getComponents();
			response = components == null || components.getResponses() == null ? null : components.getResponses().get(RefUtils.computeDefinitionName(ref));
			if(response == null)
				response =(ApiResponse) ReferenceResolver.resolve(openAPIData.getOpenAPI(), ref);
			if (response == null)
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{ref}));
		}
		// The ref map, the counter and the field mapping are all per response code, so the same
		// schema under two codes gets a field in each code's record.
		Map<String, FieldNames> addedRef = new HashMap<String, FieldNames>();
		Incrementer counter = new Incrementer(1);
		Map<String, String> mappingForCode = serviceFields.getResponseFields(code);
		// A referenced response may have no content (e.g. only a description).
		if (response.getContent() != null) {
			for(Entry<String,MediaType> entry : response.getContent().entrySet()) {	
				addMediaType(entry.getKey(), entry.getValue(), addedRef, mappingForCode, codeRec, counter);
			}
		}
		
		// Response headers are added after the body fields, in a headers record inside the code's
		// record.
		Map<String, Header> headerMap = response.getHeaders();
		if(headerMap != null && !headerMap.isEmpty()) {
			codeRec.addField(createHeaders(headerMap));
		}
		return codeRec;
	}
	
	private NSRecord createHeaders(Map<String, Header> headerMap) throws SwaggerBuilderException {
		// Content-Type is skipped, so the returned record can be empty when that is the only
		// header.
		NSRecord headers = new NSRecord(openAPIData.getNamespace(), HEADERS_KEY, 0);
		for(Entry<String, Header> headerEntry : headerMap.entrySet()) {
			if(!ignoreResponseHeader .contains(headerEntry.getKey())) {
				NSField field = createHeaderField(headerEntry.getKey(), headerEntry.getValue());
				headers.addField(field);
			}
		}
		return headers;
	}

	private NSField createHeaderField(String name, Header header) throws SwaggerBuilderException {
		// A header object
		if (!Strings.isEmpty(header.get$ref())) {
			String ref = header.get$ref();
			// A $ref header is looked up in components.headers by definition name first, then
			// through ReferenceResolver, and if both fail an exception is thrown.
			header = openAPIData.getOpenAPI().getComponents().getHeaders().get(RefUtils.computeDefinitionName(ref));
			if (header == null)
				header = (Header) ReferenceResolver.resolve(openAPIData.getOpenAPI(), ref);
			if (header == null)
				throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{ref}));
		}
		Schema schema = header.getSchema();
		// contents should have 1 entry
		if (schema == null && header.getContent() != null) {
			schema = header.getContent().entrySet().iterator().next().getValue().getSchema();
		}
		SchemaType schemaType = SchemaFactory.getInstance().getSchema(name, schema);
		NSField field = schemaType.getField(openAPIData, name, schema, openAPIData.getDoctypes(), true);
		// The header field is optional unless required is true.
		if (header.getRequired() != null)
			field.setOptional(!header.getRequired());
		else
			field.setOptional(true);
		return field;
	}

	@SuppressWarnings("unchecked")
	private NSField createParamField(Parameter param) throws SwaggerBuilderException {

		Schema paramSchema = param.getSchema();
		// contents should have only 1 entry
		if (paramSchema == null && param.getContent() != null) {
			// When the parameter has no schema, the schema of the first content entry is used
			// instead.
			paramSchema = param.getContent().entrySet().iterator().next().getValue().getSchema();
		}
		// A parameter with neither a schema nor a usable content schema stops the build with a
		// message naming the parameter.
		if (paramSchema == null) {
			throw new SwaggerBuilderException(
					BundleUtil.getString(bundle, "166.101", new Object[]{"Parameter \"" + param.getName() + "\" should have either a `schema` or `content` property"}));
		}

		SchemaType schemaType = SchemaFactory.getInstance().getSchema(param.getName(), paramSchema);
		NSField field = schemaType.getField(openAPIData, param.getName(), paramSchema, openAPIData.getDoctypes(), true);

		// The parameter field is optional unless required is true, so path parameters are required
		// only if the document marks them so.
		if (param.getRequired() != null)
			field.setOptional(!param.getRequired());
		else
			field.setOptional(true);
		return field;
	}

	private NSRecord createParamStructure(NSRecord rootRecord, String in) {
		// The params record and its per-location record are created only once and then reused. Two
		// query parameters and one path parameter give params{query{a,b}, path{id}}.
		NSRecord paramsField = (NSRecord) rootRecord.getFieldByName(PARAMS);

		if (paramsField == null) {
			paramsField = new NSRecord(openAPIData.getNamespace(), PARAMS, 0);
			rootRecord.addField(paramsField);
		}
		NSRecord paramTypeField = (NSRecord) paramsField.getFieldByName(in);
		if (paramTypeField == null) {
			paramTypeField = new NSRecord(openAPIData.getNamespace(), in, 0);
			paramsField.addField(paramTypeField);
		}
		return paramTypeField;
	}

	/**
	 * A mutable counter passed by reference, so numbering continues across addMediaType calls.
	 * getAndIncrement returns the current value and then adds one: starting at 1 it gives 1, 2, 3.
	 */
	public static class Incrementer {
		int count;
		
		public Incrementer(int i) {
			this.count = i;
		}
		
		int getCounter() {
			return this.count;
		}
		
		int getAndIncrement() {
			return count++;
		}
	}
	
	/**
	 * The field names already used for one $ref, one for the scalar shape and one for the array
	 * shape. Each stays null until that shape is added.
	 */
	public static class FieldNames {
		public String scalar;
		public String array;
	}


	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	protected void setServiceImpl(NSService svc, String path, String method, OperationHolder operationHolder) throws SwaggerBuilderException {
		// Only the service comment is set here, from the operation's description.
		svc.setComment(operationHolder.getOpenAPIOperation().getDescription());
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	protected void processOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException {
		Operation op = operationHolder.getOpenAPIOperation();
		// The callbacks folder is created only when the operation actually has callbacks.
		Map<String, Callback> callbacks = op.getCallbacks();
		if(callbacks != null && !callbacks.isEmpty()) {
			createFolder(callbacksFolder);
			for(Entry<String, Callback> callbackEntry : callbacks.entrySet()) {
				Callback callback = callbackEntry.getValue();
				String callbackName = callbackEntry.getKey();
				// A $ref callback is looked up in components.callbacks by definition name first,
				// then through ReferenceResolver, and if both fail an exception is thrown.
				if (!Strings.isEmpty(callback.get$ref())) {
					String ref = callback.get$ref();
					callback = openAPIData.getOpenAPI().getComponents().getCallbacks().get(RefUtils.computeDefinitionName(ref));
					if (callback == null)
						callback = (Callback) ReferenceResolver.resolve(openAPIData.getOpenAPI(), ref);
					if (callback == null)
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{ref}));
				}
				// Each entry of a callback maps a URL expression to a PathItem. Every method
				// present on it becomes its own callback service, in the same method order used
				// for paths.
				for(Entry<String, PathItem> callbackOprEntry : callback.entrySet()) {
					PathItem pathObj = callbackOprEntry.getValue();
					String callbackUrl = callbackOprEntry.getKey();
					if (pathObj.getGet() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.GET.name(), new OperationHolder(pathObj.getGet()), opIdentifier, serviceName);
					}

					if (pathObj.getPut() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.PUT.name(), new OperationHolder(pathObj.getPut()), opIdentifier, serviceName);
					}

					if (pathObj.getPost() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.POST.name(), new OperationHolder(pathObj.getPost()), opIdentifier, serviceName);
					}

					if (pathObj.getDelete() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.DELETE.name(),	new OperationHolder(pathObj.getDelete()), opIdentifier, serviceName);
					}

					if (pathObj.getPatch() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.PATCH.name(), new OperationHolder(pathObj.getPatch()), opIdentifier, serviceName);
					}

					if (pathObj.getHead() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.HEAD.name(),	new OperationHolder(pathObj.getHead()), opIdentifier, serviceName);
					}

					if (pathObj.getOptions() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.OPTIONS.name(), new OperationHolder(pathObj.getOptions()), opIdentifier, serviceName);
					}

					if (pathObj.getTrace() != null) {
						generateCallback(callbackName, callbackUrl, HTTPMethod.TRACE.name(), new OperationHolder(pathObj.getTrace()), opIdentifier, serviceName);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	protected void updateOperation(String opIdentifier, String serviceName, OperationHolder operationHolder) throws SwaggerBuilderException {
		Operation op = operationHolder.getOpenAPIOperation();
		// This mirrors processOperation, but each callback operation goes through
		// updateGenerateCallback so existing callback services are reused.
		Map<String, Callback> callbacks = op.getCallbacks();
		if(callbacks != null && !callbacks.isEmpty()) {
			createFolder(callbacksFolder);
			for(Entry<String, Callback> callbackEntry : callbacks.entrySet()) {
				Callback callback = callbackEntry.getValue();
				String callbackName = callbackEntry.getKey();
				if (!Strings.isEmpty(callback.get$ref())) {
					String ref = callback.get$ref();
					callback = openAPIData.getOpenAPI().getComponents().getCallbacks().get(RefUtils.computeDefinitionName(ref));
					if (callback == null)
						callback = (Callback) ReferenceResolver.resolve(openAPIData.getOpenAPI(), ref);
					if (callback == null)
						throw new SwaggerBuilderException(BundleUtil.getString(bundle, "166.134", new Object[]{ref}));
				}
				for(Entry<String, PathItem> callbackOprEntry : callback.entrySet()) {
					PathItem pathObj = callbackOprEntry.getValue();
					String callbackUrl = callbackOprEntry.getKey();
					if (pathObj.getGet() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.GET.name(), new OperationHolder(pathObj.getGet()), serviceName);
					}

					if (pathObj.getPut() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.PUT.name(), new OperationHolder(pathObj.getPut()), serviceName);
					}

					if (pathObj.getPost() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.POST.name(), new OperationHolder(pathObj.getPost()), serviceName);
					}

					if (pathObj.getDelete() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.DELETE.name(),	new OperationHolder(pathObj.getDelete()), serviceName);
					}

					if (pathObj.getPatch() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.PATCH.name(), new OperationHolder(pathObj.getPatch()), serviceName);
					}

					if (pathObj.getHead() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.HEAD.name(),	new OperationHolder(pathObj.getHead()), serviceName);
					}

					if (pathObj.getOptions() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.OPTIONS.name(), new OperationHolder(pathObj.getOptions()), serviceName);
					}

					if (pathObj.getTrace() != null) {
						updateGenerateCallback(opIdentifier, callbackName, callbackUrl, HTTPMethod.TRACE.name(), new OperationHolder(pathObj.getTrace()), serviceName);
					}
				}
			}
		}
	}

	private void updateGenerateCallback(String opIdentifier, String callbackName, String callbackUrl, String method, OperationHolder operationHolder, String serviceName) throws SwaggerBuilderException {
		// The callback id combines the parent operation, callback name, URL expression and method,
		// for example "getPets_onEvent_{$request.body#/url}_POST". It must match the key
		// generateCallback stores.
		String callbackId = opIdentifier + "_" + callbackName + "_" + callbackUrl + "_" +  method;
		if(openAPIData.getPrevCallbackServices().containsKey(callbackId)) {
			this.updateCallback(operationHolder, callbackId);
		} else {
			this.generateCallback(callbackName, callbackUrl, method, operationHolder, opIdentifier, serviceName);
		}
		
	}

	private void generateCallback(String callbackName, String callbackUrl, String method, OperationHolder operationHolder, String opIdentifier, String serviceName) throws SwaggerBuilderException {
		// The service name comes from the callback operation's own operationId, or from numbered
		// names built on the parent service name.
		String callBackSvcName = generateCallbackServiceName(operationHolder.getOpenAPIOperation().getOperationId(), serviceName);
		String callbackId = opIdentifier + "_" + callbackName + "_" + callbackUrl + "_" +  method;
		
		// The new node goes into the callbacks folder, with a signature built by assembleSignature
		// and the document's source URI as its origin.
		NSService svc = (NSService) NSServiceFactory.getInstance().createFromNodeDef(openAPIData.getPkg(), NSName.create(callbacksFolder, callBackSvcName), null);
		svc.setSignature(assembleSignature(operationHolder, svc.getNSName()));
		svc.setOriginURI(openAPIData.getSourceUri());

		IData svcData = svc.getAsData();
		// The node is created by invoking wm.server.ns:makeNode with the service data and a
		// LOCK_REQUIRED flag. An exception is logged and rethrown with its message when it has
		// one.
		IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(isLockRequired()));
		try {
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), svcData);
		} catch (Exception e) {
			JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(), svc.getNSName().getFullName());
			if(e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			} else {
				throw new SwaggerBuilderException (e);
			} 
		}
		
		JournalLogger.logDebug(5, 166, svc.getNSName());
		// Recording the id marks this callback as current, so updateOrGenerateServices does not
		// delete it.
		openAPIData.addCallbackService(callbackId, svc.getNSName());
		
	}

	private void updateCallback(OperationHolder operationHolder, String callbackId) throws SwaggerBuilderException {
		// The existing service is found through the name recorded for this id in the previous
		// callback map. Its signature is rebuilt and saved through wm.server.ns:putNode.
		NSService svc = Namespace.getService(openAPIData.getPrevCallbackServices().get(callbackId));
		svc.setSignature(assembleSignature(operationHolder, svc.getNSName()));
		svc.setOriginURI(openAPIData.getSourceUri());

		IData svcData = svc.getAsData();
		IDataUtil.put(svcData.getCursor(), "LOCK_REQUIRED", Boolean.toString(isLockRequired()));

		try {
			Service.doInvoke(NSName.create("wm.server.ns:putNode"), svcData);
		} catch (Exception e) {
			JournalLogger.logError(10, 166, svc.getNodeTypeObj().toString(),
					svc.getNSName().getFullName());
			if(e.getMessage() != null) {
				throw new SwaggerBuilderException(e.getMessage());
			} else {
				throw new SwaggerBuilderException (e);
			} 
		}

		JournalLogger.logDebug(5, 166, svc.getNSName());
		// The id is recorded again in the current callback map, because the stale-callback cleanup
		// only checks that map.
		openAPIData.addCallbackService(callbackId, svc.getNSName());
		
	}

	private String generateCallbackServiceName(String operationId, String serviceName) {
		int serviceNo = 1;
		String callbackSvcName = operationId;
		
		// An operationId that fails isValidName has its illegal node characters replaced with
		// underscores before the checks below.
		if (!Strings.isEmpty(callbackSvcName) && !isValidName(callbackSvcName)) {
			callbackSvcName  = replaceIllegalNodeChar(callbackSvcName, "_");
		}
		
		// The operationId-based name is used only if NSName.validateName reports no problem and no
		// node with that name exists yet in the callbacks folder.
		if (Strings.isEmpty(NSName.validateName(callbackSvcName)) && !openAPIData.getNamespace().nodeExists(NSName.create(callbacksFolder, callbackSvcName))) {
			return callbackSvcName;
		}
		
		// Otherwise numbered names are tried from serviceName1 upward until one is free in the
		// callbacks folder; the search stops at serviceName100.
		for (callbackSvcName = serviceName + serviceNo++; openAPIData.getNamespace().nodeExists(NSName.create(callbacksFolder, callbackSvcName)) && serviceNo <= 100; callbackSvcName = serviceName + serviceNo++) {
			// The loop body is empty; the for header does all the work.
			;
		}
		
		return callbackSvcName;
	}

	
	/**
	 * Builds the same shape of signature as getSignature, but without OpenAPI schema properties on
	 * the records. The ServiceFields object is registered under the callback service's name.
	 */
	private NSSignature assembleSignature(OperationHolder operationHolder, NSName nsName) throws SwaggerBuilderException {
		Operation opr = operationHolder.getOpenAPIOperation();
		ServiceFields serviceFields = new ServiceFields();
		this.openAPIData.addServiceFieldMapping(nsName.getFullName(), serviceFields);
		NSRecord input = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		NSRecord output = new NSRecord(this.openAPIData.getNamespace(), null, 0);
		input.setJson(true);
		output.setJson(true);
		processParameters(opr, input);
		NSRecord requestBody = getRequestBody(opr.getRequestBody(), serviceFields);
		processResponse(opr, output, serviceFields);
		input.addField(requestBody);
		
		return new NSSignature(input, output);
	}
}
