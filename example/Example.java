import java.io.File;
import java.util.Arrays;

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

	static void log(File dir) throws Exception {
	}
}
