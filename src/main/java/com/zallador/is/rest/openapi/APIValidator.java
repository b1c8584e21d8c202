/*
 * Checks a parsed OpenAPI 3 model against rules beyond the parser's and throws
 * InvalidDocumentException with a bundled message when a rule is broken. validate runs the checks
 * in a fixed order: path ambiguity and path parameters, deep-object query schemas, duplicate tags,
 * security schemes and requirements, duplicate paths through the inherited check, then servers,
 * contact email and URLs. Several checks walk the eight operations of every path item and gather
 * offending names into one collection, so a single message reports them all. If the model is
 * missing or parsing errors were supplied, validate throws those errors and runs no checks.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDocumentException;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.swagger.SwaggerValidator;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.rsd.RESTParamSourceType;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class APIValidator extends SwaggerValidator {
    /**
     * Message bundle; every exception text below is looked up here by code.
     */
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");

    /**
     * Three digits, or an uppercase X in the last one or two places: "404", "40X" and "4XX" match,
     * while "X4X" and "4xx" do not.
     */
    private static final String RESPONSE_CODE_PATTERN = "\\d\\d\\d|\\d\\dX|\\dXX";
    private static final String VALID_EMAIL_PATTERN = "^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$";
    /**
     * Needs a scheme from http(s), ftp(s), gopher, telnet or nntp followed by "://", or the prefix
     * mailto: or news:, followed by one or more percent escapes or allowed URL characters.
     */
    private static final String VALID_URL_PATTERN = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$";


    /**
     * The model every check reads.
     */
    private OpenAPI openAPIModel;
    /**
     * Errors from parsing; if the list is non-empty, validate reports them instead of running the
     * checks.
     */
    private List<String> parsingErrors;

    public APIValidator(OpenAPI model) {
        this(model, null);
    }

    public APIValidator(OpenAPI model, List<String> errors) {
        this(model, errors, null);
    }

    /**
     * rawDoc goes to the superclass constructor; the shorter constructors pass null for it and for
     * the parsing errors.
     */
    public APIValidator(OpenAPI model, List<String> errors, String rawDoc) {
        super(rawDoc, null);
        this.openAPIModel = model;
        this.parsingErrors = errors;
    }

    public void validate() {
        // The first failing check ends validation, so the reported message always belongs to the
        // earliest broken rule in this order.
        if (this.openAPIModel != null && (parsingErrors == null || parsingErrors.isEmpty())) {
            validatePathsForAmbiguity();
            validatePathParameters();
            validateQueryParameters();

            // Repeated tags from every operation, collected into one list.
            List<String> tagsInOperation = validateDuplicateTagsInOperation();
            if (!tagsInOperation.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.102", new Object[] {tagsInOperation}));

            Components components = openAPIModel.getComponents();

            if (components != null && components.getSecuritySchemes() != null) {
                // Each scheme is checked alone and the first bad one throws at once.
                components.getSecuritySchemes().values().forEach(value -> validateSecurityScheme(value));
            }
            // Names in the global security requirements that are not defined under components.
            Set<String> globalInvalidSch = validateGlobalSchemes();
			if (!globalInvalidSch.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.114", new Object[] {globalInvalidSch}));

            Set<String> operationSchemes = validateOperationSecuritySchemes();
			if (!operationSchemes.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.116", new Object[] {operationSchemes}));

            Set<String> duplicateSec = validateDuplicateGlobalSchemes();
			if (!duplicateSec.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.115", new Object[] {duplicateSec}));

            Set<String> duplicates = validateDuplicateSchemesInOperation();
			if (!duplicates.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.117", new Object[] {duplicates}));

            // An IOException from the inherited duplicate-path check is reported with its own
            // message code, 166.104.
            try {
                if (!validateSwaggerContainsNoDuplicatePaths())
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.34"));
			} catch (IOException e) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.104"));
			}
            validateServer();
            validateEmail();
            validateURL();
		} else {
			// With no model and no errors the message is the text "null".
			throw new InvalidDocumentException(String.valueOf(parsingErrors));
        }
    }

	/**
	 * Collects, across all operations of all paths, any requirement name missing from the
	 * components' security schemes.
	 */
	private Set<String> validateOperationSecuritySchemes() {
		Set<String> operationSchemes = new HashSet<String>();

		Paths paths = this.openAPIModel.getPaths();
		for (Map.Entry<String, PathItem> path : paths.entrySet()) {
			PathItem pathItem = path.getValue();

			validateOperationSchemes(pathItem.getGet(), operationSchemes);
			validateOperationSchemes(pathItem.getPost(), operationSchemes);
			validateOperationSchemes(pathItem.getPut(), operationSchemes);
			validateOperationSchemes(pathItem.getDelete(), operationSchemes);
			validateOperationSchemes(pathItem.getPatch(), operationSchemes);
			validateOperationSchemes(pathItem.getHead(), operationSchemes);
			validateOperationSchemes(pathItem.getTrace(), operationSchemes);
			validateOperationSchemes(pathItem.getOptions(), operationSchemes);
		}
		return operationSchemes;
	}

    /**
     * Rejects only an HTTP scheme whose scheme is basic (ignoring case) and that also has a
     * bearerFormat, e.g. "Basic" with "JWT"; "bearer" with a bearerFormat passes.
     */
    public void validateSecurityScheme(SecurityScheme securityScheme) {
        if (securityScheme.getType().equals(SecurityScheme.Type.HTTP)) {
            if (securityScheme.getScheme().equalsIgnoreCase("basic")) {
                if (securityScheme.getBearerFormat() != null) {
					throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.113"));
                }
            }
        }
    }

	private Set<String> validateDuplicateGlobalSchemes() {
		Set<String> duplicateSchemes = new HashSet<>();

		getDuplicateSchemes(this.openAPIModel.getSecurity(), duplicateSchemes);
		return duplicateSchemes;
	}

	/**
	 * When components or their schemes are absent an empty map is used, so getDuplicates finds no
	 * known scheme and adds nothing.
	 */
	private void getDuplicateSchemes(List<SecurityRequirement> securityRequirements, Set<String> duplicateSchemes) {
		if (securityRequirements != null && !securityRequirements.isEmpty()) {
			Map<String, SecurityScheme> securitySchemes = this.openAPIModel.getComponents() == null
					|| this.openAPIModel.getComponents().getSecuritySchemes() == null ? new HashMap<>()
					: this.openAPIModel.getComponents().getSecuritySchemes();

			getDuplicates(securityRequirements, securitySchemes, duplicateSchemes);
		}
	}

	/**
	 * The seen-set lasts for one requirement list, so a name counts as a duplicate only when two
	 * requirement objects in the same list name it: [{basicAuth},{basicAuth}] adds basicAuth. Only
	 * HTTP and OAUTH2 schemes are counted; apiKey and other types may repeat.
	 */
	private void getDuplicates(List<SecurityRequirement> securityRequirements, Map<String, SecurityScheme> securitySchemes,
			Set<String> duplicateSchemes) {
		Set<String> processedSch = new HashSet<>();
		for (SecurityRequirement securityRequirement : securityRequirements) {
			for (Map.Entry<String, List<String>> entry : securityRequirement.entrySet()) {
				SecurityScheme securityScheme = securitySchemes.get(entry.getKey());

				if (securityScheme != null && (securityScheme.getType() == SecurityScheme.Type.HTTP || securityScheme.getType() == SecurityScheme.Type.OAUTH2)) {
					String currentKey = entry.getKey();
					if (!processedSch.add(currentKey))
						duplicateSchemes.add(currentKey);
				}
			}
		}
	}

	/**
	 * Names in the global security requirements that do not match any scheme under components.
	 */
	private Set<String> validateGlobalSchemes() {
		Set<String> invalidSchemes = new HashSet<String>();

		getInvalidSchemes(this.openAPIModel.getSecurity(), invalidSchemes);
		return invalidSchemes;
	}


    /**
     * Gathers repeated tags from every operation of every path into one list.
     */
    private List<String> validateDuplicateTagsInOperation() {
        List<String> tags = new ArrayList<>();

        Paths paths = this.openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            PathItem pathItem = path.getValue();

            validateDuplicateTags(pathItem.getGet(), tags);
            validateDuplicateTags(pathItem.getPost(), tags);
            validateDuplicateTags(pathItem.getPut(), tags);
            validateDuplicateTags(pathItem.getDelete(), tags);
            validateDuplicateTags(pathItem.getPatch(), tags);
            validateDuplicateTags(pathItem.getHead(), tags);
            validateDuplicateTags(pathItem.getTrace(), tags);
            validateDuplicateTags(pathItem.getOptions(), tags);
        }
        return tags;
    }

	private Set<String> validateDuplicateSchemesInOperation() {
        Set<String> duplicates = new HashSet<>();

        Paths paths = this.openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            PathItem pathItem = path.getValue();

            validateDuplicateSchemes(pathItem.getGet(), duplicates);
            validateDuplicateSchemes(pathItem.getPost(), duplicates);
            validateDuplicateSchemes(pathItem.getPut(), duplicates);
            validateDuplicateSchemes(pathItem.getDelete(), duplicates);
            validateDuplicateSchemes(pathItem.getPatch(), duplicates);
            validateDuplicateSchemes(pathItem.getHead(), duplicates);
            validateDuplicateSchemes(pathItem.getTrace(), duplicates);
            validateDuplicateSchemes(pathItem.getOptions(), duplicates);
        }
        return duplicates;
    }

	/**
	 * Worked case: tags [a, b, a, a] give the set {a, b}; removing one a and one b from a copy
	 * leaves [a, a], so a tag listed n times adds n-1 entries.
	 */
	private void validateDuplicateTags(Operation operation, List<String> tags) {
        if (operation != null) {
            List<String> operationTags = operation.getTags();
            if (operationTags != null && !(operationTags.isEmpty())) {
                Set<String> tagsSet = new HashSet<>(operationTags);
                if (operationTags.size() != tagsSet.size()) {
					// Remove one occurrence of each tag; what remains are the repeated ones
					List<String> repeatedTags = new ArrayList<>(operationTags);
					for (String tag : tagsSet)
						repeatedTags.remove(tag);
					tags.addAll(repeatedTags);
                }
            }
        }
    }

	/**
	 * A null operation (method not defined on the path) is skipped.
	 */
	private void validateDuplicateSchemes(Operation operation, Set<String> schemes) {
		if (operation != null) {
			getDuplicateSchemes(operation.getSecurity(), schemes);
		}
	}

	private void validateOperationSchemes(Operation operation, Set<String> schemes) {
		if (operation != null) {
			getInvalidSchemes(operation.getSecurity(), schemes);
		}
	}

	/**
	 * With no components or security schemes the map is empty, so every named requirement is
	 * reported as invalid.
	 */
	private void getInvalidSchemes(List<SecurityRequirement> securityRequirements, Set<String> invalidSchemes) {
		if (securityRequirements != null && !securityRequirements.isEmpty()) {
			Map<String, SecurityScheme> securitySchemes = this.openAPIModel.getComponents() == null
					|| this.openAPIModel.getComponents().getSecuritySchemes() == null ? new HashMap<>()
					: this.openAPIModel.getComponents().getSecuritySchemes();

			getInvalid(securityRequirements, securitySchemes, invalidSchemes);
		}
	}

	/**
	 * Any requirement key not found in the schemes map is collected; a requirement object with no
	 * entries adds nothing.
	 */
	private void getInvalid(List<SecurityRequirement> securityRequirements, Map<String, SecurityScheme> securitySchemes,
			Set<String> invalidSchemes) {
		for (SecurityRequirement securityRequirement : securityRequirements) {
			for (Map.Entry<String, List<String>> entry : securityRequirement.entrySet()) {
				SecurityScheme securityScheme = securitySchemes.get(entry.getKey());

				if (securityScheme == null) {
					invalidSchemes.add(entry.getKey());
				}
			}
		}
	}

    /**
     * Checks parameters declared on the path item and on each of its eight operations; absent
     * operations are skipped by the Optional mapping.
     */
    private void validateQueryParameters() {
        Paths paths = this.openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            Optional<PathItem> pathItem = Optional.of(path.getValue());

            pathItem.ifPresent((item) -> validateSchemaForDeepObjectStyle(item.getParameters()));
            pathItem.map(PathItem::getGet).ifPresent((get) -> validateSchemaForDeepObjectStyle(get.getParameters()));
            pathItem.map(PathItem::getPatch)
                    .ifPresent((patch) -> validateSchemaForDeepObjectStyle(patch.getParameters()));
            pathItem.map(PathItem::getPut).ifPresent((put) -> validateSchemaForDeepObjectStyle(put.getParameters()));
            pathItem.map(PathItem::getPost).ifPresent((post) -> validateSchemaForDeepObjectStyle(post.getParameters()));
            pathItem.map(PathItem::getDelete)
                    .ifPresent((delete) -> validateSchemaForDeepObjectStyle(delete.getParameters()));
            pathItem.map(PathItem::getHead).ifPresent((head) -> validateSchemaForDeepObjectStyle(head.getParameters()));
            pathItem.map(PathItem::getTrace)
                    .ifPresent((trace) -> validateSchemaForDeepObjectStyle(trace.getParameters()));
            pathItem.map(PathItem::getOptions)
                    .ifPresent((options) -> validateSchemaForDeepObjectStyle(options.getParameters()));
        }
    }

    /**
     * Any parameter with deepObject style must have a schema, after $ref resolution, of type
     * "object". For example, deepObject with type string adds that parameter's name and leads to
     * 166.133. The style alone decides this; the parameter's location is not checked.
     */
    private void validateSchemaForDeepObjectStyle(List<Parameter> params) {
        if (params != null && !params.isEmpty()) {
            List<String> invalidParams = params.stream()
                    .filter((param) -> Parameter.StyleEnum.DEEPOBJECT.equals(param.getStyle()))
                    .filter((param) -> !resolveSchema(param.getSchema()).getType().equals("object"))
                    .map(Parameter::getName)
                    .collect(Collectors.toList());
            if (invalidParams != null && !invalidParams.isEmpty())
                throw new InvalidDocumentException(
						BundleUtil.getString(bundle, "166.133", new Object[] {invalidParams}));
        }

    }

    /** The schema itself, or the one its $ref names. */
    private Schema<?> resolveSchema(Schema<?> schema) {
        return schema.get$ref() == null ? schema : (Schema<?>) ReferenceResolver.resolve(this.openAPIModel, schema.get$ref());
    }

    /**
     * Throws on the first template whose regularized form equals that of an earlier template;
     * which of the two is named depends on the order in which the Paths map yields its keys.
     */
    private void validatePathsForAmbiguity() {
        Paths paths = this.openAPIModel.getPaths();
        Set<String> pathTemplates = paths.keySet();

        Set<String> templates = new HashSet<>();
        for (String template : pathTemplates) {
            String regularizedTemplate = TemplateTree.getRegularizedTemplate(template);
            if (!templates.add(regularizedTemplate)) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.131", new Object[] {template}));
            }
        }
    }

    /**
     * For each path, the key may not contain "?". The path item's own parameters and those of each
     * operation are then checked against the placeholders in the key. The path-level list also
     * counts as declarations for every operation.
     */
    private void validatePathParameters() {
        Paths paths = this.openAPIModel.getPaths();
        for (Map.Entry<String, PathItem> path : paths.entrySet()) {
            if (path.getKey().contains("?"))
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.128", new Object[] {path.getKey()}));
            List<String> dynamicParams = extractDynamicParameters(path.getKey());
            List<Parameter> pathLevel = path.getValue().getParameters();
            Optional<PathItem> pathItem = Optional.of(path.getValue());

            pathItem.ifPresent((item) -> validatePathParameters(item.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getGet)
                    .ifPresent((get) -> validatePathParameters(get.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getPatch)
                    .ifPresent((patch) -> validatePathParameters(patch.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getPut)
                    .ifPresent((put) -> validatePathParameters(put.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getPost)
                    .ifPresent((post) -> validatePathParameters(post.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getDelete)
                    .ifPresent((delete) -> validatePathParameters(delete.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getHead)
                    .ifPresent((head) -> validatePathParameters(head.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getTrace)
                    .ifPresent((trace) -> validatePathParameters(trace.getParameters(), dynamicParams, pathLevel));
            pathItem.map(PathItem::getOptions)
                    .ifPresent((options) -> validatePathParameters(options.getParameters(), dynamicParams, pathLevel));

        }
    }

    /**
     * The non-greedy match keeps placeholders separate: "/users/{id}/orders/{orderId}" gives [id,
     * orderId], and "{a}{b}" gives [a, b].
     */
    private List<String> extractDynamicParameters(String key) {
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher mactcher = pattern.matcher(key);
        List<String> params = new LinkedList<>();

        while (mactcher.find()) {
            params.add(mactcher.group(1));
        }

        return params;
    }

    /**
     * Three rules apply to in-path parameters. None may be marked required false, each must match
     * a placeholder, and every placeholder must be declared, in params or at path level. A missing
     * required flag passes the first rule.
     */
    private void validatePathParameters(List<Parameter> params, List<String> dynamicPathParams, List<Parameter> pathLevel) {
        // An operation or path item with no parameters of its own skips all three rules.
        if (params != null && !params.isEmpty()) {
            // A path parameter with required explicitly false fails; collecting from the parallel
            // stream keeps list order.
            List<String> notRequired = params.parallelStream()
                    .filter((param) -> (RESTParamSourceType.PATH.getValue().equals(param.getIn())
                            && param.getRequired() != null && !param.getRequired()))
                    .map(Parameter::getName).collect(Collectors.toList());
            if (!notRequired.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.103", new Object[] {notRequired}));

            // Example: for "/items/{id}", a path parameter named itemId is not a placeholder and
            // leads to 166.127.
            List<String> undefined = params.parallelStream()
                    .filter((param) -> (RESTParamSourceType.PATH.getValue().equals(param.getIn())))
                    .filter((param) -> (!dynamicPathParams.contains(param.getName()))).map(Parameter::getName)
                    .collect(Collectors.toList());
            if (!undefined.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.127", new Object[] {undefined}));

            // Declarations come from these parameters plus the path-level ones, so a placeholder
            // declared only at path level still passes.
            List<String> definedParams = Stream.concat(params.parallelStream(), pathLevel == null ? Stream.empty() : pathLevel.parallelStream())
                    .filter((param) -> (RESTParamSourceType.PATH.getValue().equals(param.getIn())))
                    .map(Parameter::getName).collect(Collectors.toList());

            if (!definedParams.containsAll(dynamicPathParams)) {
                // removeAll leaves only the undeclared placeholders for the message; it changes
                // the list this path's other checks share, but the throw ends them.
                dynamicPathParams.removeAll(definedParams);
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.130", new Object[] {dynamicPathParams}));
            }
        }
    }

    /**
     * Rejects a server URL that is null, empty or the literal text "null" (166.112), then any URL
     * containing "?" (166.118). The offending URLs are passed as separate message arguments.
     */
    private void validateServer() {
        List<Server> servers = this.openAPIModel.getServers();
        if (servers != null) {
            List<Server> nullUrl = servers.parallelStream()
                    .filter((server) -> (server.getUrl() == null || server.getUrl().equals("null")
                            || server.getUrl().isEmpty()))
                    .collect(Collectors.toList());
            if (nullUrl != null && !nullUrl.isEmpty())
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.112"));

            List<String> queryCheckList = servers.parallelStream()
                    .filter((server) -> (server.getUrl() != null)).map(Server::getUrl)
                    .filter((url) -> (url.contains("?"))).collect(Collectors.toList());
            if (queryCheckList != null && !queryCheckList.isEmpty()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.118", queryCheckList.toArray()));
            }
        }
    }

    /**
     * Checked only when info, contact and email are all present.
     */
    private void validateEmail() {
        Optional<Info> info = Optional.ofNullable(this.openAPIModel.getInfo());
        Pattern pattern = Pattern.compile(VALID_EMAIL_PATTERN);

        Optional<String> email = info.map(Info::getContact).map(Contact::getEmail);

        if (email.isPresent()) {
            Matcher matcher = pattern.matcher(email.get());
            if (!matcher.matches()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.119", new Object[] {email.get()}));
            }
        }
    }

    /**
     * The contact URL and the license URL are each checked only when present, and both failures
     * use message 166.120.
     */
    private void validateURL() {
        Optional<Info> info = Optional.ofNullable(this.openAPIModel.getInfo());
        Pattern pattern = Pattern.compile(VALID_URL_PATTERN);

        Optional<String> contactUrl = info.map(Info::getContact).map(Contact::getUrl);
        Optional<String> licenseUrl = info.map(Info::getLicense).map(License::getUrl);

        if (contactUrl.isPresent()) {
            Matcher matcher = pattern.matcher(contactUrl.get());
            if (!matcher.matches()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120", new Object[] {contactUrl.get()}));
            }
        }

        if (licenseUrl.isPresent()) {
            Matcher matcher = pattern.matcher(licenseUrl.get());
            if (!matcher.matches()) {
				throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.120", new Object[] {licenseUrl.get()}));
            }
        }

    }

    /**
     * Accepts any text that matches RESPONSE_CODE_PATTERN or equals "default" in any case: "2XX"
     * and "DEFAULT" pass, "2xx" and "20" throw 166.111.
     */
    public static void validateResponseCode(String code) {
        Pattern pattern = Pattern.compile(RESPONSE_CODE_PATTERN);
        Matcher matcher = pattern.matcher(code);

        if (!(matcher.matches()) && !("default".equalsIgnoreCase(code))) {
            throw new InvalidDocumentException(BundleUtil.getString(bundle, "166.111", new Object[] {code}));
        }
    }
}
