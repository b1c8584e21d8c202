/*
 * Runs one of five command-line demonstrations chosen by the first argument: log files,
 * dynamic-variable properties applied to config files, a JMS trigger fed by an embedded broker,
 * OpenAPI generation and refresh into the namespace, and an HTTP server answering REST calls from
 * generated services. main only dispatches, and each subcommand sets the system properties it
 * needs, drives the library calls in a fixed order and prints what comes back. serve builds on
 * openapi: it first generates package serve, folder serve, name api, then reads that descriptor
 * back from the namespace and registers an implementation for each generated service. Bad usage
 * exits with 2, an invalid OpenAPI document exits with 1, and serve blocks once it is listening.
 */
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogOutputStream;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.NotFoundException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.util.Values;
import com.zallador.is.rest.RequestUtil;
import com.zallador.is.dynamicvariables.DynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.KeystoreAliasDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.LDAPDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.MessagingDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.PackageManifestDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.ProxyServerDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.SFTPServerDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.SFTPUserDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.TruststoreAliasDynamicVariablesProcessor;
import com.zallador.is.dynamicvariables.processors.UserDynamicVariablesProcessor;
import com.zallador.is.rest.openapi.APIValidator;
import com.zallador.is.rest.openapi.OpenAPIData;
import com.zallador.is.rest.openapi.OpenAPIDescriptorGenerator;
import com.zallador.is.rest.openapi.OpenAPIDoctypeBuilder;
import com.zallador.is.rest.openapi.OpenAPIFormat;
import com.zallador.is.rest.openapi.OpenAPIRADBuilder;
import com.zallador.is.rest.openapi.OpenAPIServiceBuilder;
import com.zallador.is.rest.openapi.RequestHandler;
import com.zallador.is.rest.openapi.ServiceFields;
import com.zallador.is.rest.openapi.exception.InvalidDocumentException;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.ResourceBuilder;

import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import com.sun.net.httpserver.HttpServer;

/** The start: does the host's part for each job. Usage: Example <subcommand> ... */
public class Example {
	public static void main(String[] args) throws Exception {
		// An empty argument list maps to the empty string, so it reaches the usage branch instead
		// of indexing args[0].
		switch (args.length == 0 ? "" : args[0]) {
		case "log":
			log(new File(args[1]));
			break;
		case "variables":
			variables(new File(args[1]), args[2]);
			break;
		case "jms":
			// The batch size defaults to 1, so "jms 5" sends five messages that are delivered in
			// batches of one.
			jms(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1);
			break;
		case "openapi":
			// Everything after the fourth argument is passed as options; for example "openapi
			// a.yaml p f n json refresh b.yaml" gives [json, refresh, b.yaml].
			openapi(new File(args[1]), args[2], args[3], args[4], Arrays.asList(args).subList(5, args.length));
			break;
		case "serve":
			serve(new File(args[1]), Integer.parseInt(args[2]));
			break;
		default:
			System.err.println("usage: Example log <dir> | variables <serverRoot> <file.properties>|template | jms <count> [batchSize] | openapi <spec> <package> <folder> <name> [json] [refresh <spec2>]... | serve <spec> <port>");
			System.exit(2);
		}
	}

	/** The server's log files in dir: open, write, read back, rotate, prune. */
	static void log(File dir) throws Exception {
		// The log directory is set before the first LogManager call, so that call sees it.
		System.setProperty("watt.server.logDir", dir.getPath());
		dir.mkdirs();
		LogOutputStream stats = LogManager.openLogFile("stats.log");
		LogWriter server = LogManager.openLogWriter(new File(dir, "server.log").getPath());
		server.writeHeader("# server log");
		server.write("one");
		server.write("two");
		stats.write("requests=3");
		// The buffer can hold null slots, which trim drops; the boolean picks the order named in
		// each label.
		System.out.println("oldest first: " + Arrays.toString(trim(LogManager.getLogBuffer("server.log", false))));
		System.out.println("newest first: " + Arrays.toString(trim(LogManager.getLogBuffer("server.log", true))));
		LogManager.writeAll("to every log");
		System.out.println("rotated into " + LogManager.rotateDaily());
		// The two id rotations below run with Statistics.maxFiles at 2, and their effect shows in
		// the file listing printed at the end.
		Statistics.maxFiles = 2;
		System.out.println("rotated with id " + LogManager.rotateDaily(true));
		// Sleeping just over a second makes the two id rotations happen in different seconds.
		Thread.sleep(1100);
		System.out.println("rotated with id " + LogManager.rotateDaily(true));
		// This line is written after the rotations, so the dump of server.log at the end shows
		// what the writer's current file holds.
		server.write("after rotation");
		server.close();
		LogManager.closeLogFile(stats);
		// Files.walk descends into subdirectories, so files moved into a rotation folder are
		// listed too; sorting gives a stable order, and try-with-resources closes the directory
		// handles the walk keeps open.
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + dir.toPath().relativize(f)));
		}
		System.out.println("server.log now:");
		Files.readAllLines(new File(dir, "server.log").toPath()).forEach(l -> System.out.println("  " + l));
	}

	/**
	 * Keeps the non-null entries in their order; an all-null buffer gives an empty array.
	 */
	private static String[] trim(String[] buffer) {
		return Arrays.stream(buffer).filter(s -> s != null).toArray(String[]::new);
	}

	/** Applies a properties file to the config files under root, or prints each processor's template properties. */
	static void variables(File root, String file) throws Exception {
		// server.root is set before any processor is created or run, so each of them sees the same
		// root.
		System.setProperty("server.root", root.getPath());
		// The order of this array is the order in which groups are processed and templates are
		// printed.
		DynamicVariablesProcessor[] processors = {
				new KeystoreAliasDynamicVariablesProcessor(),
				new TruststoreAliasDynamicVariablesProcessor(),
				new LDAPDynamicVariablesProcessor(),
				new MessagingDynamicVariablesProcessor(),
				new PackageManifestDynamicVariablesProcessor(),
				new ProxyServerDynamicVariablesProcessor(),
				new SFTPServerDynamicVariablesProcessor(),
				new SFTPUserDynamicVariablesProcessor(),
				new UserDynamicVariablesProcessor() };
		// The literal argument "template" selects template output instead of reading a file.
		if (file.equals("template")) {
			for (DynamicVariablesProcessor p : processors)
				for (Map.Entry<Object, Object> e : new TreeMap<>(p.getTemplateProperties()).entrySet()) {
					String key = (String) e.getKey();
					// Keys that already start with the processor type are printed as they are, and
					// the others get the prefix, so type t with key host prints t.host and t.host
					// stays t.host; the output has the same form as the input file.
					System.out.println((key.startsWith(p.getType() + ".") ? key : p.getType() + "." + key) + "=" + e.getValue());
				}
			return;
		}
		Properties all = new Properties();
		// load(Reader) decodes through the reader, so the file is read as UTF-8 rather than the
		// ISO-8859-1 that load(InputStream) assumes.
		try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
			all.load(r);
		}
		Map<String, Properties> byType = new TreeMap<>();
		for (String key : all.stringPropertyNames()) {
			// Keys are split at the first dot, so a.b.c goes to group a under key b.c; a key
			// without a dot forms a group of its own name under the empty key.
			int dot = key.indexOf('.');
			byType.computeIfAbsent(dot < 0 ? key : key.substring(0, dot), t -> new Properties())
					.setProperty(dot < 0 ? "" : key.substring(dot + 1), all.getProperty(key));
		}
		for (DynamicVariablesProcessor p : processors) {
			// remove, not get, so whatever is left in byType after the loop is exactly the types
			// that no processor claimed.
			Properties group = byType.remove(p.getType());
			if (group == null)
				continue;
			// A failure is printed and the loop goes on, so one bad group does not stop the
			// others.
			try {
				p.process(group);
				System.out.println(p.getType() + ": done (" + group.size() + " keys)");
			} catch (Exception e) {
				System.out.println(p.getType() + ": failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		for (String type : byType.keySet())
			System.out.println(type + ": no processor for this type; its keys are skipped");
	}

	/** Embedded broker, an alias, a trigger on a queue whose service prints what it gets; sends count messages. */
	static void jms(int count, int batchSize) throws Exception {
		// The 500 ms polling interval is only a default, so a value given with -D on the command
		// line is kept.
		if (System.getProperty("watt.server.jms.trigger.caching.pollingInterval") == null)
			System.setProperty("watt.server.jms.trigger.caching.pollingInterval", "500");
		BrokerService broker = new BrokerService();
		broker.setBrokerName("localhost");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		System.out.println("broker started");
		// queuePrefetch=1 limits the broker to pushing one message ahead per consumer; the two
		// false flags are nirvana and horizontal scalability.
		ConnectionAlias alias = new ConnectionAlias("local",
				new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false&jms.prefetchPolicy.queuePrefetch=1"), false, false);
		// The latch counts messages, not service calls, so a batch of three counts down three
		// times.
		CountDownLatch left = new CountDownLatch(count);
		Service.register("example.jms:print", in -> {
			Object doc = ((Values) in).get("JMSMessage");
			// The input holds either one document or an array of them; both are treated as an
			// array, so each message counts down once.
			Values[] docs = doc instanceof Values[] ? (Values[]) doc : new Values[] { (Values) doc };
			StringBuilder sb = new StringBuilder();
			for (Values d : docs) {
				sb.append(sb.length() == 0 ? "" : ", ").append(d.getValues("body").getString("string"));
				left.countDown();
			}
			System.out.println("service got " + docs.length + ": " + sb);
			// The input is returned unchanged as the service's output.
			return in;
		});
		JMSTrigger trigger = new JMSTrigger("example.jms:trigger", alias, new String[] { "example.queue" }, "example.jms:print");
		// Consumer copies the trigger's batch size in its constructor, so the batch size and
		// thread count are set before start.
		trigger.setBatchSize(batchSize);
		trigger.setMaxThreads(2);
		trigger.start();
		// The producer's session is opened on the alias's shared connection; closing only the
		// session leaves that connection open for the trigger.
		Session session = alias.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("example.queue"));
		for (int i = 1; i <= count; i++)
			producer.send(session.createTextMessage("message " + i));
		session.close();
		// Waits at most 30 seconds; on a timeout the count printed is how many messages reached
		// the service.
		boolean all = left.await(30, TimeUnit.SECONDS);
		System.out.println("processed " + (count - left.getCount()) + " of " + count + (all ? "" : " (timed out)"));
		// The trigger stops before the alias closes, because close shuts the shared connection and
		// every session opened on it; the broker goes last.
		trigger.stop();
		alias.close();
		broker.stop();
		System.out.println("trigger and broker stopped");
	}

	/**
	 * Reads the document (YAML or JSON), parses it resolving $ref parameters, validates it, generates
	 * its document types, services, REST resources and descriptor into package/folder, and prints each
	 * service with its signature and field mapping, each document type, and the descriptor's OpenAPI
	 * document (YAML, or JSON with "json"). Each "refresh <spec2>" then applies its document to the
	 * descriptor in turn and prints the services kept, added and deleted (or the failure it rolled back),
	 * the folders and nodes under <folder>.<name>_ (document types with their fields), and the document again.
	 */
	static void openapi(File spec, String pkg, String folder, String name, List<String> options) throws Exception {
		Namespace ns = Namespace.current();
		NSName radName = NSName.create(folder, name);
		List<File> files = new ArrayList<>(List.of(spec));
		// Starting at the first "refresh", every second option is taken as a file: [json, refresh,
		// a.yaml, refresh, b.yaml] adds a.yaml and then b.yaml.
		for (int i = options.indexOf("refresh"); i >= 0 && i + 1 < options.size(); i += 2)
			files.add(new File(options.get(i + 1)));
		// The first file generates, and each later file refreshes the descriptor left by the file
		// before it, because old is looked up again on every pass.
		for (File file : files) {
			String text = Files.readString(file.toPath());
			ParseOptions parseOptions = new ParseOptions();
			parseOptions.setResolve(true);
			// Parse problems come back as messages rather than exceptions, and are handed to the
			// validator together with the text.
			SwaggerParseResult parsed = new OpenAPIV3Parser().readContents(text, null, parseOptions);
			try {
				new APIValidator(parsed.getOpenAPI(), parsed.getMessages(), text).validate();
			} catch (InvalidDocumentException e) {
				System.out.println("invalid document: " + e.getMessage());
				// Exits the whole program, so no later refresh files run.
				System.exit(1);
			}
			OpenAPIData.OpenAPIDataBuilder builder = new OpenAPIData.OpenAPIDataBuilder(ns);
			builder.setOpenAPI(parsed.getOpenAPI()).setUntitledKey("untitled").setOpenAPIContent(text);
			builder.setPkg(ns.getPackage(pkg)).setFolder(folder).setRADName(name).setSourceUri(file.toURI().toString())
					.setSwaggerUrl(file.toURI().toString());
			// A refresh starts from what the descriptor kept of the previous run.
			NSProviderDescriptor old = (NSProviderDescriptor) ns.getNode(radName);
			if (old != null)
				builder.setPrevServices(old.getGeneratedServices()).setPrevRestResources(old.getGeneratedResources());
			OpenAPIData data = builder.build();
			// All four builders share data; each wraps the next, and null ends the chain after the
			// doctype builder.
			GenericBuilder chain = new OpenAPIRADBuilder(data, new ResourceBuilder(data, new OpenAPIServiceBuilder(data, new OpenAPIDoctypeBuilder(data, null))));
			if (old == null) {
				chain.build();
				// What to print: a title and the record whose fields are listed below it.
				List<Object[]> blocks = new ArrayList<>();
				// Callback services are merged after the ordinary ones; a key present in both
				// keeps its first position but takes the callback's value.
				Map<String, NSName> services = new LinkedHashMap<>(data.getServices());
				services.putAll(data.getCallbackServices());
				for (Map.Entry<String, NSName> e : services.entrySet()) {
					NSService svc = Namespace.getService(e.getValue());
					// The field mapping is keyed by the service's full name, not by the operation
					// key.
					ServiceFields fields = data.getServiceFieldMapping().get(e.getValue().getFullName());
					StringBuilder mapping = new StringBuilder("  request fields " + fields.getRequestFields());
					// Each output field is named after a response code, and its response fields
					// are looked up by that name.
					for (NSField code : svc.getSignature().getOutput().getFields())
						mapping.append(", ").append(code.getName()).append(" fields ").append(fields.getResponseFields(code.getName()));
					blocks.add(new Object[] { "service " + e.getValue() + "  (" + e.getKey() + ")\n" + mapping + "\n  input:", svc.getSignature().getInput() });
					blocks.add(new Object[] { "  output:", svc.getSignature().getOutput() });
				}
				for (Map.Entry<String, NSName> e : data.getDoctypes().entrySet())
					blocks.add(new Object[] { "document type " + e.getValue() + "  (" + e.getKey() + ")", ns.getNode(e.getValue()) });
				for (Object[] block : blocks) {
					System.out.println(block[0]);
					// Fields are printed depth-first from an explicit stack: children are pushed
					// in reverse so they pop in declared order, and each one carries an indent two
					// spaces deeper than its parent.
					Deque<Object[]> todo = new ArrayDeque<>();
					List<NSField> top = Arrays.asList(((NSRecord) block[1]).getFields());
					for (int i = top.size() - 1; i >= 0; i--)
						todo.push(new Object[] { top.get(i), "    " });
					while (!todo.isEmpty()) {
						Object[] item = todo.pop();
						NSField f = (NSField) item[0];
						OpenAPIProperties p = f.getJsonSchemaProperties();
						// The label shows a record reference by its target, type 2 as record, type
						// 1 as string, and any other type as object.
						String kind = f instanceof NSRecordRef ? "-> " + ((NSRecordRef) f).getTargetName()
								: f.getType() == 2 ? "record" : f.getType() == 1 ? "string" : "object";
						// The schema type and format are appended only for type 3 fields, giving
						// for example " (integer int32)".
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
						// "?" marks an optional field and " []" marks dimension 1; other
						// dimensions get no mark.
						System.out.println(item[1] + f.getName() + (f.isOptional() ? "?" : "") + " : " + kind + (f.getDimensions() == 1 ? " []" : ""));
						// Only type 2 fields are expanded, with their children one level deeper.
						if (f.getType() == 2) {
							NSField[] sub = ((NSRecord) f).getFields();
							for (int i = sub.length - 1; i >= 0; i--)
								todo.push(new Object[] { sub[i], item[1] + "  " });
						}
					}
				}
			} else {
				// The previous callback services are set on data after it is built, but before
				// refresh reads them.
				data.setPrevCallbackServices(old.getGeneratedCallbackServices());
				// The refresh rewrites the descriptor's maps: what was there before is taken first.
				Map<String, NSName> before = new LinkedHashMap<>(old.getGeneratedServices());
				before.putAll(old.getGeneratedCallbackServices());
				try {
					// If refresh throws, the failure is printed, and the namespace listing and
					// document below are printed either way.
					chain.refresh();
					Map<String, NSName> after = new LinkedHashMap<>(data.getServices());
					after.putAll(data.getCallbackServices());
					System.out.println("refreshed from " + file);
					for (Map.Entry<String, NSName> e : after.entrySet())
						System.out.println((before.containsKey(e.getKey()) ? "  kept    " : "  added   ") + e.getValue() + "  (" + e.getKey() + ")");
					for (Map.Entry<String, NSName> e : before.entrySet())
						if (!after.containsKey(e.getKey()))
							System.out.println("  deleted " + e.getValue() + "  (" + e.getKey() + "), still there: " + ns.nodeExists(e.getValue()));
				} catch (Exception e) {
					System.out.println("refresh from " + file + " failed and was rolled back: " + e);
				}
				System.out.println("namespace under " + folder + "." + name + "_:");
				// Lists the nodes under folder.name_ (f.n_ for folder f and name n), adding field
				// names for record nodes.
				for (String node : ns.getNames(folder + "." + name + "_"))
					System.out.println("  " + node + (ns.getNode(node) instanceof NSRecord ? " " + Arrays.stream(((NSRecord) ns.getNode(node)).getFields())
							.map(NSField::getName).collect(Collectors.toList()) : ""));
			}
			System.out.println("OpenAPI document of " + radName + ":");
			// The descriptor is read again from the namespace, so the printed document reflects
			// the latest build or refresh; "json" selects JSON, otherwise YAML.
			System.out.println(new OpenAPIDescriptorGenerator((NSProviderDescriptor) ns.getNode(radName))
					.getRESTDescriptor(options.contains("json") ? OpenAPIFormat.JSON : OpenAPIFormat.YAML));
		}
	}

	/**
	 * Generates (and prints) the document's document types, services, resources and descriptor
	 * serve:api by "openapi", gives each service an implementation that answers from its input, and serves
	 * http://127.0.0.1:port/rest/serve:api/... (also rad/, restv2/) through RequestHandler until killed.
	 * A service answers under its first documented status: with its request body, else with its
	 * parameters; a body carrying "status" is answered with that status under "default". Its input
	 * is printed with the Java type of each value.
	 */
	static void serve(File spec, int port) throws Exception {
		// Generates under folder serve with name api, so the descriptor is serve:api and the REST
		// paths contain serve:api.
		openapi(spec, "serve", "serve", "api", List.of());
		NSProviderDescriptor rad = (NSProviderDescriptor) Namespace.current().getNode(NSName.create("serve", "api"));

		// Each value with its Java type, documents and lists item by item, for the input printed below.
		Function<Object, String> typed = new Function<>() {
			// Renders values recursively: a document becomes {k=...}, an object array becomes
			// [...], a byte[] (not an Object[]) becomes its UTF-8 text, a Date becomes its
			// instant, and anything else becomes SimpleName(value), so 5 prints as Integer(5).
			public String apply(Object v) {
				if (v instanceof Values)
					return Arrays.stream(((Values) v).getValueKeys()).map(k -> k + "=" + apply(((Values) v).get(k)))
							.collect(Collectors.joining(", ", "{", "}"));
				if (v instanceof Object[])
					return Arrays.stream((Object[]) v).map(this).collect(Collectors.joining(", ", "[", "]"));
				return v instanceof byte[] ? "byte[" + new String((byte[]) v, StandardCharsets.UTF_8) + "]"
						: v instanceof java.util.Date ? "Date(" + ((java.util.Date) v).toInstant() + ")"
						: v == null ? "null" : v.getClass().getSimpleName() + "(" + v + ")";
			}
		};
		// Only getGeneratedServices gets handlers, so callback services keep no implementation
		// registered here.
		for (NSName svc : rad.getGeneratedServices().values())
			Service.register(svc.getFullName(), in -> {
				Values input = Values.use(in);
				System.out.println("  " + svc + " got " + typed.apply(input));
				NSRecord out = Namespace.getService(svc).getSignature().getOutput();
				// A service with no documented response answers with an empty document and sets no
				// status.
				if (out.getFields().length == 0)
					return new Values();
				// The first output field, the first documented response code, is where the reply
				// goes unless a status redirects it to default.
				NSRecord code = (NSRecord) out.getFields()[0];
				Values body = input.getValues("requestBody"), params = input.getValues("params");
				// The reply is the value under the body's first key; without a body it starts
				// empty and takes every params group merged in, so params {path:{id:7},
				// query:{q:x}} gives {id:7, q:x}.
				Object reply = body != null ? body.get(body.getValueKeys()[0]) : new Values();
				for (String source : body == null && params != null ? params.getValueKeys() : new String[0])
					((Values) reply).copyFrom(params.getValues(source));
				Object status = reply instanceof Values ? ((Values) reply).get("status") : null;
				// The status redirects the reply to default only when default is documented;
				// otherwise the status still sets the HTTP code, but the reply stays under the
				// first code.
				if (status != null && out.getFieldByName("default") != null) {
					code = (NSRecord) out.getFieldByName("default");
					reply = new Values(new Object[][] { { "code", status }, { "message", "answered with status " + status } });
				}
				ProtocolState state = InvokeState.getCurrentState().getProtocolInfoIf();
				// The HTTP code is the reply's status if it has one, else the first code's name
				// when it is all digits, else 200; for example "201" gives 201 and "default" gives
				// 200.
				int st = status != null ? Integer.parseInt(status.toString()) : code.getName().matches("\\d+") ? Integer.parseInt(code.getName()) : 200;
				state.setResponse(st, code.getName());
				if (code.getFields().length == 0)
					return new Values();
				NSField field = code.getFields()[0];
				// When the response's first field is a list (dimension 1), a single reply document
				// is wrapped in a one-element array.
				if (field.getDimensions() == 1 && reply instanceof Values)
					reply = new Values[] { (Values) reply };
				// The output is shaped {code: {field: reply}}, matching the generated output
				// signature.
				return new Values(new Object[][] { { code.getName(), new Values(new Object[][] { { field.getName(), reply } }) } });
			});

		// The server binds to loopback only; a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			Values headers = new Values();
			// A header with several values is joined into one comma-separated string.
			exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(", ", v)));
			// The raw path and query are passed undecoded, together with the whole request body
			// read up front.
			ProtocolState state = new ProtocolState(exchange.getRequestMethod(), uri.getRawPath(), uri.getRawQuery(), headers,
					exchange.getRequestBody().readAllBytes(), port);
			// begin and end bracket each request, and end sits in finally, so it runs even when
			// handling throws.
			InvokeState.begin(state);
			try {
				// Requests that are not OpenAPI REST requests get 404 without reaching
				// RequestHandler.
				if (RequestUtil.isRestRequest(state) && RequestUtil.isOpenAPIRequest(state))
					new RequestHandler().process(state);
				else
					state.setResponse(404, "Not Found");
			} catch (NotFoundException e) {
				state.setResponse(404, "Not Found");
			} catch (MethodNotAllowedException e) {
				state.setResponse(405, "Method Not Allowed");
			} catch (Exception e) {
				// Any other failure becomes 500, with the exception text as the message.
				state.setResponse(500, String.valueOf(e));
			} finally {
				InvokeState.end();
			}
			Values fields = state.getResponseFields();
			// Response fields become headers, and set replaces any value already there.
			for (String k : fields.getValueKeys())
				exchange.getResponseHeaders().set(k, fields.getString(k));
			byte[] body = state.getResponseBody();
			if (body != null && state.getResponseContentType() != null)
				exchange.getResponseHeaders().set("Content-Type", state.getResponseContentType());
			// No body is sent for HEAD, for 204, or when none exists; a length of -1 tells
			// HttpServer that no body follows, whereas 0 would mean a chunked body.
			boolean none = body == null || "HEAD".equals(state.getRequestTypeAsString()) || state.getResponseCode() == 204;
			exchange.sendResponseHeaders(state.getResponseCode(), none ? -1 : body.length);
			if (!none)
				exchange.getResponseBody().write(body);
			exchange.close();
			System.out.println(state.getRequestTypeAsString() + " " + uri + " -> " + state.getResponseCode() + " " + state.getResponseMessage());
		});
		server.start();
		System.out.println("serving " + rad.getPaths().keySet() + " at http://127.0.0.1:" + port + "/rest/serve:api");
		// Nothing ever counts this latch down, so the main thread waits while the server's threads
		// keep serving until the process is killed.
		new CountDownLatch(1).await();
	}
}
