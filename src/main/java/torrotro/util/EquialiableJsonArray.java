package torrotro.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
* A version of a {@link JSONArray} that is equiallient when all of its values equal to eachother, 
* 
* {@link #similar(Object)} does not work for interlaced Arrays and Objects, so recursively applying the Equialiable forms is a (partial) solution: 
* 
* <pre> 
* {@code var (a , b) = (new JSONArray(), new JSONArray()); 
* a.put(1); 
* var aa = new JSONArray(); 
* aa.put(2); 
* a.put(aa); 
* 
* b.put(1); 
* aa = new JSONArray(); 
* aa.put(2); 
* b.put(aa); 
*  
* assertThat(a.similar(b), equalTo(true)); //fail 
* 
* JsonArray gv = new EquialiableJsonArray(a); 
* JsonArray tv = new EquialiableJsonArray(b); 
*  
* assertThat(gv.equals(tv), equalTo(true)); 
* assertThat(gv.hashCode(), equalTo(tv.hashCode())); 
* } 
* </pre> 
* 
* */
public class EquialiableJsonArray extends JSONArray {
    
    /** Will recursively create Equialiable members for all its nested values
    */
    @SuppressWarnings("unchecked")
    public EquialiableJsonArray(JSONArray array) {
        super();
        // Nested objects and arrays are wrapped as well, so every nested container is an
        // Equialiable form; other items are stored as they are.
        array.forEach((item) -> {
            if (item instanceof JSONObject) {
                this.put(new EquialiableJsonObject((JSONObject) item));
            } else if (item instanceof JSONArray) {
                this.put(new EquialiableJsonArray((JSONArray) item));
            } else {
                this.put(item);
            }
        });
    }
    
    /**
    * Compares this and that {@link JSONArray} objects.
    * 
    * @return  {@code true} if both arrays are similar,
    * or {@code false} if not.
    */
    @Override
    public boolean equals(Object other) {
        // Equality is whatever similar decides for the contents that the constructor rewrapped.
        return this.similar(other);
    }

    /**
    * Combines the length and the hash codes of all items (null items count by their position).
    * 
    * @return  the hashCode of this instance.
    */
    @Override
    public int hashCode() {
        int retVal = this.length();
        
        // toList turns nested arrays and objects into Lists and Maps and JSON nulls into null, so
        // nested items hash as plain collections.
        Iterator<Object> itr = this.toList().iterator();
        int idx = 0;
        while (itr.hasNext()) {
            ++idx;
            Object itm = itr.next();
            int hashVal = (itm == null ? idx : (itm).hashCode());
            // OR-combining ignores item order. For [1, null] the result is 2 | 1 | 2 = 3, because
            // a null counts by its 1-based position.
            retVal |= hashVal;
        }

        return retVal;
    }

}
