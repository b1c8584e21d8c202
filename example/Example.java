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
}
