/*
 * Records an installation milestone with Segment analytics under a fresh random anonymous id. When
 * a first argument is given, that id is written to the named file. The second argument supplies
 * the product version, otherwise "Unknown". One client queues a track event and then an identify
 * call, both sharing the id. It then flushes, sleeps and shuts down.
 */
package cos.installer.instrumentation;

import com.segment.analytics.Analytics;
import com.segment.analytics.Log;
import com.segment.analytics.messages.IdentifyMessage;
import com.segment.analytics.messages.TrackMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CosInstrumentation {

	private static final String SEGMENT_KEY = "YOUR_SEGMENT_WRITE_KEY";

	private static final String TRACK_MESSAGE = "Created Object";
	private static final String OBJECT_TYPE_PROP = "objectType";
	private static final String OBJECT_TYPE_VALUE = "InstalledSoftware";
	private static final String PRODUCT_TITLE_PROP = "productTitle";
	private static final String PRODUCT_TITLE_VALUE = "IBM ILOG CPLEX Optimization Studio";
	private static final String PRODUCT_VERSION_PROP = "productVersion";
	private static final String MILESTONE_NAME_PROP = "milestoneName";
	private static final String MILESTONE_NAME_VALUE = "Installed the Software";
	private static final String OS_NAME_PROP = "osName";
	private static final String OS_VERSION_PROP = "osVersion";

	public static void main(String args[]) {
		String iuid = UUID.randomUUID().toString();
		if (args.length > 0) {
			String fileName = args[0];
			Path filePath = Paths.get(fileName);
			try {
				// Deleting first matters because writing with only CREATE does not truncate an
				// existing file, so a longer old file would keep trailing bytes after the id. A
				// failure here only prints a stack trace and the run continues.
				Files.deleteIfExists(filePath);
				Files.write(filePath, iuid.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String cosVersion = "Unknown";
		if (args.length > 1) {
			cosVersion = args[1];
		}

		// Routes the client's own log to stdout, prefixing plain messages with "--" and error
		// messages with "++" followed by the throwable.
		Log STDOUT = new Log() {
			@Override
			public void print(Level level, String format, Object... args) {
				System.out.println("--" + level + ":\t" + String.format(format, args));
			}

			@Override
			public void print(Level level, Throwable error, String format, Object... args) {
				System.out.println("++" + level + ":\t" + String.format(format, args));
				System.out.println(error);
			}
		};

		Analytics.Builder builder = Analytics.builder(SEGMENT_KEY).log(STDOUT);
		// The segment.endpoint system property, when set, replaces the client's default endpoint.
		String endpoint = System.getProperty("segment.endpoint");
		if (endpoint != null) {
			builder.endpoint(endpoint);
		}
		Analytics analytics = builder.build();
		Map<String, String> properties = new HashMap<>();
		properties.put(OBJECT_TYPE_PROP, OBJECT_TYPE_VALUE);
		properties.put(PRODUCT_TITLE_PROP, PRODUCT_TITLE_VALUE);
		properties.put(PRODUCT_VERSION_PROP, cosVersion);
		properties.put(MILESTONE_NAME_PROP, MILESTONE_NAME_VALUE);
		properties.put(OS_NAME_PROP, System.getProperty("os.name"));
		properties.put(OS_VERSION_PROP, System.getProperty("os.version"));

		analytics.enqueue(TrackMessage.builder(TRACK_MESSAGE)
				.properties(properties).anonymousId(iuid));

		// The same map is refilled for the identify traits, which keep only the title and version.
		properties.clear();
		properties.put(PRODUCT_TITLE_PROP, PRODUCT_TITLE_VALUE);
		properties.put(PRODUCT_VERSION_PROP, cosVersion);

		analytics.enqueue(IdentifyMessage.builder()
				.traits(properties).anonymousId(iuid));

		analytics.flush();

		// Wait a while before shutting down the client
		try {
			// Twenty seconds gives the queued messages time to be delivered. An interrupt only
			// ends the wait early, and shutdown still runs.
			Thread.sleep(20000);
		} catch (InterruptedException e) {
		}
		analytics.shutdown();
	}
}
