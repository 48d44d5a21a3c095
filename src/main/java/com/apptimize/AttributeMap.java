/*
 * Holds a read-only, string-keyed attribute map built from a JSON object or a Java map, and turns
 * it back into JSON, either singly or as lists. countMatches walks this map's own keys and
 * compares each value with the other map's value for that key, asking a ValueLookup when the other
 * map lacks the key. Equality and hashing come from the entries alone, so maps built from equal
 * JSON compare equal.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeMap implements Serializable {
   private final Map<String, Object> values;

   public AttributeMap(JSONObject json) throws JSONException {
      super();
      boolean flag = ExperimentInfo.flag;
      HashMap result = new HashMap();
      // Each value is unwrapped through JsonHelper before storing, and null keys are skipped; when
      // ExperimentInfo.flag is set, the loop stops after the first key.
      Iterator keys = json.keys();

      while(keys.hasNext()) {
         String key = (String)keys.next();
         if(key != null) {
            result.put(key, JsonHelper.unwrap(json.get(key)));
         }

         if(flag) {
            break;
         }
      }

      // Normalization runs on the still-mutable map, before it is wrapped read-only, so any
      // changes it makes end up in the stored view.
      TargetFactory.normalize(result);
      this.values = Collections.unmodifiableMap(result);
   }

   public AttributeMap(Map<String, Object> values) {
      super();
      // Copying into a new HashMap means later changes to the caller's map do not show through
      // this instance.
      this.values = Collections.unmodifiableMap(new HashMap<>(values));
   }

   public JSONObject toJson() {
      return new JSONObject(this.values);
   }

   // Returns the number of keys whose values match, or -1 on the first mismatch.
   public int countMatches(AttributeMap other, ValueLookup matcher) {
      boolean flag = ExperimentInfo.flag;
      int count = 0;

      // An empty map gives 0. With the flag clear, this = {a:1, b:2} and other = {a:1} compares a
      // against 1 from other and b against matcher.valueFor("b"), returning 2 if both match.
      for(String key : this.values.keySet()) {
         Object otherValue;
         if(other.values.containsKey(key)) {
            otherValue = other.values.get(key);
            if(flag) {
               otherValue = matcher.valueFor(key);
            }
         } else {
            // Keys missing from the other map are resolved through the lookup instead of counting
            // as a mismatch.
            otherValue = matcher.valueFor(key);
         }

         if(NumberComparer.valuesMatch(this.values.get(key), otherValue)) {
            ++count;
            if(!flag) {
               if(flag) {
                  return count;
               }
               continue;
            }
         }

         return -1;
      }

      return count;
   }

   @Override
   public boolean equals(Object object) {
      if(!(object instanceof AttributeMap)) {
         return false;
      } else {
         AttributeMap other = (AttributeMap)object;
         return this.values.equals(other.values);
      }
   }

   @Override
   public int hashCode() {
      return this.values.hashCode();
   }

   public static List<AttributeMap> fromJsonArray(JSONArray array) throws JSONException {
      boolean flag = ExperimentInfo.flag;
      ArrayList result = new ArrayList();
      int index = 0;

      while(true) {
         if(index < array.length()) {
            // One AttributeMap per element, in array order; org.json's getJSONObject throws
            // JSONException when an element is not an object, which aborts the whole list.
            result.add(new AttributeMap(array.getJSONObject(index)));
            ++index;
            if(!flag) {
               continue;
            }
         }

         return result;
      }
   }

   public static JSONArray toJsonArray(List<AttributeMap> maps) {
      boolean flag = ExperimentInfo.flag;
      JSONArray array = new JSONArray();
      Iterator<AttributeMap> iterator = maps.iterator();

      // Output order follows the list's iteration order.
      while(iterator.hasNext()) {
         AttributeMap map = iterator.next();
         array.put(map.toJson());
         if(flag) {
            break;
         }
      }

      return array;
   }
}
