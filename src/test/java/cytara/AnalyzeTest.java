package cytara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the standalone main of Analyze and AnalyzeTT on an access log whose first line is a header
 * to be skipped. The rows hold groups of one line, which must count too.
 */
class AnalyzeTest {
	static final Path LOG = Paths.get("src/test/resources/access.log").toAbsolutePath();
	static final String HEADER = "Hour\tAverageResp\tTotalTimeSpent\tTotalReq\n";
	static final String RESP_BY_HOUR = HEADER + "9\t1.0\t2.0\t2\n10\t2.0\t2.0\t1\n";
	static final String RESP_BY_DAK = HEADER + "900\t0.5\t0.5\t1\n910\t1.5\t1.5\t1\n1000\t2.0\t2.0\t1\n";

	@Test
	void analyzeMainGroupsByHourAndByDak() throws IOException {
		assertEquals(RESP_BY_HOUR, rows(false, "hour"));
		assertEquals(RESP_BY_DAK, rows(false, "dak"));
	}

	@Test
	void analyzeTTMainGroupsByHourAndByDak() throws IOException {
		assertEquals(RESP_BY_HOUR, rows(true, "hour"));
		assertEquals(RESP_BY_DAK, rows(true, "dak"));
	}

	/** Runs one main and returns what it prints, less the log lines that Analyze.main echoes. */
	private static String rows(boolean tt, String dakOrHour) throws IOException {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			String[] args = { LOG.toString(), dakOrHour };
			if (tt)
				AnalyzeTT.main(args);
			else
				Analyze.main(args);
		} finally {
			System.setOut(original);
		}
		List<String> logLines = Files.readAllLines(LOG);
		StringBuilder rows = new StringBuilder();
		for (String line : out.toString().split("\n")) {
			if (!logLines.contains(line))
				rows.append(line).append("\n");
		}
		return rows.toString();
	}
}
