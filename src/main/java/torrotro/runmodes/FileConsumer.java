/*
 * Writes scenarios taken from a blocking queue into a JSON array file, one trace at a time as a
 * producer supplies them. run blocks on the queue until POISON_TRACE arrives. The loop compares by
 * reference, so the producer must enqueue that exact instance. I/O errors and interrupts log the
 * destination and halt.
 */
package torrotro.runmodes;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;

public class FileConsumer implements Runnable {

	private final BlockingQueue<Scenario> queue;
	private final Path destination;
	private final TorrotroBProgram bprog;
	/**
	 * Poison pill to break out when the FileConsumer has no more traces to
	 * consume.
	 */
	public static final Scenario POISON_TRACE = new Scenario(new ArrayList<>());

	public FileConsumer(BlockingQueue<Scenario> queue, TorrotroBProgram bprog, Path destination) {
		this.queue = queue;
		this.destination = destination;
		this.bprog = bprog;
	}

	@Override
	public void run() {
		try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(destination))) {
			// Blocks until the first item arrives, before the array is opened.
			Scenario trace = queue.take();

			JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
			// If the sentinel comes first, an empty JSON array is written.
			writer.beginArray();
			while (trace != POISON_TRACE) {
				jsonTraceCodec.encodeTrace(writer, trace);
				trace = queue.take();
			}
			writer.endArray();

		} catch (IOException | InterruptedException e) {
			Main.log.error("Error occur while trying to write the sample to path file: "
							+ destination.toAbsolutePath().normalize())
					.logError(e);
			Main.halt(ExitCode.ExecutionError);
		}
	}

}
