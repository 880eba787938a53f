/*
 * Writes a program state space to a stream as one JSON document: header fields first, then a
 * "nodes" array, then an "edges" array. Each helper opens and closes its own JSON array and loops
 * with a stream lambda. Because a lambda cannot throw the checked IOException, a failure on one
 * node, b-thread statement, edge or event is logged through Main.log and the loop goes on to the
 * next item. Node ids are built the same way everywhere, so an edge's source and target match the
 * ids in the nodes array.
 */
package torrotro.reports;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;

import java.io.BufferedWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;

public class JsonStateSpaceWriter implements BProgramStateSpaceWriter{

    /**
     * Written as the top-level "version" field of every document this writer produces.
     */
    public final static String JSON_VERSION ="0.5.0";
    
    @Override
    public void write(BProgramStateSpace space, BufferedWriter out) throws IOException {
        // Try-with-resources closes the Gson JsonWriter on exit, and closing it also closes the
        // BufferedWriter passed in, so the caller cannot write to out after this returns.
        try(JsonWriter jsonWriter = new JsonWriter(out)) {
            jsonWriter.beginObject();

            jsonWriter.name("version").value(JSON_VERSION);
            // Ids are "n" followed by space.idOf(...). If idOf returns 7, the id is "n7". Node
            // ids, edge sources and edge targets all use this form, so they refer to each other.
            jsonWriter.name("start").value("n"+space.idOf(space.getStartNode()));
            // Uses LocalDateTime.now(), so the timestamp is in the machine's local time and
            // carries no zone offset.
            jsonWriter.name("runDate").value(DateTimeFormatter.ISO_DATE_TIME.format(LocalDateTime.now()));
            // Always written as the constant -1 here; nothing in this writer counts paths.
            jsonWriter.name("pathCount").value(-1L);

            // The field name must come before the helper call, because the helper writes only the
            // array value that belongs to that name.
            jsonWriter.name("nodes");
            addNodes(space, jsonWriter);

            jsonWriter.name("edges");
            addEdges(space, jsonWriter);

            jsonWriter.endObject();
        }
    }

    private void addNodes(BProgramStateSpace space, JsonWriter writer) throws IOException {
        writer.beginArray();
        space.getNodes().stream()
                .forEach(spaceNode -> {
                    // Assumes every node in the space is a BpssNode. Any other node type throws
                    // ClassCastException, which the IOException handler below does not catch, so
                    // the whole write stops.
                    BpssNode node = (BpssNode) spaceNode;
                    BProgramSyncSnapshot bpss = node.getBpss();
                    // The checked IOException cannot leave the lambda, so it is logged here and
                    // the next node is still written.
                    try{
                        writer.beginObject();
                        writer.name("id").value("n"+space.idOf(node));
                        writer.name("hot").value(bpss.isHot());
                        writer.name("valid").value(bpss.isStateValid());
                        writer.name("statements");
                        // Nests the node's b-thread sync statements as an array under
                        // "statements".
                        addStatements(writer, bpss);
                        writer.endObject();
                    }catch (IOException e){
                        Main.log.error(String.format("Failed to write node: %s to json", bpss)).logError(e);
                    }
                });
        writer.endArray();
    }

    /**
     * Writes one object per b-thread snapshot: its name, whether its statement is hot, and the
     * statement's requested events, waitFor, block and interrupt parts.
     */
    private void addStatements(JsonWriter writer, BProgramSyncSnapshot bpss) throws IOException{
        writer.beginArray();
        bpss.getBThreadSnapshots().stream()
                .forEach(btss -> {
            SyncStatement syst = btss.getSyncStatement();
            try{
                writer.beginObject();
                writer.name("name").value(btss.getName());
                writer.name("isHot").value(syst.isHot());
                writer.name("requests");
                writer.beginArray();
                // Requested events are written in the order the statement returns them. The
                // waitFor, block and interrupt parts below are each written as one value by the
                // same codec.
                syst.getRequest().stream()
                        .forEach(e -> JsonTraceCodecUtils.writeBPObject(writer, e));
                writer.endArray();
                writer.name("waitFor");
                JsonTraceCodecUtils.writeBPObject(writer, syst.getWaitFor());
                writer.name("block");
                JsonTraceCodecUtils.writeBPObject(writer, syst.getBlock());
                writer.name("interrupt");
                JsonTraceCodecUtils.writeBPObject(writer, syst.getInterrupt());
                writer.endObject();
            }catch (IOException e){
               Main.log.error(String.format("Failed to write statements: %s to json", btss)).logError(e);
            }

        });
        writer.endArray();
    }

    /**
     * Visits the outgoing edges of each node, so every edge is written once, from its source
     * node's side.
     */
    private void addEdges(BProgramStateSpace space, JsonWriter writer) throws IOException {
        writer.beginArray();
        space.getNodes().stream()
                .forEach(from -> {
                    String fromId = "n"+space.idOf(from);
                    Set<StateSpaceEdge> outEdges = space.getOutgoingEdges(from);
                    outEdges.forEach(edge -> {
                        StateSpaceNode to = edge.getDest();
                        String toId = "n"+space.idOf(to);
                        // This set holds at most one event: the edge's own event when the edge is
                        // a BEventEdge, and no event otherwise.
                        Set<BEvent> evts = new HashSet<>();
                        if(edge instanceof BEventEdge) {
                            evts.add(((BEventEdge) edge).getBEvent());
                        }
                        try{
                            writer.beginObject();
                            writer.name("source").value(fromId);
                            writer.name("target").value(toId);
                            writer.name("events");
                            // Edges that are not event edges still get an "events" key, holding an
                            // empty array, so every edge object has the same keys.
                            if(edge instanceof  BEventEdge) {

                                addEvents(writer, evts);
                            } else {
                                writer.beginArray().endArray();
                            }
                            writer.endObject();
                        }catch (IOException e){
                            Main.log.error(String.format("Failed to write edge: (%s, %s) to json", fromId, toId)).logError(e);
                        }

                    });
                });
        writer.endArray();
    }

    /**
     * Writes each event as an object with "name", plus a "data" key only when the event carries
     * data.
     */
    private void addEvents(JsonWriter writer, Set<BEvent> bEvents) throws IOException {
        writer.beginArray();
        bEvents.stream()
                .forEach(bEvent -> {
                    try{
                      writer.beginObject();
                      writer.name("name").value(bEvent.getName());
                      Object bEventData = bEvent.getData();
                      // Events whose data is null get no "data" key at all, rather than a JSON
                      // null.
                      if(bEventData!=null) {
                          writer.name("data");
                          // Scriptable (JavaScript) data is first turned into JSON text through
                          // JavaScript and stored as a JSON string value. Any other data is
                          // written directly by writeBPObject.
                          if (bEventData instanceof Scriptable) {
                              writer.value(JsonTraceCodecUtils.getJsonUsingJavascript(bEventData));
                          } else {
                              JsonTraceCodecUtils.writeBPObject(writer, bEventData);
                          }
                      }
                      writer.endObject();
                    }catch (IOException e){
                        Main.log.error(String.format("Failed to write Bevent: %s", bEvent)).logError(e);
                    }
                });
        writer.endArray();
    }
}
