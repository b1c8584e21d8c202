/*
 * Serves HTTP requests for REST API descriptors by matching the request path and method to a
 * descriptor entry. process resolves the descriptor from the request URL, answers OPTIONS itself
 * with an Allow header, and otherwise finds the target service and hands the call to
 * HTTPInvokeHandler, passing this object as the DataProcessor. massageInput turns the request into
 * the service pipeline and massageOutput turns the service output into the response body, both
 * using the operation the descriptor matches for the request. No state is kept between calls; each
 * method re-reads method, path and descriptor from the ProtocolState.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.RequestUtil;
import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.zallador.is.rest.openapi.exception.OpenAPIRequestException;
import com.zallador.is.rest.openapi.exception.UnsupportedMediatypeException;
import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.DataProcessor;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPInvokeHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Responses;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;

import java.io.IOException;

/**
 * Request handler for the OpenAPI package.
 */
public class RequestHandler implements DataProcessor, HTTPHandler {

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {

		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		String requestUri = RequestUtil.getRequestPathFromUrl(state.getReqUrl());
		String radName = RequestUtil.getRADName(state.getReqUrl());
		// The descriptor name and the path within it both come from the same request URL, and the
		// descriptor does all matching of path and method.
		NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);
		
		if (method == HTTPMethod.OPTIONS) {
			try {
				// The Allow value comes from the descriptor for this path, so an OPTIONS request
				// for a path the descriptor does not know ends in NotFoundException instead of an
				// empty Allow header.
				state.setResponseFieldValue("Allow", rad.getAllowedMethodsForRequest(requestUri, method));
				return true;
			} catch (InvalidRequestException e) {
				throw new NotFoundException();
			}
		} else {
			NSName serviceNS = null;

			try {
				// An unknown path maps to NotFoundException, while a known path without this
				// method maps to MethodNotAllowedException.
				serviceNS = rad.getMatchingService(requestUri, method);
			} catch(InvalidRequestException e) {
				throw new NotFoundException();				
			} catch (UnsupportedOperationException e) {
				throw new MethodNotAllowedException();
			}

			// Mark the current invocation as coming from OpenAPI.
			InvokeState.getCurrentState().setFromOpenAPI(true);

			// The content handler is picked by the request Content-Type and is handed to the
			// invoke handler together with this processor.
			ContentHandler cHandler = ServerAPI.getContentHandler(state.getContentType());
			return new HTTPInvokeHandler()._process(state, cHandler, serviceNS, this);
		}
	}

	/**
	 * Each failure sets the status and client message on the state before throwing
	 * OpenAPIRequestException wrapping the cause: 415 for an unsupported media type (not logged),
	 * 400 for badly formatted data and 500 for anything else (both logged).
	 */
	@Override
	public Values massageInput(Values in, NSName svcName, ProtocolState state, ContentHandler cHandler)
			throws AccessException, ServiceException {
		IData requestData;
		try {
			Operation operation = getMatchingOperation(state);
			PipelineTemplate template = new GeneratedStructurePipeline();
			requestData = template.buildPipeline(state, operation, in, svcName);
		} catch (UnsupportedMediatypeException e) {
			state.setResponse(415,
					HTTPMessages.getClientMessage("36"));
			throw new OpenAPIRequestException(e);
		} catch (InvalidDataFormatException e) {
			Server.logError(e);
			state.setResponse(400, HTTPMessages.getClientMessage("30"));
			throw new OpenAPIRequestException(e);
		} catch (Exception e) {
			Server.logError(e);
			state.setResponse(500, HTTPMessages.getClientMessage("1"));
			throw new OpenAPIRequestException(e);
		}
		
		return Values.use(requestData);
	}

	@Override
	public Values massageOutput(Values in, NSName svcName, ProtocolState state)
			throws AccessException, ServiceException {
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());

		// we should ignore the output if the request is "HEAD"
		if (method == HTTPMethod.HEAD)
			return in;

		Operation operation = getMatchingOperation(state);
		int responseCode = state.getResponseCode();
		Responses responses = operation.getResponses();
		Response response = null;

		// The status the service has already set on the state picks which declared response shapes
		// the body.
		if (responses != null) {
			if (responses.getHttpCode() != null) {
				// Looks up by the exact status text, so 200 looks up "200". The default response
				// is used when the code has no entry of its own.
				response = responses.getHttpCode().get(String.valueOf(responseCode));
			}
			// The default response also applies when the operation declares no per-code map at
			// all.
			if (response == null) {
				response = responses.getDefault();
			}
		}

		// When no declared response has content, this empty Values is returned, so the service
		// output is not passed on as the body.
		IData responseData = new Values();

		if (response != null && response.getContent() != null && !response.getContent().isEmpty()) {
			NSService service = Namespace.getService(svcName);
			// The service's output signature is handed to the builder along with the matched
			// response.
			NSField serviceOutput = service.getSignature().getOutput();
			APIResponse generatedResponse = new GeneratedStructureResponse();
			try {
				responseData = generatedResponse.buildResponse(state, in, response, serviceOutput);
			} catch (UnsupportedMediatypeException e) {
				state.setResponse(415,
						HTTPMessages.getClientMessage("36"));
				throw new OpenAPIRequestException(e);
			} catch (InvalidDataFormatException e) {
				Server.logError(e);
				state.setResponse(400, HTTPMessages.getClientMessage("30"));
				throw new OpenAPIRequestException(e);
			} catch (Exception e) {
				Server.logError(e);
				state.setResponse(500, HTTPMessages.getClientMessage("1"));
				throw new OpenAPIRequestException(e);
			}
		}

		return Values.use(responseData);
	}
	
	
	/**
	 * Gets the matching operation for the provided request method and URI. Throws an appropriate exception otherwise.
	 * 
	 * @param state
	 *            the protocol state.
	 * @return the matching operation.
	 * @throws AccessException
	 *             if no resource or no operation for the method matches the request.
	 */
	private Operation getMatchingOperation(ProtocolState state) throws AccessException {
		// This re-derives method, path and descriptor exactly as process does, since nothing from
		// process is stored on the handler.
		HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
		String requestUri = RequestUtil.getRequestPathFromUrl(state.getReqUrl());
		String radName = RequestUtil.getRADName(state.getReqUrl());
		NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(radName);
		try {
			return rad.getMatchingOperation(requestUri, method);
		} catch (InvalidRequestException e) {
			throw new NotFoundException();
		} catch (UnsupportedOperationException e) {
			throw new MethodNotAllowedException();
		}

	}
}
