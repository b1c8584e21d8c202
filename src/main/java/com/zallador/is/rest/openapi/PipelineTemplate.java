package com.zallador.is.rest.openapi;

import com.zallador.is.rest.openapi.exception.InvalidDataFormatException;
import com.wm.app.b2b.server.BundleUtil;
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
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.EncodeURL;
import com.wm.util.Values;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Provides the semi-abstract structure for input pipeline construction.
 */
public abstract class PipelineTemplate {
    private static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
    protected Map<String, ContentMapper> mapper;

    public PipelineTemplate() {
        this.mapper = new HashMap<>();
        // Keys are exact media type strings. Any other type falls back to JSON in
        // serializeContent.
        this.mapper.put("application/xml", new XMLContentMapper());
        this.mapper.put("application/json", new JSONContentMapper());
    }

    /**
     * Adds parameters given in the request header to the svcPipeline.
     * @param state {@link ProtocolState}
     * @param headerParams a list of {@link Parameter}(s)
     * @param svc {@link NSService}
     * @return svcPipeline with headerParams
     * @throws ServiceException
     */
    protected abstract IData addHeaderParams(ProtocolState state, List<Parameter> headerParams, NSService svc) throws ServiceException;

    /**
     * Adds parameters given in the query to the svcPipeline.
     * @param state {@link ProtocolState}
     * @param queryParams a list of {@link Parameter}(s)
     * @param svc {@link NSService}
     * @return svcPipeline with queryParams
     * @throws ServiceException
     */
    protected abstract IData addQueryParams(ProtocolState state, List<Parameter> queryParams, NSService svc) throws ServiceException;

    /**
     * Adds parameters given in the path to the svcPipeline.
     * @param reqUrl requested path
     * @param path path definition
     * @param pathParams a list of {@link Parameter}(s)
     * @param svc {@link NSService}
     * @return svcPipeline with pathParams
     * @throws ServiceException
     */
    protected abstract IData addPathParams(String reqUrl, String path, List<Parameter> pathParams, NSService svc) throws ServiceException;

    /**
     * Adds parameters given in the cookie to the svcPipeline.
     * @param state {@link ProtocolState}
     * @param cookieParams a list of {@link Parameter}(s)
     * @param svc {@link NSService}
     * @return svcPipeline with cookieParams
     * @throws ServiceException
     */
    protected abstract IData addCookieParams(ProtocolState state, List<Parameter> cookieParams, NSService svc) throws ServiceException;

    /**
     * Adds the content of the given request body to the SvcPipeline.
     * @param state {@link ProtocolState}
     * @param op {@link Operation}
     * @param origPipe original Pipeline next to the OpenAPI parameters
     * @param svcName original {@link NSName} of the specific OpenAPI service
     * @return svcPipeline with the request body content
     * @throws ServiceException
     */
    protected abstract IData addRequestBody(ProtocolState state, Operation op, Values origPipe, NSName svcName)
            throws ServiceException;

    /**
     * Constructs the input parameter pipeline from the requested OpenAPI-Operation and the OpenAPI-Specification.
     * @param state {@link ProtocolState}
     * @param op {@link Operation}
     * @return the complete input svcPipeline
     * @throws ServiceException
     */
    protected final IData buildParameterPipeline(ProtocolState state, Operation op) throws ServiceException {
        IData svcPipeline = IDataFactory.create();
        List<Parameter> parameters = op.getParameters();
        List<Parameter> queryParams = null;
        List<Parameter> pathParams = null;
        List<Parameter> cookieParams = null;
        List<Parameter> headerParams = null;

        if (parameters != null) {
            for (Parameter p : parameters) {
                // The switch has no default, so parameters of any other source type are ignored.
                // The lists stay null until a parameter of that kind appears, and a null list
                // means its add method is not called.
                switch (p.getSourceType()) {
                case QUERY:
                    if (queryParams == null) {
                        queryParams = new LinkedList<>();
                    }
                    queryParams.add(p);
                    break;
                case PATH:
                    if (pathParams == null) {
                        pathParams = new LinkedList<>();
                    }
                    pathParams.add(p);
                    break;
                case COOKIE:
                    if (cookieParams == null) {
                        cookieParams = new LinkedList<>();
                    }
                    cookieParams.add(p);
                    break;
                case HEADER:
                    if (headerParams == null) {
                        headerParams = new LinkedList<>();
                    }
                    headerParams.add(p);
                    break;
                }
            }
        }
        // The service is looked up once and shared by all four add methods.
        NSService svc = Namespace.getService(op.getServiceNSName());

        // Copies happen in the order header, path, query, cookie, which matters if two sources
        // produce the same pipeline key.
        if (headerParams != null) {
            IDataUtil.copy(addHeaderParams(state, headerParams, svc), svcPipeline);
        }
        if (pathParams != null) {
            IDataUtil.copy(addPathParams(state.getReqUrl(), op.getPath(), pathParams, svc), svcPipeline);
        }
        if (queryParams != null) {
            IDataUtil.copy(addQueryParams(state, queryParams, svc), svcPipeline);
        }
        if (cookieParams != null) {
            IDataUtil.copy(addCookieParams(state, cookieParams, svc), svcPipeline);
        }
        return svcPipeline;
    }

    /**
     * Adds all given parameters to the svcPipeline.
     * @param state {@link ProtocolState}
     * @param op {@link Operation}
     * @return input parameter pipeline
     * @throws ServiceException
     */
    public abstract IData addParameters(ProtocolState state, Operation op) throws ServiceException;

    /**
     * Constructs the input pipeline from all given parameters.
     * @param state {@link ProtocolState}
     * @param op {@link Operation}
     * @param origPipe original pipeline next to the OpenAPI parameters
     * @param svcName original {@link NSName} of the specific OpenAPI service.
     * @return input pipeline
     * @throws ServiceException
     */
    public final IData buildPipeline(ProtocolState state, Operation op, Values origPipe, NSName svcName)
            throws ServiceException {
        IData svcPipeline = IDataFactory.create();
        // The parameters are always added. The request body is added only if the operation
        // declares one, and it is copied last.
        IDataUtil.copy(addParameters(state, op), svcPipeline);
        if (op.getRequestBody() != null) {
            IDataUtil.copy(addRequestBody(state, op, origPipe, svcName), svcPipeline);
        }
        return svcPipeline;
    }

    /**
     * Parses path parameters to {@link IData} objects.
     * @param pathData data from the requested path
     * @param param {@link Parameter}
     * @param pathField {@link NSField}
     * @return parameter object
     */
    protected IData serializePathParameter(Values pathData, Parameter param, NSField pathField) {
        IData pathParam = null;
        Object o = pathData.get(param.getName());
        // The default is applied before the style is chosen. The method returns null when there is
        // no value and no default, or when the style is unknown.
        o = getDefaultValueIfEmpty(o, pathField);
        if (o != null) {
            switch (param.getStyle()) {
            case "simple":
                pathParam = serializeSimpleStyle(param.getName(), o.toString(), param.isExplode(), param.getSchema(),
                        pathField);
                break;
            case "label":
                pathParam = serializeLabelStyle(param.getName(), o.toString(), param.isExplode(), param.getSchema(),
                        pathField);
                break;
            case "matrix":
                pathParam = serializeMatrixStyle(param.getName(), o.toString(), param.isExplode(), param.getSchema(),
                        pathField);
                break;
            }
        }
        return pathParam;
    }

    /**
     * Parses query parameters to {@link IData} objects.
     * @param queryData data from the requested query
     * @param param {@link Parameter}
     * @param queryField {@link NSField}
     * @return parameter object
     */
    protected IData serializeQueryParameter(Values queryData, Parameter param, NSField queryField) {
        IData queryParam;
        switch (param.getStyle()) {
        case "form":
            queryParam = serializeFormStyle(param.getName(), queryData, param.isExplode(), param.getSchema(),
                    queryField);
            break;
        case "spaceDelimited":
            queryParam = serializeDelimitedStyle(param.getName(), queryData, param.isExplode(), param.getSchema(), " ",
                    queryField);
            break;
        case "pipeDelimited":
            // String.split takes a regex, so the pipe must be escaped. A bare "|" matches the
            // empty string and would split between every character.
            queryParam = serializeDelimitedStyle(param.getName(), queryData, param.isExplode(), param.getSchema(),
                    "\\|", queryField);
            break;
        case "deepObject":
            // deepObject takes no field, so no default value is ever applied for it.
            queryParam = serializeDeepObjectStyle(param.getName(), queryData, param.isExplode(), param.getSchema());
            break;
        // An unknown style yields null, not an empty document.
        default:
            queryParam = null;
            break;
        }
        return queryParam;
    }

    /**
     * Parses header parameters to {@link IData} objects.
     * @param headerData data from the requested HTTP-Header
     * @param param {@link Parameter}
     * @param headerField {@link NSField}
     * @return parameter object
     */
    protected IData serializeHeaderParameter(Values headerData, Parameter param, NSField headerField) {
        IData headerParam = null;
        // Header names ignore case: "x-trace" as sent finds the parameter X-Trace.
        String headerVal = Arrays.stream(headerData.getValueKeys()).filter(param.getName()::equalsIgnoreCase)
                .findFirst().map(headerData::getString).orElse(null);
        // Header values are always parsed as simple style, whatever style the parameter declares.
        Object o = getDefaultValueIfEmpty(headerVal, headerField);
        if (o != null) {
            headerParam = serializeSimpleStyle(param.getName(), o.toString(), param.isExplode(), param.getSchema(),
                    headerField);
        }
        return headerParam;
    }

    /**
     * Parses cookie parameters to {@link IData} objects.
     * @param cookieData data from the requested cookie
     * @param param {@link Parameter}
     * @param cookieField {@link NSField}
     * @return parameter object
     */
    protected IData serializeCookieParameter(Values cookieData, Parameter param, NSField cookieField) {
        IData cookieParam = null;
        String cookieVal = cookieData.getString(param.getName());
        // Cookie values are always parsed as simple style, whatever style the parameter declares.
        Object o = getDefaultValueIfEmpty(cookieVal, cookieField);
        if (o != null) {
            cookieParam = serializeSimpleStyle(param.getName(), o.toString(), param.isExplode(), param.getSchema(),
                    cookieField);
        }
        return cookieParam;
    }

    /**
     * Parses query parameters with serialize method 'form'.
     * @param paramName name of the requested parameter
     * @param query query in http_request_pipeline format
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @param paramField {@link NSField}
     * @return parameter object
     */
    private IData serializeFormStyle(String paramName, Values query, boolean isExplode, Schema s, NSField paramField) {
        IData formData;
        // Document schemas get no default value. Arrays are recognized by dimension 1, and
        // anything else is treated as a scalar.
        if (s.getType() == ParameterType.DOCUMENT || s.getType() == ParameterType.DOCUMENT_REF) {
            formData = serializeDocumentFormStyle(paramName, query, isExplode);
        } else if (s.getDimension() == 1) {
            formData = serializeArrayFormStyle(paramName, query, isExplode, paramField);
        } else {
            formData = IDataFactory.create();
            Object paramValue = query.get(paramName);
            paramValue = getDefaultValueIfEmpty(paramValue, paramField);
            if (paramValue != null) {
                IDataUtil.put(formData.getCursor(), paramName, ContentMapper.formatData(paramField, paramValue));
            }
        }
        return formData;
    }

    /**
     * Subroutine of {@link #serializeFormStyle(String, Values, boolean, Schema, NSField) serializeFormStyle}, all document-based factors are preprocessed in this function.
     * @param paramName name of the requested parameter
     * @param query query in http_request_pipeline format
     * @param isExplode value of the 'explode' property
     * @return parameter object
     */
    private IData serializeDocumentFormStyle(String paramName, Values query, boolean isExplode) {
        IData formData = IDataFactory.create();
        IData doc = IDataFactory.create();
        if (isExplode) {
            // With explode on, every entry of the query becomes a field of the document, not only
            // keys tied to this parameter. Nothing is put if the query is null or empty.
            if (query != null && query.size() > 0) {
                IDataUtil.put(formData.getCursor(), paramName, query);
            }
        } else {
            // With explode off, query must be non-null. A missing value still puts an empty
            // document under paramName.
            String paramValue = query.getString(paramName);
            parseSplittedParams(",", paramName, paramValue, doc);
            IDataUtil.put(formData.getCursor(), paramName, doc);
        }
        return formData;
    }

    /**
     * Subroutine of {@link #serializeFormStyle(String, Values, boolean, Schema, NSField) serializeFormStyle}, all array-based factors are preprocessed in this function.
     * @param paramName name of the requested parameter
     * @param query query in http_request_pipeline format
     * @param isExplode value of the 'explode' property
     * @param paramField {@link NSField}
     * @return parameter object
     */
    private IData serializeArrayFormStyle(String paramName, Values query, boolean isExplode, NSField paramField) {
        IData formData = IDataFactory.create();
        if (isExplode) {
            // With explode on, the values are read from the key formed by appending List to the
            // parameter name ("idsList" for "ids"), which holds repeated values; a single value
            // is read from the name itself.
            Object[] paramValue = query.getStringArray(query.containsKey(paramName + "List") ? paramName + "List" : paramName);
            paramValue = getDefaultArrayValueIfEmpty(paramValue, paramField);
            if (paramValue != null && paramValue.length > 0) {
                IDataUtil.put(formData.getCursor(), paramName, ContentMapper.formatDataArr(paramField, paramValue));
            }
        } else {
            Object paramValue = query.getString(paramName);
            paramValue = getDefaultValueIfEmpty(paramValue, paramField);
            if (paramValue != null) {
                // With explode off, "3,4,5" yields three elements. An empty string yields one
                // empty element.
                String[] valuesArr = paramValue.toString().split(",");
                IDataUtil.put(formData.getCursor(), paramName,
                        ContentMapper.formatDataArr(paramField, valuesArr));
            }
        }
        return formData;
    }

    /**
     * Parses parameters with serialize method 'simple'.
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @param paramField {@link NSField}
     * @return parameter object
     */
    private IData serializeSimpleStyle(String paramName, String paramValue, boolean isExplode, Schema s,
            NSField paramField) {
        IData simpleData = IDataFactory.create();
        if (s.getType() == ParameterType.DOCUMENT || s.getType() == ParameterType.DOCUMENT_REF) {
            IData doc = IDataFactory.create();
            // Explode expects "R=100,G=200"; non-explode expects "R,100,G,200".
            if (isExplode) {
                parseKeyValueParams(",", paramName, paramValue, doc);
            } else {
                parseSplittedParams(",", paramName, paramValue, doc);
            }
            IDataUtil.put(simpleData.getCursor(), paramName, doc);
        } else {
            if (s.getDimension() == 1) {
                // Splitting before decoding keeps an encoded comma inside its element. Example:
                // "3,4,5" yields [3, 4, 5].
                String[] values = paramValue.split(",");
                IDataUtil.put(simpleData.getCursor(), paramName,
                        ContentMapper.formatDataArr(paramField,
                                Arrays.stream(values).map(this::decodeParameters).toArray(String[]::new)));
            } else {
                IDataUtil.put(simpleData.getCursor(), paramName,
                        ContentMapper.formatData(paramField, decodeParameters(paramValue)));
            }
        }
        return simpleData;
    }

    /**
     * Parses path parameters with serialize method 'label'.
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @param paramField {@link NSField}
     * @return parameter object
     */
    private IData serializeLabelStyle(String paramName, String paramValue, boolean isExplode, Schema s,
            NSField paramField) {
        IData labelData = IDataFactory.create();
        // Label values arrive prefixed with '.', e.g. ".3.4.5". Only the first dot is removed,
        // since indexOf('.') is 0 here.
        if (paramValue.startsWith(".")) {
            paramValue = paramValue.substring(paramValue.indexOf('.') + 1); //padded path parameters
        }
        if (s.getType() == ParameterType.DOCUMENT || s.getType() == ParameterType.DOCUMENT_REF) {
            IData doc = IDataFactory.create();
            if (isExplode) {
                // The dot is escaped because split takes a regex, where "." matches any character.
                parseKeyValueParams("\\.", paramName, paramValue, doc);
            } else {
                parseSplittedParams(",", paramName, paramValue, doc);
            }
            IDataUtil.put(labelData.getCursor(), paramName, doc);
        } else if (s.getDimension() == 1) {
            if (isExplode) {
                String[] values = paramValue.split("\\.");
                IDataUtil.put(labelData.getCursor(), paramName,
                        ContentMapper.formatDataArr(paramField,
                                Arrays.stream(values).map(this::decodeParameters).toArray(String[]::new)));
            } else {
                String[] values = paramValue.split(",");
                IDataUtil.put(labelData.getCursor(), paramName,
                        ContentMapper.formatDataArr(paramField,
                                Arrays.stream(values).map(this::decodeParameters).toArray(String[]::new)));
            }

        } else {
            IDataUtil.put(labelData.getCursor(), paramName,
                    ContentMapper.formatData(paramField, decodeParameters(paramValue)));
        }
        return labelData;
    }

    /**
     * Parses path parameters with serialize method 'matrix'.
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @param paramField {@link NSField}
     * @return parameter object
     */
    private IData serializeMatrixStyle(String paramName, String paramValue, boolean isExplode, Schema s,
            NSField paramField) {
        // Matrix values arrive prefixed with ';'. Only that first ';' is removed before parsing.
        if (paramValue.startsWith(";")) {
            paramValue = paramValue.substring(paramValue.indexOf(';') + 1); //padded path parameter
        }
        IData matrixData = null;
        if (s.getType() == ParameterType.DOCUMENT || s.getType() == ParameterType.DOCUMENT_REF) {
            matrixData = serializeDocumentMatrix(paramName, paramValue, isExplode);
        } else if (s.getDimension() == 1) {
            if (isExplode) {
                matrixData = serializeArrayMatrixWithExplodeTrue(paramName, paramValue, paramField);
            } else {
                matrixData = serializeArrayMatrixWithExplodeFalse(paramName, paramValue, paramField);
            }
        } else {
            matrixData = IDataFactory.create();
            // The value follows the name and '=': ";id=5" gives 5.
            IDataUtil.put(matrixData.getCursor(), paramName, ContentMapper.formatData(paramField,
                    decodeParameters(paramValue.substring(paramValue.indexOf('=') + 1))));
        }
        return matrixData;
    }

    /**
     * Parses document parameters with serialize method 'matrix'.
     * <p>
     * {@link #serializeMatrixStyle(String, String, boolean, Schema, NSField) serializeMatrixStyle} is the superior method of this one.
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param isExplode value of the 'explode' property
     * @return matrix document object
     */
    private IData serializeDocumentMatrix(String paramName, String paramValue, boolean isExplode) {
        IData matrixData = IDataFactory.create();
        IData doc = IDataFactory.create();
        if (isExplode) {
            // With explode on the value looks like "R=100;G=200", after the leading ';' was
            // removed.
            parseKeyValueParams(";", paramName, paramValue, doc);
        } else {
            // With explode off the value must be exactly one name=list, e.g. "color=R,100,G,200".
            // If the name differs from paramName, the document stays empty and no error is raised.
            String[] pair = paramValue.split("=");
            if (pair.length != 2) {
                handlerFormatError(paramName, paramValue);
            }
            if (pair[0].equals(paramName)) {
                parseSplittedParams(",", paramName, pair[1], doc);
            }
        }
        IDataUtil.put(matrixData.getCursor(), paramName, doc);
        return matrixData;
    }

    /**
     * Parses param arrays with serialize method 'matrix' wit property explode set to true
     * <p>
     * {@link #serializeMatrixStyle(String, String, boolean, Schema, NSField) serializeMatrixStyle} is the superior method of this one
     *
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @return the matrix array object
     */
    private IData serializeArrayMatrixWithExplodeTrue(String paramName, String paramValue, NSField paramField) {
        IData matrixData = IDataFactory.create();
        // Only segments containing '=' count; others are skipped. Example: "id=3;id=4;id=5" yields
        // [3, 4, 5] in request order.
        String[] pairs = paramValue.split(";");
        List<String> valList = new ArrayList<>(); // ordered
        for (String pair : pairs) {
            if (pair.indexOf('=') > -1) {
                String[] val = pair.split("=");
                // The name is checked before the length, so "other=3" raises a field error. "id="
                // splits to ["id"] and raises a format error.
                if (!val[0].equals(paramName)) {
                    handlerFieldError(val[0], paramName);
                }
                if (val.length != 2) {
                    handlerFormatError(paramName, paramValue);
                }
                valList.add(val[1]);
            }
        }
        // If no segment had '=', nothing is put and the result is an empty document.
        if (!valList.isEmpty()) {
            IDataUtil.put(matrixData.getCursor(), paramName,
                    ContentMapper.formatDataArr(paramField,
                            valList.stream().map(this::decodeParameters).toArray()));
        }
        return matrixData;
    }

    /**
     * Parses param arrays with serialize method 'matrix' wit property explode set to false
     * <p>
     * {@link #serializeMatrixStyle(String, String, boolean, Schema, NSField) serializeMatrixStyle} is the superior method of this one
     *
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @return the matrix array object
     */

    private IData serializeArrayMatrixWithExplodeFalse(String paramName, String paramValue, NSField paramField) {
        IData matrixData = IDataFactory.create();
        // The value must be of the form name=v1,v2. Example: "id=3,4,5" yields [3, 4, 5].
        if (paramValue.indexOf('=') < 0) {
            handlerFormatError(paramName, paramValue);
        }
        String[] pair = paramValue.split("=");
        if (!pair[0].equals(paramName)) {
            handlerFieldError(pair[0], paramName);
        }
        if (pair.length != 2) {
            handlerFormatError(paramName, paramValue);
        }
        // "id=," splits to an empty array because trailing empties are dropped, so nothing is put.
        String[] values = pair[1].split(",");
        if (values.length > 0) {
            IDataUtil.put(matrixData.getCursor(), paramName,
                    ContentMapper.formatDataArr(paramField,
                            Arrays.stream(values).map(this::decodeParameters).toArray(String[]::new)));
        }
        return matrixData;
    }

    /**
     * Parses query parameters with serialize method 'spaceDelimited' or 'pipeDelimited'.
     * @param paramName name of the requested parameter
     * @param query query in http_request_pipeline format
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @param delimiter adjacent character
     * @param paramField {@link NSField}
     * @return delimited object
     */
    private IData serializeDelimitedStyle(String paramName, Values query, boolean isExplode, Schema s,
            String delimiter, NSField paramField) {
        IData delimitedData = IDataFactory.create();
        // Only array schemas are handled; any other schema yields an empty document.
        if (s.getDimension() == 1) {
            if (isExplode) {
                Object[] paramValues = query.getStringArray(query.containsKey(paramName + "List") ? paramName + "List" : paramName);
                paramValues = getDefaultArrayValueIfEmpty(paramValues, paramField);
                if (paramValues != null) {
                    IDataUtil.put(delimitedData.getCursor(), paramName,
                            ContentMapper.formatDataArr(paramField,
                                    Arrays.stream(paramValues).map(this::decodeParameters).toArray()));
                }
            } else {
                Object paramValue = query.getString(paramName);
                paramValue = getDefaultValueIfEmpty(paramValue, paramField);
                if (paramValue != null) {
                    String[] values = paramValue.toString().split(delimiter);
                    IDataUtil.put(delimitedData.getCursor(), paramName,
                            ContentMapper.formatDataArr(paramField,
                                    Arrays.stream(values).map(this::decodeParameters).toArray(String[]::new)));
                }
            }
        }
        return delimitedData;
    }

    /**
     * Parses query parameters with serialize method 'deepObject'.
     * @param paramName name of the requested parameter
     * @param query query in http_request_pipeline format
     * @param isExplode value of the 'explode' property
     * @param s {@link Schema}
     * @return deep object
     */
    private IData serializeDeepObjectStyle(String paramName, Values query, boolean isExplode, Schema s) {
        IData deepObjectData = IDataFactory.create();
        // Only exploded document parameters are handled; every other combination yields an empty
        // document.
        if (s.getType() == ParameterType.DOCUMENT || s.getType() == ParameterType.DOCUMENT_REF) {
            if (isExplode) {
                IData doc = IDataFactory.create();
                Enumeration<String> keys = query.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    Object value = query.get(key);
                    // Keys of other query parameters are skipped. A key of this parameter must have
                    // the form name[key], or the whole parameter is rejected. Only the text inside
                    // the first bracket pair is used, so "color[R]" gives R and "a[b][c]" gives b.
                    if (key != null && key.startsWith(paramName + "[") && key.indexOf(']') > -1) {
                        String keyVal = key.substring(key.indexOf('[') + 1, key.indexOf(']'));
                        IDataUtil.put(doc.getCursor(), keyVal, value);
                    } else if (key != null && key.startsWith(paramName + "[")) {
                        handlerFormatError(paramName, key);
                    }
                }
                IDataUtil.put(deepObjectData.getCursor(), paramName, doc);
            }
        }
        return deepObjectData;
    }

    /**
     * Match the field to the body content
     * @param record {@link NSRecord}
     * @param param {@link Parameter}
     * @param bodyParams values of the body content
     * @return body content
     * @throws ServiceException
     */
    protected IData serializeContent(NSRecord record, Parameter param, Values bodyParams) throws ServiceException {
        Map<String, Content> contentMap = param.getContent();
        IData serializeData = null;
        if (contentMap != null) {
            // Every media type whose schema is processed overwrites serializeData, so with several
            // entries the one iterated last wins. The body string is looked up by parameter name,
            // not by media type. Query values arrive decoded; the others are decoded here, once.
            for (Map.Entry<String, Content> entry : contentMap.entrySet()) {
                String mediaType = entry.getKey();
                Schema schema = entry.getValue().getSchema();
                NSField contentField = record.getFieldByName(schema.getFieldName());
                String contentString = bodyParams.getString(param.getName());
                if (contentString != null) {
                    if (param.getSourceType() != RESTParamSourceType.QUERY) {
                        contentString = decodeParameters(contentString);
                    }
                    ContentMapper cMapper = mapper.get(mediaType);
                    // Media types not registered in mapper are parsed as JSON.
                    if (cMapper == null) { //default json
                        cMapper = new JSONContentMapper();
                    }
                    serializeData = cMapper.mapStringContentToField(contentString, schema, contentField);
                }
            }
        }
        return serializeData;
    }

    /**
     * Get the default value if the given parameter value is empty.
     * @param paramValue value of the requested parameter
     * @param paramField {@link NSField}
     * @return default value if requested parameter is empty
     */
    private Object getDefaultValueIfEmpty(Object paramValue, NSField paramField) {
        // Only null counts as empty; an empty string is returned unchanged. A default applies only
        // to fields that carry a JSON schema extension.
        if (paramValue == null && paramField.isJSONSchemaExtension()) {
            OpenAPIProperties props = (OpenAPIProperties) paramField.getJsonSchemaProperties();
            paramValue = props.getDefaultValue();
        }
        return paramValue;
    }

    /**
     * Get the default array value if the given array parameter is empty.
     * @param paramValue value of the requested array parameter
     * @param paramField {@link NSField}
     * @return default array value if requested array is empty
     */
    private Object[] getDefaultArrayValueIfEmpty(Object[] paramValue, NSField paramField) {
        // A single default value is wrapped in a one-element array. An empty but non-null array is
        // not replaced.
        if (paramValue == null && paramField.isJSONSchemaExtension()) {
            final OpenAPIProperties props = (OpenAPIProperties) paramField.getJsonSchemaProperties();
            Object defaultVal = props.getDefaultValue();
            if (defaultVal != null) {
                paramValue = new Object[1];
                paramValue[0] = defaultVal;
            }
        }
        return paramValue;
    }

    /**
     * Decodes a parameter value according to {@link EncodeURL#unescape(byte[]) EncodeURL.unescape}.
     * @param paramValue the value that should be decoded
     * @return the decoded value
     */
    protected String decodeParameters(Object paramValue) {
        try {
            // The bytes use the platform default charset. A null value throws
            // NullPointerException. An UnsupportedEncodingException is turned into the unchecked
            // InvalidDataFormatException with message 166.129.
            return EncodeURL.unescape(paramValue.toString().getBytes());
        } catch (UnsupportedEncodingException e) {
            throw new InvalidDataFormatException(
                    BundleUtil.getString(bundle, "166.129",
                            new Object[] { paramValue, e.getMessage() }));
        }
    }

    /**
     * Parses a encoded String by a given delimiter into an IData-Object
     * Entries at even positions are the names/keys, each followed by its value.
     * @param delimeter split character
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param data {@link IData}
     */
    private void parseSplittedParams(String delimeter, String paramName, String paramValue, IData data) {
        if (paramValue != null) {
            // split drops trailing empty strings, so "R,100,G," becomes [R, 100, G]; the padding
            // restores the empty value and yields G mapped to "". Several trailing commas still
            // collapse: "R,," ends as [R, ""].
            List<String> params = new ArrayList<>(Arrays.asList(paramValue.split(delimeter)));
            if (paramValue.endsWith(delimeter)) {
                params.add(""); // padding
            }
            // Entries must come in name/value pairs; an odd count such as "R,100,G" is rejected.
            // Example: "R,100,G,200" yields R=100 and G=200.
            if (params.size() % 2 != 0) {
                handlerFormatError(paramName, paramValue);
            }
            // Keys and values are decoded only after splitting, so an encoded comma (%2C) stays
            // inside one key or value.
            for (int i = 0; i < params.size() - 1; i += 2) {
                if (params.get(i).trim().isEmpty()) {
                    handlerFormatError(paramName, paramValue);
                }
                IDataUtil.put(data.getCursor(), decodeParameters(params.get(i)),
                        decodeParameters(params.get(i + 1)));
            }
        }
    }

    /**
     * Parses a encoded String by a given delimiter into an IData-Object
     * <p>
     * String is formatted in the pattern of {@code key=value;key=value}
     * @param delimeter split character
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     * @param data {@link IData}
     */
    private void parseKeyValueParams(String delimeter, String paramName, String paramValue, IData data) {
        if (paramValue != null) {
            // Every segment must contain '=' and a non-blank name; "=5" is rejected. "R=" splits
            // to ["R"] and maps R to "".
            List<String> params = new ArrayList<>(Arrays.asList(paramValue.split(delimeter)));
            for (String pair : params) {
                if (pair.indexOf('=') < 0) {
                    handlerFormatError(paramName, paramValue);
                }
                String[] val = pair.split("=");
                if (val[0].trim().isEmpty()) {
                    handlerFormatError(paramName, paramValue);
                }
                IDataUtil.put(data.getCursor(), decodeParameters(val[0]),
                        val.length == 2 ? decodeParameters(val[1]) : "");
            }
        }
    }

    /**
     * Throws {@link InvalidDataFormatException}, which is used for handling wrong parameter serialization.
     * @param paramName name of the requested parameter
     * @param paramValue value of the requested parameter
     */
    protected void handlerFormatError(String paramName, String paramValue) {
        // This method always throws. Callers rely on that, so code after a failed check never
        // indexes a too-short split array.
        throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.121",
                new Object[] { paramValue, paramName }));
    }

    /**
     * Throws {@link InvalidDataFormatException}, which is used for handling unmatched parameter names.
     * @param actualName actual name of the requested parameter
     * @param expectedName expected name of the requested parameter
     */
    protected void handlerFieldError(String actualName, String expectedName) {
        // The message arguments are the expected name first, then the actual name;
        // handlerFormatError passes the value first, then the name.
        throw new InvalidDataFormatException(BundleUtil.getString(bundle, "166.135",
                new Object[] { expectedName, actualName }));
    }
}
