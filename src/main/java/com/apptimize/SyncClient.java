/*
 * Maintains a sync channel over a Transport. It builds outgoing JSON messages and either sends
 * them at once or holds them in a queue until the server signals readiness. Incoming messages are
 * dispatched by their type string to the experiment manager, the periodic fetch task or a
 * registered ChannelListener. Connection state lives in four synchronized booleans (ready, paused,
 * disabled, shutdown): the transport is resumed only while paused, disabled and shutdown are all
 * false, and it is stopped when any of them becomes true. Message keys, type names and log texts
 * are read by index from the table built in the static initializer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClient {

    /**
     * Simple class name, used as the tag on every log call in this class.
     */
    static final String logTag;

    /**
     * Lookup table for every JSON key, message type and log text used below, read by index, so
     * each index must stay aligned with its entry in the encoded array.
     */
    private static final String[] strings;

    /**
     * Shared mutable static, read at the start of several methods. When it is true, guarded
     * branches fall through instead of returning, and loops stop after their first element.
     */
    public static boolean rethrowFlag;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Decoded one entry per position, so strings[i] always comes from encoded[i].
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        // Set after the table, so both statics are filled before any instance can exist.
        logTag = SyncClient.class.getSimpleName();
    }

    // XORs every character with a five-value repeating key.
    private static String decode(final String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends only on the position modulo 5, so characters at indices 0, 5 and 10
            // share one key. Running decode twice returns the input, because XOR undoes itself.
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }

    /**
     * The in-memory queue that holds outgoing messages while sending is suspended
     */
    private final Queue<JSONObject> pendingQueue = new Queue<>(10);
    final String apiKey;
    final String deviceId;
    final String userId;
    final Transport transport;
    /**
     * Triggered immediately when the server sends the fetch message type.
     */
    private final PeriodicTask fetchTask;
    AppContext appContext;
    private final ExperimentManager experimentManager;
    /**
     * Set true only by the ready message type and set false by OpenTask. While it is false,
     * sendOrQueue queues messages instead of sending them.
     */
    private boolean ready = false;
    private boolean paused = false;
    private boolean disabled;
    private boolean shutdown = false;
    /**
     * Single listener that addListener overwrites. Several message types are only logged, then
     * dropped, while it is null.
     */
    ChannelListener messageHandler;

    /**
     * Captures rethrowFlag first, then stores the collaborators. It gives the transport a
     * reference back to this client and registers a ResetListener, so a reset in the experiment
     * manager reverts the config.
     */
    public SyncClient(final String apiKey, final String deviceId, final String userId,
                     final Transport transport, final ExperimentManager experimentManager,
                     final PeriodicTask fetchTask, final AppContext appContext,
                     final boolean disabled) {
        final boolean flag = rethrowFlag;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        this.userId = userId;
        this.transport = transport;
        this.experimentManager = experimentManager;
        this.fetchTask = fetchTask;
        this.appContext = appContext;
        this.disabled = disabled;
        transport.client = this;

        experimentManager.addStateListener(new ResetListener());
        if (Logger.flowState != 0) {
            rethrowFlag = !flag;
        }
    }

    public synchronized void connect() {
        // Tells the transport whether the current state allows a live connection. OpenTask, when
        // run, clears ready, so messages queue until the server's ready message arrives again.
        boolean shouldConnect = !(shutdown || disabled || paused);
        transport.connect(new OpenTask(), shouldConnect);
    }

    private class OpenTask implements Transport.Task {
        @Override
        public void run(SyncClient client) {
            client.setReady(false);
        }
    }

    private synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    private synchronized boolean isReady() {
        return ready;
    }

    /**
     * When the added task runs, it pauses this client, which stops the transport.
     */
    public void register(final Registrar listenable) {
        listenable.addListener(new PauseTask());
    }

    private class PauseTask implements Transport.Task {
        @Override
        public void run(final SyncClient client) {
            client.setPaused(true);
        }
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    public void addListener(final ChannelListener msgHandler) {
        this.messageHandler = msgHandler;
    }

    /**
     * Ignores updates. On a reset it reverts the experiment manager's config through resetData.
     */
    class ResetListener implements StateListener {

        public void onUpdate(final ChangeSet changes) {
        }

        public void onReset() {
            resetData();
        }
    }

    /**
     * Pausing stops the transport, and unpausing calls resumeTransport, which still does nothing
     * while the client is disabled or shut down. With rethrowFlag true, the pause path also
     * reaches resumeTransport, whose guard then returns because paused is set.
     */
    synchronized void setPaused(final boolean isPaused) {
        this.paused = isPaused;
        if (paused) {
            stopTransport();
            if (!rethrowFlag) {
                return;
            }
        }
        resumeTransport();
    }

    /**
     * Set the client action to disabled or not.  Has no effect unless it differs from the current
     * value.
     * @param isDisabled
     */
    public synchronized void setDisabled(final boolean isDisabled) {
        if (this.disabled == isDisabled) {
            return;
        }

        this.disabled = isDisabled;
        if (disabled) {
            stopTransport();
            if (!rethrowFlag) {
                return;
            }
        }
        resumeTransport();
    }

    /**
     * Shuts down this sync client and stops the transport.
     */
    public synchronized void shutdown() {
        // Nothing in this class clears this flag again, so afterwards resumeTransport is a no-op
        // and connect reports that no connection is allowed.
        shutdown = true;
        stopTransport();
    }

    /**
     * Not synchronized itself, but every caller in this class holds the instance lock.
     */
    private void stopTransport() {
        transport.stop();
    }

    private synchronized void resumeTransport() {
        // All three blockers must be clear; for example, unpausing while disabled leaves the
        // transport stopped.
        if (shutdown || disabled || paused) {
            return;
        }
        transport.resume();
    }

    /**
     * Dispatches on the message's type string, with rethrowFlag captured once as flag. When flag
     * is false, most matching branches return, and so do the strings[9] branch and the strings[26]
     * branch when no listener is set. When flag is true, matching branches fall through to later
     * checks and can end at the trailing verbose log and reconnect. A type that matches no branch
     * ends there as well.
     */
    public void handleMessage(final JSONObject message, final AppContext appContext) {
        final boolean flag = rethrowFlag;
        String msgType = message.optString(strings[18]);
        if (msgType == null) {
            Logger.warning(logTag, strings[1]);
            transport.reconnect();
            if (!flag) {
                return;
            }
        }
        // Reverts the config before notifying the listener, and returns early when no listener is
        // set.
        if (msgType.equals(strings[26])) {
            experimentManager.revertConfig();
            if (messageHandler == null) {
                return;
            }
            messageHandler.onChanged();
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[23])) {
            handleLog(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[12])) {
            notSupported(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[14])) {
            resetData();
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[9])) {
            return;
        }
        if (msgType.equals(strings[25])) {
            fetchTask.triggerNow();
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[32])) {
            // For these listener-dependent types, a null listener is logged at debug level and the
            // message is dropped when flag is false.
            if (messageHandler == null) {
                Logger.debug(logTag, strings[8]);
                if (!flag) {
                    return;
                }
            }
            messageHandler.handleInfo(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[6])) {
            if (messageHandler == null) {
                Logger.debug(logTag, strings[7]);
                if (!flag) {
                    return;
                }
            }
            messageHandler.handleLoad(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[20])) {
            if (messageHandler == null) {
                Logger.debug(logTag, strings[16]);
                if (!flag) {
                    return;
                }
            }
            messageHandler.handleData(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[27])) {
            if (messageHandler == null) {
                Logger.debug(logTag, strings[19]);
                if (!flag) {
                    return;
                }
            }
            messageHandler.handleRemoval(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[4])) {
            if (messageHandler == null) {
                Logger.debug(logTag, strings[11]);
                if (!flag) {
                    return;
                }
            }
            // A change is applied first, and onChanged then fires for it.
            messageHandler.handleChange(message);
            messageHandler.onChanged();
            if (!flag) {
                return;
            }
        }
        // Ready is set before the queue is flushed, so any sendOrQueue call from now on sends
        // directly. The cache is cleared in between.
        if (msgType.equals(strings[3])) {
            setReady(true);
            CacheControl.clear();
            flushQueue();
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[15])) {
            if (messageHandler == null) {
                Logger.debug(logTag, strings[28]);
                if (!flag) {
                    return;
                }
            }

            messageHandler.handleNotice(message);
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[2])) {
            try {
                // The config is committed before the snapshot is taken, so the snapshot reads the
                // new state. That config's events are then sent along with the snapshot, and -1 is
                // passed through unchanged.
                ExperimentConfig config = ExperimentConfig.fromJson(message.getJSONObject(strings[22]), appContext);
                experimentManager.commitConfig(config);

                List<ExperimentInfo> pendingEvents = config.getEvents();
                ConfigSnapshot configSnapshot = new ConfigSnapshot(experimentManager.getConfig(),
                        experimentManager.getAttributes(),
                        experimentManager.getDefaultAttributes(),
                        experimentManager.getFeatureFlags(),
                        experimentManager.getCustomEvents(),
                        experimentManager.getVariantGroups(),
                        DefaultSettings.instance,
                        -1);

                sendEvents(pendingEvents, configSnapshot);
                return;
            } catch (ConfigException e) {
                Logger.error(logTag, strings[29], e);
                return;
            } catch (JSONException e) {
                Logger.error(logTag, strings[31], e);
                if (!flag) {
                    return;
                }
            }
        }
        if (msgType.equals(strings[0])) {
            sendVariableKeys();
            if (!flag) {
                return;
            }
        }
        if (msgType.equals(strings[21])) {
            // Only a value of 8 in this field shuts the client down. The transport status is
            // appended to the info log unless it equals strings[24]. Any other value is logged
            // verbosely and triggers a reconnect.
            if (message.optInt(strings[5]) == 8) {
                shutdown();
                String status = "";
                if (!strings[24].equals(transport.getStatus())) {
                    status = strings[30] + transport.getStatus();
                }

                Logger.info(logTag, strings[13] + status + strings[17]);
                if (!flag) {
                    return;
                }
            }
            Logger.verbose(logTag, strings[10] + message);
            transport.reconnect();
            if (!flag) {
                return;
            }
        }
        Logger.verbose(logTag, strings[33] + message);
        transport.reconnect();
    }

    public boolean isTransportActive() {
        return transport.isActive();
    }

    /**
     * Wraps msg in an envelope object under fixed keys before handing it to the transport. On a
     * JSON failure, the error is logged and nothing is sent.
     */
    public void send(final JSONObject msg) {
        JSONObject transportMessage = new JSONObject();
        try {
            transportMessage.put(strings[38], strings[39]);
            transportMessage.put(strings[41], msg);
            transport.send(transportMessage);
        } catch (JSONException e) {
            Logger.severe(logTag, strings[40], e);
        }
    }

    /**
     * Before ready, messages go to pendingQueue; after ready, they are sent immediately. With
     * rethrowFlag true, a message that was sent is also queued.
     */
    public void sendOrQueue(final JSONObject msg) {
        if (isReady()) {
            send(msg);
            if (!rethrowFlag) {
                return;
            }
        }
        pendingQueue.add(msg);
    }

    /**
     * Sends the queued messages in the order items returns them. With flag true, only the first
     * one is sent.
     */
    private void flushQueue() {
        final boolean flag = rethrowFlag;
        for (JSONObject message : pendingQueue.items()) {
            send(message);
            if (flag) {
                break;
            }
        }
    }

    /**
     * Logs the message's error text at severe level. If that field is missing, the parse failure
     * is logged instead.
     */
    public void handleLog(final JSONObject message) {
        try {
            String errorMessage = message.getString(strings[48]);
            Logger.severe(logTag, strings[47] + errorMessage);
        } catch (JSONException e) {
            Logger.severe(logTag, strings[46], e);
        }
    }

    /**
     * Always throws, so this message type propagates out of handleMessage to its caller.
     */
    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[63]);
    }

    private void resetData() {
        experimentManager.revertConfig();
    }

    /**
     * Goes through send, so it bypasses the ready check and the queue. The environment map is
     * wrapped as a JSON object.
     */
    public void sendEvent(final String msgId, final EventData event, final Map<String, Object> environment) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(strings[54], strings[53]);
            msg.put(strings[50], msgId);
            msg.put(strings[52], event.getKey());
            msg.put(strings[49], new JSONObject(environment));
            send(msg);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[51]);
        }
    }

    /**
     * Uses sendOrQueue, so a config sent before ready waits in pendingQueue until the ready
     * message flushes it.
     */
    public void sendConfig(final String configString) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[62], strings[60]);
            json.put(strings[59], configString);
            sendOrQueue(json);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[61]);
        }
    }

    /**
     * Queued like sendConfig. The analytics record runs after the send or queue step, and is
     * skipped if building the JSON fails.
     */
    public void sendExperimentId(final long experimentId) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[65], strings[67]);
            json.put(strings[68], experimentId);
            sendOrQueue(json);
            Analytics.record(strings[66]);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[64]);
        }
    }

    /**
     * Builds one message carrying all the events. When flag is false, events with a null timestamp
     * are skipped. When flag is true, the loop stops after one event, even one with a null
     * timestamp.
     */
    public void sendEvents(List<ExperimentInfo> events, ConfigSnapshot result) {
        final boolean flag = rethrowFlag;
        try {
            JSONObject eventsJson = new JSONObject();
            eventsJson.put(strings[42], strings[44]);
            JSONArray jsonEvents = new JSONArray();

            for (ExperimentInfo event : events) {
                Long timestamp = event.getTimestamp();
                if (timestamp == null && !flag) {
                    continue;
                }

                jsonEvents.put(new EventJson(this, timestamp, event, result));
                if (flag) {
                    break;
                }
            }

            eventsJson.put(strings[45], jsonEvents);

            send(eventsJson);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[43]);
        }
    }

    /**
     * Sent straight to the transport, without the envelope that send adds and without queueing.
     * The keys come from the default variable source.
     */
    private void sendVariableKeys() {
        final boolean flag = rethrowFlag;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[56], strings[57]);
            JSONArray keys = new JSONArray();

            for (final String key : experimentManager.getVariables(VariableSource.defaultSource()).keySet()) {
                keys.put(key);
                if (flag) {
                    break;
                }
            }

            message.put(strings[55], keys);

            transport.send(message);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[58]);
        }
    }

    /**
     * Walks every variable list in VariableStore, pairing each variable's key and value into a
     * VariableJson, and sends the array raw to the transport, as sendVariableKeys does. When flag
     * is true, only the first variable of the first list is included.
     */
    public void sendVariableValues() {
        final boolean flag = rethrowFlag;
        try {
            JSONObject values = new JSONObject();
            values.put(strings[36], strings[34]);
            JSONArray variableArray = new JSONArray();

            for (final List<ApptimizeVar> variables : VariableStore.getAll().values()) {
                for (final ApptimizeVar apptimizeVar : variables) {
                    String key = VariableAccessor.getKey(apptimizeVar);
                    Object value = VariableAccessor.getValue(apptimizeVar);

                    variableArray.put(new VariableJson(this, apptimizeVar, key, value));
                    if (flag) {
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
            values.put(strings[37], variableArray);
            transport.send(values);
        } catch (JSONException e) {
            Logger.warning(logTag, strings[35]);
        }
    }
}
