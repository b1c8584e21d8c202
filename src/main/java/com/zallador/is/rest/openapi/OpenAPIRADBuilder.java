/*
 * Turns a parsed OpenAPI model plus the names of already generated doctypes, services, callback
 * services and REST resources into a provider descriptor node, and saves it in the server
 * namespace. A new node is created with makeNode, and an existing one is updated in place with
 * putNode. Both paths call the same setters in the same order; those setters convert each piece of
 * the swagger model into its com.wm.lang.ns.openapi counterpart. Schema, parameter, response,
 * header, link and request-body `$ref` values are resolved through getRefComponent before they are
 * copied. Field names for request and response bodies come from the per-service field mapping that
 * OpenAPIData holds.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RestData;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.RADBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.ComposedSchema;
import com.wm.lang.ns.openapi.models.HttpBasicAuthDefinition;
import com.wm.lang.ns.openapi.models.HttpBearerDefinition;
import com.wm.lang.ns.openapi.models.HttpDefinition;
import com.wm.lang.ns.openapi.models.HttpDigestAuthDefinition;
import com.wm.lang.ns.openapi.models.OAuthFlow;
import com.wm.lang.ns.openapi.models.OpenApiOAuth2Definition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.lang.ns.rest.resources.RESTV2Bundle;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.links.Link;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Encoding;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.ServerVariable;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.oas.models.tags.Tag;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class OpenAPIRADBuilder extends RADBuilder {

    /**
     * Cast once when the instance is built; if the RestData passed in is not an OpenAPIData,
     * construction fails with a ClassCastException.
     */
    OpenAPIData openAPIData = (OpenAPIData) restData;
    /**
     * The system-generated local server URL is built with this scheme only, whatever protocol the
     * current request came in on.
     */
    private static final String LOCAL_URL_PROTOCOL = "http";

    public OpenAPIRADBuilder(RestData restData, GenericBuilder nestedBuilder) {
	super(restData, nestedBuilder);
    }

    @Override
    protected void generateRAD() throws SwaggerBuilderException {
	// The namespace node is described by its full name (folder plus RAD name) and its owning
	// package; NSProviderDescriptor.create reads both from this IData.
	IData data = IDataFactory.create();
	IDataCursor cursor = data.getCursor();
	cursor.insertAfter("node_nsName", NSName.create(restData.getFolder(), restData.getRADName()));
	cursor.insertAfter("node_pkg", restData.getPkg().getName());
	cursor.destroy();

	final NSProviderDescriptor rad = NSProviderDescriptor.create(restData.getNamespace(), data);
	rad.setSourceUri(restData.getSourceUri());
	rad.setSwaggerUrl(restData.getSwaggerUrl());
	rad.setGeneratedDoctypes(restData.getDoctypes());
	rad.setGeneratedServices(restData.getServices());
	// Callback services are OpenAPI-specific, so they come from the cast field rather than the
	// generic RestData.
	rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
	rad.setGeneratedResources(restData.getRestResources());
	rad.setResourceGrouping(restData.getRadVersion());
	rad.setUntitledPrefix(openAPIData.getUntitledKey());

	try {

	    // Populates the descriptor from the spec. createLocalServer (inside setServerData) reads
	    // rad.getNSName(), which is already fixed by create above.
	    setAPIVersion(rad);
	    setInfoData(rad);
	    setServerData(rad);
	    setComponenets(rad);
	    setPaths(rad);
	    setTags(rad);
	    setSecurities(rad);
	    setExternalDocs(rad);

	    // The descriptor is serialised back to IData so the spec text and the lock flag can travel
	    // with it into the makeNode service, which creates the node.
	    IData restDescriptorIData = rad.getAsData();
	    IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");
	    IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent",
		    ((OpenAPIData) restData).getOpenAPIContent());
	    Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);

	    JournalLogger.logInfo(7, 166, rad.getNSName());
	} catch (com.wm.app.b2b.client.ServiceException e) {
	    JournalLogger.logError(17, 166, e.getMessage());
	    throw new SwaggerBuilderException(e);
	} catch (Exception e) {
	    Server.logError(e);
	    JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(),
		    rad.getNSName().getFullName());
	    if (e.getMessage() != null)
		throw new SwaggerBuilderException(e.getMessage());
	    else
		throw new SwaggerBuilderException(e);
	}
    }

    @Override
    protected void refreshSelf() throws SwaggerBuilderException {

	try {
	    // The current RAD node is copied into backupFolder before it is changed, so a copy of the
	    // previous version exists while the update runs; deleteBackup removes that copy.
	    copyNode(openAPIData.getFolder() + ":" + openAPIData.getRADName(),
		    backupFolder + ":" + openAPIData.getRADName());
	    // Unlike generateRAD, this loads the existing descriptor, so values the setters do not
	    // overwrite (resource grouping, untitled prefix, and info or tags when the spec has none)
	    // stay as they were.
	    NSProviderDescriptor rad = (NSProviderDescriptor) openAPIData.getNamespace()
		    .getNode(NSName.create(restData.getFolder(), restData.getRADName()));

	    try {
		// Old OAuth scopes tied to this RAD are cleared or updated first; a failure here is only
		// printed, and the refresh continues.
		OauthScope.clearOrUpdatetheOldScope(rad);
	    } catch (com.wm.app.b2b.server.ServiceException e) {
		e.printStackTrace();
	    }
	    rad.setSourceUri(restData.getSourceUri());
	    rad.setSwaggerUrl(restData.getSwaggerUrl());
	    rad.setGeneratedDoctypes(restData.getDoctypes());
	    rad.setGeneratedServices(restData.getServices());
	    rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
	    rad.setGeneratedResources(restData.getRestResources());

	    try {
		setAPIVersion(rad);
		setInfoData(rad);
		setServerData(rad);
		setComponenets(rad);
		setPaths(rad);
		setTags(rad);
		setSecurities(rad);
		setExternalDocs(rad);
		IData restDescriptorIData = rad.getAsData();
		IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent",
			((OpenAPIData) restData).getOpenAPIContent());
		// putNode overwrites the existing node, whereas generateRAD uses makeNode to create a new
		// one.
		Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
		JournalLogger.logInfo(7, 166, rad.getNSName());
	    } catch (com.wm.app.b2b.client.ServiceException e) {
		JournalLogger.logError(14, 166, e.getMessage());
		throw new SwaggerBuilderException(e);
	    } catch (Exception e) {
		JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(),
			rad.getNSName().getFullName());
		if (e.getMessage() != null)
		    throw new SwaggerBuilderException(e.getMessage());
		else
		    throw new SwaggerBuilderException(e);
	    }
	} catch (SwaggerBuilderException sce) {
	    // Any builder failure, from the backup copy through the save, marks the shared RestData
	    // with this class's failure level before it propagates.
	    restData.setFailureLevel(FAILURE_LEVEL);
	    throw sce;
	}
    }

    private void setAPIVersion(NSProviderDescriptor rad) {
	// The spec's openapi version string (for example "3.0.1") becomes the descriptor version, and
	// the root-level extensions are copied along with it.
	rad.setVersion(getOpenAPIData().getOpenAPI().getOpenapi());
	rad.setExtensions(getOpenAPIData().getOpenAPI().getExtensions());

    }

    private void setInfoData(NSProviderDescriptor rad) throws com.wm.app.b2b.client.ServiceException {
	OpenAPI model = getOpenAPIData().getOpenAPI();
	Info info = model.getInfo();
	// When the spec has no info object, rad.setInfo is never called; on refresh the descriptor
	// keeps the info it already had.
	if (info != null) {
	    com.wm.lang.ns.openapi.models.Info apiInfo = new com.wm.lang.ns.openapi.models.Info(info.getTitle(),
		    info.getVersion());
	    apiInfo.setDescription(info.getDescription());
	    apiInfo.setTermsOfService(info.getTermsOfService());

	    if (info.getContact() != null) {
		Contact contact = info.getContact();
		com.wm.lang.ns.openapi.models.Contact apiContact = new com.wm.lang.ns.openapi.models.Contact();
		apiContact.setName(contact.getName());
		apiContact.setEmail(contact.getEmail());
		apiContact.setUrl(contact.getUrl());
		apiInfo.setContact(apiContact);
	    }

	    if (info.getLicense() != null) {
		License license = info.getLicense();
		com.wm.lang.ns.openapi.models.License apiLicense = new com.wm.lang.ns.openapi.models.License(
			license.getName(), license.getUrl());
		apiLicense.setUrl(model.getInfo().getLicense().getUrl());
		apiInfo.setLicense(apiLicense);
	    }
	    apiInfo.setExtentions(info.getExtensions());
	    rad.setInfo(apiInfo);
	}
    }

    private void setServerData(NSProviderDescriptor rad) throws com.wm.app.b2b.client.ServiceException {
	List<io.swagger.v3.oas.models.servers.Server> servers = getOpenAPIData().getOpenAPI().getServers();
	// Existing servers are cleared so a refresh rebuilds the list from scratch, not by appending
	// to the old one.
	if (rad.getServers() != null)
	    rad.getServers().clear();
	String localUrl = createLocalServer(rad);
	// The generated local server is skipped only when the spec already lists exactly that URL with
	// no variables. A spec entry with the same URL but with variables still gets the local server
	// added alongside it.
	boolean found = false;
	if (servers != null) {
	    for (io.swagger.v3.oas.models.servers.Server savedServer : servers) {
		if (savedServer.getUrl().equals(localUrl) &&
			(savedServer.getVariables() == null || savedServer.getVariables().size() == 0)) {
		    found = true;
		    break;
		}
	    }
	}

	// When added, the local server comes first, ahead of every spec server, which follow in spec
	// order.
	if (!found) {
	    com.wm.lang.ns.openapi.models.Server localServer = new com.wm.lang.ns.openapi.models.Server(
		    localUrl);
	    localServer.setDescription("This is a system generated server");
	    rad.addServer(localServer);
	}

	if (servers != null && !servers.isEmpty()) {
	    for (io.swagger.v3.oas.models.servers.Server server : servers) {
		com.wm.lang.ns.openapi.models.Server srv = new com.wm.lang.ns.openapi.models.Server(server.getUrl());
		srv.setDescription(server.getDescription());
		srv.setExtentions(server.getExtensions());
		setServerVariablesData(srv, server.getVariables());
		rad.addServer(srv);
	    }
	}

    }

    public static String createLocalServer(NSProviderDescriptor rad) {
	StringBuilder localUrl = new StringBuilder();
	localUrl.append(LOCAL_URL_PROTOCOL);
	localUrl.append("://");
	try {
	    localUrl.append(Config.getLocalHost().getHostName());
	} catch (UnknownHostException e) {
	    e.printStackTrace();
	}
	localUrl.append(":");
	localUrl.append(((ProtocolState) InvokeState.getCurrentState().getProtocolInfoIf()).getLocalPort());
	localUrl.append("/");
	localUrl.append("rad");
	localUrl.append("/");
	localUrl.append(rad.getNSName().toString());
	return localUrl.toString();
    }

    private void setServerVariablesData(com.wm.lang.ns.openapi.models.Server srv, ServerVariables variables)
	    throws com.wm.app.b2b.client.ServiceException {
	// Unlike buildServerVariables, this adds variables one at a time to an existing server, passes
	// default and enum to the constructor, also copies the description, and skips null entries.
	if (variables != null) {
	    for (Entry<String, ServerVariable> entry : variables.entrySet()) {
		ServerVariable variable = entry.getValue();
		String variableName = entry.getKey();
		if (variable != null) {
		    com.wm.lang.ns.openapi.models.ServerVariable var = new com.wm.lang.ns.openapi.models.ServerVariable(
			    variable.getDefault(), variable.getEnum());
		    var.setExtentions(variable.getExtensions());
		    var.setDescription(variable.getDescription());
		    srv.addVariable(variableName, var);
		}

	    }
	}
    }

    private void setPaths(NSProviderDescriptor rad)
	    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {

	// One RAD path entry is built per REST resource operation. Paths are cleared first so that a
	// refresh does not keep routes the spec no longer produces.
	Map<String, NSName> resources = restData.getRestResources();
	if (rad.getPaths() != null)
	    rad.getPaths().clear();
	if (resources != null) {
	    for (NSName nsname : resources.values()) {
		addResource(rad, nsname);
	    }
	}
    }

    private void setComponenets(NSProviderDescriptor rad) throws com.wm.app.b2b.client.ServiceException {

	Components components = getOpenAPIData().getOpenAPI().getComponents();
	com.wm.lang.ns.openapi.models.Components cmpnnts = new com.wm.lang.ns.openapi.models.Components();
	// Only security schemes are taken from the spec's components. Schema components are derived
	// from the generated doctype map below instead.
	if (components != null) {
	    cmpnnts.setSecuritySchemes(buildSecuritySchemeMap(components.getSecuritySchemes()));
	}
	Map<String, NSName> refDocs = restData.getDoctypes();
	if (refDocs != null) {
	    // Each generated doctype name is looked up as a spec schema; when found, the component
	    // becomes a DOCUMENT_REF pointing at the doctype's NSName, keeping the spec description.
	    // Doctypes with no matching schema are left out.
	    for (Map.Entry<String, NSName> entry : refDocs.entrySet()) {
		Schema schema = new Schema();
		io.swagger.v3.oas.models.media.Schema<?> refData = (io.swagger.v3.oas.models.media.Schema<?>) getRefComponent(
			entry.getKey(), io.swagger.v3.oas.models.media.Schema.class);
		if (refData != null) {
		    schema.setDescription(refData.getDescription());
		    schema.setFieldName(entry.getKey());
		    schema.setType(ParameterType.DOCUMENT_REF);
		    schema.setDocumentRefNSName(entry.getValue());
		    cmpnnts.addSchema(entry.getKey(), schema);
		}

	    }
	}
	rad.setComponents(cmpnnts);
    }

    private void setSecurities(NSProviderDescriptor rad) {
	// A null security list is passed through, so the RAD gets null rather than an empty list.
	List<SecurityRequirement> securities = getOpenAPIData().getOpenAPI().getSecurity();
	rad.setSecurity(buildSecurityRequirements(securities));
    }

    @Override
    protected void deleteBackup() {
	try {
	    // Backup copy failures are logged but never thrown, so a cleanup problem does not fail the
	    // refresh that called it.
	    deleteNode(restData.getPkg().getName(), NSName.create(backupFolder, restData.getRADName()));
	} catch (Exception e) {
	    JournalLogger.logError(0, 166, e.getMessage());
	}
    }

    private void setTags(NSProviderDescriptor rad) {

	List<Tag> tags = getOpenAPIData().getOpenAPI().getTags();
	if (tags != null) {
	    // LinkedHashMap keeps the spec's tag order. If two tags share a name, the later one
	    // replaces the value but keeps the first one's position.
	    Map<String, RestTag> restTags = new LinkedHashMap<>();
	    for (Tag tag : tags) {
		RestTag restTag = new RestTag(tag.getName(), tag.getDescription(),
			buildExternalDoc(tag.getExternalDocs()));
		restTag.setExtentions(tag.getExtensions());
		restTags.put(restTag.getName(), restTag);
	    }
	    rad.setRestTags(restTags);
	}
    }

    private void setExternalDocs(NSProviderDescriptor rad) {
	rad.setRestExternalDoc(buildExternalDoc(getOpenAPIData().getOpenAPI().getExternalDocs()));

    }

    /**
     * Each spec requirement yields at most one RAD requirement: the first entry (in the
     * requirement map's iteration order) whose scheme is HTTP or OAUTH2. Example: {apiKeyAuth: [],
     * bearerAuth: [], oauth: [read]}, where apiKeyAuth is an API-key scheme, gives only
     * bearerAuth. Entries naming other scheme types, or names absent from components, are dropped.
     * Returns null when the input is null.
     */
    private List<com.wm.lang.ns.rsd.SecurityRequirement> buildSecurityRequirements(
	    List<io.swagger.v3.oas.models.security.SecurityRequirement> securities) {

	List<com.wm.lang.ns.rsd.SecurityRequirement> securityList = null;
	if (securities != null) {
	    Map<String, SecurityScheme> schemes = null;
	    if (getOpenAPIData().getOpenAPI().getComponents() != null)
		schemes = getOpenAPIData().getOpenAPI().getComponents().getSecuritySchemes();
	    securityList = new LinkedList<>();
	    for (io.swagger.v3.oas.models.security.SecurityRequirement req : securities) {
		boolean added = false;
		for (Entry<String, List<String>> entry : req.entrySet()) {
		    String schemeType = null;
		    if (schemes != null) {
			SecurityScheme scheme = schemes.get(entry.getKey());
			if (scheme != null) {
			    if ((scheme.getType() == SecurityScheme.Type.HTTP
				    || scheme.getType() == SecurityScheme.Type.OAUTH2) && !added) {

				// The scheme type is stored by enum name, so the RAD records "HTTP" or "OAUTH2".
				schemeType = scheme.getType().name();
				com.wm.lang.ns.rsd.SecurityRequirement secReq = new com.wm.lang.ns.rsd.SecurityRequirement(
					entry.getKey(), entry.getValue(), schemeType);
				securityList.add(secReq);
				added = true;
			    }
			}
		    }
		}
	    }
	}
	return securityList;
    }

    private RestExternalDoc buildExternalDoc(ExternalDocumentation doc) {
	RestExternalDoc externalDocs = null;
	if (doc != null) {
	    externalDocs = new RestExternalDoc(doc.getUrl(), doc.getDescription());
	    externalDocs.setExtentions(doc.getExtensions());
	}
	return externalDocs;
    }

    /**
     * Schemes for which buildSecurityScheme returns null (unsupported types, or HTTP without a
     * scheme value) are left out of the map, so the map may be smaller than the spec's. It is
     * never null, only possibly empty.
     */
    private Map<String, AbstractSecuritySchemeDefinition> buildSecuritySchemeMap(
	    Map<String, io.swagger.v3.oas.models.security.SecurityScheme> schemes)
		    throws com.wm.app.b2b.client.ServiceException {
	Map<String, AbstractSecuritySchemeDefinition> schemeMap = new HashMap<>();
	if (schemes != null) {
	    for (Entry<String, io.swagger.v3.oas.models.security.SecurityScheme> entry : schemes.entrySet()) {
		AbstractSecuritySchemeDefinition scheme = buildSecurityScheme(entry.getKey(), entry.getValue());
		if (scheme != null)
		    schemeMap.put(entry.getKey(), buildSecurityScheme(entry.getKey(), entry.getValue()));
	    }
	}
	return schemeMap;
    }

    private AbstractSecuritySchemeDefinition buildSecurityScheme(String schemeName,
	    io.swagger.v3.oas.models.security.SecurityScheme scheme) throws com.wm.app.b2b.client.ServiceException {

	AbstractSecuritySchemeDefinition definition = null;
	if (scheme != null) {

	    // An HTTP scheme is mapped by its scheme string to basic, bearer or digest. A scheme
	    // string that HttpDefinition.TYPE does not recognise aborts the whole build with a
	    // ServiceException. An HTTP scheme with no scheme value gives null.
	    if (scheme.getType().equals(SecurityScheme.Type.HTTP) && scheme.getScheme() != null) {

		HttpDefinition.TYPE schemeValue = HttpDefinition.TYPE.value(scheme.getScheme());
		if (schemeValue != null) {

		    switch (schemeValue) {
		    case BASIC:
			definition = new HttpBasicAuthDefinition(schemeName, scheme.getDescription());
			break;
		    case BEARER:
			definition = new HttpBearerDefinition(schemeName, scheme.getBearerFormat(),
				scheme.getDescription());
			break;
		    case DIGEST:
			definition = new HttpDigestAuthDefinition(schemeName, scheme.getDescription());
			break;
		    default:
			definition = null;
			break;

		    }

		} else {
		    throw new com.wm.app.b2b.client.ServiceException(RESTV2Bundle.class, "105", null);
		}

	    }

	    // For OAuth2, every flow type is converted; each absent flow stays null through
	    // buildOAuthFlow. The definition is given the type name, so its first argument is always
	    // "OAUTH2" here.
	    if (scheme.getType().equals(SecurityScheme.Type.OAUTH2)) {
		OAuthFlows flows = scheme.getFlows();
		com.wm.lang.ns.openapi.models.OAuthFlows oauthFlows = new com.wm.lang.ns.openapi.models.OAuthFlows();
		oauthFlows.setAuthorizationCode(buildOAuthFlow(flows.getAuthorizationCode()));
		oauthFlows.setClientCredentials(buildOAuthFlow(flows.getClientCredentials()));
		oauthFlows.setImplicit(buildOAuthFlow(flows.getImplicit()));
		oauthFlows.setPassword(buildOAuthFlow(flows.getPassword()));
		oauthFlows.setExtentions(flows.getExtensions());
		definition = new OpenApiOAuth2Definition(scheme.getType().name(), schemeName, scheme.getDescription(),
			oauthFlows);
	    }

	    // Extensions are copied only onto a definition that was actually built; other scheme types
	    // return null.
	    if (definition != null)
		definition.setExtentions(scheme.getExtensions());
	}

	return definition;
    }

    private OAuthFlow buildOAuthFlow(io.swagger.v3.oas.models.security.OAuthFlow flow) {

	OAuthFlow oauthFlow = null;
	if (flow != null) {
	    oauthFlow = new OAuthFlow();
	    oauthFlow.setAuthorizationUrl(flow.getAuthorizationUrl());
	    oauthFlow.setRefreshUrl(flow.getRefreshUrl());
	    oauthFlow.setTokenUrl(flow.getTokenUrl());
	    Scopes scopes = flow.getScopes();
	    // Scopes become a list of name and description pairs in the spec's scope order. Without
	    // scopes, the flow's scope list is not set at all.
	    if (scopes != null) {
		List<com.wm.lang.ns.rsd.Scopes> oauthScopes = new LinkedList<>();

		for (Entry<String, String> entry : scopes.entrySet()) {
		    com.wm.lang.ns.rsd.Scopes scope = new com.wm.lang.ns.rsd.Scopes();
		    scope.setName(entry.getKey());
		    scope.setDescription(entry.getValue());
		    oauthScopes.add(scope);
		}
		oauthFlow.setScopesList(oauthScopes);
	    }
	    oauthFlow.setExtentions(flow.getExtensions());
	}
	return oauthFlow;
    }

    private void addResource(NSProviderDescriptor rad, NSName resourceNsName)
	    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {
	// The resource node must already exist in the namespace, since this reads its operations back
	// from the generated REST resource.
	NSRESTResource resource = (NSRESTResource) restData.getNamespace().getNode(resourceNsName);

	for (ResourceOperation operation : resource.getOperations()) {
	    PathItem pathItem = buildPathItem(operation, resourceNsName);
	    // Two operations sharing a URL template are merged into one path item; putAll means a
	    // method present in both takes the later operation's entry.
	    if (rad.getPaths().containsKey(operation.getUrlTemplate())) {
		PathItem item = rad.getPaths().get(operation.getUrlTemplate());
		item.getOperations().putAll(pathItem.getOperations());
	    } else
		rad.addPath(operation.getUrlTemplate(), pathItem);
	}
    }

    private PathItem buildPathItem(ResourceOperation operation, NSName resourceNsName)
	    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {
	// Only the spec paths matching this operation's template, with and without a trailing slash,
	// are consulted.
	Paths paths = getOpenAPIData().getOpenAPI().getPaths();
	PathItem pathItem = new PathItem();
	String path = operation.getUrlTemplate();
	// the spec may declare the path with or without a trailing slash
	List<io.swagger.v3.oas.models.PathItem> modelPathItems = new LinkedList<>();
	io.swagger.v3.oas.models.PathItem itemWithoutSlash = paths.get(path);
	io.swagger.v3.oas.models.PathItem itemWithSlash = paths.get(path + '/');
	if (itemWithoutSlash != null)
	    modelPathItems.add(itemWithoutSlash);
	if (itemWithSlash != null)
	    modelPathItems.add(itemWithSlash);
	// The no-slash entry is tried first. Once the path item reports a non-null operations map
	// after one entry, the other entry is not read.
	for (io.swagger.v3.oas.models.PathItem modelPathItem : modelPathItems) {
	    pathItem.setDescription(modelPathItem.getDescription());
	    pathItem.setPath(path);
	    if (modelPathItem.get$ref() != null)
		pathItem.setRef(modelPathItem.get$ref());
	    pathItem.setSummary(modelPathItem.getSummary());
	    if (modelPathItem.getServers() != null)
		pathItem.setServers(buildServers(modelPathItem.getServers()));
	    if (modelPathItem.getParameters() != null)
		pathItem.setParameters(buildParameters(modelPathItem.getParameters()));

	    // A method is included only when the spec defines it on this path and the REST resource
	    // operation also serves it, so spec methods that were not generated are left out.
	    if (modelPathItem.getGet() != null && operation.getHttpMethods().contains(HTTPMethod.GET))
		pathItem.addOperation(HTTPMethod.GET,
			buildOperation(modelPathItem.getGet(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.GET));
	    if (modelPathItem.getPut() != null && operation.getHttpMethods().contains(HTTPMethod.PUT))
		pathItem.addOperation(HTTPMethod.PUT,
			buildOperation(modelPathItem.getPut(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.PUT));
	    if (modelPathItem.getPost() != null && operation.getHttpMethods().contains(HTTPMethod.POST))
		pathItem.addOperation(HTTPMethod.POST,
			buildOperation(modelPathItem.getPost(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.POST));
	    if (modelPathItem.getPatch() != null && operation.getHttpMethods().contains(HTTPMethod.PATCH))
		pathItem.addOperation(HTTPMethod.PATCH,
			buildOperation(modelPathItem.getPatch(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.PATCH));
	    if (modelPathItem.getDelete() != null && operation.getHttpMethods().contains(HTTPMethod.DELETE))
		pathItem.addOperation(HTTPMethod.DELETE,
			buildOperation(modelPathItem.getDelete(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.DELETE));
	    if (modelPathItem.getHead() != null && operation.getHttpMethods().contains(HTTPMethod.HEAD))
		pathItem.addOperation(HTTPMethod.HEAD,
			buildOperation(modelPathItem.getHead(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.HEAD));
	    if (modelPathItem.getOptions() != null && operation.getHttpMethods().contains(HTTPMethod.OPTIONS))
		pathItem.addOperation(HTTPMethod.OPTIONS,
			buildOperation(modelPathItem.getOptions(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.OPTIONS));
	    if (modelPathItem.getTrace() != null && operation.getHttpMethods().contains(HTTPMethod.TRACE))
		pathItem.addOperation(HTTPMethod.TRACE,
			buildOperation(modelPathItem.getTrace(), operation.getServiceName(), resourceNsName, path,
				HTTPMethod.TRACE));
	    pathItem.setExtentions(modelPathItem.getExtensions());
	    if (pathItem.getOperations() != null)
		break;
	}

	return pathItem;
    }

    private Operation buildOperation(io.swagger.v3.oas.models.Operation modelOperation, String serviceName,
	    NSName resourceNSName, String path, HTTPMethod method)
		    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {
	Operation operation = null;
	if (modelOperation != null) {

	    // The service name serves both as the operation's target service and as the key into the
	    // service field mapping that buildResponses and buildRequestBody use.
	    operation = new Operation(NSName.create(serviceName),
		    buildResponses(modelOperation.getResponses(), serviceName));
	    operation.setOperationId(modelOperation.getOperationId());
	    if (modelOperation.getDeprecated() != null)
		operation.setDeprecated(modelOperation.getDeprecated());
	    operation.setDescription(modelOperation.getDescription());
	    operation.setSummary(modelOperation.getSummary());
	    // Callback operations pass a null resource name, so they carry only a service.
	    if (resourceNSName != null)
		operation.setResourceNSName(resourceNSName);
	    if (serviceName != null) {
		operation.setServiceNSName(NSName.create(serviceName));
	    }
	    operation.setParameters(buildParameters(modelOperation.getParameters()));
	    operation.setRequestBody(buildRequestBody(modelOperation.getRequestBody(), serviceName));
	    operation.setServers(buildServers(modelOperation.getServers()));
	    operation.setSecurityRequirements(buildSecurityRequirements(modelOperation.getSecurity()));
	    operation.setExternalDoc(buildExternalDoc(modelOperation.getExternalDocs()));
	    operation.setTags(modelOperation.getTags());
	    operation.setPath(path);
	    // Callback service keys start from path, method name and callback name, so the same
	    // callback name under different operations maps to different services.
	    operation.setCallbacks(buildCallbacks(modelOperation.getCallbacks(), path, method.name()));
	    operation.setExtentions(modelOperation.getExtensions());
	}
	return operation;
    }

    private Map<String, com.wm.lang.ns.openapi.models.Callback> buildCallbacks(Map<String, Callback> callbacks,
	    String path, String method) throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.Callback> callbackMap = null;
	if (callbacks != null) {
	    callbackMap = new LinkedHashMap<>();

	    for (Map.Entry<String, Callback> entry : callbacks.entrySet()) {
		String callbackName = entry.getKey();
		Callback callback = entry.getValue();

		if (callback != null) {
		    com.wm.lang.ns.openapi.models.Callback callbck = new com.wm.lang.ns.openapi.models.Callback();
		    // Example: path "/orders", method POST and callback "onDone" give the prefix
		    // "/orders_POST_onDone", which buildCallbackOperation extends per expression and
		    // method.
		    callbck.setExpressions(buildCallbackExpressions(callback, path + "_" + method + "_" + callbackName));
		    callbck.setExtentions(callback.getExtensions());
		    callbackMap.put(callbackName, callbck);
		}

	    }
	}
	return callbackMap;
    }

    private Map<String, PathItem> buildCallbackExpressions(Callback callback, String serviceNameKey)
	    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {

	Map<String, PathItem> callbacks = new LinkedHashMap<>();

	// Each callback expression becomes its own path item, keyed by the expression, with its
	// operations attached only where a callback service exists.
	for (Map.Entry<String, io.swagger.v3.oas.models.PathItem> entry : callback.entrySet()) {
	    String expression = entry.getKey();
	    io.swagger.v3.oas.models.PathItem pathItem = entry.getValue();
	    PathItem pItem = new PathItem();
	    pItem.setDescription(pathItem.getDescription());
	    pItem.setServers(buildServers(pathItem.getServers()));
	    pItem.setParameters(buildParameters(pathItem.getParameters()));
	    pItem.setPath(expression);
	    pItem.setExtentions(pathItem.getExtensions());
	    buildCallbackOperation(pathItem.getGet(), pItem, serviceNameKey, HTTPMethod.GET, expression);
	    buildCallbackOperation(pathItem.getPut(), pItem, serviceNameKey, HTTPMethod.PUT, expression);
	    buildCallbackOperation(pathItem.getPost(), pItem, serviceNameKey, HTTPMethod.POST, expression);
	    buildCallbackOperation(pathItem.getDelete(), pItem, serviceNameKey, HTTPMethod.DELETE, expression);
	    buildCallbackOperation(pathItem.getPatch(), pItem, serviceNameKey, HTTPMethod.PATCH, expression);
	    buildCallbackOperation(pathItem.getHead(), pItem, serviceNameKey, HTTPMethod.HEAD, expression);
	    buildCallbackOperation(pathItem.getTrace(), pItem, serviceNameKey, HTTPMethod.TRACE, expression);
	    buildCallbackOperation(pathItem.getOptions(), pItem, serviceNameKey, HTTPMethod.OPTIONS, expression);
	    callbacks.put(expression, pItem);
	}
	return callbacks;
    }

    private void buildCallbackOperation(io.swagger.v3.oas.models.Operation operation, PathItem pItem,
	    String serviceNameKey, HTTPMethod method, String expression)
		    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {
	// The expected service key is looked up among the generated callback services. An operation
	// with no such service is silently left off the callback path item.
	Map<String, NSName> callbackServices = getOpenAPIData().getCallbackServices();
	if (operation != null) {
	    String key = getServiceNameKey(serviceNameKey, expression, method);
	    NSName service = callbackServices.get(key);
	    if (service != null) {
		// The callback expression stands in for the path, and the service's string form becomes
		// the operation's service name.
		pItem.addOperation(method, buildOperation(operation, service.toString(), null, expression, method));
	    }

	}
    }

    /**
     * Example: prefix "/orders_POST_onDone", expression "{$request.body#/url}" and POST give
     * "/orders_POST_onDone_{$request.body#/url}_" followed by the method's string form.
     */
    private String getServiceNameKey(String serviceNameKey, String expression, HTTPMethod method) {
	StringBuilder sb = new StringBuilder(serviceNameKey);
	sb.append("_");
	sb.append(expression);
	sb.append("_");
	sb.append(method);
	return sb.toString();
    }

    /**
     * The class picks which components map to search, using the ref's last segment as the key.
     * When nothing is found there (no components, no matching class, or no such key),
     * ReferenceResolver is given the full ref string instead, which may return null.
     */
    private Object getRefComponent(String refString, Class<?> clazz) {
	Object refData = null;
	OpenAPI openAPI = getOpenAPIData().getOpenAPI();
	if (openAPI != null && openAPI.getComponents() != null) {
	    Components components = openAPI.getComponents();
	    String refKey = getRefKey(refString);
	    if (clazz.equals(io.swagger.v3.oas.models.parameters.Parameter.class)
		    && components.getParameters() != null) {
		refData = components.getParameters().get(refKey);
	    } else if (clazz.equals(Link.class) && components.getLinks() != null) {
		refData = components.getLinks().get(refKey);
	    } else if (clazz.equals(RequestBody.class) && components.getRequestBodies() != null) {
		refData = components.getRequestBodies().get(refKey);
	    } else if (clazz.equals(ApiResponse.class) && components.getResponses() != null) {
		refData = components.getResponses().get(refKey);
	    } else if (clazz.equals(Callback.class) && components.getCallbacks() != null) {
		refData = components.getCallbacks().get(refKey);
	    } else if (clazz.equals(Header.class) && components.getHeaders() != null) {
		refData = components.getHeaders().get(refKey);
	    } else if (clazz.equals(io.swagger.v3.oas.models.media.Schema.class) && components.getSchemas() != null) {
		refData = components.getSchemas().get(refKey);
	    }
	}
	if (refData == null)
	    refData = ReferenceResolver.resolve(openAPI, refString);
	return refData;
    }

    private List<com.wm.lang.ns.openapi.models.Parameter> buildParameters(
	    List<io.swagger.v3.oas.models.parameters.Parameter> parameters) throws com.wm.app.b2b.client.ServiceException {

	List<com.wm.lang.ns.openapi.models.Parameter> parameterList = null;
	if (parameters != null) {
	    parameterList = new ArrayList<>();
	    for (io.swagger.v3.oas.models.parameters.Parameter param : parameters) {
		// A parameter ref is replaced by its target when one resolves; otherwise the reference
		// object itself is converted.
		if (param.get$ref() != null) {
		    io.swagger.v3.oas.models.parameters.Parameter refData = (io.swagger.v3.oas.models.parameters.Parameter) getRefComponent(
			    param.get$ref(), com.wm.lang.ns.openapi.models.Parameter.class);
		    if (refData != null) {
			param = refData;
		    }
		}
		// Header parameters whose names are in the service builder's ignore set are dropped here
		// as well, after ref resolution, so a referenced parameter is filtered by its resolved
		// name.
		if (param.getIn().equals("header") && OpenAPIServiceBuilder.ignoreHeaderParams.contains(param.getName())) {
		    continue;
		}
		// Defaults to not required when the spec leaves required unset, since the constructor
		// needs a primitive value.
		boolean required = false;
		if (param.getRequired() != null)
		    required = param.getRequired();
		com.wm.lang.ns.openapi.models.Parameter parameter = new com.wm.lang.ns.openapi.models.Parameter(
			param.getName(), RESTParamSourceType.getSourceType(param.getIn()), required);
		if (param.getAllowEmptyValue() != null)
		    parameter.setAllowEmptyValues(param.getAllowEmptyValue());
		if (param.getAllowReserved() != null)
		    parameter.setAllowReserved(param.getAllowReserved());
		if (param.getRequired() != null)
		    parameter.setRequired(param.getRequired());
		if (param.getDeprecated() != null)
		    parameter.setDeprecated(param.getDeprecated());
		parameter.setDescription(param.getDescription());
		parameter.setExplode(param.getExplode());
		if (param.getStyle() != null)
		    parameter.setStyle(param.getStyle().toString());
		if (param.getSchema() != null)
		    parameter.setSchema(buildSchema(param.getSchema(), param.getName()));
		if (param.getContent() != null)
		    parameter.setContent(buildContent(param.getContent(), param.getName()));
		parameter.setExtentions(param.getExtensions());
		parameterList.add(parameter);
	    }

	}
	return parameterList;
    }

    private Responses buildResponses(io.swagger.v3.oas.models.responses.ApiResponses responses, String serviceName)
	    throws com.wm.app.b2b.client.ServiceException, com.wm.app.b2b.server.ServiceException {

	Responses radResponses = null;
	if (responses != null) {
	    radResponses = new Responses();
	    // Response body field names come from the service's mapping for each status code, with
	    // "default" used for the default response. The service must have a mapping entry.
	    Map<String, String> fieldMap = getOpenAPIData().getServiceFieldMapping().get(serviceName)
		    .getResponseFields("default");
	    radResponses.setDefault(buildResponse(responses.getDefault(), fieldMap));
	    for (Map.Entry<String, io.swagger.v3.oas.models.responses.ApiResponse> entry : responses.entrySet()) {
		// Each status code key is validated before its response is built, so one invalid code
		// stops the whole build.
		APIValidator.validateResponseCode(entry.getKey());
		fieldMap = getOpenAPIData().getServiceFieldMapping().get(serviceName)
			.getResponseFields(entry.getKey());
		radResponses.addHttpCode(entry.getKey(), buildResponse(entry.getValue(), fieldMap));
	    }
	    radResponses.setExtentions(responses.getExtensions());
	}
	return radResponses;
    }

    private com.wm.lang.ns.openapi.models.Response buildResponse(io.swagger.v3.oas.models.responses.ApiResponse response,
	    Map<String, String> fieldMap) throws com.wm.app.b2b.client.ServiceException {
	com.wm.lang.ns.openapi.models.Response resp = null;
	if (response != null) {
	    // A ref is swapped for its resolved response; if resolution fails, the unresolved object
	    // is converted as it stands, usually with no description or content.
	    if (response.get$ref() != null) {
		io.swagger.v3.oas.models.responses.ApiResponse refData = (io.swagger.v3.oas.models.responses.ApiResponse) getRefComponent(
			response.get$ref(), ApiResponse.class);
		if (refData != null)
		    response = refData;
	    }
	    resp = new com.wm.lang.ns.openapi.models.Response(response.getDescription());
	    resp.setContent(buildContent(response.getContent(), fieldMap));
	    resp.setHeaders(buildHeaders(response.getHeaders()));
	    resp.setLinks(buildLinks(response.getLinks()));
	    resp.setExtentions(response.getExtensions());
	}
	return resp;
    }

    private Map<String, com.wm.lang.ns.openapi.models.Link> buildLinks(Map<String, Link> links)
	    throws com.wm.app.b2b.client.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.Link> linkMap = null;
	if (links != null) {
	    linkMap = new HashMap<>();
	    for (Map.Entry<String, Link> entry : links.entrySet()) {
		Link link = entry.getValue();
		// Links, like responses and headers, are resolved from components by ref before their
		// fields are copied.
		if (link.get$ref() != null) {
		    Link refData = (Link) getRefComponent(link.get$ref(), Link.class);
		    if (refData != null)
			link = refData;
		}
		com.wm.lang.ns.openapi.models.Link lnk = new com.wm.lang.ns.openapi.models.Link();
		lnk.setDescription(link.getDescription());
		lnk.setOperationId(link.getOperationId());
		lnk.setOperationRef(link.getOperationRef());
		lnk.setRequestBody(link.getRequestBody());
		lnk.setParameters(link.getParameters());
		lnk.setExtentions(link.getExtensions());
		// A link's server is converted with its variables, but unlike top-level servers, no local
		// server is added.
		if (link.getServer() != null) {
		    com.wm.lang.ns.openapi.models.Server server = new com.wm.lang.ns.openapi.models.Server(
			    link.getServer().getUrl());
		    server.setDescription(link.getServer().getDescription());
		    server.setVariables(buildServerVariables(link.getServer().getVariables()));
		    server.setExtentions(link.getServer().getExtensions());
		    lnk.setServer(server);
		}
		linkMap.put(entry.getKey(), lnk);
	    }
	}
	return linkMap;
    }

    private Map<String, com.wm.lang.ns.openapi.models.Header> buildHeaders(Map<String, Header> headers)
	    throws com.wm.app.b2b.client.ServiceException {

	Map<String, com.wm.lang.ns.openapi.models.Header> respHeaders = null;
	if (headers != null) {
	    respHeaders = new HashMap<>();
	    for (Map.Entry<String, Header> entry : headers.entrySet()) {
		// Response headers named in the service builder's ignore set are skipped before any ref
		// lookup.
		if (OpenAPIServiceBuilder.ignoreResponseHeader.contains(entry.getKey()))
		    continue;
		Header header = entry.getValue();
		if (header.get$ref() != null) {
		    Header refData = (Header) getRefComponent(header.get$ref(), Header.class);
		    if (refData != null)
			header = refData;
		}

		com.wm.lang.ns.openapi.models.Header respHeader = new com.wm.lang.ns.openapi.models.Header();
		if (header.getDeprecated() != null)
		    respHeader.setDeprecated(header.getDeprecated());
		respHeader.setDescription(header.getDescription());
		respHeader.setExplode(header.getExplode());
		if (header.getStyle() != null)
		    respHeader.setStyle(header.getStyle().toString());
		if (header.getRequired() != null)
		    respHeader.setRequired(header.getRequired());
		// The header name is used as the schema field name, for both the schema and the content
		// forms.
		if (header.getSchema() != null)
		    respHeader.setSchema(buildSchema(header.getSchema(), entry.getKey()));
		if (header.getContent() != null)
		    respHeader.setContent(buildContent(header.getContent(), entry.getKey()));
		respHeader.setExtentions(header.getExtensions());
		respHeaders.put(entry.getKey(), respHeader);
	    }

	}
	return respHeaders;
    }

    /**
     * Returns null for a null list, so callers keep "not specified" separate from "no servers".
     */
    private List<com.wm.lang.ns.openapi.models.Server> buildServers(List<io.swagger.v3.oas.models.servers.Server> servers)
	    throws com.wm.app.b2b.client.ServiceException {

	List<com.wm.lang.ns.openapi.models.Server> srvrs = null;
	if (servers != null) {
	    srvrs = new ArrayList<>();
	    for (io.swagger.v3.oas.models.servers.Server server : servers) {
		com.wm.lang.ns.openapi.models.Server srvr = new com.wm.lang.ns.openapi.models.Server(
			server.getUrl());
		srvr.setDescription(server.getDescription());
		srvr.setVariables(buildServerVariables(server.getVariables()));
		srvr.setExtentions(server.getExtensions());
		srvrs.add(srvr);
	    }
	}
	return srvrs;
    }

    private Map<String, com.wm.lang.ns.openapi.models.ServerVariable> buildServerVariables(
	    Map<String, io.swagger.v3.oas.models.servers.ServerVariable> variableMaps)
		    throws com.wm.app.b2b.client.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.ServerVariable> variableMap = null;
	// The variable description is not copied here, unlike setServerVariablesData.
	if (variableMaps != null) {
	    variableMap = new HashMap<>();
	    for (Map.Entry<String, io.swagger.v3.oas.models.servers.ServerVariable> variableEntry : variableMaps
		    .entrySet()) {
		io.swagger.v3.oas.models.servers.ServerVariable variable = variableEntry.getValue();
		com.wm.lang.ns.openapi.models.ServerVariable srvVariable = new com.wm.lang.ns.openapi.models.ServerVariable(
			variable.getDefault());
		srvVariable.setEnum(variable.getEnum());
		srvVariable.setExtentions(variable.getExtensions());
		variableMap.put(variableEntry.getKey(), srvVariable);
	    }
	}
	return variableMap;
    }

    /**
     * Every media type gets the same field name, the parameter or header name. This suits
     * parameters and headers, where no per-type mapping exists.
     */
    private Map<String, com.wm.lang.ns.openapi.models.Content> buildContent(Content content, String fieldName)
	    throws com.wm.app.b2b.client.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.Content> contentMap = null;
	if (content != null) {
	    contentMap = new HashMap<>();
	    for (Entry<String, MediaType> entry : content.entrySet()) {
		String mediaType = entry.getKey();
		MediaType contnt = entry.getValue();
		com.wm.lang.ns.openapi.models.Content bodyContent = new com.wm.lang.ns.openapi.models.Content();
		bodyContent.setSchema(buildSchema(contnt.getSchema(), fieldName));
		bodyContent.setEncoding(buildEncoding(contnt.getEncoding()));
		bodyContent.setExtentions(contnt.getExtensions());
		contentMap.put(mediaType, bodyContent);
	    }
	}
	return contentMap;
    }

    /**
     * The field name is looked up per media type, so "application/json" and "application/xml" can
     * map to different fields. A media type missing from the mapping gets a null field name.
     */
    private Map<String, com.wm.lang.ns.openapi.models.Content> buildContent(Content content,
	    Map<String, String> fieldMapping) throws com.wm.app.b2b.client.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.Content> contentMap = null;
	if (content != null) {
	    contentMap = new HashMap<>();
	    for (Entry<String, MediaType> entry : content.entrySet()) {
		String mediaType = entry.getKey();
		MediaType contnt = entry.getValue();
		com.wm.lang.ns.openapi.models.Content bodyContent = new com.wm.lang.ns.openapi.models.Content();
		String fieldName = fieldMapping.get(mediaType);
		bodyContent.setSchema(buildSchema(contnt.getSchema(), fieldName));
		bodyContent.setEncoding(buildEncoding(contnt.getEncoding()));
		bodyContent.setExtentions(contnt.getExtensions());
		contentMap.put(mediaType, bodyContent);
	    }
	}
	return contentMap;
    }

    /**
     * Sub-schemas are named by their own getName, not the parent field. When a schema carries more
     * than one of allOf, anyOf and oneOf, every member goes into one list, and the last type set
     * (oneOf, then anyOf, then allOf) is the one recorded.
     */
    private Schema buildComposedSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {

	ComposedSchema cSchema = new ComposedSchema();
	io.swagger.v3.oas.models.media.ComposedSchema composedSchema = (io.swagger.v3.oas.models.media.ComposedSchema) schema;
	cSchema.setFieldName(fieldName);

	if (composedSchema.getAllOf() != null) {
	    cSchema.setCompositionType(ComposedSchema.CompositionType.ALL_OF);
	    for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getAllOf()) {
		cSchema.addSchema(buildSchema(sc, sc.getName()));
	    }
	}

	if (composedSchema.getAnyOf() != null) {
	    cSchema.setCompositionType(ComposedSchema.CompositionType.ANY_OF);
	    for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getAnyOf()) {
		cSchema.addSchema(buildSchema(sc, sc.getName()));
	    }
	}
	if (composedSchema.getOneOf() != null) {
	    cSchema.setCompositionType(ComposedSchema.CompositionType.ONE_OF);
	    for (io.swagger.v3.oas.models.media.Schema<?> sc : composedSchema.getOneOf()) {
		cSchema.addSchema(buildSchema(sc, sc.getName()));
	    }
	}

	return cSchema;
    }

    private Schema buildSingleSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {

	Schema schm = new Schema();

	// A ref schema is treated as a generated document: its field name falls back to the ref's last
	// segment, and the doctype is looked up by that segment.
	if (schema.get$ref() != null) {
	    String refKey = getRefKey(schema.get$ref());
	    if (fieldName != null)
		schm.setFieldName(fieldName);
	    else
		schm.setFieldName(refKey);
	    schm.setType(ParameterType.DOCUMENT_REF);
	    schm.setDocumentRefNSName(restData.getDoctype(refKey));
	} else {
	    if (schema.getType() != null) {

		// An array is represented by its item schema, built recursively, with dimension set to 1.
		// The array's own field name and properties are then applied to that item schema.
		if (schema.getType().equals("array")) {
		    io.swagger.v3.oas.models.media.Schema<?> itemSchema = ((io.swagger.v3.oas.models.media.ArraySchema) schema)
			    .getItems();
		    schm = buildSchema(itemSchema, fieldName);
		    schm.setDimension(1);
		} else
		    schm.setType(ParameterType.getParameterType(schema.getType(), schema.getFormat()));
	    }
	    // A schema without a type still gets the field name and any properties, so an untyped
	    // object with properties keeps its structure.
	    schm.setFieldName(fieldName);
	    buildSchemaProperties(schema, schm);
	}
	return schm;
    }

    private Schema buildSchema(io.swagger.v3.oas.models.media.Schema<?> schema, String fieldName) {

	if (schema == null)
	    return null;
	// Composition is checked first. A "not" schema is wrapped as a NOT composition holding the
	// negated schema. Everything else is converted as a single schema. A null schema yields null,
	// which callers store as no schema.
	if (schema instanceof io.swagger.v3.oas.models.media.ComposedSchema) {
	    return buildComposedSchema(schema, fieldName);
	} else {
	    if (schema.getNot() != null) {
		ComposedSchema cSchema = new ComposedSchema();
		cSchema.setFieldName(fieldName);
		cSchema.setCompositionType(ComposedSchema.CompositionType.NOT);
		cSchema.addSchema(buildSchema(schema.getNot(), schema.getNot().getName()));
		return cSchema;
	    } else
		return buildSingleSchema(schema, fieldName);
	}
    }

    private void buildSchemaProperties(io.swagger.v3.oas.models.media.Schema<?> schema, Schema schm) {
	if (schema.getProperties() != null) {

	    // Each property is converted recursively with its property name as its field name, so
	    // nested objects keep their key names all the way down.
	    for (Entry<String, io.swagger.v3.oas.models.media.Schema> property : schema.getProperties().entrySet()) {
		schm.addProperty(property.getKey(), buildSchema(property.getValue(), property.getKey()));

	    }
	}
    }

    private com.wm.lang.ns.openapi.models.RequestBody buildRequestBody(io.swagger.v3.oas.models.parameters.RequestBody body,
	    String serviceName) throws com.wm.app.b2b.client.ServiceException {
	com.wm.lang.ns.openapi.models.RequestBody rbody = null;
	if (body != null) {
	    if (body.get$ref() != null) {
		io.swagger.v3.oas.models.parameters.RequestBody refData = (io.swagger.v3.oas.models.parameters.RequestBody) getRefComponent(
			body.get$ref(), RequestBody.class);
		if (refData != null)
		    body = refData;
	    }

	    // Request body field names come from the service's request mapping, looked up per media
	    // type in buildContent.
	    Map<String, String> fieldMap = getOpenAPIData().getServiceFieldMapping().get(serviceName)
		    .getRequestFields();

	    // The content map is required by the constructor, so it is built before the optional flags
	    // are applied.
	    rbody = new com.wm.lang.ns.openapi.models.RequestBody(buildContent(body.getContent(), fieldMap));
	    if (body.getRequired() != null)
		rbody.setRequired(body.getRequired());
	    rbody.setDescription(body.getDescription());
	    rbody.setExtentions(body.getExtensions());

	}
	return rbody;
    }

    private Map<String, com.wm.lang.ns.openapi.models.Encoding> buildEncoding(Map<String, Encoding> encodings)
	    throws com.wm.app.b2b.client.ServiceException {
	Map<String, com.wm.lang.ns.openapi.models.Encoding> encodingMap = null;
	if (encodings != null) {
	    encodingMap = new HashMap<>();
	    for (Entry<String, Encoding> entry : encodings.entrySet()) {
		com.wm.lang.ns.openapi.models.Encoding encdng = new com.wm.lang.ns.openapi.models.Encoding();
		Encoding encoding = entry.getValue();
		if (encoding.getAllowReserved() != null)
		    encdng.setAllowReserved(encoding.getAllowReserved());
		if (encoding.getStyle() != null)
		    encdng.setStyle(encoding.getStyle().toString());
		if (encoding.getExplode() != null)
		    encdng.setExplode(encoding.getExplode());
		encdng.setContentType(encoding.getContentType());
		// Encoding headers go through buildHeaders, so the ignored response headers are dropped
		// here too.
		encdng.setHeaders(buildHeaders(encoding.getHeaders()));
		encdng.setExtentions(encoding.getExtensions());
		encodingMap.put(entry.getKey(), encdng);
	    }
	}
	return encodingMap;
    }

    /**
     * Keeps the text after the last slash: "#/components/schemas/Pet" gives "Pet", and a ref with
     * no slash is returned whole.
     */
    private String getRefKey(String refString) {
	String refKey = null;
	String arr[] = refString.split("/");
	if (arr != null && arr.length > 0)
	    refKey = arr[arr.length - 1];
	return refKey;
    }

    /**
     * Casts on every call, so it always reflects the current restData rather than the value cached
     * in the openAPIData field.
     */
    private OpenAPIData getOpenAPIData() {
	return (OpenAPIData) this.restData;
    }
}
