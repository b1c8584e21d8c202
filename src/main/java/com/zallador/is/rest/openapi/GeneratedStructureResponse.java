/*
 * Turns a service's output pipeline into a response body for an OpenAPI response. The media type
 * comes from the Accept type and selects the response content schema. The output record and the
 * pipeline values are both chosen by the current HTTP status code, each falling back to "default".
 * Both are then handed to a ContentMapper for that media type, with JSONContentMapper as the
 * fallback.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.util.Values;

/**
 * Builds output pipeline for rest service with   
 * InputStructure "<serviceName>Res" with oneOf schema concept
 */
public class GeneratedStructureResponse extends APIResponse {

	/**
	 * Method to build response pipeline
	 * @param state
	 * @param pipeline
	 * @param response
	 * @param serviceOutput
	 * @return IData cursor
	 * @throws ServiceException
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected IData buildResponse(ProtocolState state, Values pipeline, Response response, NSField serviceOutput) throws ServiceException {
		IData responseData = IDataFactory.create();
		String mediaType = RequestUtil.getAcceptType(state);
		// If the response has no content map, or the map has no entry for the accepted type,
		// UnsupportedMediatypeException is thrown with message 166.123, naming the Accept header.
		Content content = response.getContent() != null ? (Content) response.getContent().get(mediaType): null;

		if(content == null) {
			throw new UnsupportedMediatypeException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.RESTMsgBundle"), "166.123", new Object[] {mediaType, "Accept"}));
		}

		Schema schema = content.getSchema();
		// The record and the data fallbacks are resolved independently. For example, with status
		// 404, a "404" output record and only "default" values in the pipeline, the default values
		// are mapped through the 404 record.
		NSField responseRecord = ((NSRecord) serviceOutput).getFieldByName(String.valueOf(state.getResponseCode()));
		if(responseRecord ==null) {
			responseRecord = ((NSRecord) serviceOutput).getFieldByName("default");
		}
		
		Values codeData = pipeline.getValues(String.valueOf(state.getResponseCode()));
		if(codeData == null) {
			codeData = pipeline.getValues("default");
		}
		// If either the record or the data is missing, the empty IData created at the start is
		// returned.
		if(!(codeData == null || responseRecord == null)) {
			ContentMapper cMapper = mapper.get(mediaType);
			if(cMapper == null) cMapper = new JSONContentMapper();

			responseData = cMapper.mapFieldToContent(schema, responseRecord, codeData);
		}
		return responseData;
	}

}
