/*
 * Keeps two maps from id to value. assignments is replaced as a whole and handed out read-only,
 * while recordedValues gains one id at a time. fromJson and toJson move both maps through JSON
 * objects whose keys are the ids written as decimal strings. updateAssignments trims both maps to
 * a given id set, and putIfAbsent records a value only for an id that has none yet. Every instance
 * method is synchronized on the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentStore {
   /**
    * Always an unmodifiable map; it is swapped for a new map rather than edited.
    */
   private Map<Long, Long> assignments;
   /**
    * Mutable and owned by this store; callers only ever get read-only views of it.
    */
   private Map<Long, Long> recordedValues;
   /**
    * Built once by the static block before any method can use it.
    */
   private static final String[] strings;

   EnrollmentStore() {
      super();
      this.assignments = Collections.emptyMap();
      this.recordedValues = new HashMap<>();
   }

   /**
    * Copies both inputs, so later changes to the caller's maps do not reach the store.
    */
   private EnrollmentStore(Map<Long, Long> assignments, Map<Long, Long> recordedValues) {
      super();
      this.assignments = Collections.unmodifiableMap(new HashMap<>(assignments));
      this.recordedValues = new HashMap<>(recordedValues);
   }

   static EnrollmentStore fromJson(JSONObject json) throws JSONException {
      Map assignments = parseLongMap(strings[3], json);
      Map recorded = parseLongMap(strings[4], json);
      return new EnrollmentStore(assignments, recorded);
   }

   /**
    * Reads the named member as a map of Long values and turns each string key into a Long; for
    * example, key "42" with value 7 becomes 42 -> 7.
    */
   private static Map<Long, Long> parseLongMap(String name, JSONObject json) throws JSONException {
      int mode = EventRecord.mode;
      Iterator iterator = JsonHelper.getTypedMap(name, json, Long.class).entrySet().iterator();
      HashMap result = new HashMap();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String key = (String)entry.getKey();

         try {
            result.put(Long.parseLong(key), entry.getValue());
         } catch (NumberFormatException e) {
            throw new JSONException(strings[0] + key);
         }

         if(mode != 0) {
            break;
         }
      }

      return result;
   }

   synchronized JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(strings[2], this.toJsonObject(this.assignments));
      json.put(strings[1], this.toJsonObject(this.recordedValues));
      return json;
   }

   /**
    * Reverses the key parsing: each Long key is written with String.valueOf, so 42 becomes "42".
    */
   private synchronized JSONObject toJsonObject(Map<Long, Long> values) {
      int mode = EventRecord.mode;
      HashMap result = new HashMap();
      Iterator<Map.Entry<Long, Long>> iterator = values.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<Long, Long> entry = iterator.next();
         result.put(String.valueOf(entry.getKey()), entry.getValue());
         if(mode != 0) {
            break;
         }
      }

      return new JSONObject(result);
   }

   // Keeps known assignments for the given ids, assigns the default to new ones and drops the rest.
   synchronized boolean updateAssignments(Set<Long> ids, long defaultValue) {
      int mode = EventRecord.mode;
      // Example: with assignments {1:5, 3:7}, recorded {3:9}, ids {1, 2} and default 0, the new
      // assignments are {1:5, 2:0}, recorded becomes empty, and the method returns true; null ids
      // empty both maps.
      HashMap<Long, Long> newAssignments = new HashMap<>();
      HashMap<Long, Long> newRecorded = new HashMap<>();
      if(ids != null) {
         Iterator<Long> iterator = ids.iterator();

         do {
            if(!iterator.hasNext()) {
               break;
            }

            Long id = iterator.next();
            assign: {
               // A known id keeps its value, and leaving the labelled block early stops the
               // default below from overwriting it.
               if(this.assignments.containsKey(id)) {
                  newAssignments.put(id, this.assignments.get(id));
                  if(mode == 0) {
                     break assign;
                  }
               }

               newAssignments.put(id, Long.valueOf(defaultValue));
            }

            // Recorded values survive only for ids that are still in the set.
            if(this.recordedValues.containsKey(id)) {
               newRecorded.put(id, this.recordedValues.get(id));
            }
         } while(mode == 0);
      }

      boolean changed = false;
      // Map equality compares contents, so a repeat call with the same ids and default keeps both
      // fields and returns false.
      if(!this.assignments.equals(newAssignments)) {
         this.assignments = Collections.unmodifiableMap(newAssignments);
         changed = true;
      }

      if(!this.recordedValues.equals(newRecorded)) {
         this.recordedValues = newRecorded;
         changed = true;
      }

      return changed;
   }

   /**
    * The first recorded value for an id wins; a later call returns false and leaves that value
    * unchanged.
    */
   synchronized boolean putIfAbsent(long id, long value) {
      if(!this.recordedValues.containsKey(id)) {
         this.recordedValues.put(id, value);
         return true;
      }

      return false;
   }

   synchronized boolean hasRecorded(long id) {
      return this.recordedValues.containsKey(id);
   }

   /**
    * Returns the current map itself; a later updateAssignments replaces the field, so an earlier
    * result keeps the old contents.
    */
   synchronized Map<Long, Long> getAssignments() {
      return this.assignments;
   }

   /**
    * A read-only view of the current map that shows later putIfAbsent calls until
    * updateAssignments swaps in a new map.
    */
   synchronized Map<Long, Long> getRecordedValues() {
      return Collections.unmodifiableMap(this.recordedValues);
   }

   // Decodes the obfuscated string table.
   static {
      // Fills the five slots in the order 0 through 4: state starts at -1, which takes the default
      // case, and each case stores the finished string and chooses the next slot, with case 3
      // publishing the array to strings.
      String[] decoded = new String[5];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int nextState = -1;
      decode:
      while(true) {
         int state = nextState;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         int limit = length;
         char[] buffer = chars;
         int mode;
         if(length == 1) {
            mode = 0;
         } else {
            mode = 1;
         }

         while(true) {
            if(mode == 0) {
               char[] work = buffer;
               int at = pos;

               // Each character is XORed with a key chosen by its position modulo 5, one character
               // per pass between the two mode branches, until pos reaches the length.
               while(true) {
                  char ch = work[at];
                  int key;
                  switch(pos % 5) {
                  case 0:
                     key = 62;
                     break;
                  case 1:
                     key = 80;
                     break;
                  case 2:
                     key = 93;
                     break;
                  case 3:
                     key = 38;
                     break;
                  default:
                     key = 124;
                  }

                  work[at] = (char)(ch ^ key);
                  ++pos;
                  if((limit = limit) != 0) {
                     break;
                  }

                  work = buffer;
                  at = limit;
               }

               mode = 1;
               continue;
            }

            if((limit = limit) <= pos) {
               String value = (new String(buffer)).intern();
               int at = limit;
               switch(state) {
               case 0:
                  target[index] = value;
                  target = decoded;
                  index = 2;
                  encoded = "";
                  nextState = 1;
                  continue decode;
               case 1:
                  target[index] = value;
                  target = decoded;
                  index = 3;
                  encoded = "";
                  nextState = 2;
                  continue decode;
               case 2:
                  target[index] = value;
                  target = decoded;
                  index = 4;
                  encoded = "";
                  nextState = 3;
                  continue decode;
               case 3:
                  target[index] = value;
                  strings = decoded;
                  break decode;
               default:
                  target[index] = value;
                  target = decoded;
                  index = 1;
                  encoded = "";
                  nextState = 0;
                  continue decode;
               }
            }

            mode = 0;
         }
      }
   }
}
