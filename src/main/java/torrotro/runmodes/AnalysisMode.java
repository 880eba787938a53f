/*
 * Explores a BProgram's state space with a depth-first verifier and writes the resulting graph
 * once for each requested output format. go runs the verifier with a StateSpaceMappingInspection,
 * stores the mapped graph in the space field, then loops over the formats. For json it writes
 * straight through JsonStateSpaceWriter, while gv and pdf build a styler list and a
 * GraphvizStateSpaceWriter. For pdf, createPdfFile pipes the Graphviz text through the dot
 * executable and falls back to plain Graphviz text when that fails. An optional highlight file of
 * traces is replayed over the graph by highlightPath, and the edges it collects feed a
 * HighlightStyler.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.VerificationResult;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.analysis.StateSpaceMappingInspection;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.GraphvizStateSpaceWriter;
import torrotro.reports.JsonStateSpaceWriter;
import torrotro.runsourceio.JsonTraceCodec;
import torrotro.scenarios.Scenario;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.stylers.BaseStyler;
import torrotro.spacegraph.stylers.BpBaseStyler;
import torrotro.spacegraph.stylers.BpmnStyler;
import torrotro.spacegraph.stylers.CombiStyler;
import torrotro.spacegraph.stylers.ControlStyler;
import torrotro.spacegraph.stylers.EventCategoryStyler;
import torrotro.spacegraph.stylers.FullStyledEdgeLabeler;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.RawEdgeLabeler;
import torrotro.spacegraph.stylers.RestApiStyler;
import torrotro.spacegraph.stylers.RtvStyler;
import torrotro.spacegraph.stylers.SeleniumStyler;
import torrotro.spacegraph.stylers.StateMachinesStyler;
import torrotro.spacegraph.stylers.StorylinesStyler;
import torrotro.spacegraph.stylers.StyledEdgeLabeler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.EnvironmentUtils;
import torrotro.util.StreamConnector;
import torrotro.watermark.Overlayer;

public class AnalysisMode implements RunMode {

	/**
	 * File name stem for the default output, joined with the format as extension, e.g.
	 * testSpace.pdf in the run source folder.
	 */
	public static final String DEFAULT_OUTPUT_NAME = "testSpace";
	private final BProgram bprog;
	/**
	 * Set by go after verification; getStylers, highlightPath and createPdfFile all read it, so
	 * they may only run after that point.
	 */
	private BProgramStateSpace space;
	/**
	 * Edges collected from every highlighted trace; being a set, edges shared by several traces,
	 * or replayed again for a later output format, are kept once.
	 */
	private final HashSet<StateSpaceEdge> highlightedEdges = new HashSet<>();

	public AnalysisMode(BProgram bprog) {
		this.bprog = bprog;
	}

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("ANALYZE");
		Optional<String> highlight = options.getOptional(Config.Keys.HIGHLIGHT_FILE, String.class);
		Path highlightFile = options.getHighlightFileName();
		// The depth bound becomes the verifier's maximum trace length, so states further than this
		// many events from the start are not explored.
		Integer maxDepth = options.get(Config.Keys.ANALYZE_MAX_DEPTH, Integer.class);
		if (maxDepth != RunOptions.DEFAULT_MAX_DEPTH) {
			Main.log.info("Max DFS depth: " + maxDepth);
		} else {
			Main.log.info("Max DFS depth: " + maxDepth + " (default value)");
		}
		DfsBProgramVerifier verifier = new DfsBProgramVerifier();
		verifier.setMaxTraceLength(maxDepth);
		StateSpaceMappingInspection inspection = new StateSpaceMappingInspection();
		verifier.addInspection(inspection);
		verifier.setProgressListener(new Main.DfsProgressPrinter());
		try {
			VerificationResult result = verifier.verify(bprog);
			// The inspection fills in the graph while the verifier walks, so the space is read
			// only once verify has returned.
			space = inspection.getSpace();
			Main.log.info(String.format("Found %,d states, connected by %,d edges.",
					result.getScannedStatesCount(), result.getScannedEdgesCount()));
			for (String outputFormat : options.getOutputFormats(Config.Keys.ANALYZE_FORMAT)) {
				Main.log.fine("outputFormat:" + outputFormat);
				// Formats are trimmed and lower-cased, so " PDF" selects the pdf case and names
				// the default file testSpace.pdf.
				outputFormat = outputFormat.trim().toLowerCase();
				Path defaultOutputPath = options.getLocation(RunOptions.ProjectLocation.RunSource)
						.resolve(DEFAULT_OUTPUT_NAME + "." + outputFormat);
				Path outFile = options.getDestinationFilePath(defaultOutputPath);
				GvGraph.RankDir layout = GvGraph.RankDir.getRank(options.get(Config.Keys.LAYOUT, String.class));
				RunMode.handleOutputDirectory(defaultOutputPath, outFile);
				Main.log.fine("Writing to " + outFile.toAbsolutePath().normalize());
				// json output needs neither stylers nor a Graphviz writer, so both stay null for
				// it; getStylers runs again for each non-json format.
				List<Styler> stylers = !"json".equals(outputFormat) ?
						getStylers(highlight, highlightFile, options.getOptional(Config.Keys.STYLE, String.class), layout) : null;
				GraphvizStateSpaceWriter writer = !"json".equals(outputFormat) ?
						new GraphvizStateSpaceWriter(bprog.getName(), stylers) : null;
				// A format other than json, pdf or gv matches no case, so nothing is written for
				// it, though the output line below is still logged.
				switch (outputFormat) {
					case "json":
						try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
							new JsonStateSpaceWriter().write(space, out);
						} catch (IOException ex) {
							throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
						}
						break;
					case "pdf":
						// The PDF is opened in a viewer only outside batch mode.
						Boolean openPdf = !options.get(Config.Keys.BATCH_MODE, boolean.class);
						if (createPdfFile(writer, outFile, openPdf)) {
							break;
						}
						Main.log.warn("Falling back to .gv format (Graphviz code for manual conversion).");
						// falls through to write the Graphviz code instead
					case "gv":
						// Reached for gv and for a failed pdf; in the second case the Graphviz
						// text goes to the same outFile path chosen for the PDF.
						try (BufferedWriter out = Files.newBufferedWriter(outFile, StandardCharsets.UTF_8)) {
							writer.write(space, out);
						} catch (IOException ex) {
							throw new TorrotroException("IO Error while writing JSON: " + ex.getMessage());
						}
						break;
				}
				Main.log.info("output " + outFile.toAbsolutePath().normalize());
			}
		} catch (Exception e) {
			// Any failure in verification or writing, including a TorrotroException raised above,
			// is rewrapped here with the cause kept.
			throw new TorrotroException("Error during analysis because: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the styler chain: style raw gives only a base styler and raw edge labels, full gives
	 * the verbose styled list, and any other value or none gives the plain styled list. When a
	 * highlight is configured, the traces decoded from highlightFile are replayed onto space, and
	 * a HighlightStyler over the collected edges is appended last, labelled with the file's name.
	 */
	private List<Styler> getStylers(Optional<String> highlight, Path highlightFile, Optional<String> confStyle, GvGraph.RankDir layout)
			throws TorrotroException {
		String styleName = confStyle.orElse("styled");
		List<Styler> stylers;
		switch (styleName) {
			case "raw":
				stylers = new ArrayList<>();
				stylers.add(new BaseStyler(space, layout));
				stylers.add(new RawEdgeLabeler());
				break;
			default:
				stylers = buildStyledList(space, styleName.equals("full"), layout);
		}
		if (highlight.isPresent()) {
			JsonTraceCodec jsonTraceCodec = JsonTraceCodec.getJsonTraceCodec(bprog.getGlobalScope());
			jsonTraceCodec.decode(highlightFile).forEach(this::highlightPath);
			stylers.add(new HighlightStyler(space, highlightedEdges, highlightFile.getFileName().toString()));
		}
		return stylers;
	}

	/**
	 * Walks one trace from the start node, taking for each event the first outgoing edge whose
	 * event equals it and marking that edge; every outgoing edge is cast to BEventEdge. The walk
	 * stops at the first event with no matching edge and keeps the edges marked so far: for trace
	 * a, b, c where the state after a has no b edge, only the a edge is marked.
	 */
	private void highlightPath(Scenario trace) {
		StateSpaceNode state = space.getStartNode();
		for (BEvent event : trace.getEvents()) {
			Optional<StateSpaceEdge> edge = space.getOutgoingEdges(state).stream()
					.filter(e -> event.equals(((BEventEdge) e).getBEvent())).findFirst();
			if (edge.isEmpty()) {
				break;
			}
			state = edge.get().getDest();
			highlightedEdges.add(edge.get());
		}
	}

	/**
	 * Renders the graph to a PDF by running dot -Tpdf, returning false when dot is not found or
	 * exits non-zero so the caller can fall back to Graphviz text. The graph is written to dot's
	 * standard input, dot's output is copied into pdfPath, and its error stream goes to
	 * System.err.
	 */
	private boolean createPdfFile(GraphvizStateSpaceWriter writer, Path pdfPath, boolean openPdf) throws Exception {
		Optional<Path> dotBinaryOpt = EnvironmentUtils.getGraphvizPath();
		if (dotBinaryOpt.isEmpty()) {
			Main.log.warn("Cannot find Graphviz/dot command in the PATH.");
			return false;
		}
		ProcessBuilder processBuilder = new ProcessBuilder(dotBinaryOpt.get().toString(), "-Tpdf");
		Process dot = processBuilder.start();
		try (BufferedWriter vizOut = new BufferedWriter(new OutputStreamWriter(dot.getOutputStream(), StandardCharsets.UTF_8));
			 OutputStream fileOut = Files.newOutputStream(pdfPath)) {
			writer.write(space, vizOut);
			// Closing standard input here ends dot's input; without it dot would keep waiting for
			// more text and waitFor would not return.
			vizOut.close();
			StreamConnector dot2file = new StreamConnector(dot.getInputStream(), fileOut);
			StreamConnector dot2err = new StreamConnector(dot.getErrorStream(), System.err);
			dot2file.start();
			dot2err.start();
			// Both copiers are awaited after the exit so the PDF file is completely written before
			// it is overlaid and opened.
			int exitCode = dot.waitFor();
			dot2file.await();
			dot2err.await();
			if (exitCode == 0) {
				// Input and output are the same path, so the PDF is rewritten in place.
				new Overlayer(pdfPath, pdfPath).overlay();
				if (openPdf) {
					// With no configured viewer, null is passed on to openFile.
					String viewerPath = Main.options.getOptional(Config.Keys.VIEWER_PDF, String.class).orElse(null);
					EnvironmentUtils.openFile(pdfPath, viewerPath);
				}
				return true;
			}
			Main.log.error("Graphviz error " + exitCode + ". See above remarks for info.");
			return false;
		}
	}

	/**
	 * Shared list for the styled and full styles; isVerbose picks the verbose edge labeler and the
	 * verbose REST API and event category stylers. The base styler, which takes the layout, comes
	 * first, and GraphvizStateSpaceWriter receives the stylers in this order.
	 */
	private List<Styler> buildStyledList(BProgramStateSpace stateSpace, boolean isVerbose, GvGraph.RankDir layout) {
		List<Styler> list = new ArrayList<>();
		list.add(new BaseStyler(stateSpace, layout));
		list.add(isVerbose ? new FullStyledEdgeLabeler() : new StyledEdgeLabeler());
		list.add(new BpBaseStyler());
		list.add(new SeleniumStyler());
		list.add(new StorylinesStyler(stateSpace));
		list.add(new ControlStyler(stateSpace));
		list.add(new CombiStyler(stateSpace, layout));
		list.add(new BpmnStyler(stateSpace));
		list.add(new StateMachinesStyler());
		list.add(new RtvStyler(stateSpace));
		list.add(isVerbose ? new RestApiStyler.Verbose() : new RestApiStyler());
		list.add(isVerbose ? new EventCategoryStyler.Verbose() : new EventCategoryStyler());
		return list;
	}
}
