/*
 * Labels REST library events on edges with the HTTP method, the URL without its scheme and the
 * expected response codes, all in a monospace HTML label. Non-REST edges are left unchanged.
 * Subclasses can append extra lines through extraData; Verbose uses it to list headers and
 * parameters.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.rest.RESTLibrary;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

public class RestApiStyler implements Styler {
	

	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge dotEdge) {
		return bEventEdge -> {
			BEvent bEvent = bEventEdge.getBEvent();
			if(RESTLibrary.isRestEvent(bEvent)){
				NativeObject data = (NativeObject) bEvent.getData();
				
				String url = data.get("url").toString();
				String method = data.get("method").toString();
				// The codes come from the event data as doubles; an empty list is shown as "2XX",
				// and [200.0, 201.0] as "200,201".
				List<Double> expectedReturnCodes = (List<Double>) data.get("expectedResponseCodes");
				String expectedCodeStr = expectedReturnCodes.isEmpty()? "2XX":expectedReturnCodes.stream().mapToInt(Double::intValue).mapToObj(Integer::toString).collect(Collectors.joining(","));
				
				if(url.contains("://")) url = url.split("://")[1]; // get rid of http/s
				
				dotEdge.label("<<font color=\"#444455\" face=\"Courier New\">HTTP <b>" + StringUtils.htmlSanitize(method, true) + "</b>" +
						"<br/>" + StringUtils.htmlSanitize(url, true) + "" +
						"<br/><font point-size=\"9pt\">" + expectedCodeStr + extraData(data) + "</font></font>>");
				
			}
		};
	}

	/**
	 * Hook for extra label HTML placed after the codes in the small-font line; the base class adds
	 * nothing.
	 */
	protected String extraData(NativeObject data) {
		return ""; // override with custom label html
	}

	public static class Verbose extends RestApiStyler {
		@Override
		protected String extraData(NativeObject data) {
			final StringBuilder bld = new StringBuilder();
			// Each section appears only when its key exists and renders non-blank, and a break
			// separates headers from parameters.
			if (data.has("headers", data)) {
				NativeObject headers = (NativeObject) data.get("headers");
				String headersStr = eventDataToHtml(headers, Styler.EDGE_TEXT_MAX_WIDTH);
				if (!headersStr.isBlank()) {
					bld.append("<B>Headers</B><br/>");
					bld.append(headersStr);
				}
			}
			if (data.has("parameters", data)) {
				NativeObject parameters = (NativeObject) data.get("parameters");
				String paramStr = eventDataToHtml(parameters, Styler.EDGE_TEXT_MAX_WIDTH);
				if (!paramStr.isBlank()) {
					if (bld.length() > 0) bld.append("<br/>");
					bld.append("<B>Parameters</B><br/>");
					bld.append(paramStr);
				}
			}
			if (bld.length() > 0) {
				// A leading break puts the extra sections below the response codes rather than on
				// the same line.
				bld.insert(0, "<br/>");
			}
			return bld.toString();
		}
	}
}
