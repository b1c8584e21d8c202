import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.zallador.is.rest.openapi.APIValidator;
import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.OpenAPIDoctypeBuilder;
import com.zallador.is.rest.openapi.OpenAPIServiceBuilder;
import com.zallador.is.rest.openapi.ServiceFields;
import com.zallador.is.rest.openapi.exception.InvalidDocumentException;

import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The start: does the host's part for each job. Usage: Example <subcommand> ... */
public class Example {
	public static void main(String[] args) throws Exception {
		switch (args.length == 0 ? "" : args[0]) {
		case "log":
			log(new File(args[1]));
			break;
		case "openapi":
			openapi(new File(args[1]), args[2], args[3], args[4]);
			break;
		default:
			System.err.println("usage: Example log <dir>");
			System.exit(2);
		}
	}

	static void log(File dir) throws Exception {
	}

	/**
	 * Reads the document (YAML or JSON), parses it resolving $ref parameters, validates it, generates
	 * its document types and services into package/folder for the descriptor name, and prints each
	 * service with its signature and field mapping, and each document type.
	 */
	static void openapi(File spec, String pkg, String folder, String name) throws Exception {
		String text = Files.readString(spec.toPath());
		ParseOptions options = new ParseOptions();
		options.setResolve(true);
		SwaggerParseResult parsed = new OpenAPIV3Parser().readContents(text, null, options);
		try {
			new APIValidator(parsed.getOpenAPI(), parsed.getMessages(), text).validate();
		} catch (InvalidDocumentException e) {
			System.out.println("invalid document: " + e.getMessage());
			System.exit(1);
		}
		Namespace ns = Namespace.current();
		OpenAPIData.OpenAPIDataBuilder builder = new OpenAPIData.OpenAPIDataBuilder(ns);
		builder.setOpenAPI(parsed.getOpenAPI()).setUntitledKey("untitled").setOpenAPIContent(text);
		builder.setPkg(ns.getPackage(pkg)).setFolder(folder).setRADName(name).setSourceUri(spec.toURI().toString())
				.setSwaggerUrl(spec.toURI().toString());
		OpenAPIData data = builder.build();
		new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null)).build();

		// What to print: a title and the record whose fields are listed below it.
		List<Object[]> blocks = new ArrayList<>();
		Map<String, NSName> services = new LinkedHashMap<>(data.getServices());
		services.putAll(data.getCallbackServices());
		for (Map.Entry<String, NSName> e : services.entrySet()) {
			NSService svc = Namespace.getService(e.getValue());
			ServiceFields fields = data.getServiceFieldMapping().get(e.getValue().getFullName());
			StringBuilder mapping = new StringBuilder("  request fields " + fields.getRequestFields());
			for (NSField code : svc.getSignature().getOutput().getFields())
				mapping.append(", ").append(code.getName()).append(" fields ").append(fields.getResponseFields(code.getName()));
			blocks.add(new Object[] { "service " + e.getValue() + "  (" + e.getKey() + ")\n" + mapping + "\n  input:", svc.getSignature().getInput() });
			blocks.add(new Object[] { "  output:", svc.getSignature().getOutput() });
		}
		for (Map.Entry<String, NSName> e : data.getDoctypes().entrySet())
			blocks.add(new Object[] { "document type " + e.getValue() + "  (" + e.getKey() + ")", ns.getNode(e.getValue()) });
		for (Object[] block : blocks) {
			System.out.println(block[0]);
			Deque<Object[]> todo = new ArrayDeque<>();
			List<NSField> top = Arrays.asList(((NSRecord) block[1]).getFields());
			for (int i = top.size() - 1; i >= 0; i--)
				todo.push(new Object[] { top.get(i), "    " });
			while (!todo.isEmpty()) {
				Object[] item = todo.pop();
				NSField f = (NSField) item[0];
				OpenAPIProperties p = f.getJsonSchemaProperties();
				String kind = f instanceof NSRecordRef ? "-> " + ((NSRecordRef) f).getTargetName()
						: f.getType() == 2 ? "record" : f.getType() == 1 ? "string" : "object";
				if (p != null && f.getType() == 3 && p.getType() != null)
					kind += " (" + p.getType() + (p.getFormat() == null ? "" : " " + p.getFormat()) + ")";
				if (p != null && p.getAllOf() != null)
					kind += " allOf " + Arrays.toString(p.getAllOf());
				if (p != null && p.getOneOf() != null)
					kind += " oneOf " + Arrays.toString(p.getOneOf());
				if (p != null && p.getNot() != null)
					kind += " not " + p.getNot();
				if (p != null && p.getAdditionalProperties() != null)
					kind += " additionalProperties " + p.getAdditionalProperties();
				System.out.println(item[1] + f.getName() + (f.isOptional() ? "?" : "") + " : " + kind + (f.getDimensions() == 1 ? " []" : ""));
				if (f.getType() == 2) {
					NSField[] sub = ((NSRecord) f).getFields();
					for (int i = sub.length - 1; i >= 0; i--)
						todo.push(new Object[] { sub[i], item[1] + "  " });
				}
			}
		}
	}
}
