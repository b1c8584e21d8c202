/*
 * Tests of the server's log files through LogManager: writers and raw streams, the in-memory line
 * buffer kept per log, writing one line to every open log, and rotation into a dated folder or in
 * place. Each test points the log folder at a fresh temporary folder and sets the date stamp
 * format to the quoted literal "'T'", so every written line reads "T <text>". LogManager.openFiles
 * and Statistics.maxFiles are static, so setUp and tearDown reset them around each test.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.stats.Statistics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void setUp() {
		dir = tmp.getRoot();
		System.setProperty("watt.server.logDir", dir.getPath());
		System.setProperty("watt.server.dateStampFmt", "'T'");
		// Reset for each test, since the pruning test raises it to 2.
		Statistics.maxFiles = 0;
	}

	@After
	public void tearDown() {
		// Iterates a copy, because closing a log removes it from openFiles, as the first test
		// asserts.
		for (Object o : LogManager.openFiles.toArray()) {
			if (o instanceof LogWriter)
				LogManager.closeLogFile((LogWriter) o);
			else
				LogManager.closeLogFile((LogOutputStream) o);
		}
		System.clearProperty("watt.server.logDir");
		System.clearProperty("watt.server.dateStampFmt");
	}

	private List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	private String[] names(File d) {
		String[] n = d.list();
		// The order of File.list is unspecified, so the names are sorted before they are compared.
		Arrays.sort(n);
		return n;
	}

	@Test
	public void writerStampsLinesAndCloseWritesEndMarker() throws Exception {
		File plain = new File(dir, "plain.log"), latin = new File(dir, "latin.log");
		LogWriter w = LogManager.openLogWriter(plain.getPath(), false);
		LogWriter l = LogManager.openLogWriter(latin.getPath(), "ISO-8859-1");
		w.write("hello");
		l.write("caf\u00e9");
		l.close();
		LogManager.closeLogFile(w);
		// The writer opened with false gets no marker lines; the one opened with a charset writes
		// Start and End markers and its text in ISO-8859-1.
		assertEquals(Arrays.asList("T hello"), lines(plain));
		assertEquals(Arrays.asList("T ---( Start )---", "T caf\u00e9", "T ---( End )---"),
				Files.readAllLines(latin.toPath(), StandardCharsets.ISO_8859_1));
		assertTrue(LogManager.openFiles.isEmpty());
	}

	@Test
	public void rawStreamLivesUnderLogDirAndWriteAllReachesEveryLog() throws Exception {
		LogOutputStream os = LogManager.openLogFile("raw.log");
		LogWriter w = LogManager.openLogWriter(new File(dir, "w.log").getPath(), false);
		LogManager.writeAll("all");
		os.close();
		assertFalse(LogManager.openFiles.contains(os));
		assertEquals(Arrays.asList("T all"), lines(new File(dir, "raw.log")));
		assertEquals(Arrays.asList("T all"), lines(new File(dir, "w.log")));
		// The buffer is looked up by the bare file name, not by the path the writer was opened
		// with.
		assertEquals(Arrays.asList("T all"), Arrays.asList(LogManager.getLogBuffer("w.log", false)).subList(0, 1));
		w.close();
	}

	@Test
	public void bufferReadsBackBothWaysBeforeAndAfterWrap() {
		LogWriter w = LogManager.openLogWriter(new File(dir, "buf.log").getPath(), false);
		w.write("a");
		w.write("b");
		assertArrayEquals(new String[] { "T a", "T b" }, Arrays.copyOf(LogManager.getLogBuffer("buf.log", false), 2));
		assertArrayEquals(new String[] { "T b", "T a" }, Arrays.copyOf(LogManager.getLogBuffer("buf.log", true), 2));
		// A buffer that is not yet full has null in its unused slots.
		assertNull(LogManager.getLogBuffer("buf.log", true)[2]);
		for (int i = 0; i < 40; i++)
			w.write("m" + i);
		String[] oldest = LogManager.getLogBuffer("buf.log", false), newest = LogManager.getLogBuffer("buf.log", true);
		// 42 lines were written into room for 35, so the 7 oldest (a, b, m0 to m4) are dropped: m5
		// is oldest and m39 newest.
		assertEquals(35, oldest.length);
		assertEquals("T m5", oldest[0]);
		assertEquals("T m39", oldest[34]);
		assertEquals("T m39", newest[0]);
		assertEquals("T m5", newest[34]);
		assertNull(LogManager.getLogBuffer("other.log", false));
	}

	@Test
	public void rotateDailyMovesLogsIntoDatedFolderAndRewritesHeader() throws Exception {
		LogWriter w = LogManager.openLogWriter(new File(dir, "server.log").getPath(), false);
		LogManager.openLogFile("raw.log").write("x");
		w.writeHeader("# header");
		w.write("before");
		File dest = LogManager.rotateDaily();
		w.write("after");
		Calendar c = Calendar.getInstance();
		// The rotated folder sits at daily/<year>/<month>/<day> under the log folder, with today's
		// date, and its own name is two digits, an underscore and two digits.
		assertEquals(String.format("%d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH)), dir.toPath().resolve("daily").relativize(dest.toPath().getParent()).toString()
						.replace(File.separatorChar, '/'));
		assertTrue(dest.getName().matches("\\d\\d_\\d\\d"));
		assertArrayEquals(new String[] { "raw.log", "server.log" }, names(dest));
		assertEquals(Arrays.asList("# header", "T before"), lines(new File(dest, "server.log")));
		// The header is written again at the top of the fresh log.
		assertEquals(Arrays.asList("# header", "T after"), lines(new File(dir, "server.log")));
	}

	@Test
	public void rotateInPlaceInsertsIdBeforeExtensionAndPrunesStatsLogs() throws Exception {
		LogManager.openLogFile("stats.log");
		LogManager.openLogWriter(new File(dir, "noext").getPath(), false);
		Statistics.maxFiles = 2;
		String first = LogManager.rotateDaily(true);
		assertTrue(first.matches("\\d{8}_\\d{6}"));
		// In-place rotation inserts the id before the extension, or appends it when the name has
		// none.
		assertArrayEquals(new String[] { "noext", "noext" + first, "stats.log", "stats" + first + ".log" }, names(dir));
		// The id has only six time digits, so the wait of over a second gives the second rotation
		// a different id.
		Thread.sleep(1100);
		String second = LogManager.rotateDaily(true);
		// With maxFiles at 2, the older stats copy is pruned and two stats files remain, while
		// both copies of noext stay.
		assertArrayEquals(new String[] { "noext", "noext" + first, "noext" + second, "stats.log", "stats" + second + ".log" },
				names(dir));
	}

	@Test
	public void hexStampsAreFixedWidthLowercase() {
		// Hex stamps are fixed at 16, 8 and 4 lower-case digits, padded with leading zeros.
		assertEquals("00000000000000ff", new String(LogWriter.longToChars(255)));
		assertEquals("0000abcd", new String(LogWriter.intToChars(0xabcd)));
		assertEquals("0010", new String(LogWriter.shortToChars((short) 16)));
	}
}
