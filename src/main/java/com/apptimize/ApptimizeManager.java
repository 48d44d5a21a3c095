/*
 * Front object for one configured app instance. It holds the experiment, sync, storage and config
 * collaborators, and passes most calls straight to ExperimentManager. It adds three things of its
 * own: typed variable lookup that falls back to the coded default, running legacy test variations
 * by reflection, and static helpers that check and read option Properties. Every message and
 * option name comes from tables built by decode at class load. Those tables are ready before any
 * static helper runs, because the static initializers run in textual order.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {

    /**
     * Every Log call in this class passes this tag.
     */
    private static final String TAG = ApptimizeManager.class.getSimpleName();

    // encoded message and option strings, decoded once at class load
    private static final String[] STRINGS = new String[] {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare(""))
    };

    /**
     * Public and not final, so any code can reassign it after the class loads.
     */
    public static String defaultKey = decode(prepare(""));

    /**
     * Supplies the config returned by getConfig and the event reporter that getValue uses to
     * report VARIABLE_MISMATCH.
     */
    private final AppContext core;
    private final ExperimentManager experimentManager;
    private final SyncClient syncClient;

    private final Context context;
    private final String appKey;

    /**
     * Its queue is flushed by flushTrackers together with sessionStorage's.
     */
    private final Storage eventStorage;
    private final Storage sessionStorage;

    private final ApptimizeOptions options;
    private final Properties properties;

    public ApptimizeManager(ExperimentManager experimentManager, SyncClient syncClient, AppContext core, Context context,
                            String appKey, Storage eventStorage, Storage sessionStorage, ApptimizeOptions options,
                            Properties properties) {
        this.experimentManager = experimentManager;
        this.syncClient = syncClient;
        this.core = core;
        this.context = context;
        this.appKey = appKey;
        this.eventStorage = eventStorage;
        this.sessionStorage = sessionStorage;
        this.options = options;
        this.properties = properties;
    }

    /**
     * Returns any RuntimeException raised by the test code instead of throwing it, so the caller
     * chooses whether to rethrow. Only a DeprecatedVariable selects a variation. A missing
     * variable, or one of another type, is logged and leaves deprecatedVariable null, so
     * invokeTestMethod falls back to its default method name and skips enrollment.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test) {
        DeprecatedVariable deprecatedVariable = null;
        try {
            ExperimentVariable variable = experimentManager.getVariable(Action.buildKey(STRINGS[54], null, testName));
            if (variable == null) {
                Log.verbose(TAG, STRINGS[59] + testName + STRINGS[57]);
            } else if (variable instanceof DeprecatedVariable) {
                deprecatedVariable = (DeprecatedVariable) variable;
            } else {
                Log.debug(TAG, STRINGS[58] + testName + STRINGS[55]);
            }
        } catch (Exception e) {
            // If the lookup itself fails, the variation is skipped and baseline runs directly. An
            // exception from baseline is handed back the same way as one from a variation.
            Log.warn(TAG, STRINGS[56], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException rex) {
                return rex;
            }
        }
        return invokeTestMethod(test, deprecatedVariable, testName, experimentManager);
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public SyncClient getSyncClient() { return syncClient; }

    public ConfigHolder getConfig() { return core.getConfig(); }

    public void recordCount(String eventName) {
        experimentManager.recordCount(eventName);
    }

    public void recordMetricValue(String eventName, double value) {
        experimentManager.recordMetricValue(eventName, value);
    }

    public void recordMetric(String eventName, double metric) {
        experimentManager.recordMetric(eventName, metric);
    }

    /**
     * The attributes are copied into a new HashMap before they are passed on, so later changes to
     * the caller's map do not reach ExperimentManager. The copy is shallow, and a null map makes
     * the HashMap constructor throw NullPointerException.
     */
    public void trackEvent(String eventName, TrackedEventType eventType, Map<String, Object> attributes) {
        HashMap<String, Object> attributesCopy = new HashMap<String, Object>(attributes);
        experimentManager.trackEventWithProperties(eventName, eventType, attributesCopy);
    }

    /**
     * Returns the coded default unless a remote variable exists and passes every check. The checks
     * are: the variable is present, its type matches keyVar's type, and, when keyVar has a default
     * string, the remote value is a StringExperimentVariable with that same string. Each failed
     * check after the first logs a warning and reports VARIABLE_MISMATCH. Enrollment happens only
     * after all checks pass.
     */
    public <T> T getValue(ApptimizeVar<T> keyVar) {
        T defaultValue = (T) VariableAccessor.getDefaultValue(keyVar);
        String fullKeyName = VariableAccessor.getFullName(keyVar);
        ExperimentVariable remoteValue = experimentManager.getVariable(fullKeyName);
        if (remoteValue == null) { //variable has not been defined yet
            Log.verbose(TAG, STRINGS[39] + Action.quoteName(fullKeyName) + STRINGS[49]);
            return defaultValue;
        }

        // A missing variable only logs at verbose level, while a type mismatch is also reported as
        // an event.
        if (!remoteValue.getType().equals(VariableAccessor.getType(keyVar))) {
            Log.warn(TAG, STRINGS[44] + Action.quoteName(fullKeyName) + STRINGS[42] + remoteValue.getType() + STRINGS[46]);
            core.getEventReporter().report(EventType.VARIABLE_MISMATCH);
            return defaultValue;
        }

        String defaultStringValue = VariableAccessor.getDefaultStringValue(keyVar);
        // When keyVar carries a default string, the remote variable must hold exactly that string.
        // Any difference, or a non-string variable, counts as a mismatch.
        if (defaultStringValue != null) {
            if (remoteValue instanceof StringExperimentVariable) {
                String remoteStringValue = ((StringExperimentVariable)remoteValue).getStringValue();
                if (!defaultStringValue.equals(remoteStringValue)) {
                    Log.warn(TAG, STRINGS[48] + Action.quoteName(fullKeyName) + STRINGS[41] + remoteStringValue + STRINGS[40]);
                    core.getEventReporter().report(EventType.VARIABLE_MISMATCH);
                    return defaultValue;
                }
            } else {
                Log.warn(TAG, STRINGS[43] + Action.quoteName(fullKeyName) + STRINGS[38]);
                core.getEventReporter().report(EventType.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }

        // use the remote value
        experimentManager.enroll(fullKeyName);
        // A remote variable can still ask for the default. In that case the user is enrolled but
        // receives defaultValue.
        T value = remoteValue.usesDefaultValue() ? defaultValue : (T)remoteValue.getValue();
        Log.debug(TAG, STRINGS[45] + Action.quoteName(fullKeyName) + STRINGS[47] + value + "");
        return value;
    }

    public void setAttribute(String name, Object value) {
        experimentManager.setAttribute(name, value);
    }

    public void setScopedAttribute(AttributeScope scope, String attributeName, Object value) {
        experimentManager.setScopedAttribute(scope, attributeName, value);
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        experimentManager.setScopedAttributes(scope, attributes);
    }

    public void clearScopedAttributes(AttributeScope scope) {
        experimentManager.clearScopedAttributes(scope);
    }

    public Map<String, Object> getAttributesOfScope(AttributeScope scope) {
        return experimentManager.getAttributesOfScope(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return experimentManager.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getExperimentMetadata() {
        return experimentManager.getExperimentMetadata();
    }

    public String getApiAppKey() {
        return experimentManager.getAppKey();
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.setRunListener(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addProcessedListener(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeProcessedListener(listener);
    }


    /**
     * Option names that validateProperties accepts. It is filled once in the static block below
     * and cannot be changed afterwards.
     */
    static final Set<String> KNOWN_OPTION_KEYS;

    static {
        Set<String> knownOptionKeys = new HashSet<String>();
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        knownOptionKeys.add(decode(prepare("")));
        KNOWN_OPTION_KEYS = Collections.unmodifiableSet(knownOptionKeys);

        // PRIMARY_MAP and FALLBACK_MAP translate an accepted option value into the value that is
        // returned. They are declared further down but assigned here, which Java allows for static
        // finals set in a static initializer.
        Map<String, String> primaryMap = new HashMap<String, String>();
        primaryMap.put(decode(prepare("")), decode(prepare("")));
        primaryMap.put(decode(prepare("")), decode(prepare("")));
        primaryMap.put(decode(prepare("")), decode(prepare("")));
        primaryMap.put(decode(prepare("")), decode(prepare("")));
        PRIMARY_MAP = Collections.unmodifiableMap(primaryMap);

        Map<String, String> fallbackMap = new HashMap<String, String>();
        fallbackMap.put(decode(prepare("")), decode(prepare("")));
        fallbackMap.put(decode(prepare("")), decode(prepare("")));
        fallbackMap.put(decode(prepare("")), decode(prepare("")));
        fallbackMap.put(decode(prepare("")), decode(prepare("")));
        FALLBACK_MAP = Collections.unmodifiableMap(fallbackMap);

    };

    /**
     * Fails on the first property whose name is not in KNOWN_OPTION_KEYS or whose value is null,
     * with an exception naming that property. Every accepted value is trimmed and written back
     * into the same Properties object, so later getters see trimmed text.
     */
    public static void validateProperties(Properties properties) throws ApptimizeException {
        for (Enumeration<?> propertyNames = properties.propertyNames(); propertyNames.hasMoreElements();)
        {
            String propertyName = (String)propertyNames.nextElement();
            String val = properties.getProperty(propertyName);
            if (val == null || !KNOWN_OPTION_KEYS.contains(propertyName)) {
                throw new ApptimizeException(STRINGS[2] + propertyName);
            }
            val = val.trim();
            properties.setProperty(propertyName, val);
        }
    }


    /**
     * Flushes the event queue first, then the session queue.
     */
    public void flushTrackers() {
        eventStorage.getQueue().flush();
        sessionStorage.getQueue().flush();
    }

    static final Map<String, String> PRIMARY_MAP;

    /**
     * When the key at index 61 is present, returns the property stored under index 62 as is.
     * Otherwise the option at index 60 must hold one of PRIMARY_MAP's keys; resolveMapped returns
     * the mapped value, or null when that option is absent.
     */
    public static String getPrimaryOption(Properties properties) throws ApptimizeException {
        if (properties.containsKey(STRINGS[61])) {
            return properties.getProperty(STRINGS[62]);
        }
        else return resolveMapped(properties, STRINGS[60], PRIMARY_MAP);
    }

    static final Map<String, String> FALLBACK_MAP;

    /**
     * Works like getPrimaryOption, but uses indexes 66 to 68 and FALLBACK_MAP. Its result gates
     * both interval getters.
     */
    public static String getFallbackOption(Properties properties) throws ApptimizeException {
        if (properties.containsKey(STRINGS[67])) {
            return properties.getProperty(STRINGS[68]);
        } else {
            return resolveMapped(properties, STRINGS[66], FALLBACK_MAP);
        }
    }

    /**
     * Returns null when the key at index 63 is absent. Unlike the other two string getters, it
     * does no mapping and cannot throw.
     */
    public static String getOverrideOption(Properties properties) {
        if (properties.containsKey(STRINGS[63])) {
            return properties.getProperty(STRINGS[64]);
        } else {
            return null;
        }
    }

    /**
     * Returns null when name is absent. A present value must be a key of map and is replaced by
     * the mapped value. For example, a value that is not one of map's keys throws an exception
     * quoting both the option name and the raw value.
     */
    private static String resolveMapped(Properties properties, String name, Map<String, String> map) throws ApptimizeException {
        String string = null;
        if (properties.containsKey(name)) {
            string = properties.getProperty(name);
            if (map.containsKey(string)) {
                string = map.get(string);
            } else {
                throw new ApptimizeException(STRINGS[70] + name + STRINGS[69] + string);
            }
        }
        return string;
    }

    /**
     * Returns null whenever getFallbackOption yields null, and propagates its exception if its
     * mapping fails. Otherwise the option at index 51 is parsed and raised to at least 3000. For
     * example, "1500" gives 3000 with an info log, "5000" gives 5000, and "abc" throws
     * ApptimizeException.
     */
    public static Long getIntervalOption(Properties properties) throws ApptimizeException {
        if (getFallbackOption(properties) == null) {
            return null;
        }

        try
        {
            String val = properties.getProperty(STRINGS[51]);
            if (val != null)
            {
                Long interval = Long.parseLong(val);
                if (interval == null) {
                    return null;
                }

                if (interval < 3000) {
                    Log.info(TAG, STRINGS[52]);
                    interval = (long)3000;
                }

                return interval;
            }
        }
        catch (NumberFormatException e)
        {
            throw new ApptimizeException(STRINGS[50]);
        }

        return null;
    }

    /**
     * Same rule as getIntervalOption, with its own key and messages: it is gated on the fallback
     * option, values below 3000 are raised to 3000, and non-numbers are rejected.
     */
    public static Long getAlternateIntervalOption(Properties properties) throws ApptimizeException {
        if (getFallbackOption(properties) == null) {
            return null;
        }

        try
        {
            String val = properties.getProperty(STRINGS[36]);
            if (val != null)
            {
                Long interval = Long.parseLong(val);
                if (interval == null) {
                    return null;
                }

                if (interval < 3000) {
                    Log.info(TAG, STRINGS[37]);
                    interval = (long)3000;
                }

                return interval;
            }
        }
        catch (NumberFormatException e)
        {
            throw new ApptimizeException(STRINGS[35]);
        }

        return null;
    }

    /**
     * Three-valued result: null when the option is absent, otherwise Boolean.valueOf. That gives
     * true only for "true" in any letter case, so "yes" reads as false.
     */
    public static Boolean getOptionalBoolean(Properties properties) {
        String val = properties.getProperty(STRINGS[65]);
        if (val != null)
            return Boolean.valueOf(val);
        return null;
    }

    public static String getStringOption(Properties properties) {
        return properties.getProperty(STRINGS[0]);
    }

    /**
     * Absent counts as false. Present values follow Boolean.valueOf, so only "true" in any letter
     * case gives true.
     */
    public static boolean isPrimaryFlagSet(Properties properties) {
        String val = properties.getProperty(STRINGS[1]);
        if (val != null)
            return Boolean.valueOf(val);
        return false;
    }

    public static boolean isSecondaryFlagSet(Properties properties) {
        String val = properties.getProperty(STRINGS[53]);
        if (val != null)
            return Boolean.valueOf(val);
        return false;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Forces the named variation instead of looking it up. Because the variable is not null, the
     * test is enrolled before the method runs.
     */
    public RuntimeException runTestMethod(ApptimizeTest test, String testName, String variationMethodName) {
        return invokeTestMethod(test, new DeprecatedVariable(testName, variationMethodName, false, null, null), testName, experimentManager);
    }

    /**
     * Resolution order: take the method name from the variable, or use a default name when there
     * is none, and look it up as a public no-argument method. If that fails, retry once with one
     * substring replaced. Baseline runs instead when no method is found, when the method declares
     * a checked exception, or when access is denied. A RuntimeException thrown inside the
     * variation, or anywhere in this method including baseline, is returned rather than thrown.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, DeprecatedVariable variable, String testName, ExperimentManager experimentManager) {
        String methodName = STRINGS[29];
        try {
            if (variable != null) {
                methodName = variable.getMethodName();
            }
            Method testMethod = null;
            try {
                testMethod = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException nsme) {
                // try an alternative spelling of the method name
                testMethod = null;
                String fixedName = null;
                String reportedName = methodName;
                // Only the first matching replacement is tried. In this branch the warning still
                // names the name as requested. In the next branch the warning names the replaced
                // spelling.
                if (methodName.contains(STRINGS[20])) {
                    fixedName = methodName.replace(STRINGS[25], STRINGS[4]);
                } else if (methodName.contains(STRINGS[33])) {
                    fixedName = methodName.replace(STRINGS[19], STRINGS[34]);
                    reportedName = fixedName;
                }

                if (fixedName != null) {
                    try {
                        testMethod = test.getClass().getMethod(fixedName);
                        methodName = fixedName;
                    } catch (NoSuchMethodException nsmeInner) {
                        // okay, so, we tried our very best and it didn't work.
                        testMethod = null;
                    }
                }

                if (testMethod == null) {
                    Log.warn(TAG, STRINGS[28] + reportedName + STRINGS[21] + testName + STRINGS[31]);
                    // methodName is updated before baseline runs, so if baseline throws, the outer
                    // catch logs this name.
                    methodName = STRINGS[32];
                    test.baseline();
                    return null;
                }
            }

            if (variable != null) {
                Log.debug(TAG, STRINGS[6] + testName + STRINGS[22] + methodName + STRINGS[18]);
            }

            // Reflection cannot call a method that declares checked exceptions without handling
            // them here, so such methods are rejected and baseline runs instead.
            for (Class<?> cls : testMethod.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(cls)) {
                    Log.warn(TAG, STRINGS[5] + methodName + STRINGS[7] + testName + STRINGS[11]);
                    methodName = STRINGS[9];
                    test.baseline();
                    return null;
                }
            }

            // Enrollment happens only when a variation was actually selected and a manager was
            // given, and always before the method runs. A failure during the invocation therefore
            // still leaves the user enrolled.
            if (variable != null && experimentManager != null) {
                experimentManager.enroll(Action.buildKey(STRINGS[14], null, testName));
            }

            try {
                testMethod.invoke(test);
            } catch (IllegalAccessException e) {
                Log.error(TAG, STRINGS[17] + methodName + STRINGS[26] + testName + STRINGS[12], e);
                methodName = STRINGS[30];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    Log.error(TAG, STRINGS[15] + methodName + STRINGS[27] + testName + STRINGS[13], e);
                    // This is a runtime exception thrown by the method itself.  It has
                    // nothing to do with our reflective invocation of the method, so pass
                    // it along to the caller.
                    return ((RuntimeException)e.getCause());
                } else {
                    // A non-runtime cause, such as an Error, is only logged, and the method falls
                    // through to return null.
                    Log.error(TAG, STRINGS[23] + methodName + STRINGS[8] + testName + STRINGS[16], e);
                }
            }
            return null;
        } catch (RuntimeException rex) {
            Log.error(TAG, STRINGS[24] + methodName + STRINGS[10] + testName + STRINGS[3], rex);
            return rex;
        }
    }

    // single-character strings carry an extra mask on their only character
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    /**
     * Decodes the array in place by XOR with a mask that repeats every five positions: 76, 85, 52,
     * 107, 22. For example, index 7 uses 7 % 5 = 2, so its mask is 52. XOR undoes itself, so the
     * same routine also encodes. The result is interned, so equal texts share one String instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
