package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.internal.Pair;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.client.utils.URIBuilder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.PvgJsProxy;
import torrotro.libraries.runtimevalues.RuntimeValuesJsProxy;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.LoggerArtifact;
import torrotro.util.StringUtils;

public class RESTActuator implements Actuator {
    /**
     * Stays null unless the REST_API_VALIDATION option is false.
     */
    private X509ExtendedTrustManager trustManager;


    public RESTActuator(RunOptions options){
        // Unboxed directly, so a missing option value throws here.
        Boolean validateSSL = options.get(Config.Keys.REST_API_VALIDATION, boolean.class);
        if (!validateSSL){
            // SSL validation is turned off: accept every certificate.
            trustManager =  new X509ExtendedTrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {

                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {

                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {

                }
            };
        }
    }

    @Override
    public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) throws StopActuationException {
        // Events from other libraries get an empty result, which means they were not handled here.
        if (RESTLibrary.isRestEvent(event)) {
            try {
                return Optional.of(execute(bp, event));
            } catch (StopActuationException e) {
                // Caught ahead of the broader catch so a stop request reaches the caller instead
                // of being turned into an error summary.
                throw e;
            } catch (ClassCastException | TorrotroException e) {
                return Optional.of(ActuationSummary.error(e));
            }
        }
        return Optional.empty();
    }

	@Override
	public void clean() {
	}

	/**
	 * Normalises a JS map into name-to-values lists. Null values are skipped, and single scalars
	 * become one-element lists.
	 */
	protected Map<String, List<String>> arrangeHttpFields(Object data, String fieldName) throws TorrotroException {
        Map<String, List<String>> returnMap =  new HashMap<>();
        try {
            Map<String, Object> dataMap = (Map) data;
            for (Map.Entry<String, Object> e: dataMap.entrySet()) {
                Object value = e.getValue();
                String key = e.getKey();
                if (value != null) {
                    if (value instanceof String) returnMap.put(key, List.of((String) value));
                    else if ((value instanceof List)) {
                        // List elements are not converted here; they are passed through as they
                        // are.
                        returnMap.put(key, (List) value);
                    } else if (value instanceof Number){
                        returnMap.put(key,List.of(value.toString()));
                    } else if (value instanceof Boolean) {
                        returnMap.put(key, List.of(value.toString()));
                    } else if (value instanceof Character) {
                        returnMap.put(key,List.of(value.toString()));
                    } else {
                        // Any other value type, such as a nested object, rejects the whole field.
                        throw new TorrotroException("Error converting HTTP request field " + fieldName +
                                " value into String. Value: "
                                + value.toString());
                    }
                }
            }
            return returnMap;
        } catch (ClassCastException e) {
            throw new TorrotroException("Error casting field " + fieldName +
                    ", it should be Map<String, String/List<String>> type.", e);
        }
    }

    public ActuationSummary execute(BProgram bp, BEvent event) throws TorrotroException {
        var data = (NativeObject) event.getData();
        var expectedResponseCodes = (List<Double>) data.get("expectedResponseCodes");
        NativeFunction callback = data.get("callback") != null
                ? (NativeFunction)data.get("callback") : null;

        var actuationSummary = ActuationSummary.success();
        // The Rhino context is needed for callback.call and is closed when the block exits.
        try (var context = BPjs.enterRhinoContext()) {
            // Build HTTP request
            var requestKit = buildHttpRequest(event);
            HttpRequest httpRequest = requestKit.getLeft();
            String body = requestKit.getRight();
            if (Main.log.getLevel() == AdaptiveOut.Level.Fine) {
                Main.log.fine("URL: " + httpRequest.uri().toString());
                Main.log.fine("Method: " + httpRequest.method());
                Main.log.fine("Headers: " + StringUtils.mapToString(httpRequest.headers().map()));
                if (body != null) Main.log.fine("Body:\n" + body);
            }
            // Recorded before sending, so the request appears in the summary even when the send
            // fails.
            actuationSummary.add(getHttpRequestArtifact(httpRequest, body));
            // Creation of a client with custom SSL context, for ignoring validation if configured
            HttpClient.Builder builder = HttpClient.newBuilder();
            // A null trust manager means validation is on, and the client keeps the default SSL
            // context.
            if (trustManager != null) {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                builder.sslContext(sslContext);
            }
            HttpClient client = builder.build();
            // Send the request
            HttpResponse<String> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Build the response object
            actuationSummary.add(getHttpResponseArtifact(httpResponse));
            actuationSummary.add(getResponseBodyArtifact(httpResponse));

            String responseBody = httpResponse.body();
            int returnCode = httpResponse.statusCode();
            Main.log.fine("Response status code: " + returnCode);
            Main.log.fine("Response body:\n" + responseBody);
            // Check if response code is as expected
            if (expectedResponseCodes.isEmpty()) {
                if (returnCode > 299 || returnCode < 200) {
                    actuationSummary.setResult(ExecutionResult.fail(
                            String.format("HTTP response status code was %d, which is outside of the successful 200-299 range.\n" +
                                    "If this is a valid response, please add this code to the expectedResponseCodes array in the method parameters.", returnCode)
                    ));
                    // An unexpected status code returns early, so the callback never runs on that
                    // response.
                    return actuationSummary;
                }
            } else if (!expectedResponseCodes.contains((double) returnCode)) {
                actuationSummary.setResult(ExecutionResult.fail(
                        String.format("A REST call returned the unexpected response code.\nactual %d, expected: %s", returnCode, StringUtils.listToString(expectedResponseCodes))
                ));
                return actuationSummary;
            }
            // Validate the response body, if needed.
            if (responseBody != null && callback != null) {
                Scriptable scope = Actuator.getNewScope(bp);
                scope.put("pvg", scope, new PvgJsProxy());
                // Puts the fresh scope between the callback and its original scope, so names like
                // pvg resolve there first and everything else still falls back to the callback's
                // own scope.
                Scriptable callbackScope = callback.getParentScope();
                scope.setParentScope(callbackScope);
                callback.setParentScope(scope);
                Map<String, Object> responseMap = getStringObjectMap(httpResponse, responseBody, returnCode);
                Object retVal;
                try {
                    retVal = callback.call(context, callback, callback,
                            new Object[]{responseMap, RuntimeValuesJsProxy.INSTANCE});
                } finally {
                    // Restores the original parent scope even if the callback throws, so the next
                    // call does not inherit this call's scope.
                    callback.setParentScope(callbackScope);
                }
                // Only an explicit false fails the check; true, undefined or any other value
                // leaves the result as success.
                if (retVal instanceof Boolean && !(Boolean) retVal) {
                    actuationSummary.setResult(ExecutionResult.fail("test function validation failed"));
                }
            }
        } catch (ConnectException ce) {
            // Must stay before the IOException catch, since ConnectException is a subclass and
            // would otherwise never be reached.
            actuationSummary.setResult(ExecutionResult.error(ce, "Cannot connect to " + data.get("url").toString()));
        } catch (InterruptedException | IOException | URISyntaxException e) {
            actuationSummary.setResult(ExecutionResult.error(e));
        } catch (RhinoException re) {
            Actuator.handlePvgStopActuation(re);
            String message = "Error executing REST validateResponseFunction: " + re.getMessage();
            actuationSummary.setResult(ExecutionResult.error(re, message));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            String message = "Error while ignoring SSL validation, because: " + e.getMessage();
            actuationSummary.setResult(ExecutionResult.error(e, message));
        }
        return actuationSummary;
    }
    
    /**
     * Builds the object handed to the callback as its first argument, with body, code, headers and
     * version.
     */
    private static Map<String, Object> getStringObjectMap(HttpResponse<String> httpResponse, String response, int returnCode) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("body", response);
        responseMap.put("code", returnCode);
        responseMap.put("headers", httpResponse.headers().map());
        responseMap.put("version", getStringVersion(httpResponse.version()));
        return responseMap;
    }

    protected Pair<HttpRequest, String> buildHttpRequest(BEvent event) throws URISyntaxException, TorrotroException {
        var data = (NativeObject) event.getData();
        String url = data.get("url").toString();
        String method = data.get("method").toString();
        Map<String, List<String>> headers = arrangeHttpFields(data.get("headers"), "headers");
        Map<String, List<String>> parameters = arrangeHttpFields(data.get("parameters"), "parameters");
        // Without a body key the request is sent with no body, and no body line is logged.
        String body = data.has("body", data) ? data.get("body").toString() : null;
        // Build basic HTTP request (with uri and method)
        URIBuilder uriBuilder = new URIBuilder(url);
        // Each value becomes its own query pair. For example, {id: [1, 2]} gives ?id=1&id=2.
        parameters.forEach((parameter, parameterValues) ->
                parameterValues.forEach(value -> uriBuilder.addParameter(parameter, value))
        );
        HttpRequest.Builder builder = HttpRequest.newBuilder().uri(uriBuilder.build());
        if (body != null) {
            builder.method(method, HttpRequest.BodyPublishers.ofString(body));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // Add headers with its values
        headers.forEach((header, parameterValues) ->
                parameterValues.forEach(value -> builder.header(header, value))
        );
        // Always request HTTP/1.1
        builder.version(HttpClient.Version.HTTP_1_1);
        return Pair.of(builder.build(), body);
    }

    private LoggerArtifact getHttpRequestArtifact(HttpRequest httpRequest, String body)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        // Requests built here always set HTTP/1.1, so the fallback only applies to requests built
        // elsewhere.
        sb.append(httpRequest.method()).append(" ").append(httpRequest.uri().toString()).append(" ").append(getStringVersion(httpRequest.version().orElse(HttpClient.Version.HTTP_1_1))).append("\n");
        httpRequest.headers().map().forEach((name, list) -> {
            sb.append(name).append(": ");
            list.forEach(header -> sb.append(header).append(", "));
            // Drops the comma of the last ", " separator and keeps the space. For example,
            // "Accept: a, b, " becomes "Accept: a, b ".
            sb.deleteCharAt(sb.length() - 2);
            sb.append("\n");
        });
        sb.append("\n").append((body != null) ? body : "");
        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
        return new LoggerArtifact("Request", content,"application/http");
    }


    private LoggerArtifact getHttpResponseArtifact(HttpResponse<String> httpResponse)
            throws IOException {
        StringBuilder httpResponseString = new StringBuilder();
        String firstLine = getStringVersion(httpResponse.version()) + " " + httpResponse.statusCode();
        httpResponseString.append(firstLine);
        httpResponseString.append("\n");
        // Entries with a null header name are removed before they are written.
        Map<String, List<String>> headerFields = httpResponse.headers().map().entrySet().stream().filter(x -> x.getKey() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        headerFields.forEach((name, list) -> {
            httpResponseString.append(name).append(": ");
            list.forEach(header -> httpResponseString.append(header).append(", "));
            // Same trimming as the request artifact: the last comma goes and its trailing space
            // stays.
            httpResponseString.deleteCharAt(httpResponseString.length() - 2);
            httpResponseString.append("\n");
        });
        httpResponseString.append("\n").append(httpResponse.body());
        byte[] content = httpResponseString.toString().getBytes(StandardCharsets.UTF_8);
        return new LoggerArtifact("Response", content, "application/http");
    }

    private LoggerArtifact getResponseBodyArtifact(HttpResponse<String> httpResponse) {
        String httpResponseString = httpResponse.body();
        byte[] content = httpResponseString.getBytes(StandardCharsets.UTF_8);
        // Without a Content-Type header the body is stored as text/plain.
        String mimeType = httpResponse.headers().firstValue("Content-Type").orElse("text/plain");
        // For example, "application/json; charset=utf-8" becomes "application/json".
        mimeType = mimeType.split(";")[0]; // Leave only mime type (and without the charset)
        return new LoggerArtifact("Response Body", content, mimeType);
    }

    private static String getStringVersion(HttpClient.Version version) {
        // Turns the enum name into protocol form. For example, HTTP_1_1 becomes "HTTP/1.1" and
        // HTTP_2 becomes "HTTP/2".
        return version.name().replaceFirst("_", "/").replaceFirst("_", ".");
    }
}
