package torrotro.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
* A version of a {@link JSONObject} that is equiallient when all of its values equal to eachother, 
* 
* {@link #similar(Object)} does not work for interlaced Arrays and Objects, so recursively applying the Equialiable forms is a (partial) solution: 
* 
* <pre> 
* {@code var (a , b) = (new JSONObject(), new JSONObject());
* a.put("a", 1);
* var aa = new JSONArray();
* aa.put(2);
* a.put("B", aa);
* 
* b.put("a", 1);
* aa = new JSONArray();
* aa.put(2);
* b.put("B", aa);
* 
* assertThat(a.similar(b), equalTo(true)); //fail
* 
* JsonObject gv = new EquialiableJsonObject(a);
* JsonObject tv = new EquialiableJsonObject(b);
* 
* assertThat(gv.equals(tv), equalTo(true));
* assertThat(gv.hashCode(), equalTo(tv.hashCode()));
* } 
* </pre> 
* 
* */
public class EquialiableJsonObject extends JSONObject {

    /** Will recursively create Equialiable members for all its nested values
    */
    @SuppressWarnings("unchecked")
    public EquialiableJsonObject(JSONObject object) {
        super();
        // Same recursive wrapping as the array form. Non-container values are put back under the
        // same key as they are.
        object.keySet().forEach((key) -> {
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                value = new EquialiableJsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = new EquialiableJsonArray((JSONArray) value);
            }
            this.put(key, value);
        });
    }

  
    /**
    * Compares this and that {@link JSONObject} objects.
    * 
    * @return  {@code true} if both objects are similar,
    * or {@code false} if not.
    */
    @Override
    public boolean equals(Object other) {
        // Delegates to similar, applied to contents that the constructor already rewrapped.
        return this.similar(other);
    }

    /**
    * XOR-combines the hash codes of all key/value pairs.
    * 
    * @return  the hashCode of this instance.
    */
    @Override
    public int hashCode() {
        // XOR keeps the result independent of key order. For {"a": 1} it is "a".hashCode() ^ 1 =
        // 97 ^ 1 = 96.
        return this.keySet().stream().mapToInt(key -> key.hashCode() ^ (this.get(key) != null ? this.get(key).hashCode() : 0)).reduce(0, (a,b) -> a ^ b);
    }

}
