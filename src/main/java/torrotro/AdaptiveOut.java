/*
 * Prints the tool's console messages and filters them by level. Every public logging method
 * funnels into print, which drops messages below the current level, prefixes the most recently
 * pushed stage, splits the text into lines and lets the subclass decorate each line. Errors go to
 * stderr and all other levels to stdout. The stage stack and print share this object's lock.
 * asStream adapts the same pipeline for code that writes to a PrintStream.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import torrotro.configs.Config;
import torrotro.configs.RunOptions;

/**
 * The tool's console output: messages by level, prefixed by the current stage.
 * Messages below the current level are not shown.
 */
public abstract class AdaptiveOut {

	/**
	 * print compares ordinals, so the declaration order is the severity order; a new level must be
	 * inserted at its place by severity.
	 */
	public enum Level {Fine, Info, Warn, Error}

	public static String BoldOn = "\u001B[1m";
	public static String BoldOff = "\u001B[0m";

	/**
	 * A stack whose top, the most recent push, is the only stage shown in the prefix.
	 */
	private final Deque<String> stages = new ArrayDeque<>();
	/**
	 * Starts at Info, so Fine messages stay hidden until setLevel(Level.Fine).
	 */
	private Level level = Level.Info;

	public static AdaptiveOut get() {
		return new PlainOut();
	}

	public static AdaptiveOut get(RunOptions options) {
		// Colour is on unless the NO_COLOR option is true.
		return options.get(Config.Keys.NO_COLOR, boolean.class) ? new PlainOut() : new ColorOut();
	}

	public static String getStackTrace(Level level, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return "[" + level + "] " + sw;
	}

	/** How a line looks on the console. */
	protected abstract String decorate(Level lvl, String line);

	protected synchronized void print(Level lvl, String message) {
		if (lvl.ordinal() < level.ordinal()) return;
		// With stages "load" then "run" pushed, a line prints as "[run] text"; with no stage there
		// is no prefix.
		String prefix = stages.isEmpty() ? "" : "[" + stages.peek() + "] ";
		PrintStream out = (lvl == Level.Error) ? System.err : System.out;
		// The limit -1 keeps trailing empty strings, so "a\n" prints "a" and then an empty
		// prefixed line. A null message prints "null". Each line is decorated on its own, so
		// colour codes open and close on every line.
		for (String line : String.valueOf(message).split("\n", -1)) {
			out.println(decorate(lvl, prefix + line));
		}
		out.flush();
	}

	public AdaptiveOut fine(String message) {
		print(Level.Fine, message);
		return this;
	}

	public AdaptiveOut info(String message) {
		print(Level.Info, message);
		return this;
	}

	public AdaptiveOut warn(String message) {
		print(Level.Warn, message);
		return this;
	}

	public AdaptiveOut error(String message) {
		print(Level.Error, message);
		return this;
	}

	public void fine(Throwable t) {
		log(Level.Fine, t);
	}

	public void log(Level lvl, Throwable t) {
		print(lvl, getStackTrace(lvl, t));
	}

	/** Logs an error: its full stack trace when verbose, its message otherwise. */
	public void logError(Throwable t) {
		// Only the Fine level counts as verbose. Otherwise toString gives the exception class and
		// message without the trace.
		if (level == Level.Fine) {
			log(Level.Error, t);
		} else {
			print(Level.Error, t.toString());
		}
	}

	public void boldLog(Level lvl, String message) {
		print(lvl, BoldOn + message + BoldOff);
	}

	public void mark(String text) {
		print(Level.Info, BoldOn + "==== " + text + " ====" + BoldOff);
	}

	public void placeholder(String text) {
		print(Level.Warn, BoldOn + "[PLACEHOLDER] " + text + BoldOff);
	}

	public String event(BEvent e) {
		return e.getData() == null ? e.getName() : e.getName() + " " + ScriptableUtils.stringify(e.getData());
	}

	public void printLogo() {
		print(Level.Info, BoldOn + "~~~ " + Main.APP_NAME + " ~~~" + BoldOff);
	}

	public synchronized void pushStage(String stage) {
		stages.push(stage);
	}

	public synchronized void popStage() {
		// poll on an empty stack returns null rather than throwing, so an extra pop is ignored.
		stages.poll();
	}

	public synchronized void swapStage(String stage) {
		// Replaces the top stage. On an empty stack it simply pushes.
		stages.poll();
		stages.push(stage);
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * A stream whose lines go to this output at the given level.
	 */
	public PrintStream asStream(Level lvl) {
		// Bytes are buffered until a newline and then decoded as UTF-8 for the whole line, so
		// multi-byte characters split across write calls still decode. Carriage returns are
		// dropped, so "\r\n" endings work. Empty lines are never printed, because close skips an
		// empty buffer.
		return new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				if (b == '\n') {
					close();
				} else if (b != '\r') {
					line.write(b);
				}
			}

			/** Prints what is pending; the stream stays usable. */
			@Override
			public synchronized void close() {
				if (line.size() > 0) {
					print(lvl, line.toString(StandardCharsets.UTF_8));
					line.reset();
				}
			}
		}, true, StandardCharsets.UTF_8);
	}

	/** Output with no colours. */
	public static class PlainOut extends AdaptiveOut {
		@Override
		protected String decorate(Level lvl, String line) {
			// Strips the bold markers that mark, placeholder, printLogo and boldLog add.
			return line.replace(BoldOn, "").replace(BoldOff, "");
		}
	}

	/** Output coloured by level. */
	public static class ColorOut extends AdaptiveOut {
		@Override
		protected String decorate(Level lvl, String line) {
			return switch (lvl) {
				case Fine -> "\u001B[90m" + line + "\u001B[0m";
				case Warn -> "\u001B[33m" + line + "\u001B[0m";
				case Error -> "\u001B[31m" + line + "\u001B[0m";
				// Info lines are left undecorated, while the other levels get ANSI colour codes.
				default -> line;
			};
		}
	}
}
