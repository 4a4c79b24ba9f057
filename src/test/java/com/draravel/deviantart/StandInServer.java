/*
 * Runs one external server process for the whole test JVM: start launches it and blocks on its
 * output until the ready line, stop ends it politely and then by force, restart chains the two,
 * and waitFor polls a condition while draining the main looper.
 */
package com.draravel.deviantart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

/**
 * Starts the art site's stand-in (stubs/server) for the tests, once per JVM, and waits for its
 * ready line. The process is kept in the system properties so that every Robolectric sandbox finds
 * the same one; it ends with the JVM.
 */
public final class StandInServer {

	/**
	 * The Process is stored as an Object in the system Properties table, not as a string.
	 */
	private static final String KEY = "standin.process";

	private StandInServer() {
	}

	public static synchronized void start() throws Exception {
		Process running = (Process) System.getProperties().get(KEY);
		// A process that has died is replaced rather than reused.
		if (running != null && running.isAlive()) {
			return;
		}

		String dir = System.getProperty("standin.dir");
		// StandIn.java runs with the JVM's own java launcher in single-file source mode, given the
		// keystore and directory from system properties.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File(dir, "StandIn.java").getPath(), System.getProperty("standin.keystore"), "changeit", dir);
		// stderr is appended to target/standin.log; stdout is kept for the ready line.
		builder.redirectError(ProcessBuilder.Redirect.appendTo(new File("target/standin.log")));
		final Process process = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// readLine blocks until the ready line or end of stream; if the process exits first, the
		// loop ends and fail reports it.
		for (String line; (line = out.readLine()) != null;) {
			if (line.equals("STAND-IN READY")) {
				System.getProperties().put(KEY, process);
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
				return;
			}
		}
		fail("The stand-in server did not start");
	}

	/**
	 * A fresh server, with the Sta.sh store as seeded.
	 */
	public static synchronized void restart() throws Exception {
		stop();
		start();
	}

	/**
	 * Ends the server: the sites stop answering until the next start.
	 */
	public static synchronized void stop() throws Exception {
		// Removing the key first means a following start always launches a new process.
		Process running = (Process) System.getProperties().remove(KEY);
		if (running != null) {
			// Closing stdin comes first; a process still alive after 5 seconds is killed and
			// awaited.
			running.getOutputStream().close();
			if (!running.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				running.destroyForcibly().waitFor();
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks finish on their own
	 * threads.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 15 seconds with 20 ms pauses allows roughly 750 rounds; the condition runs after each
		// idle, so posted results are applied first, and its exceptions propagate.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting");
	}
}
