/*
 * Starts a long-lived WebLogicServer process from a domain folder holding a copy of the access
 * log, then drives getps through its standard input and checks what each command prints and which
 * files it writes. startServer must finish before any test, because getps finds the server only by
 * its weblogic.Name row in the table it prints first. getps() reads that table, stores the row's
 * id in the shared field id, and only then types the commands. All tests share one work folder, so
 * the history log and dump files build up across them.
 */
package cytara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs getps as a user does, typing commands on its standard input, against a stand-in WebLogic
 * server of the test's own started from a domain folder that holds its access log.
 */
class GetpsTest {
	static final String NAME = "CytaraTestServer";
	static final String JAVA_HOME = System.getProperty("java.home");
	/**
	 * The OSB rows carry other times than AnalyzeTest's rows, e.g. hour 9 averages 1.5 over 2
	 * requests for a total of 3.0.
	 */
	static final String OSB_BY_HOUR = AnalyzeTest.HEADER + "9\t1.5\t3.0\t2\n10\t3.0\t3.0\t1\n";
	static final String OSB_BY_DAK = AnalyzeTest.HEADER + "900\t1.0\t1.0\t1\n910\t2.0\t2.0\t1\n1000\t3.0\t3.0\t1\n";

	@TempDir
	static Path root;
	static Path domain;
	static Path work;
	static Process server;
	/**
	 * Set by each getps() call from the printed table and read by the assertions that follow it.
	 */
	static String id;

	@BeforeAll
	static void startServer() throws Exception {
		// Symbolic links in the temp path are resolved here because the assertions compare getps
		// output against this exact string.
		domain = Files.createDirectories(root.resolve("domain")).toRealPath();
		work = Files.createDirectories(root.resolve("work"));
		// The log sits under servers/<NAME>/logs, the path accessStatistics expects getps to use
		// when no file is given.
		Path logs = Files.createDirectories(domain.resolve("servers/" + NAME + "/logs"));
		Files.copy(AnalyzeTest.LOG, logs.resolve("access.log"));
		// The script goes to a fixed absolute path, so the test needs write access to /u01; the
		// history check shows that getps runs it with the server name.
		Path script = Paths.get("/u01/setup/scripts/CpuThreadDump.sh");
		Files.createDirectories(script.getParent());
		Files.copy(Paths.get("stubs/CpuThreadDump.sh"), script, StandardCopyOption.REPLACE_EXISTING);
		// Launched as a single source file, with domain as its working folder.
		server = new ProcessBuilder(JAVA_HOME + "/bin/java", "-Dweblogic.Name=" + NAME, Paths.get("stubs/WebLogicServer.java").toAbsolutePath().toString())
				.directory(domain.toFile()).start();
		// Waits until the server's main thread runs, so that jcmd and jstack find it.
		String dump = "";
		// The loop also stops if the server dies, so a failed start does not hang the suite; jcmd
		// is polled every 200 ms.
		while (server.isAlive() && !dump.contains("WebLogicServer.main")) {
			Thread.sleep(200);
			dump = new String(new ProcessBuilder(JAVA_HOME + "/bin/jcmd", "" + server.pid(), "Thread.print").start().getInputStream().readAllBytes());
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Waiting for the exit ensures the process has ended before the temp folder is removed.
		server.destroy();
		server.waitFor();
	}

	@Test
	void tableListHelpAndSiteCommands() throws Exception {
		String[] out = getps("p", "help", "ACS", "CPU", "<id> CPU", "q");
		// out[0] is the start-up table and out[1] the output of p; the two have different column
		// layouts.
		assertTrue(out[0].contains(id + "\t" + server.pid() + "\t" + JAVA_HOME + "\t\t" + NAME + "\t" + domain + "\t\n"), out[0]);
		assertTrue(out[1].contains(id + "\t" + server.pid() + "\t" + JAVA_HOME + "\t" + NAME + "\t" + domain + "\n"), out[1]);
		assertTrue(out[2].contains("> accessOSB  : <id> accessOSB [dak|hour] [filelocation]"), out[2]);
		assertEquals("######################## STAY CALM & CALL ACS ########################\n", out[3]);
		// Bare CPU prints one CPU line, and getps goes on to the next command.
		assertTrue(out[4].startsWith("%Cpu(s)") && out[4].indexOf('\n') == out[4].length() - 1, out[4]);
		// Output of <id> CPU: the name of a dump file written in work.
		String cpuFile = out[5].trim();
		assertTrue(cpuFile.startsWith(NAME + "_"), out[5]);
		assertTrue(Files.readString(work.resolve(cpuFile)).contains("at WebLogicServer.main("), cpuFile);
		assertEquals("Exit!\n", out[6]);
		assertHistoryHolds("CpuThreadDump.sh '" + NAME + "'", "STAY CALM");
	}

	@Test
	void diagnosticCommands() throws Exception {
		Path heap = root.resolve("heap.hprof");
		String[] out = getps("<id> commandline", "jstat", "<id> jstat", "<id> hist", "<id> hist java.lang.String",
				"<id> hist NoSuchClassAnywhere", "<id> TD 10 3", "<id> GC " + heap, "<id> JFR 1",
				"<id> hist GCInfo", "0 commandline", "q");
		assertTrue(out[1].contains("-Dweblogic.Name=" + NAME), out[1]);
		assertTrue(out[2].contains("### " + NAME + "\n  S0 "), out[2]);
		// A header and four samples
		assertEquals(5, out[3].trim().split("\n").length, out[3]);
		// The histogram is cut after 101 lines.
		assertEquals(101, out[4].trim().split("\n").length, out[4]);
		for (String line : out[5].trim().split("\n"))
			assertTrue(line.contains("java.lang.String"), out[5]);
		assertTrue(out[6].contains("GC.class_histogram | grep 'NoSuchClassAnywhere'\nHATALI yada desteklenmiyor!!!"), out[6]);
		assertTrue(out[7].contains("Loop # 3/3"), out[7]);
		// Three "Full thread dump" headers split the text into four pieces, hence the minus one.
		Path tdump = Files.list(work).filter(p -> p.toString().endsWith(".tdump")).findFirst().get();
		assertEquals(3, Files.readString(tdump).split("Full thread dump").length - 1);
		assertTrue(Files.size(heap) > 0, out[8]);
		assertTrue(out[9].contains("Started recording"), out[9]);
		// A hist filter holding GC takes no heap dump, and an id not in the table ends only its command.
		assertTrue(Files.notExists(work.resolve("GCInfo")), out[10]);
		assertTrue(out[11].startsWith("0 commandline\nHATALI yada desteklenmiyor!!!"), out[11]);
		assertHistoryHolds("VM.system_properties", "VM.command_line", "jstat' -gcutil", "GC.class_histogram", "jstack", "jmap", "JFR.start");
	}

	@Test
	void accessStatistics() throws Exception {
		Path given = root.resolve("given.log");
		Files.copy(AnalyzeTest.LOG, given, StandardCopyOption.REPLACE_EXISTING);
		// getps prints the log path it reads before the rows.
		String defaultLog = domain + "/servers/" + NAME + "/logs/access.log\n";
		String[] out = getps("<id> access", "<id> access dak " + given, "<id> accessOSB hour " + given, "<id> accessOSB dak", "q");
		assertEquals(defaultLog + AnalyzeTest.RESP_BY_HOUR, out[1]);
		assertEquals(given + "\n" + AnalyzeTest.RESP_BY_DAK, out[2]);
		assertEquals(given + "\n" + OSB_BY_HOUR, out[3]);
		assertEquals(defaultLog + OSB_BY_DAK, out[4]);
	}

	/**
	 * Runs getps in the working folder with stubs/ on its PATH, types the commands with <id> as the
	 * test server's id from the printed table, and returns the start followed by each command's
	 * output.
	 */
	private static String[] getps(String... commands) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(JAVA_HOME + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Duserhome=currentdir", "cytara.getps");
		builder.directory(work.toFile()).redirectErrorStream(true);
		// stubs/ comes first on the PATH, so its commands shadow any system ones with the same
		// name.
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + ":" + System.getenv("PATH"));
		Process process = builder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringWriter out = new StringWriter();
		String line;
		id = null;
		// If the output ends before the dashed line, id stays null and the next assertion fails
		// with everything read so far.
		while ((line = reader.readLine()) != null && !line.startsWith("-----")) {
			out.write(line + "\n");
			if (line.contains("\t" + NAME + "\t"))
				id = line.split("\t")[0];
		}
		assertNotNull(id, out.toString());
		// Every command is written up front, and closing the writer ends getps's standard input.
		try (Writer in = new OutputStreamWriter(process.getOutputStream())) {
			for (String command : commands)
				in.write(command.replace("<id>", id) + "\n");
		}
		reader.transferTo(out);
		assertEquals(0, process.waitFor(), out.toString());
		// Splitting on the prompt puts the start-up text at index 0 and each command's output at
		// the same index as that command's position, counting from 1.
		return out.toString().split("Enter command : ");
	}

	/**
	 * Checks only that each text appears somewhere in the history, not in which order.
	 */
	private static void assertHistoryHolds(String... commands) throws Exception {
		String history = Files.readString(work.resolve("javaps_history.log"));
		for (String command : commands)
			assertTrue(history.contains(command), command);
	}
}
