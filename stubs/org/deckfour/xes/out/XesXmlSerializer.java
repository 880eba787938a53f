/*
 * Stand-in for OpenXES (org.deckfour.xes), which no Maven registry serves: a small working
 * replacement with only the members torrotro.runsourceio.XesEncoder uses.
 */
package org.deckfour.xes.out;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeBoolean;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeTimestamp;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Writes a log as XES XML (nested attributes; lists as &lt;list&gt;&lt;values&gt;...). */
public class XesXmlSerializer {
    private XMLStreamWriter out;
    private int depth;
    private boolean empty;

    /**
     * OpenXES's serializer also writes global attribute and classifier elements; this stub writes
     * only the extensions, attributes, traces and events of the log.
     */
    public void serialize(XLog log, OutputStream stream) throws IOException {
        try {
            out = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
            out.writeStartDocument("UTF-8", "1.0");
            depth = 0;
            start("log");
            out.writeAttribute("xes.version", "1.0");
            out.writeAttribute("xes.features", "nested-attributes");
            for (XExtension ext : log.getExtensions()) {
                start("extension", true);
                out.writeAttribute("name", ext.getName());
                out.writeAttribute("prefix", ext.getPrefix());
                out.writeAttribute("uri", ext.getUri().toString());
            }
            writeAttributes(log);
            for (XTrace trace : log) {
                start("trace");
                writeAttributes(trace);
                for (XEvent event : trace) {
                    start("event");
                    writeAttributes(event);
                    end();
                }
                end();
            }
            end();
            out.writeCharacters("\n");
            out.writeEndDocument();
            out.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private void writeAttributes(XAttributable element) throws XMLStreamException {
        for (Map.Entry<String, XAttribute> entry : element.getAttributes().entrySet()) {
            writeAttribute(entry.getKey(), entry.getValue());
        }
    }

    private void writeAttribute(String key, XAttribute attribute) throws XMLStreamException {
        if (attribute instanceof XAttributeList) {
            start("list");
            out.writeAttribute("key", key);
            start("values");
            writeAttributes(attribute);
            end();
            end();
            return;
        }
        boolean leaf = attribute.getAttributes().isEmpty();
        if (attribute instanceof XAttributeContainer) {
            leaf = false;
            start("container");
            out.writeAttribute("key", key);
        } else if (attribute instanceof XAttributeLiteral literal) {
            start("string", leaf);
            out.writeAttribute("key", key);
            out.writeAttribute("value", literal.getValue());
        } else if (attribute instanceof XAttributeBoolean bool) {
            start("boolean", leaf);
            out.writeAttribute("key", key);
            out.writeAttribute("value", String.valueOf(bool.getValue()));
        } else if (attribute instanceof XAttributeDiscrete discrete) {
            start("int", leaf);
            out.writeAttribute("key", key);
            out.writeAttribute("value", String.valueOf(discrete.getValue()));
        } else if (attribute instanceof XAttributeTimestamp timestamp) {
            start("date", leaf);
            out.writeAttribute("key", key);
            out.writeAttribute("value", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(timestamp.getValue()));
        } else {
            // This stub writes only list, container, string, boolean, int and date attributes; any
            // other class, such as the float and id attributes OpenXES also writes, stops
            // serialize with an IOException.
            throw new XMLStreamException("Unknown attribute type: " + attribute.getClass().getName());
        }
        if (!leaf) {
            writeAttributes(attribute);
            end();
        }
    }

    private void start(String name) throws XMLStreamException {
        start(name, false);
    }

    private void start(String name, boolean leaf) throws XMLStreamException {
        out.writeCharacters("\n" + "\t".repeat(leaf ? depth : depth++));
        if (leaf) {
            out.writeEmptyElement(name);
        } else {
            out.writeStartElement(name);
        }
        empty = !leaf;
    }

    private void end() throws XMLStreamException {
        depth--;
        if (!empty) {
            out.writeCharacters("\n" + "\t".repeat(depth));
        }
        out.writeEndElement();
        empty = false;
    }
}
