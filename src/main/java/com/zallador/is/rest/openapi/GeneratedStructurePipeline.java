/*
 * Builds the input pipeline for a REST service from an HTTP request. Header, query, path and
 * cookie values are each gathered into a Values map. Each OpenAPI parameter is then converted by
 * the inherited serialize helpers against the matching child of the service's "params" input
 * record, and the results are merged into one IData. Each add method returns an IData holding that
 * location's record under the location's name. The request body is mapped by a ContentMapper
 * chosen by media type, and addParameters wraps the combined parameter IData under "params".
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.CGIBinCoder;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.TemplateTree;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.RequestBody;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds input pipeline for rest service with multiple
 * InputStructure(description for Headers, Path, Query Params and Requestbody) with oneOf schema concept 
 */
public class GeneratedStructurePipeline extends PipelineTemplate {

	/**
	 * These keys name records that the service input signature must contain: "params" with
	 * "header", "query", "path" and "cookie" children, plus "requestBody". The add methods cast
	 * each lookup straight to NSRecord and dereference it, so a signature without these records
	 * makes them throw.
	 */
	private static final String PARAM_KEY = "params";
	private static final String HEADER_KEY = "header";
	private static final String QUERY_KEY = "query";
	private static final String PATH_KEY = "path";
	private static final String COOKIE_KEY = "cookie";
	private static final String REQUESTBODY_KEY = "requestBody";

	/**
	 * Method to add header parameters to IData
	 * @param state
	 * @param headerParameters
	 * @param service
	 * @return IData cursor
	 * @throws ServiceException
	 */
	@Override
	protected IData addHeaderParams(ProtocolState state, List<Parameter> headerParameters, NSService service) throws ServiceException {
		IData headerParams = IDataFactory.create();
		Values headerValues = state.getRequestHeaderAsValues();

		// When the request has no header values, the method returns an empty IData and adds no
		// "header" key.
		if(headerValues != null) {
			IData params = IDataFactory.create();
			NSRecord inputSig = service.getSignature().getInput();
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			NSRecord headerParam = (NSRecord) param.getFieldByName(HEADER_KEY);

			// A parameter with a schema is serialized against its own field, looked up by the
			// schema's field name. A parameter without one goes to serializeContent with the whole
			// header record. Null results are skipped; all other results are merged into one
			// params IData.
			for(Parameter parameter: headerParameters) {

				if(parameter.getSchema() != null ) {
					NSField headerField = headerParam.getFieldByName(parameter.getSchema().getFieldName());
					IData serializedHeader = serializeHeaderParameter(headerValues, parameter, headerField);
					if (serializedHeader != null) 
						IDataUtil.copy(serializedHeader, params);
				} else  {
					IData serializedContent = serializeContent(headerParam, parameter, headerValues);
					if(serializedContent != null)
						IDataUtil.copy(serializedContent, params);
				}
			}
			// The "header" key is written even when no parameter produced a value, provided the
			// request carried headers.
			IDataUtil.put(headerParams.getCursor(), HEADER_KEY, params);
		}

		return headerParams;
	}

	/**
	 * Method to add query parameters to IData
	 * @param state
	 * @param queryParameters
	 * @param service
	 * @return IData cursor
	 * @throws ServiceException
	 */
	@Override
	protected IData addQueryParams(ProtocolState state, List<Parameter> queryParameters, NSService service) throws ServiceException {
		IData queryParams = IDataFactory.create();
		Values queryValues = new Values();

		//decode query params
		try {
			// The raw query string is decoded from its network bytes by CGIBinCoder. With no query
			// string, queryValues stays empty but every parameter is still processed. Decoding
			// failures are rethrown as ServiceException.
			if(state.getHttpRequestUrlQuery() != null)
				queryValues = new CGIBinCoder().decode(new ByteArrayInputStream(EncUtil.getNetBytes(state.getHttpRequestUrlQuery())));
		} catch (InvalidDatatypeException | IOException e) {
			throw new ServiceException(e);
		}

		IData params = IDataFactory.create();
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		NSRecord queryParam = (NSRecord) param.getFieldByName(QUERY_KEY);

		for(Parameter parameter: queryParameters) {			
			IData serializedData = null;
			if(parameter.getSchema() != null ) {
				NSField queryField = queryParam.getFieldByName(parameter.getSchema().getFieldName());
				serializedData = serializeQueryParameter(queryValues, parameter, queryField);
				if (serializedData != null) {
					IDataUtil.copy(serializedData, params);
				}
			} else {
				IData serializedContent = serializeContent(queryParam, parameter, queryValues);
				if(serializedContent != null)
					IDataUtil.copy(serializedContent, params);
			}
		}

		// The "query" key is always written, even when params is empty.
		IDataUtil.put(queryParams.getCursor(), QUERY_KEY, params);

		return queryParams;
	}

	/**
	 * Method to add path parameters to IData
	 * @param url
	 * @param path
	 * @param pathParameters
	 * @param service
	 * @return IData cursor	
	 */
	@Override
	protected IData addPathParams(String url, String path, List<Parameter> pathParameters, NSService service) throws ServiceException{
		// The request path is normalised by RequestUtil before being matched against the template
		// regex.
		String requestPath = RequestUtil.getRequestPathFromUrl(url);
		requestPath = RequestUtil.removeTrailingSlashFromUrl(requestPath);

		IData pathParams = IDataFactory.create();
		Values pathValues = new Values();

		// One regex built from the template is applied both to the template text and to the
		// request path. Capture group i of the template gives the "{name}" text, and group i of
		// the request gives its value. For example, a template group "{id}" and a request group
		// "42" give pathValues id=42, since the name is the text between the first '{' and the
		// last '}'.
		Pattern pattern = Pattern.compile(TemplateTree.getRegularizedTemplate(path));
		Matcher urlMatcher = pattern.matcher(requestPath);
		Matcher pathMatcher = pattern.matcher(path);


		// If either the template or the request path fails to match, pathValues stays empty.
		if(pathMatcher.matches() && urlMatcher.matches()) {
			for (int i = 1; i <= urlMatcher.groupCount(); i++) {
				String param = pathMatcher.group(i);
				pathValues.put(param.substring(param.indexOf('{')+1, param.lastIndexOf('}')), urlMatcher.group(i));
			}
		}

		// Unlike the header, query and cookie methods, no "path" record is produced when nothing
		// was extracted.
		if (!pathValues.isEmpty()) {
			IData params = IDataFactory.create();
			NSRecord inputSig = service.getSignature().getInput();
			NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
			NSRecord pathParam = (NSRecord) param.getFieldByName(PATH_KEY);

			for(Parameter parameter: pathParameters) {

				if(parameter.getSchema() != null ) {

					NSField pathField = pathParam.getFieldByName(parameter.getSchema().getFieldName());

					IData serializeData = serializePathParameter(pathValues, parameter, pathField);

					if (serializeData != null) {
						IDataUtil.copy(serializeData, params);
					}
				} else {
					IData serializedContent = serializeContent(pathParam, parameter, pathValues);
					if(serializedContent != null)
						IDataUtil.copy(serializedContent, params);
				}
			}

			IDataUtil.put(pathParams.getCursor(), PATH_KEY, params);
		}

		return pathParams;
	}

	
	/**
	 * Method to add cookie parameters to IData
	 * @param state
	 * @param cookieParameters
	 * @param service
	 * @return IData cursor
	 * @throws ServiceException
	 */
	@Override
	protected IData addCookieParams(ProtocolState state, List<Parameter> cookieParameters, NSService service) throws ServiceException {
		IData cookieParams = IDataFactory.create();
		//cookie param
		String cookie = state.getRequestFieldValue("Cookie");
		IData params = IDataFactory.create();
		Values cookieValues = new Values();
		if(cookie != null) {
			String[] cookies = cookie.split(";");
			for(String param: cookies) {
				if(param.indexOf('=') > -1) {
					String[] keyVal = param.split("=", 2);
					cookieValues.put(keyVal[0].trim(), keyVal.length == 2 ? keyVal[1] : "");
				}	
			}
		} 

		NSRecord inputSig = service.getSignature().getInput();
		NSRecord param = (NSRecord) inputSig.getFieldByName(PARAM_KEY);
		NSRecord cookieParam = (NSRecord) param.getFieldByName(COOKIE_KEY);

		for(Parameter parameter: cookieParameters) {


			// Same routing as the other locations: a schema-bearing parameter is serialized
			// against its own cookie field, and any other parameter gets the whole cookie record
			// via serializeContent.
			if(parameter.getSchema() != null ) {
				NSField cookieField = cookieParam.getFieldByName(parameter.getSchema().getFieldName());
				IData serializeData = serializeCookieParameter(cookieValues, parameter, cookieField);
				if (serializeData != null) {
					IDataUtil.copy(serializeData, params);
				}
			} else {
				IData serializedContent = serializeContent(cookieParam, parameter, cookieValues);
				if(serializedContent != null)
					IDataUtil.copy(serializedContent, params);
			}


		}

		// The "cookie" key is always written, even when no cookie was sent or matched.
		IDataUtil.put(cookieParams.getCursor(), COOKIE_KEY, params);

		return cookieParams;
	}

	/**
	 * Method to add RequestBody to IData	 
	 * @param state
	 * @param operation
	 * @param originalPipeline
	 * @param svcName
	 * @return IData cursor
	 * @throws ServiceException
	 */
	@Override
	protected IData addRequestBody(ProtocolState state, Operation operation, Values originalPipeline, NSName svcName) throws ServiceException {
		IData requestBodyData = IDataFactory.create();
		String mediaType = state.getContentType();		
		RequestBody body = operation.getRequestBody();
		Map<String, Content> contentMap = body.getContent();
		// The request's content type is used as the lookup key into the operation's request body
		// content map. A type with no entry throws UnsupportedMediatypeException with message
		// 166.123, naming the Content-Type header.
		Content content = contentMap.get(mediaType);

		if(content == null) {
			throw new UnsupportedMediatypeException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123", new Object[] {mediaType, "Content-Type"}));
		}

		NSService service = Namespace.getService(svcName);
		NSRecord inputSig = service.getSignature().getInput();
		NSRecord requestBody = (NSRecord) inputSig.getFieldByName(REQUESTBODY_KEY);
		// The target field is found inside the "requestBody" input record by the content schema's
		// field name.
		NSField field = requestBody.getFieldByName(content.getSchema().getFieldName());

		// Mappers are looked up by media type in the inherited mapper map. Any type without a
		// registered mapper falls back to JSONContentMapper. The mapper receives the whole
		// original pipeline, not just a body value.
		ContentMapper cMapper = mapper.get(mediaType);
		if(cMapper == null) cMapper = new JSONContentMapper();
		IData bodyData = cMapper.mapContentToField(originalPipeline, content.getSchema(), field);
		// An empty mapping result leaves out the "requestBody" key entirely.
		if (IDataUtil.size(bodyData.getCursor()) > 0) {
			IDataUtil.put(requestBodyData.getCursor(), REQUESTBODY_KEY, bodyData);
		}
		return requestBodyData;
	}

	/**
	 * The "params" key is added only when buildParameterPipeline produced at least one entry;
	 * otherwise an empty IData is returned.
	 */
	@Override
	public IData addParameters(ProtocolState state, Operation operation) throws ServiceException{
		IData pipeline = IDataFactory.create();

		IData params = buildParameterPipeline(state, operation);
		if (IDataUtil.size(params.getCursor()) > 0) {
			IDataUtil.put(pipeline.getCursor(), PARAM_KEY, params);
		}

		return pipeline;
	}

}
