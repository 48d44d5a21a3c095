/*
 * Parses, serializes and evaluates targeting conditions read from JSON. fromJson picks at most one
 * value source, maps the operator to a ValueType through operatorTypes, and shapes the operand to
 * fit that type. evaluate then resolves the source's value from a ConfigSnapshot and dispatches to
 * the comparison for that type. Results are three-valued: TRUE, FALSE, or null when the answer
 * cannot be decided. Composite operators combine child results with that rule in mind. Every JSON
 * key, log text and the number pattern used for version comparison come from the strings table,
 * which the static initializer builds when the class is loaded.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a condition we can test within a config.  Specifies an attribute to compare to the
 * condition value, a comparison operator, a type for such values, and wether or not it is a
 * logical and-ing or or-ing of other conditions.
 */
public class Condition {

    /**
     * Chosen from the operator by typeOf. It decides which branch of evaluate runs and how operand
     * is cast.
     */
    private ValueType type;
    private ValueSource source;
    private Operator operator;
    /**
     * Its shape depends on type: a List of Condition (entries may be null) for COMPOSITE, a List
     * of Strings, Numbers or nulls for LIST, a Set of Strings or null for SET, a Map for MAP, and
     * a String or Number for VALUE and PROVIDER. It is null when the JSON did not supply a usable
     * operand.
     */
    private Object operand;
    private AppContext context;
    static final String TAG = Condition.class.getSimpleName();
    /**
     * Global switch read by evaluateList and evaluateComposite. It changes where their loops stop
     * early, so setting it affects every Condition at once.
     */
    public static boolean debugMode;



    /**
     * Private; fromJson is the only way to build a Condition.
     */
    private Condition(ValueType type, ValueSource source, Operator operator, Object operand, AppContext context) {

        this.type = type;
        this.source = source;
        this.operator = operator;
        this.operand = operand;
        this.context = context;

    }

    /**
     * Builds a Condition from one JSON object. Any failure, checked or unchecked, leaves through
     * rethrowUnchecked without a wrapper, so callers see the original exception, such as a
     * JSONException.
     */
    public static Condition fromJson(JSONObject json, AppContext context) {
        try {
            // Each of the five source keys is looked up in turn, and a later hit overwrites
            // source; the count check further down rejects objects that name more than one.
            String clientState = json.optString(strings[51], null);
            ValueSource source = null;
            if (clientState != null) {
                source = new LiteralSource(clientState);
            }

            String ownerVersion = json.optString(strings[62], null);
            if (ownerVersion != null) {
                source = new VersionSource(ownerVersion);
            }

            String extra = json.optString(strings[58], null);
            if (extra != null) {
                source = new AttributeSource(extra);
            }

            String dynamicWebValue = json.optString(strings[63], null);
            if (dynamicWebValue != null) {
                source = new DynamicSource(dynamicWebValue, context);
            }

            String providerKey = json.optString(strings[64], null);
            if (providerKey != null) {
                source = new KeySource(providerKey);
            }

            Operator tempOperator = null;
            ValueType tempType = null;
            Object tempOperand = null;

            // An operator string that is not recognised parses to UNRECOGNIZED. That constant has
            // no entry in operatorTypes, so typeOf yields INVALID and the final else branch below
            // is taken.
            tempOperator = parseOperator(json.optString(strings[61]));
            tempType = typeOf(tempOperator);

            if(tempType == ValueType.COMPOSITE) {
                // A missing conditions array leaves the operand null, and evaluateComposite then
                // returns null.
                JSONArray jsonConditions = json.optJSONArray(strings[52]);
                if (jsonConditions == null) {
                    tempOperand = null;
                } else {

                    List<Condition> conditions = new ArrayList<Condition>();
                    for (int i = 0; i != jsonConditions.length(); i++) {
                        try {
                            // A child that fails to parse becomes a null entry instead of failing
                            // the parent. evaluateComposite treats such an entry as undetermined,
                            // and toJson writes it back as JSON null.
                            conditions.add(Condition.fromJson(jsonConditions.getJSONObject(i), context));
                        } catch (Exception e) {
                            conditions.add(null);
                        }
                    }

                    tempOperand = Collections.unmodifiableList(conditions);
                }
            } else if(tempType == ValueType.LIST){
                // A missing values array leaves the operand null, and evaluateList then returns
                // null.
                JSONArray jsonValues = json.optJSONArray(strings[56]);
                if (jsonValues == null) {
                    tempOperand = null;
                } else {
                    List<Object> values = new ArrayList<Object>();
                    for (int i = 0; i != jsonValues.length(); i++) {
                        // Entries that are JSON null, or neither String nor Number, are kept as
                        // null placeholders; evaluateList counts each of them as undetermined.
                        if (jsonValues.isNull(i)) {
                            values.add(null);
                        } else {
                            Object o = jsonValues.get(i);
                            if (o instanceof String || o instanceof Number) {
                                values.add(jsonValues.get(i));
                            } else {
                                values.add(null);
                            }
                        }
                    }

                    tempOperand = Collections.unmodifiableList(values);
                }

            } else if(tempType == ValueType.SET && tempOperator == Operator.INTERSECTS) {
                // Elements are kept as strings or null, and duplicates collapse: the JSON array
                // [5, "5"] becomes the single element "5".
                JSONArray jsonValues = json.optJSONArray(strings[59]);
                if (jsonValues == null) {
                    tempOperand = null;
                } else {
                    Set<Object> values = new HashSet<Object>();
                    for (int i = 0; i != jsonValues.length(); i++) {
                        if (jsonValues.isNull(i)) {
                            values.add(null);
                        } else {
                            Object o = jsonValues.get(i);
                            if (o instanceof String) {
                                values.add((String) jsonValues.get(i));
                            } else if (o instanceof Integer || o instanceof Number) {
                                // Numbers are stored as their toString. evaluateSetIntersects
                                // compares with equals, so a value set must hold the string "5" to
                                // meet a JSON operand of 5.
                                values.add(jsonValues.get(i).toString());
                            } else {
                                values.add(null);
                            }
                        }
                    }

                    tempOperand = Collections.unmodifiableSet(values);
                }
            } else if (tempType == ValueType.MAP && tempOperator == Operator.MAP_MATCHES) {
                // A missing object leaves the operand null, and evaluateListOfMaps then returns
                // null.
                JSONObject jsonObject = json.optJSONObject(strings[55]);
                if (jsonObject == null) {
                    tempOperand = null;
                } else {

                    tempOperand = Collections.unmodifiableMap(ConditionUtil.castValues(JsonMapper.toMap(jsonObject), String.class));
                }
            } else if(tempType == ValueType.VALUE || tempType == ValueType.PROVIDER) {

                // isNull is true both for a missing key and for JSON null, and in either case the
                // operand stays null. Any other value is kept only if it is a String or Number, so
                // booleans and nested objects become null.
                if (json.isNull(strings[53])) {
                    tempOperand = null;
                } else {
                    tempOperand = json.get(strings[60]);
                    if (!(tempOperand instanceof String || tempOperand instanceof Number)) {
                        tempOperand = null;
                    }
                }

            } else {
                // INVALID conditions land here and keep the raw value without type checks.
                // evaluate returns null for INVALID anyway, so this value matters only to toJson.
                Logger.info(TAG, strings[50]);
                tempOperand = json.opt(strings[54]);
            }

            // Checked after the operand is built. For example, an object with keys for both
            // strings[58] and strings[64] gives a count of 2 and a JSONException, even though
            // source already holds the last source found.
            int count = ConditionUtil.countNonNull(clientState, ownerVersion, extra, dynamicWebValue, providerKey);
            if (count > 1) {
                throw new JSONException(strings[57]);
            }

            return new Condition(tempType, source, tempOperator, tempOperand,context);
        } catch (Throwable t) {
            // rethrowUnchecked throws on its own; the throw here only tells the compiler that this
            // path ends.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Writes the source, the operator name and the operand back under keys from the strings table.
     * A null operand is left out, so a Condition parsed without an operand is written without one.
     */
    public JSONObject toJson() {
        try {
            JSONObject retval = new JSONObject();
            if (source != null) {
                source.writeTo(retval);
            }


            // operatorName logs a warning for UNRECOGNIZED but still writes that constant's name.
            retval.put(strings[12], operatorName(operator));

            if (operand != null) {
                if (type == ValueType.COMPOSITE) {

                    // These casts rely on the shapes that fromJson stores for each type.
                    List<Condition> operandList = (List<Condition>) operand;
                    JSONArray jsonConditions = new JSONArray();
                    for (Condition cond : operandList) {
                        if (cond == null) {
                            jsonConditions.put(JSONObject.NULL);
                        } else {
                            jsonConditions.put(cond.toJson());
                        }
                    }
                    retval.put(strings[11], jsonConditions);
                } else if (type == ValueType.LIST) {
                    List<Object> operandList = (List<Object>) operand;
                    JSONArray jsonValues = new JSONArray();
                    for (Object v : operandList) {
                        jsonValues.put(v);
                    }
                    retval.put(strings[14], jsonValues);
                } else if (type == ValueType.SET) {
                    Set<Object> operandSet = (Set<Object>) operand;
                    JSONArray jsonValues = new JSONArray();
                    // HashSet order is unspecified, so the array order can change from one run to
                    // the next.
                    for (Object v : operandSet) {
                        jsonValues.put(v);
                    }
                    retval.put(strings[15], jsonValues);
                } else if (type == ValueType.MAP) {
                    if (operator == Operator.MAP_MATCHES) {
                        Map<String, Object> operandMap = (Map<String, Object>) operand;
                        retval.put(strings[10], new JSONObject(operandMap));
                    } else {
                        retval.put(strings[13], operand);
                    }
                } else {
                    retval.put(strings[13], operand);
                }
            }

            return retval;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The list must not hold null; a null entry throws NullPointerException when its toJson is
     * called.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray retval = new JSONArray();

        for (Condition condition : conditions) {
            retval.put(condition.toJson());
        }

        return retval;
    }

    /**
     * Only VALUE and LIST conditions produce JSON here, with the value currently resolved from the
     * snapshot added under strings[40], so the same Condition gives different JSON for different
     * snapshots. Other types return null, and toJsonArrayForTarget drops them.
     */
    public JSONObject toJsonForTarget(ConfigSnapshot configSnapshot) {
        try {
            if (type == ValueType.VALUE || type == ValueType.LIST) {
                JSONObject json = toJson();
                // JSONObject.put with a null value removes the key, so a missing value leaves no
                // entry for it.
                json.put(strings[40], resolveValue(configSnapshot));
                return json;
            }
            else{
                return null;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /** For all conditions in "conditions", applies the condition, collects together all the ones
     *  for which the condition is true and returns.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, ConfigSnapshot configSnapshot) {
        // Conditions that evaluate to FALSE or to null are both left out. Condition does not
        // override equals or hashCode, so the set holds instances by identity.
        Set<Condition> filteredConditions = new HashSet<>();
        for (Condition condition : conditions) {
            // Each call resolves values afresh from the snapshot, so the same list can filter
            // differently for different snapshots.
            Boolean conditionIsTrue = condition.evaluate(configSnapshot);
            if (conditionIsTrue != null && conditionIsTrue) {
                filteredConditions.add(condition);
            }
        }
        return filteredConditions;
    }

    /** Returns the conditions in "conditions" that do not evaluate to true.
     */
    public static Set<Condition> filterNonMatching(List<Condition> conditions, ConfigSnapshot configSnapshot) {
        // Computed as all conditions minus the matching ones, so the result includes conditions
        // that evaluated to null as well as those that evaluated to FALSE. A duplicate reference
        // in the list collapses to one.
        Set<Condition> filteredConditions = new HashSet<>(conditions);
        filteredConditions.removeAll(filterMatching(conditions, configSnapshot));
        return filteredConditions;
    }

    public static JSONArray toJsonArrayForTarget(Collection<Condition> conditions, ConfigSnapshot configSnapshot){
        JSONArray retval = new JSONArray();

        for (Condition condition : conditions) {
            JSONObject json = condition.toJsonForTarget(configSnapshot);
            if (json != null) {
                retval.put(json);
            }
        }

        return retval;
    }

    /**
     * Returns TRUE, FALSE or null. Null means the condition could not be decided: an invalid type,
     * a missing source or value, or a type mismatch in one of the comparisons below.
     */
    public Boolean evaluate(ConfigSnapshot configSnapshot) {
        if (type == ValueType.INVALID) {
            // Operators that are unknown, or that have no type mapped, end here.
            Logger.info(TAG, strings[36]);
            return null;
        }

        if (type == ValueType.VALUE || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            // A value-based condition parsed without any source key has no value to test.
            if (source == null) {
                Logger.critical(TAG, strings[35] );
                return null;
            }

            // The source decides case sensitivity for each snapshot; this only changes the outcome
            // of string comparisons in compareStrings.
            boolean caseSensitive = source.isCaseSensitive(configSnapshot);
            Object valueToComparte = resolveValue(configSnapshot);
            // A missing value makes every value-based type null, after resolveValue has told the
            // source through onValueMissing.
            if (valueToComparte == null) {
                return null;
            }

            if (type == ValueType.VALUE) {
                return evaluateSingle(valueToComparte, caseSensitive);
            } else if (type == ValueType.LIST) {
                return evaluateList(valueToComparte, caseSensitive);
            } else if (type == ValueType.SET) {
                return evaluateSetIntersects(valueToComparte);
            } else {
                // MAP is the only value-based type left at this point.
                return evaluateListOfMaps(valueToComparte);
            }
        } else if (type == ValueType.COMPOSITE) {
            return evaluateComposite(configSnapshot);
        } else if (type == ValueType.PROVIDER) {
            // PROVIDER conditions ignore the source and check keys, named by the operand, in the
            // snapshot owner's ApptimizeConfig.
            return evaluateProvider(configSnapshot.getOwner());
        } else {
            Logger.error(TAG, strings[34] + type);
            return null;
        }
    }

    private Boolean evaluateSingle(Object value, boolean caseSensitive) {
        // evaluate dispatches by type, so this guard fires only for a call that bypasses that
        // dispatch.
        if (type != ValueType.VALUE) {
            throw new IllegalStateException();
        }

        if(value == null) {
            Logger.info(TAG, strings[65]);
            return null;
        }

        return compareValues(value, operator, operand, caseSensitive);
    }


    /**
     * Compares v1, the resolved value, with v2, the operand, after converting between String and
     * Number where possible. Returns null whenever the pair's types cannot be compared.
     */
    private static Boolean compareValues(Object v1, Operator operator, Object v2, boolean caseSensitive) {

        // A null value is undetermined whatever the operator.
        if(v1 == null) {
            return null;
        }

        // auto-convert strings if necessary
        if (v1 instanceof Number && v2 instanceof String) {
            try {
                // For example, a value of 5 with the operand "5.0" turns the operand into 5.0, and
                // compareDoubles finds the two EQUAL. An operand that cannot be parsed, such as
                // "abc", stays a String, and the Number branch below returns null.
                v2 = Double.valueOf((String) v2);
            } catch(NumberFormatException e) {
                // do nothing here, we tried
            }
        }
        if (v1 instanceof String && v2 instanceof Number) {
            try {
                // The reverse case: a value of "10" against an operand of 9 becomes 10.0 against
                // 9.0, so GREATER_THAN is true. A converted v1 is now a Number and takes the
                // Number branch.
                v1 = Double.valueOf((String) v1);
            } catch(NumberFormatException e) {
                // do nothing here, we tried
            }
        }

        if (v1 instanceof String) {
            // A VALUE condition whose JSON operand was missing, or was not a String or Number,
            // arrives here with null.
            if (v2 == null) {
                Logger.warn(TAG, strings[79]);
                return null;
            }

            if (!(v2 instanceof String)) {
                Logger.warn(TAG, strings[78] + v2 + strings[75] + v2.getClass() + strings[76]);
                return null;
            }

            return compareStrings((String) v1, operator, (String) v2, caseSensitive);
        } else if (v1 instanceof Number) {
            if (v2 == null) {
                Logger.warn(TAG, strings[80]);
                return null;
            }

            if (!(v2 instanceof Number)) {
                Logger.warn(TAG, strings[74] + v2 + strings[71] + v2.getClass() + strings[77]);
                return null;
            }

            // Both sides are widened to double, so Integer, Long and Double operands all follow
            // the same epsilon rules.
            return compareDoubles(((Number) v1).doubleValue(), operator, ((Number) v2).doubleValue());
        } else if (v1 instanceof Boolean && v2 == null) {
            // a boolean value without an operand is only tested by IS_TRUE.
            if (operator == Operator.IS_TRUE) {
                return (Boolean) v1;
            }
        } else if (v1 instanceof Boolean) {
            if (!(v2 instanceof String)) {
                return null;
            }

            // The operand must equal one of two table strings exactly: strings[70] counts as true
            // and strings[72] as false. Anything else returns null.
            if (v2.equals(strings[70])) {
                v2 = true;
            } else if (v2.equals(strings[72])) {
                v2 = false;
            } else {
                Logger.warn(TAG, strings[73] + v2);
                return null;
            }

            return compareBooleans((Boolean) v1, operator, (Boolean) v2);
        }

        // Reached for a Boolean with no operand and an operator other than IS_TRUE, and for values
        // that are not a String, Number or Boolean.
        return null;
    }

    /**
     * Booleans support only EQUALS; every other operator returns null after a warning.
     */
    private static Boolean compareBooleans(boolean v1, Operator operator, boolean v2) {
        Logger.verbose(TAG, strings[30] + operatorName(operator) + strings[29] + v1 + strings[31] + v2);

        if (operator == Operator.EQUALS) {
            return v1 == v2;
        } else {
            Logger.warn(TAG, strings[32] + operator);
            return null;
        }
    }

    /**
     * Differences smaller than 1e-8 count as equal. A value of 3.000000001 against an operand of
     * 3.0 differs by 1e-9, so EQUALS is true, GREATER_THAN is false and GREATER_OR_EQUAL is true.
     * A NaN on either side makes every operator false.
     */
    private static Boolean compareDoubles(double v1, Operator operator, double v2) {
        Logger.verbose(TAG, strings[2] + operatorName(operator) + strings[0] + v1 + strings[1] + v2);
        final double diff = v1 - v2;
        final double e = 1e-8;

        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < e;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > e;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > e;
        } else if (operator == Operator.GREATER_OR_EQUAL) {
            return diff > -e;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -e;
        } else if (operator == Operator.LESS_OR_EQUAL) {
            return diff < e;
        }

        // Operators other than the six numeric comparisons, such as MATCHES or IS_TRUE, give null
        // for numbers.
        return null;
    }

    /**
     * Regex operators always match without regard to case. Other operators depend on
     * caseSensitive: the case-insensitive mode supports only equality, while the case-sensitive
     * mode orders strings through compareVersions.
     */
    private static Boolean compareStrings(String v1, Operator operator, String v2, boolean caseSensitive) {
        Logger.verbose(TAG, strings[88] + operatorName(operator) + strings[89] + v1 + strings[87] + v2);

        if (operator == Operator.MATCHES) {
            // Regex operators ignore caseSensitive, because matchesRegex always compiles with
            // CASE_INSENSITIVE, and matches() requires the whole value to match. So "Pixel 7"
            // matches "pixel.*" but not "pixel".
            return matchesRegex(v1, v2);
        } else if (operator == Operator.NOT_MATCHES){
            Boolean result = matchesRegex(v1, v2);
            // An invalid pattern gives null for NOT_MATCHES too, not true.
            return result == null ? null : !result;
        } else if (caseSensitive == false) {
            // Case-insensitive comparisons.
            if (operator == Operator.EQUALS) {
                // In case-insensitive mode only EQUALS and NOT_EQUALS are supported; ordering
                // operators return null instead of falling through to the version comparison.
                return v1.toLowerCase().equals(v2.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !v1.toLowerCase().equals(v2.toLowerCase());
            } else {
                return null;
            }
        }

        // [Case-Sensitive comparisons.]

        try {
            // Case-sensitive equality and ordering all go through compareVersions rather than
            // String.equals or compareTo. Two strings count as equal when their numberPattern
            // matches compare equal, whatever text lies around those matches.
            if (operator == Operator.EQUALS) {
                return compareVersions(v1, v2) == 0;
            } else if (operator == Operator.NOT_EQUALS) {
                return compareVersions(v1, v2) != 0;
            } else if (operator == Operator.GREATER_THAN) {
                return compareVersions(v1, v2) > 0;
            } else if (operator == Operator.GREATER_OR_EQUAL) {
                return compareVersions(v1, v2) >= 0;
            } else if (operator == Operator.LESS_THAN) {
                return compareVersions(v1, v2) < 0;
            } else if (operator == Operator.LESS_OR_EQUAL) {
                return compareVersions(v1, v2) <= 0;
            }
            // IS_TRUE on a string value ends here with null.
            return null;
        } catch (NumberFormatException e) {
            // compareVersions throws NumberFormatException when Integer.parseInt cannot read a
            // match, for example a digit run beyond int range; that comparison becomes null.
            Logger.errorWithException(TAG, strings[86], e);
            return null;
        }
    }

    private static Boolean matchesRegex(String str, String regex) {
        try {
            // The pattern is compiled on every call. A bad pattern is logged and gives null.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(str).matches();
        } catch (PatternSyntaxException e) {
            Logger.severe(TAG, strings[26] + regex);
            return null;
        }
    }

    /**
     * Only a KeySource condition yields a URL. Its key is looked up in the snapshot metadata's
     * binding points, placeholders are filled from the snapshot extras, and the level is appended.
     * Other sources give null, and a key with no binding point throws ConfigException through
     * rethrowUnchecked.
     */
    private String resolveAttribute(ConfigSnapshot configSnapshot) {
        try {
            String bindingPointOperand = null;
            if(source instanceof KeySource) {
                bindingPointOperand = ((KeySource) source).getKey();
            } else {
                return null;
            }

            String url = null;
            if (bindingPointOperand != null) {
                Map bindingPoints = configSnapshot.getMetadata().getBindingPoints();
                // The binding point value is cast to String, so a value of any other type throws
                // ClassCastException.
                url = (String) bindingPoints.get(bindingPointOperand);
            }

            if (url == null) {
                throw new ConfigException(strings[33]);
            }

            return buildRequestUrl(url, configSnapshot.getExtras(), configSnapshot.getLevel());
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns null when any placeholder has no value in extras. A result that is not a valid URL
     * throws MalformedURLException, passed on without a wrapper.
     */
    public static String buildRequestUrl(String url, Map<String, Object> extras, int level) {
        try {
            url = substitutePlaceholders(url, extras);
            if (url == null) {
                return null;
            }

            // The level is added as a query parameter keyed by strings[37].
            url = appendQuery(new URL(url), strings[37], Integer.toString(level)).toString();
            return url;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Replaces each match of the strings[39] pattern, whose group 1 names a key in keyValues, with
     * that value's toString, URL-encoded in the charset named by strings[38]. One missing key
     * makes the whole result null rather than a partly filled URL.
     */
    static String substitutePlaceholders(String url, Map<String, Object> keyValues) {
        try {
            Pattern placeholderPattern = Pattern.compile(strings[39]);
            Matcher matcher = placeholderPattern.matcher(url);
            while(matcher.find()) {
                String placeholder = matcher.group(1);
                Object value = keyValues.get(placeholder);
                if (value == null) {
                    return null;
                }

                String replacement = URLEncoder.encode(value.toString(), strings[38]);
                url = matcher.replaceFirst(replacement);

                // Add the length of the replacement to where the matcher will start looking
                int matchStart = matcher.start(0) + replacement.length();
                matcher = placeholderPattern.matcher(url);
                matcher.region(matchStart, url.length());
            }

            return url;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    static URL appendQuery(URL base, String key, String val) {
        try {
            String query = base.getQuery();
            String queryToAppend = (query != null && query.length() != 0) ? "" : "";
            queryToAppend += URLEncoder.encode(key.toString(), strings[6]) + "" +  URLEncoder.encode(val.toString(), strings[5]);
            // Key and value are URL-encoded with the charsets named by strings[6] and strings[5],
            // appended after the full text of the base URL, and parsed into a new URL.
            return new URL(base.toString() + queryToAppend);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Wraps the single resolved URL in a set, and a null or empty URL gives an empty set.
     * Exceptions from resolveAttribute, such as a missing binding point, propagate.
     */
    public Set<String> resolveAttributeSet(ConfigSnapshot configSnapshot) {
        Set<String> attributeValues = new HashSet<>();

        String attribute = resolveAttribute(configSnapshot);
        if (attribute == null || "".compareTo(attribute) == 0){
            return attributeValues;
        }
        attributeValues.add(attribute);
        return attributeValues;
    }

    /**
     Compares version strings number by number; where one string has fewer
     numbers than the other, the missing ones count as 0.
     */
    private final static Pattern numberPattern;

    /**
     * Returns -1, 0 or 1. Each round takes the next match from both strings, parses it with
     * Integer.parseInt, and stops at the first unequal pair. If v1 yields the matches 1 and 2 and
     * v2 yields 1, 2 and 3, the third round compares 0 with 3 and returns -1.
     */
    static int compareVersions(String v1, String v2) {

        Matcher m1 = numberPattern.matcher(v1);
        Matcher m2 = numberPattern.matcher(v2);

        boolean has1 = true;
        boolean has2 = true;
        // The loop ends only after a round in which both matchers find nothing; that round
        // compares 0 with 0 and changes nothing.
        while(has1 || has2) {
            int i1 = 0;
            if ((has1 = m1.find())) {
                i1 = Integer.parseInt(m1.group());
            }

            int i2 = 0;
            if ((has2 = m2.find())) {
                i2 = Integer.parseInt(m2.group());
            }

            if (i1 < i2) {
                return -1;
            }
            if(i1 > i2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Applies IN or NOT_IN by testing the value for equality against each list entry. With
     * debugMode off, a value of 3 against [1, 3] gives TRUE for IN, against [1, null] gives null
     * for both operators, and against [null, 3] gives TRUE, because a later match overrides an
     * earlier undetermined entry.
     */
    private Boolean evaluateList(Object value, boolean caseSensitive) {
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }

        // A condition parsed without a values array cannot be decided.
        if (operand == null) {
            return null;
        }

        List<Object> operandList = (List<Object>) operand;

        if(value == null) {
            Logger.info(TAG, strings[19]);
            return null;
        }

        Logger.verbose(TAG, strings[21] + operatorName(operator) + strings[18] + value + strings[24] + operandList);

        Boolean result = Boolean.FALSE;
        for (Object operand: operandList) {
            if (operand == null) {
                result = null;
                Logger.verbose(TAG, strings[25] + value + strings[20]);
                continue;
            }

            // equals alone misses numbers of different boxed types, such as Long 3 against Integer
            // 3. compareValues below compares them as doubles, and it runs even after an equals
            // match.
            if (value.equals(operand)) {
                result = Boolean.TRUE;
                Logger.verbose(TAG, strings[22] + value + strings[23] + operand);
                if (!(debugMode)) {
                    break;
                }
            }

            // A comparison that cannot be decided, such as a String value against a Number entry
            // that does not parse, makes the result null unless a later entry matches.
            final Boolean compareResult = compareValues(value, Operator.EQUALS, operand, caseSensitive);
            if (compareResult == null) {
                result = null;
            } else if (compareResult) {
                result = Boolean.TRUE;
                if (!(debugMode)) {
                    break;
                }
            }
            if (debugMode) {
                break;
            }
        }

        // NOT_IN negates only a definite result; an undetermined list stays null for both
        // operators.
        if (result == null) {
            return null;
        } else if (operator == Operator.NOT_IN) {
            return !result;
        } else if (operator == Operator.IN) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * True when the value set and the operand set share at least one element by equals. The
     * resolved value must be a Set, or the cast throws ClassCastException.
     */
    private Boolean evaluateSetIntersects(Object value) {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }

        if (operand == null) {
            return null;
        }

        Set<Object> operandSet = (Set<Object>) operand;

        if(value == null) {
            Logger.info(TAG, strings[81]);
            return null;
        }

        Logger.verbose(TAG, strings[84] + operatorName(operator) + strings[83] + value + strings[82] + operandSet);

        Set<Object> valueSet = (Set<Object>) value;

        Set<Object> valuesIntersectedWithOperandValues = new HashSet<Object>(operandSet);
        // The intersection is built on a copy, so the operand set is left unchanged.
        valuesIntersectedWithOperandValues.retainAll(valueSet);
        boolean result = !valuesIntersectedWithOperandValues.isEmpty();

        return new Boolean(result);
    }

    /**
     * Expects the resolved value to be a List of maps. Returns TRUE as soon as one map gets a
     * non-negative count from countMatches against the operand map; an empty list gives FALSE.
     */
    private Boolean evaluateListOfMaps(Object value) {

        if (type != ValueType.MAP) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MAP_MATCHES) {
            Logger.critical(TAG, strings[49] + operator);
            return null;
        }

        if (operand == null) {
            return null;
        }

        Map<String, Object> operandMap = (Map<String, Object>) operand;
        // A resolved value that is not a List throws ClassCastException at this cast.
        List<Map<String, Object>> valueList = (List) value;

        if(valueList == null) {
            Logger.info(TAG, strings[47]);
            return null;
        }

        Logger.verbose(TAG, strings[48] + operatorName(operator) + strings[46] + valueList + strings[45] + operandMap);

        AttributeMap operandAttributes = new AttributeMap(operandMap);
        for (Map m : valueList) {
            int c = operandAttributes.countMatches(new AttributeMap(m), new EmptyValueLookup());
            if (c >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the results of the child conditions according to the composite operator. A null
     * child entry, from a failed parse, is treated like a child that evaluates to null.
     */
    private Boolean evaluateComposite(ConfigSnapshot configSnapshot) {

        if(type != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        }

        if(operand == null) {
            return null;
        }

        List<Condition> operandList = (List<Condition>) operand;
        // An empty child list is undetermined rather than vacuously TRUE or FALSE.
        if (operandList.size() < 1) {
            Logger.debug(TAG, strings[41]);
            return null;
        }

        if (operator == Operator.AND) {
            // With debugMode off, any FALSE child decides the AND at once, even after undetermined
            // children; otherwise a null child leaves the result null. Results [null, FALSE] give
            // FALSE, [TRUE, null] give null, and [TRUE, TRUE] give TRUE.
            Boolean result = Boolean.TRUE;
            for (Condition operand: operandList) {
                if (operand == null) {
                    result = null;
                    continue;
                }

                Boolean conditionResult = operand.evaluate(configSnapshot);
                if (conditionResult == null) {
                    result = null;
                    continue;
                }
                if(!conditionResult) {
                    return  Boolean.FALSE;
                }

                if (debugMode) {
                    return result;
                }
            }

            return result;
        } else if (operator == Operator.OR) {
            // The mirror of AND: a TRUE child decides the OR at once, and a null child leaves the
            // result null unless some later child is TRUE.
            Boolean result = Boolean.FALSE;
            for (Condition operand: operandList) {
                if (operand == null) {
                    result = null;
                    continue;
                }

                Boolean conditionResult = operand.evaluate(configSnapshot);
                if (conditionResult == null) {
                    result = null;
                    continue;
                }

                if (conditionResult) {
                    return Boolean.TRUE;
                }

                if (debugMode) {
                    return result;
                }
            }

            return result;
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child. A missing or undetermined child keeps the result null
            // rather than turning it into TRUE.
            if (operandList.size() != 1) {
                Logger.error(TAG, strings[43]);
                return null;
            }

            Condition operand = operandList.get(0);
            if(operand == null) {
                return null;
            }
            Boolean result = operand.evaluate(configSnapshot);
            if(result == null) {
                return null;
            }
            return !result;
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            // IS_DEFINED and IS_UNDEFINED ask only whether the single child could be decided. A
            // child that evaluates to TRUE or FALSE is defined, while a null entry or a null
            // result is undefined, so a child that evaluates to FALSE still makes IS_DEFINED TRUE.
            if(operandList.size() != 1){
                Logger.error(TAG, strings[42] + operatorName(operator) + strings[44]);
                return null;
            }
            Condition operand = operandList.get(0);
            if(operand == null){
                return operator == Operator.IS_UNDEFINED ? true : false;
            }
            Boolean result = operand.evaluate(configSnapshot);
            if(result == null){
                return operator == Operator.IS_UNDEFINED ? true : false;
            }
            return operator != Operator.IS_UNDEFINED;
        }

        return null;
    }

    /**
     * The operand names a key in the owner's ApptimizeConfig. For KNOWN_OPERATOR and
     * UNKNOWN_OPERATOR it is instead an operator string, checked with parseOperator.
     */
    private Boolean evaluateProvider(ApptimizeConfig config) {
        if (operand != null && operand instanceof String) {
            if (operator == Operator.VALUE_ABSENT) {
                // VALUE_ABSENT is also true for a key that exists with a null value, because
                // lookupValue returns null in both cases; HAS_KEY tells the two apart.
                return lookupValue((String) operand, config) == null;
            } else if (operator == Operator.VALUE_PRESENT) {
                return lookupValue((String) operand, config) != null;
            } else if (operator == Operator.HAS_KEY) {
                return hasKey((String) operand, config);
            } else if (operator == Operator.LACKS_KEY) {
                return !hasKey((String) operand, config);
            } else if (operator == Operator.KNOWN_OPERATOR) {
                // parseOperator logs an unknown operand as critical even though this check expects
                // such names.
                return parseOperator((String) operand) != Operator.UNRECOGNIZED;
            } else if (operator == Operator.UNKNOWN_OPERATOR) {
                return parseOperator((String) operand) == Operator.UNRECOGNIZED;
            }
            Logger.warn(TAG, strings[3] + operatorName(operator));
            return null;
        } else {
            // Without a String operand there is nothing to look up, so absence-style operators
            // give TRUE and presence-style ones give FALSE. For example, a numeric operand of 7
            // with HAS_KEY gives FALSE.
            if (operator == Operator.VALUE_ABSENT || operator == Operator.LACKS_KEY || operator == Operator.UNKNOWN_OPERATOR){
                return true;
            } else if (operator == Operator.VALUE_PRESENT || operator == Operator.HAS_KEY || operator == Operator.KNOWN_OPERATOR) {
                return false;
            } else {
                Logger.warn(TAG, strings[4] + operatorName(operator));
                return null;
            }
        }
    }

    /**
     * Only value-based types read the source. source.onValueMissing is called on every null read,
     * before callers decide that the result is null.
     */
    private Object resolveValue(ConfigSnapshot configSnapshot) {
        if (type == ValueType.VALUE || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            Object result = source.getValue(configSnapshot);
            if (result == null) {
                source.onValueMissing();
            }

            return result;
        } else {
            // COMPOSITE, PROVIDER and INVALID conditions have no single value to read, so callers
            // check the type first.
            throw new IllegalStateException(strings[85]);
        }
    }

    // returns null if the key is not present or its value cannot be read
    private static Object lookupValue(String key, ApptimizeConfig config) {
        if (!hasKey(key, config)) {
            return null;
        }
        try {
            // A missing key and a null value both come back as null. A RuntimeException from
            // getValue is logged and also becomes null.
            Object value = config.getValue(key);
            if (value == null) {
                Logger.debug(TAG, strings[9] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Logger.errorWithException(TAG, strings[8] + key, e);
            Logger.debug(TAG, strings[7] + key);
            return null;
        }
    }

    private static boolean hasKey(String key, ApptimizeConfig config) {
        boolean result = config.hasKey(key);
        if (!result) {
            Logger.debug(TAG, strings[28] + key + strings[27]);
        }
        return result;
    }

    /**
     * A string that is not recognised comes back as UNRECOGNIZED rather than throwing, so fromJson
     * still builds the Condition, and evaluate returns null for it.
     */
    static Operator parseOperator(String operatorString) {
        Operator tempOp = Operator.fromString(operatorString);
        if (tempOp == Operator.UNRECOGNIZED) {
            Logger.critical(TAG, strings[67] + operatorString + strings[66]);
        }
        return tempOp;
    }

    static String operatorName(Operator operator) {
        if (operator == Operator.UNRECOGNIZED) {
            Logger.warn(TAG, strings[17] + operator + strings[16]);
        }
        // Every constant, UNRECOGNIZED included, has a name; the warning is the only difference.
        return operator.toString();
    }

    /**
     * Any operator without an entry in operatorTypes, UNRECOGNIZED included, is INVALID, and
     * evaluate then returns null.
     */
    static ValueType typeOf(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        Logger.warn(TAG, strings[68] + operator + strings[69]);
        return ValueType.INVALID;
    }

    // Throws the given throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Maps each supported operator to the ValueType that fromJson and evaluate use. Adding an
     * operator needs an entry here and a branch in the evaluate method for its type.
     */
    private final static Map<Operator, ValueType> operatorTypes;

    static {
        operatorTypes = new HashMap<Operator, ValueType>();
        operatorTypes.put(Operator.EQUALS, ValueType.VALUE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.VALUE);

        operatorTypes.put(Operator.MATCHES, ValueType.VALUE);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.VALUE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.VALUE);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.VALUE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.VALUE);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.VALUE);

        operatorTypes.put(Operator.IS_TRUE, ValueType.VALUE);

        operatorTypes.put(Operator.MAP_MATCHES, ValueType.MAP);

        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOSITE);

        operatorTypes.put(Operator.VALUE_ABSENT, ValueType.PROVIDER);
        operatorTypes.put(Operator.VALUE_PRESENT, ValueType.PROVIDER);
        operatorTypes.put(Operator.HAS_KEY, ValueType.PROVIDER);
        operatorTypes.put(Operator.LACKS_KEY, ValueType.PROVIDER);
        operatorTypes.put(Operator.KNOWN_OPERATOR, ValueType.PROVIDER);
        operatorTypes.put(Operator.UNKNOWN_OPERATOR, ValueType.PROVIDER);
    };

    /**
     * Holds 90 entries, filled once by the static initializer below. Every index used in this
     * class (0 to 89) must stay below that size, and moving entries changes every JSON key and
     * message that refers to them.
     */
    final static String[] strings;

    // Decodes the XOR-obfuscated string table and the version number pattern.
    static {
        // str and s name the same array; i is the next slot to fill, and y counts which entry is
        // being built.
        String [] str = new String[ 90 ];
        String [] s = str;
        int i = 0;
        String x = "";
        int y = -1;

        // Runs once for each table entry: the text in x is transformed, and then the switch stores
        // it and sets up the next entry.
        for(; ; ) {
            y++;

            char[] c = x.toCharArray();
            int n = c.length;

            for (int m = 0; m < n; m++) {
                char ch = c [ m ];

                int q = 0;

                // Each character is XORed with one of five fixed values, picked by its position
                // modulo 5, so positions 0, 5 and 10 all use the first value.
                switch(m % 5) {
                    case 0 : q = 3;
                        break;
                    case 1 : q = 17;
                        break;
                    case 2 : q = 40;
                        break;
                    case 3 : q = 116;
                        break;
                    default: q = 18;
                }

                c[ m ] = (char) (ch ^ q);
            }

            // intern makes equal entries share one String instance.
            String e = (new String(c)).intern();

            // y was incremented at the top of the loop, so case k stores entry k into slot k,
            // moves i to k + 1 and sets y back to k for the next increment.
            switch (y) {
                case 0:
                    s[ i++ ] = e;
                    s = str;
                    i = 1;
                    x = "";
                    y = 0;
                    continue;
                case 1:
                    s[ i++ ] = e;
                    s = str;
                    i = 2;
                    x = "";
                    y = 1;
                    continue;
                case 2:
                    s[ i++ ] = e;
                    s = str;
                    i = 3;
                    x = "";
                    y = 2;
                    continue;
                case 3:
                    s[ i++ ] = e;
                    s = str;
                    i = 4;
                    x = "";
                    y = 3;
                    continue;
                case 4:
                    s[ i++ ] = e;
                    s = str;
                    i = 5;
                    x = "";
                    y = 4;
                    continue;
                case 5:
                    s[ i++ ] = e;
                    s = str;
                    i = 6;
                    x = "";
                    y = 5;
                    continue;
                case 6:
                    s[ i++ ] = e;
                    s = str;
                    i = 7;
                    x = "";
                    y = 6;
                    continue;
                case 7:
                    s[ i++ ] = e;
                    s = str;
                    i = 8;
                    x = "";
                    y = 7;
                    continue;
                case 8:
                    s[ i++ ] = e;
                    s = str;
                    i = 9;
                    x = "";
                    y = 8;
                    continue;
                case 9:
                    s[ i++ ] = e;
                    s = str;
                    i = 10;
                    x = "";
                    y = 9;
                    continue;
                case 10:
                    s[ i++ ] = e;
                    s = str;
                    i = 11;
                    x = "";
                    y = 10;
                    continue;
                case 11:
                    s[ i++ ] = e;
                    s = str;
                    i = 12;
                    x = "";
                    y = 11;
                    continue;
                case 12:
                    s[ i++ ] = e;
                    s = str;
                    i = 13;
                    x = "";
                    y = 12;
                    continue;
                case 13:
                    s[ i++ ] = e;
                    s = str;
                    i = 14;
                    x = "";
                    y = 13;
                    continue;
                case 14:
                    s[ i++ ] = e;
                    s = str;
                    i = 15;
                    x = "";
                    y = 14;
                    continue;
                case 15:
                    s[ i++ ] = e;
                    s = str;
                    i = 16;
                    x = "";
                    y = 15;
                    continue;
                case 16:
                    s[ i++ ] = e;
                    s = str;
                    i = 17;
                    x = "";
                    y = 16;
                    continue;
                case 17:
                    s[ i++ ] = e;
                    s = str;
                    i = 18;
                    x = "";
                    y = 17;
                    continue;
                case 18:
                    s[ i++ ] = e;
                    s = str;
                    i = 19;
                    x = "";
                    y = 18;
                    continue;
                case 19:
                    s[ i++ ] = e;
                    s = str;
                    i = 20;
                    x = "";
                    y = 19;
                    continue;
                case 20:
                    s[ i++ ] = e;
                    s = str;
                    i = 21;
                    x = "";
                    y = 20;
                    continue;
                case 21:
                    s[ i++ ] = e;
                    s = str;
                    i = 22;
                    x = "";
                    y = 21;
                    continue;
                case 22:
                    s[ i++ ] = e;
                    s = str;
                    i = 23;
                    x = "";
                    y = 22;
                    continue;
                case 23:
                    s[ i++ ] = e;
                    s = str;
                    i = 24;
                    x = "";
                    y = 23;
                    continue;
                case 24:
                    s[ i++ ] = e;
                    s = str;
                    i = 25;
                    x = "";
                    y = 24;
                    continue;
                case 25:
                    s[ i++ ] = e;
                    s = str;
                    i = 26;
                    x = "";
                    y = 25;
                    continue;
                case 26:
                    s[ i++ ] = e;
                    s = str;
                    i = 27;
                    x = "";
                    y = 26;
                    continue;
                case 27:
                    s[ i++ ] = e;
                    s = str;
                    i = 28;
                    x = "";
                    y = 27;
                    continue;
                case 28:
                    s[ i++ ] = e;
                    s = str;
                    i = 29;
                    x = "";
                    y = 28;
                    continue;
                case 29:
                    s[ i++ ] = e;
                    s = str;
                    i = 30;
                    x = "";
                    y = 29;
                    continue;
                case 30:
                    s[ i++ ] = e;
                    s = str;
                    i = 31;
                    x = "";
                    y = 30;
                    continue;
                case 31:
                    s[ i++ ] = e;
                    s = str;
                    i = 32;
                    x = "";
                    y = 31;
                    continue;
                case 32:
                    s[ i++ ] = e;
                    s = str;
                    i = 33;
                    x = "";
                    y = 32;
                    continue;
                case 33:
                    s[ i++ ] = e;
                    s = str;
                    i = 34;
                    x = "";
                    y = 33;
                    continue;
                case 34:
                    s[ i++ ] = e;
                    s = str;
                    i = 35;
                    x = "";
                    y = 34;
                    continue;
                case 35:
                    s[ i++ ] = e;
                    s = str;
                    i = 36;
                    x = "";
                    y = 35;
                    continue;
                case 36:
                    s[ i++ ] = e;
                    s = str;
                    i = 37;
                    x = "";
                    y = 36;
                    continue;
                case 37:
                    s[ i++ ] = e;
                    s = str;
                    i = 38;
                    x = "";
                    y = 37;
                    continue;
                case 38:
                    s[ i++ ] = e;
                    s = str;
                    i = 39;
                    x = "";
                    y = 38;
                    continue;
                case 39:
                    s[ i++ ] = e;
                    s = str;
                    i = 40;
                    x = "";
                    y = 39;
                    continue;
                case 40:
                    s[ i++ ] = e;
                    s = str;
                    i = 41;
                    x = "";
                    y = 40;
                    continue;
                case 41:
                    s[ i++ ] = e;
                    s = str;
                    i = 42;
                    x = "";
                    y = 41;
                    continue;
                case 42:
                    s[ i++ ] = e;
                    s = str;
                    i = 43;
                    x = "";
                    y = 42;
                    continue;
                case 43:
                    s[ i++ ] = e;
                    s = str;
                    i = 44;
                    x = "";
                    y = 43;
                    continue;
                case 44:
                    s[ i++ ] = e;
                    s = str;
                    i = 45;
                    x = "";
                    y = 44;
                    continue;
                case 45:
                    s[ i++ ] = e;
                    s = str;
                    i = 46;
                    x = "";
                    y = 45;
                    continue;
                case 46:
                    s[ i++ ] = e;
                    s = str;
                    i = 47;
                    x = "";
                    y = 46;
                    continue;
                case 47:
                    s[ i++ ] = e;
                    s = str;
                    i = 48;
                    x = "";
                    y = 47;
                    continue;
                case 48:
                    s[ i++ ] = e;
                    s = str;
                    i = 49;
                    x = "";
                    y = 48;
                    continue;
                case 49:
                    s[ i++ ] = e;
                    s = str;
                    i = 50;
                    x = "";
                    y = 49;
                    continue;
                case 50:
                    s[ i++ ] = e;
                    s = str;
                    i = 51;
                    x = "";
                    y = 50;
                    continue;
                case 51:
                    s[ i++ ] = e;
                    s = str;
                    i = 52;
                    x = "";
                    y = 51;
                    continue;
                case 52:
                    s[ i++ ] = e;
                    s = str;
                    i = 53;
                    x = "";
                    y = 52;
                    continue;
                case 53:
                    s[ i++ ] = e;
                    s = str;
                    i = 54;
                    x = "";
                    y = 53;
                    continue;
                case 54:
                    s[ i++ ] = e;
                    s = str;
                    i = 55;
                    x = "";
                    y = 54;
                    continue;
                case 55:
                    s[ i++ ] = e;
                    s = str;
                    i = 56;
                    x = "";
                    y = 55;
                    continue;
                case 56:
                    s[ i++ ] = e;
                    s = str;
                    i = 57;
                    x = "";
                    y = 56;
                    continue;
                case 57:
                    s[ i++ ] = e;
                    s = str;
                    i = 58;
                    x = "";
                    y = 57;
                    continue;
                case 58:
                    s[ i++ ] = e;
                    s = str;
                    i = 59;
                    x = "";
                    y = 58;
                    continue;
                case 59:
                    s[ i++ ] = e;
                    s = str;
                    i = 60;
                    x = "";
                    y = 59;
                    continue;
                case 60:
                    s[ i++ ] = e;
                    s = str;
                    i = 61;
                    x = "";
                    y = 60;
                    continue;
                case 61:
                    s[ i++ ] = e;
                    s = str;
                    i = 62;
                    x = "";
                    y = 61;
                    continue;
                case 62:
                    s[ i++ ] = e;
                    s = str;
                    i = 63;
                    x = "";
                    y = 62;
                    continue;
                case 63:
                    s[ i++ ] = e;
                    s = str;
                    i = 64;
                    x = "";
                    y = 63;
                    continue;
                case 64:
                    s[ i++ ] = e;
                    s = str;
                    i = 65;
                    x = "";
                    y = 64;
                    continue;
                case 65:
                    s[ i++ ] = e;
                    s = str;
                    i = 66;
                    x = "";
                    y = 65;
                    continue;
                case 66:
                    s[ i++ ] = e;
                    s = str;
                    i = 67;
                    x = "";
                    y = 66;
                    continue;
                case 67:
                    s[ i++ ] = e;
                    s = str;
                    i = 68;
                    x = "";
                    y = 67;
                    continue;
                case 68:
                    s[ i++ ] = e;
                    s = str;
                    i = 69;
                    x = "";
                    y = 68;
                    continue;
                case 69:
                    s[ i++ ] = e;
                    s = str;
                    i = 70;
                    x = "";
                    y = 69;
                    continue;
                case 70:
                    s[ i++ ] = e;
                    s = str;
                    i = 71;
                    x = "";
                    y = 70;
                    continue;
                case 71:
                    s[ i++ ] = e;
                    s = str;
                    i = 72;
                    x = "";
                    y = 71;
                    continue;
                case 72:
                    s[ i++ ] = e;
                    s = str;
                    i = 73;
                    x = "";
                    y = 72;
                    continue;
                case 73:
                    s[ i++ ] = e;
                    s = str;
                    i = 74;
                    x = "";
                    y = 73;
                    continue;
                case 74:
                    s[ i++ ] = e;
                    s = str;
                    i = 75;
                    x = "";
                    y = 74;
                    continue;
                case 75:
                    s[ i++ ] = e;
                    s = str;
                    i = 76;
                    x = "";
                    y = 75;
                    continue;
                case 76:
                    s[ i++ ] = e;
                    s = str;
                    i = 77;
                    x = "";
                    y = 76;
                    continue;
                case 77:
                    s[ i++ ] = e;
                    s = str;
                    i = 78;
                    x = "";
                    y = 77;
                    continue;
                case 78:
                    s[ i++ ] = e;
                    s = str;
                    i = 79;
                    x = "";
                    y = 78;
                    continue;
                case 79:
                    s[ i++ ] = e;
                    s = str;
                    i = 80;
                    x = "";
                    y = 79;
                    continue;
                case 80:
                    s[ i++ ] = e;
                    s = str;
                    i = 81;
                    x = "";
                    y = 80;
                    continue;
                case 81:
                    s[ i++ ] = e;
                    s = str;
                    i = 82;
                    x = "";
                    y = 81;
                    continue;
                case 82:
                    s[ i++ ] = e;
                    s = str;
                    i = 83;
                    x = "";
                    y = 82;
                    continue;
                case 83:
                    s[ i++ ] = e;
                    s = str;
                    i = 84;
                    x = "";
                    y = 83;
                    continue;
                case 84:
                    s[ i++ ] = e;
                    s = str;
                    i = 85;
                    x = "";
                    y = 84;
                    continue;
                case 85:
                    s[ i++ ] = e;
                    s = str;
                    i = 86;
                    x = "";
                    y = 85;
                    continue;
                case 86:
                    s[ i++ ] = e;
                    s = str;
                    i = 87;
                    x = "";
                    y = 86;
                    continue;
                case 87:
                    s[ i++ ] = e;
                    s = str;
                    i = 88;
                    x = "";
                    y = 87;
                    continue;
                case 88:
                    s[ i++ ] = e;
                    s = str;
                    i = 89;
                    x = "";
                    y = 88;
                    continue;
                // The last entry fills slot 89; the switch's break falls through to the loop break
                // below.
                case 89:
                    s[ i++ ] = e;
                    break;
            }
            // Reached only after case 89, since every other case continues the loop.
            break;
        }

        strings = s;

        // The version pattern goes through the same per-position XOR before it is compiled. If
        // this or any step above throws, class initialization fails with
        // ExceptionInInitializerError, and Condition cannot be used at all.
        char[] patternChars = "".toCharArray();
        for (int m = 0; m < patternChars.length; m++) {
            char ch = patternChars[ m ];

            int q = 0;

            switch(m % 5) {
                case 0 : q = 3;
                    break;
                case 1 : q = 17;
                    break;
                case 2 : q = 40;
                    break;
                case 3 : q = 116;
                    break;
                default: q = 18;
            }

            patternChars[ m ] = (char) (ch ^ q);
        }
        // compareVersions scans for this pattern, and every match must be text that
        // Integer.parseInt can read.
        numberPattern = Pattern.compile((new String(patternChars)).intern());
    }
}
