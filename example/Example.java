import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogOutputStream;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.stats.Statistics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

/** The start: does the host's part for each job. Usage: Example <subcommand> ... */
public class Example {
	public static void main(String[] args) throws Exception {
		switch (args.length == 0 ? "" : args[0]) {
		case "log":
			log(new File(args[1]));
			break;
		case "variables":
			variables(new File(args[1]), args[2]);
			break;
		default:
			System.err.println("usage: Example log <dir>");
			System.exit(2);
		}
	}

	/** The server's log files in dir: open, write, read back, rotate, prune. */
	static void log(File dir) throws Exception {
		System.setProperty("watt.server.logDir", dir.getPath());
		dir.mkdirs();
		LogOutputStream stats = LogManager.openLogFile("stats.log");
		LogWriter server = LogManager.openLogWriter(new File(dir, "server.log").getPath());
		server.writeHeader("# server log");
		server.write("one");
		server.write("two");
		stats.write("requests=3");
		System.out.println("oldest first: " + Arrays.toString(trim(LogManager.getLogBuffer("server.log", false))));
		System.out.println("newest first: " + Arrays.toString(trim(LogManager.getLogBuffer("server.log", true))));
		LogManager.writeAll("to every log");
		System.out.println("rotated into " + LogManager.rotateDaily());
		Statistics.maxFiles = 2;
		System.out.println("rotated with id " + LogManager.rotateDaily(true));
		Thread.sleep(1100);
		System.out.println("rotated with id " + LogManager.rotateDaily(true));
		server.write("after rotation");
		server.close();
		LogManager.closeLogFile(stats);
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + dir.toPath().relativize(f)));
		}
		System.out.println("server.log now:");
		Files.readAllLines(new File(dir, "server.log").toPath()).forEach(l -> System.out.println("  " + l));
	}

	private static String[] trim(String[] buffer) {
		return Arrays.stream(buffer).filter(s -> s != null).toArray(String[]::new);
	}

	/** Applies a properties file to the config files under root, or prints each processor's template properties. */
	static void variables(File root, String file) throws Exception {
		System.setProperty("server.root", root.getPath());
		com.zallador.is.dynamicvariables.DynamicVariablesProcessor[] processors = {
				new com.zallador.is.dynamicvariables.processors.KeystoreAliasDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.TruststoreAliasDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.LDAPDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.MessagingDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.PackageManifestDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.ProxyServerDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.SFTPServerDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.SFTPUserDynamicVariablesProcessor(),
				new com.zallador.is.dynamicvariables.processors.UserDynamicVariablesProcessor() };
		if (file.equals("template")) {
			for (com.zallador.is.dynamicvariables.DynamicVariablesProcessor p : processors)
				for (java.util.Map.Entry<Object, Object> e : new java.util.TreeMap<>(p.getTemplateProperties()).entrySet()) {
					String key = (String) e.getKey();
					System.out.println((key.startsWith(p.getType() + ".") ? key : p.getType() + "." + key) + "=" + e.getValue());
				}
			return;
		}
		java.util.Properties all = new java.util.Properties();
		try (java.io.Reader r = new java.io.FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
			all.load(r);
		}
		java.util.Map<String, java.util.Properties> byType = new java.util.TreeMap<>();
		for (String key : all.stringPropertyNames()) {
			int dot = key.indexOf('.');
			byType.computeIfAbsent(dot < 0 ? key : key.substring(0, dot), t -> new java.util.Properties())
					.setProperty(dot < 0 ? "" : key.substring(dot + 1), all.getProperty(key));
		}
		for (com.zallador.is.dynamicvariables.DynamicVariablesProcessor p : processors) {
			java.util.Properties group = byType.remove(p.getType());
			if (group == null)
				continue;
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
}
