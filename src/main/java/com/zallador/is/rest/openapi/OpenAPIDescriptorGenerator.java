/*
 * Produces the OpenAPI document text for an API descriptor, in YAML or another OpenAPIFormat. Only
 * a provider descriptor with a non-empty swagger URL yields output; any other descriptor gives an
 * empty string. The source text is loaded onto the descriptor from its package store path if it is
 * not there yet, then parsed with the swagger parser. In the parsed model the servers are replaced
 * by the descriptor's servers and the API key security schemes are removed, and the model is then
 * written out with a writer for the requested format.
 */
package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Server;
import com.wm.lang.ns.openapi.models.ServerVariable;
import com.wm.util.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.ServerVariables;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The class has the logic for generating open api specification file.
 */
public class OpenAPIDescriptorGenerator {

    private APIDescriptor nsRESTDescriptor;

    /**
     * Intializes the open api file descriptor generator.
     *
     * @param nsNode
     *            The API descriptor associated with the open api file.
     */
    public OpenAPIDescriptorGenerator(APIDescriptor nsNode) {
        // The descriptor is read on every getRESTDescriptor call, and each call parses and
        // rewrites the source again.
        this.nsRESTDescriptor = nsNode;
    }

    /**
     * Generates and returns the open api specification file as a yaml.
     *
     * @return The open api spec file as a yaml string.
     *
     * @throws ServiceException
     */
    public String getRESTDescriptor() throws ServiceException {
        // YAML is the default format.
        return getRESTDescriptor(OpenAPIFormat.YAML);
    }

    /**
     * Generates and returns the open api specification file, based on the specified
     * {@link OpenAPIFormat}.
     *
     * @param format
     *            The {@link OpenAPIFormat} style of the spec file.
     *
     * @return The open api specification file, based on the specified
     *         {@link OpenAPIFormat}.
     *
     * @throws ServiceException
     */
    public String getRESTDescriptor(OpenAPIFormat format) throws ServiceException {
        String restFileString = "";
        if (nsRESTDescriptor instanceof NSProviderDescriptor
                && !Strings.isEmpty(nsRESTDescriptor.getSwaggerUrl())) {
            NSProviderDescriptor providerDescriptor = (NSProviderDescriptor) nsRESTDescriptor;
            if (providerDescriptor.getOpenAPISource() == null
                    || providerDescriptor.getOpenAPISource().getSource() == null) {
                // The source is loaded only when it is absent. The file path comes from the
                // descriptor's node in its package store, and the loaded source stays on the
                // descriptor for later calls.
                com.wm.app.b2b.server.Package packageObj = (com.wm.app.b2b.server.Package) Namespace
                        .current().getPackage(providerDescriptor.getPackage().getName());
                String path = packageObj.getStore().getNodePath(providerDescriptor.getNSName()).getPath();
                try {
                    providerDescriptor.loadOpenAPISource(path);
                } catch (IOException e) {
                    // An IOException becomes a ServiceException whose message ends with the
                    // descriptor's string form.
                    throw new ServiceException("OpenAPI File did not exist" + providerDescriptor);
                }
            }
            SwaggerParseResult parseResult = new OpenAPIV3Parser()
                    .readContents(providerDescriptor.getOpenAPISource().getSource());
            OpenAPI openAPI = parseResult.getOpenAPI();
            // replace the servers with the descriptor's servers and remove API key
            // security schemes and requirements
            updateServers(openAPI, providerDescriptor.getServers());
            updateSecuritySchema(openAPI, providerDescriptor);
            // Serialization errors are wrapped in a ServiceException, so callers see only one
            // checked exception type.
            ObjectWriter objectWriter = OpenAPIWriterFactory.createInstance().createWriter(format);
            try {
                restFileString = objectWriter.writeValueAsString(openAPI);
            } catch (JsonProcessingException e) {
                throw new ServiceException(e);
            }
        }
        return restFileString;
    }

    /**
     * Removes the API key security schemes and the security requirements that
     * refer to them.
     *
     * @param openAPI
     *            open api file descriptor object
     * @param providerDescriptor
     *            openAPI provider descriptor
     */
    private void updateSecuritySchema(OpenAPI openAPI, NSProviderDescriptor providerDescriptor) {
        // Nothing changes unless the components declare security schemes. Without them, top-level
        // and operation requirements stay as they are.
        if (openAPI.getComponents() != null && openAPI.getComponents().getSecuritySchemes() != null) {
            Map<String, SecurityScheme> securitySchemeMap = openAPI.getComponents().getSecuritySchemes();
            // Collects the names of the APIKEY schemes. For example, schemes {apiKeyAuth: APIKEY,
            // oauth: OAUTH2} yield [apiKeyAuth].
            List<String> securityNameList = securitySchemeMap.entrySet().stream()
                    .filter(entry -> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType()))
                    .map(entry -> entry.getKey()).collect(Collectors.toList());
            List<SecurityRequirement> securityRequirements = openAPI.getSecurity();
            if (securityRequirements != null) {
                for (String key : securityNameList) {
                    // The whole requirement object is dropped when it names the key. A requirement
                    // {apiKeyAuth: [], oauth: []} therefore goes away completely, oauth included.
                    securityRequirements.removeIf(securityRequirement -> {
                        return securityRequirement.containsKey(key);
                    });
                }
            }
            Paths paths = openAPI.getPaths();
            // Every operation is listed, also one equal to another. Methods a path does not define
            // add null, which is skipped below.
            List<Operation> oprList = new ArrayList<Operation>();
            for (Map.Entry<String, PathItem> pathItemEntry : paths.entrySet()) {
                oprList.add(pathItemEntry.getValue().getGet());
                oprList.add(pathItemEntry.getValue().getPost());
                oprList.add(pathItemEntry.getValue().getPut());
                oprList.add(pathItemEntry.getValue().getPatch());
                oprList.add(pathItemEntry.getValue().getDelete());
                oprList.add(pathItemEntry.getValue().getHead());
                oprList.add(pathItemEntry.getValue().getOptions());
                oprList.add(pathItemEntry.getValue().getTrace());
            }
            for (Operation opr : oprList) {
                if (opr != null) {
                    List<SecurityRequirement> securityList = opr.getSecurity();
                    if (securityList != null) {
                        for (String key : securityNameList) {
                            // Operation-level requirements are filtered in the same way as the
                            // top-level ones, in place on each operation.
                            securityList.removeIf(securityRequirement -> {
                                return securityRequirement.containsKey(key);
                            });
                        }
                    }
                }
            }
            // Finally removes the APIKEY scheme definitions from the components map itself, and
            // leaves schemes of other types in place.
            securitySchemeMap.entrySet().removeIf(entry -> SecurityScheme.Type.APIKEY.equals(entry.getValue().getType()));
        }
    }

    /**
     * Converts each descriptor server into a swagger Server by copying url, description and
     * extensions. An empty descriptor list results in an empty server list.
     */
    private void updateServers(OpenAPI openAPI, List<Server> servers) {
        List<io.swagger.v3.oas.models.servers.Server> serverList = new ArrayList<>();
        for (Server server : servers) {
            io.swagger.v3.oas.models.servers.Server openAPIServer = new io.swagger.v3.oas.models.servers.Server();
            openAPIServer.setUrl(server.getUrl());
            openAPIServer.setDescription(server.getDescription());
            Map<String, ServerVariable> variableMap = server.getVariables();
            // Variables are set only when the map has entries, so a server without variables keeps
            // its variables unset instead of holding an empty object.
            if (variableMap != null && !variableMap.isEmpty()) {
                ServerVariables serverVariables = new ServerVariables();
                for (Map.Entry<String, ServerVariable> variableEntry : variableMap.entrySet()) {
                    ServerVariable serverVariable = variableEntry.getValue();
                    io.swagger.v3.oas.models.servers.ServerVariable openapiServerVariable = new io.swagger.v3.oas.models.servers.ServerVariable();
                    openapiServerVariable.setEnum(serverVariable.getEnum());
                    openapiServerVariable.setDefault(serverVariable.getDefault());
                    openapiServerVariable.setDescription(serverVariable.getDescription());
                    openapiServerVariable.setExtensions(serverVariable.getExtentions());
                    serverVariables.addServerVariable(variableEntry.getKey(), openapiServerVariable);
                }
                openAPIServer.setVariables(serverVariables);
            }
            openAPIServer.setExtensions(server.getExtentions());
            serverList.add(openAPIServer);
        }
        // Replaces any servers that the parsed source declared.
        openAPI.setServers(serverList);
    }

}
