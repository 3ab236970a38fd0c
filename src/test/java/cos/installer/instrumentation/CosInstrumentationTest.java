/*
 * Drives the instrumentation entry point end to end: each test calls run, which aims it at a local
 * mock HTTP server, captures its console output and returns the posted batch for substring checks.
 * The cases are an older id file being replaced, no arguments, an id path that cannot be written,
 * and a dropped first connection that forces a retry.
 */
package cos.installer.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

public class CosInstrumentationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public MockWebServer server = new MockWebServer();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	// Runs main as the installer does, against the server, and returns the batch it received.
	private String run(String... args) throws Exception {
		server.enqueue(new MockResponse().setBody("{\"success\":true}"));
		// Set before main runs so the upload goes to this test's server port.
		System.setProperty("segment.endpoint", "http://localhost:" + server.getPort());
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			CosInstrumentation.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		String body = "";
		// Skips requests with empty bodies, and stops at once if no request arrived.
		while (server.getRequestCount() > 0 && body.isEmpty()) {
			body = server.takeRequest().getBody().readUtf8();
		}
		return body;
	}

	private static void assertTwice(String batch, String part) {
		assertTrue(part, batch.contains(part));
		// Differing first and last positions mean the part occurs at least twice, for example once
		// in each event.
		assertNotEquals(part, batch.indexOf(part), batch.lastIndexOf(part));
	}

	@Test
	public void recordsAnInstallation() throws Exception {
		Path idFile = folder.newFile().toPath();
		// The old text is longer than 36 characters, so the length check below shows the file was
		// overwritten, not kept or appended to.
		Files.writeString(idFile, "an older id, longer than the 36 characters of a new one");
		String batch = run(idFile.toString(), "22.1.1");
		String id = Files.readString(idFile);
		assertEquals(36, id.length());
		assertTwice(batch, "\"anonymousId\":\"" + id + "\"");
		String product = "\"productTitle\":\"IBM ILOG CPLEX Optimization Studio\",\"productVersion\":\"22.1.1\"";
		assertTwice(batch, product);
		for (String part : new String[] { "\"event\":\"Created Object\"", "\"objectType\":\"InstalledSoftware\"",
				"\"milestoneName\":\"Installed the Software\"", "\"osName\":\"" + System.getProperty("os.name"),
				"\"osVersion\":\"" + System.getProperty("os.version"), "\"traits\":{" + product + "}" }) {
			assertTrue(part, batch.contains(part));
		}
		assertTrue(out.toString().startsWith("--VERBOSE:\t"));
	}

	@Test
	public void withoutArgumentsWritesNoFileAndSendsVersionUnknown() throws Exception {
		// Comparing the working directory's entry counts shows no id file was created there.
		int files = new File(".").list().length;
		assertTwice(run(), "\"productVersion\":\"Unknown\"");
		assertEquals(files, new File(".").list().length);
	}

	@Test
	public void sendsBothEventsUnderOneIdWhenTheFileCannotBeWritten() throws Exception {
		String batch = run(folder.getRoot() + "/missing/id.txt", "22.1.1");
		assertTrue(err.toString().contains("NoSuchFileException"));
		// Relies on the anonymousId key coming before the integrations key in each event.
		String id = batch.substring(batch.indexOf("\"anonymousId\":"), batch.indexOf("\"integrations\""));
		assertTwice(batch, id);
		assertTrue(batch.contains("\"type\":\"identify\""));
	}

	@Test
	public void printsAFailedUploadWithItsError() throws Exception {
		// Queued ahead of run's success response, so the first upload is cut off and the retry
		// gets the success.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		run(folder.getRoot() + "/id.txt", "22.1.1");
		String log = out.toString();
		assertTrue(log, log.matches("(?s).*\n\\+\\+DEBUG:\tCould not upload batch \\d+\\. Retrying\\.\n[\\w.]+Exception\\b.*"));
	}
}
