/*
 * Static helpers read an event's data as a string-keyed map, yielding empty whenever the data is
 * not a Map.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Optional;

public class BpHelper {
    public static Optional<Map<String,Object>> getEventData(BEvent event){
        return event.getDataField().filter(obj -> obj instanceof Map).map(obj -> (Map<String,Object>)obj);
    }
    /**
     * Yields the "lib" entry only when it is a String; a null or non-String value, or non-map
     * data, gives empty.
     */
    public static Optional<String> getLibraryName(BEvent event) {
        Object data = event.getData();
        if (data instanceof Map) {
            Map<String,Object> mapData = (Map<String,Object>)data;
            Object lib = mapData.get("lib");
          return (lib != null && lib instanceof String)? Optional.of((String)lib):Optional.empty();
        }else{
            return Optional.empty();
        }
    }

    /**
     * A missing field or a null value gives empty; other values pass through toString, so 5
     * becomes "5".
     */
    public static Optional<String> getEventDataFieldAsString(BEvent evt,String fieldName){
        return getEventData(evt).flatMap(data->  Optional.ofNullable(data.get(fieldName))).map(v->v.toString());
    }
}
