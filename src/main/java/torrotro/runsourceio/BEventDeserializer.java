/*
 * Jackson deserializer that turns JSON objects with a "name" and an optional "data" field into
 * BEvents. The data is converted recursively into Rhino values: arrays into NativeArray, objects
 * into NativeObject, numbers into doubles, plus booleans and strings. An object whose "class"
 * field names a NativeFunction subclass is instead decoded from its base64 "object" field within
 * the held scope.
 */
package torrotro.runsourceio;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class BEventDeserializer extends JsonDeserializer<BEvent> {
    Scriptable scope;
    private final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public BEventDeserializer(Scriptable scope) {
        this.scope = scope;
    }

    @Override
    public BEvent deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
        // A "name" field is required; asText turns non-text values into their text form.
        String name = jsonNode.get("name").asText();
        JsonNode data = jsonNode.get("data");
        Object dataValue = null;
        // Absent or JSON-null data gives the event a null payload.
        if (data != null && !data.isNull()) {
            dataValue = deserializeData(data, mapper);
        }
        return new BEvent(name, dataValue);
    }

    private Object deserializeData(JsonNode data, ObjectMapper mapper) throws IOException {
        Object dataValue;
        if (data.isContainerNode()) {
            if (data.isArray()) {
                dataValue = arrayToNativeArray((ArrayNode) data, mapper);
            } else { //assume map of some kind
                // Only maps whose "class" names a NativeFunction type are decoded as functions;
                // any other map becomes a NativeObject with each field decoded recursively.
                if (isNativeFunction(data)) {
                    dataValue = getNativeFunction(data.get("object"));
                } else {
                    dataValue = mapToNativeObject(data, mapper);
                }
            }
        } else {
            if (data.isNumber()) {
                // Every JSON number becomes a double, so 3 and 3.0 both arrive as 3.0, matching
                // JavaScript's single number type.
                dataValue = data.asDouble();
            } else if (data.isBoolean()) {
                dataValue = data.asBoolean();
            } else if (data.isTextual()) {
                dataValue = data.asText();
            } else if (data.isNull()) {
                dataValue = null;
            } else {
                // Scalar nodes of no other handled kind fall back to their JSON text.
                dataValue = data.toString();
            }
        }
        return dataValue;
    }

    private ScriptableObject getNativeFunction(JsonNode data) {
        // Yields null when the "object" field is absent.
        return data != null ? JsonTraceCodecUtils.deserializeBase64(data.asText(), scope) : null;
    }

    private boolean isNativeFunction(JsonNode data) {
        // a serialized native function is recognized by its "class" field
        JsonNode aClass = data.get("class");
        try {
            // An unknown class name throws ClassNotFoundException, which yields false, so the node
            // is then read as a plain object.
            return aClass != null && NativeFunction.class.isAssignableFrom(Class.forName(aClass.asText()));
        } catch (ClassNotFoundException c) {
            return false;
        }
    }

    private NativeObject mapToNativeObject(JsonNode map, ObjectMapper mapper) throws IOException {
        NativeObject nativeObject = new NativeObject();
        Iterator<Map.Entry<String, JsonNode>> it = map.fields();
        while (it.hasNext()) {
            Map.Entry<?, ?> ent = it.next();
            Object deserializedData = deserializeData((JsonNode) ent.getValue(), mapper);
            // Fields are copied in the order the JSON node iterates them, each value converted by
            // the same recursive rules.
            nativeObject.put(ent.getKey().toString(), nativeObject, deserializedData);
        }
        return nativeObject;
    }


    private NativeArray arrayToNativeArray(ArrayNode array, ObjectMapper mapper) throws IOException {
        Object[] l = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonNode item = array.get(i);
            Object itemVal = deserializeData(item, mapper);
            l[i] = itemVal;
        }
        return new NativeArray(l);
    }


}
