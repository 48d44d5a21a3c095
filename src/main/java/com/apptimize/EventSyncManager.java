/*
 * Turns tracking calls into sequenced, time-ordered records, persists them, and reconciles storage
 * after each upload response. Senders go through sendRequest or queueRequest, which stamp wall,
 * ordered and elapsed times plus identity attributes, and enqueue then hands the builder to the
 * executor as a RequestTask. handleRequest assigns the next sequence number, caps the backlog at
 * 1000 records, and adds the record to the request queue and session store. lastSequence,
 * lastOrderedTime, pendingCount and lastAttributes are shared by these paths and, outside the
 * constructor, are changed only in synchronized methods. The constructor restores them from the
 * newest stored event, and shutdown makes later sends return early.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSyncManager
{
    /**
     * Wall-clock time minus time since boot, taken once at class load; every record carries it as
     * its boot offset.
     */
    private static final long bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private static final String TAG = EventSyncManager.class.getSimpleName();
    private final Storage storage;
    private final PropertyMap identityProvider;
    private final CustomEventSource sessionStore;
    private final TaskExecutor executor;
    private final RequestQueue requestQueue;
    /**
     * Attributes of the last record queued; checkAttributes compares each new record against them.
     */
    private Map<String, Object> lastAttributes;
    /**
     * Highest ordered time handed out so far; applyTimestamps keeps new ordered times above it,
     * while sendTimeSync resets it to the current wall time.
     */
    private long lastOrderedTime;
    /**
     * Last sequence number assigned; it starts at the newest stored event's sequence, or 0 when
     * storage has none.
     */
    private long lastSequence;
    /**
     * Value of lastSequence right after construction, included in sequence-mismatch reports.
     */
    private long initialSequence;
    /**
     * Set by shutdown; once true, handleRequest, sendRequest, queueRequest and sendTimeSync drop
     * their input.
     */
    private volatile boolean disabled = false;

    /**
     * Tracked size of the backlog: handleRequest adds one per record it keeps,
     * handleUploadResponse recounts it from storage and queue, and both compare it with the cap of
     * 1000.
     */
    private int pendingCount;
    final AppContext sdkCore;

    /**
     * Released by signalReady; reset swaps in a fresh latch before submitting a ReadyTask.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Whether the most recently enqueued request had code 14; sendBatch consults it.
     */
    private boolean skipUploads = false;
    /**
     * Proxy for a method of this class taking a RequestBuilder and a SendBehavior, built against
     * the dispatcher; it stays null if that method cannot be found.
     */
    CallbackProxy refreshTask;


    public EventSyncManager(Storage storage, PropertyMap identityProvider, CustomEventSource sessionStore, ManagerRegistry registry, AppContext sdkCore, RequestQueue requestQueue, TaskExecutor executor) {
        this.storage = storage;
        this.identityProvider = identityProvider;
        this.sessionStore = sessionStore;

        this.lastSequence = 0L;
        this.lastOrderedTime = 0L;
        this.pendingCount = 0;

        this.sdkCore = sdkCore;
        this.requestQueue = requestQueue;
        this.executor = executor;

        // A failed method lookup is only logged, so construction continues without refreshTask.
        try {
            refreshTask = new CallbackProxyBuilder(this).forMethod(("").intern(), EventSyncManager.class.getDeclaredMethod(("").intern(), RequestBuilder.class, SendBehavior.class))
            .build(this.sdkCore.getDispatcher()
            );

        } catch (NoSuchMethodException e) {
            Log.error(TAG, ("").intern(), e);
        }

        // Restores sequence, ordered time, attributes and pending count from the newest stored
        // event so numbering continues from stored data.
        ReadTransaction txn = storage.getDatabase().beginRead();
        try {
            JSONObject latestEvent = txn.getLatestEvent();
            int recentPendingCount = txn.count();
            txn.setSuccessful();
            // With no stored event the counters stay at 0 and lastAttributes stays null;
            // pendingCount is taken from the count only when an event exists.
            if (latestEvent != null) {
                lastSequence = EventRecord.sequenceOf(latestEvent);
                lastOrderedTime = EventRecord.orderedTimeOf(latestEvent);
                this.lastAttributes = Collections.unmodifiableMap(new HashMap<String, Object>(EventRecord.attributesOf(latestEvent)));
                this.pendingCount = recentPendingCount;
            }
        } catch (JSONException e) {
            Log.error(TAG, ("").intern(), e);
        } finally {
            // The transaction ends even when reading JSON fails, and the fields then keep whatever
            // values were assigned before the failure.
            txn.end();
        }

        // Fixed here for mismatch reports; later assignSequence calls move only lastSequence.
        initialSequence = lastSequence;

        registry.register(this);
    }
    /**
     * Being synchronized, it waits for any synchronized send already running; after that, entries
     * that check disabled return at once, and the request queue is stopped.
     */
    public synchronized void shutdown(){
        disabled = true;
        requestQueue.stop();
    }

    /**
     * The latch is replaced before ReadyTask is submitted, so a signalReady after this point
     * releases only the new latch.
     */
    public void reset(){
        readyLatch = new CountDownLatch(1);

        executor.execute(new ReadyTask(this));
    }

    public void signalReady(){
        readyLatch.countDown();
    }

    final synchronized void handleRequest(final RequestBuilder<?, ?> result, final SendBehavior behavior) {
        if (disabled) {
            return;
        }
        // Checks that this runs on the dispatcher thread, as the other storage and sequence paths
        // also do.
        sdkCore.getDispatcher().checkThread();

        // Sequence numbers are given out here at build time, not in enqueue, so they follow the
        // order in which requests reach this method.
        assignSequence(result);

        EventRecord record = result.build();

        int code = record.getCode();
        // Right after assignSequence the built record normally carries exactly lastSequence; a
        // larger value is reported as SEQUENCE_MISMATCH with the initial, last and pending
        // figures.
        if (lastSequence < record.sequence) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(("").intern(), ("").intern());
            params.put(("").intern(), initialSequence);
            params.put(("").intern(), lastSequence);
            params.put(("").intern(), pendingCount);
            params.put(("").intern(), record.sequence);
            sdkCore.getReporter().report(EventType.SEQUENCE_MISMATCH, params);
            Log.warn(TAG, ("").intern() + params);
        }

        // at 1000 pending events a batch-limit event takes this one's place; beyond that nothing is kept
        if (pendingCount == 1000) {
            // Example: with pendingCount 1000, a record of code 5 is replaced by a batch-limit
            // record of count 1000 that takes a new sequence, so the replaced record's number is
            // skipped; a code-12 record is kept. pendingCount then reaches 1001, and later records
            // are dropped until handleUploadResponse recounts.
            if (code != 12) {
                record = buildBatchLimitRecord(pendingCount);
            }
        } else if (pendingCount > 1000) {
            // The record is discarded and pendingCount is left unchanged.
            Log.critical(TAG, ("").intern());
            return;
        }
        // Only logs on an attribute change; the record is queued either way.
        checkAttributes(record);

        requestQueue.add(record);
        try {
            // A JSON copy also goes to the session store; if serialising fails, the error is
            // logged and the record still counts toward pendingCount.
            sessionStore.store(record.toJson());
        } catch (JSONException e) {
            Log.exception(TAG, ("").intern(), e);
        }
        pendingCount++;
        lastAttributes = record.getAttributes();
        // IMMEDIATE flushes the queue now; DEFERRED leaves the record waiting in requestQueue.
        if (behavior == SendBehavior.IMMEDIATE) {
            requestQueue.flush();
        }

    }

    protected synchronized void enqueue(final RequestBuilder<?, ?> result, final SendBehavior behavior) {
        // Builds the record once just to read its code, before any sequence is assigned; code 14
        // sets skipUploads, and any other code clears it.
        skipUploads =result.build().getCode()==14;
        DataUtil.verifySerializable(result);
        executor.execute(new RequestTask(this,result,behavior));
    }

    private synchronized void checkAttributes(final EventRecord record) {
        sdkCore.getDispatcher().checkThread();
        // Logs an error when a record's attributes differ from the previous record's, comparing
        // them via NumberComparer; records with one particular name, sequence 1, or no previous
        // attributes are exempt, and nothing is rejected.
        if (lastAttributes != null && !NumberComparer.areEqual(record.getAttributes(), lastAttributes) && !record.getName().equals(("").intern()) && record.sequence != 1L) {
            Log.error(TAG, ("").intern());
        }
    }

    /**
     * Events, timestamps, snapshots, acknowledgements and id lists are sent IMMEDIATE, which
     * flushes the queue in handleRequest; sessions, flush requests and property batches are sent
     * DEFERRED.
     */
    protected synchronized void trackEvent(final String eventName, final TrackedEventType type, final Map<String, Object> params) {
        sendRequest(EventRequest.create().setName(eventName).setType(type).setParams(params), SendBehavior.IMMEDIATE);
    }

    protected synchronized void trackSession(final String eventName, final Map<String, Object> params) {
        sendRequest(SessionRequest.create().setName(eventName).setParams(params), SendBehavior.DEFERRED);
    }

    protected synchronized void sendTimestamp(final long timestamp) {
        sendRequest(TimestampRequest.create().setTimestamp(timestamp), SendBehavior.IMMEDIATE);
    }

    protected synchronized void sendFlush() {
        sendRequest(FlushRequest.create(), SendBehavior.DEFERRED);
    }

    protected synchronized void sendSnapshot() {
        sendRequest(SnapshotRequest.create(), SendBehavior.IMMEDIATE);
    }

    protected synchronized void sendAcknowledged(int dataChecksum, Set<Long> acknowledgedIds) {
        sendRequest(AcknowledgeRequest.create().setChecksum(dataChecksum).setIds(acknowledgedIds), SendBehavior.IMMEDIATE);
    }

    /**
     * Records a jump back of the wall clock. Example: lastOrderedTime 100000 and timestamp 30000
     * give expected time 100001 and actual time 30000, and lastOrderedTime drops to 30000, so
     * ordering restarts from the wall clock.
     */
    private synchronized void sendTimeSync(final long timestamp, final long elapsed) {
        if (disabled) {
            return;
        }
        final TimeSyncBuilder sync = TimeSyncRequest.create();
        final long expectedTime = lastOrderedTime + 1;

        sync.setOrderedTime(timestamp);
        lastOrderedTime = timestamp;
        sync.setElapsed(elapsed);
        sync.setBootOffset(bootTimeOffset);
        // attachIdentity is used rather than stampTimes, so applyTimestamps is not re-entered and
        // the ordered time set above stays.
        attachIdentity(sync);
        sync.setExpectedTime(expectedTime).setActualTime(timestamp);

        // Goes straight to enqueue, skipping the stamping done by sendRequest.
        enqueue(sync, SendBehavior.DEFERRED);
    }

    /**
     * Stamps the current time and the next sequence; count carries the backlog size at which the
     * cap was hit.
     */
    private synchronized EventRecord buildBatchLimitRecord(int count) {
        sdkCore.getDispatcher().checkThread();
        final BatchLimitBuilder event = BatchLimitRequest.create();

        stampCurrentTime(event);
        assignSequence(event);

        return event.setCount(count).build();
    }

    /**
     * Builds the upload-response record from the first and last sequence of the sent batch (each
     * -1 if the batch is empty or that sequence can't be read) and the server time from a response
     * header (-1 when it is absent or unparseable).
     */
    private synchronized EventRecord parseResponse(List<JSONObject> batch, HttpURLConnection connection) {
        sdkCore.getDispatcher().checkThread();
        long firstInBatch = -1;
        long lastInBatch = -1;
        if (!batch.isEmpty()) {
        try {
            firstInBatch = EventRecord.sequenceOf(batch.get(0));
        } catch (JSONException e) {
            Log.error(TAG, ("").intern(), e);
        }
        try {
            lastInBatch = EventRecord.sequenceOf(batch.get(batch.size() - 1));
        } catch (JSONException e) {
            Log.error(TAG, ("").intern(), e);
        }
        }
        long now = -1;
        String responseTime = connection.getHeaderField(("").intern());
        if (responseTime != null) {
            try {
                now = new SimpleDateFormat(("").intern()).parse(responseTime).getTime();
            } catch (ParseException e) {
                Log.info(TAG, ("").intern()+responseTime, e);
                if (EventRecord.state != 0) {
                    Log.verbose(TAG, ("").intern());
                }
            }
        } else {
            Log.verbose(TAG, ("").intern());
        }
        final UploadResponseBuilder lastResponse = UploadResponseRequest.create();

        stampCurrentTime(lastResponse);
        // The response record takes the next sequence. Example: lastSequence 50 gives it 51, so a
        // batch ending at 60 is reported as SEQUENCE_MISMATCH below.
        assignSequence(lastResponse);

        EventRecord parsedResponse = lastResponse.setServerTime(now).setFirstSequence(firstInBatch).setLastSequence(lastInBatch).build();

        if (lastInBatch >= parsedResponse.sequence) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(("").intern(), ("").intern());
            params.put(("").intern(), initialSequence);
            params.put(("").intern(), lastSequence);
            params.put(("").intern(), pendingCount);
            params.put(("").intern(), parsedResponse.sequence);
            sdkCore.getReporter().report(EventType.SEQUENCE_MISMATCH, params);
            Log.warn(TAG, ("").intern() + params);
        }

        return parsedResponse;

    }

    protected synchronized void sendIds(Set<Long> ids) {
        // Sends the ids with the current filtered identity properties as audiences.
        sendRequest(IdsRequest.create().setIds(ids).setAudiences(identityProvider.filter(PropertyMap.createFilter())), SendBehavior.IMMEDIATE);
    }

    protected synchronized void sendBatch(List<AttributeMap> eventProps) {
        // While skipUploads is set, the batch is dropped only when EventRecord.state is 0;
        // otherwise it is still sent.
        if(skipUploads){
            Log.debug(TAG, ("").intern());
            if (EventRecord.state == 0) {
                return;
            }
        }
        sendRequest(PropertiesRequest.create().setProperties(eventProps), SendBehavior.DEFERRED);
    }

    protected synchronized void onBatchSent(List<AttributeMap> props) {
    }

    protected synchronized void sendRequest(RequestBuilder<?, ?> result, SendBehavior behavior) {
        if (disabled) {
            return;
        }
        // Uses the current clocks, replacing any times already on the builder.
        stampCurrentTime(result);
        enqueue(result, behavior);
    }

    protected synchronized void queueRequest(RequestBuilder<?, ?> result, SendBehavior behavior) {
        if (disabled) {
            return;
        }
        // Keeps the builder's own wall and elapsed times but still runs them through ordering, so
        // ordered time and any time sync follow the usual rules.
        stampTimes(result, result.getWallTime(), result.getElapsed());
        enqueue(result, behavior);
    }
    private synchronized void stampCurrentTime(final RequestBuilder<?, ?> event) {
        stampTimes(event, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
    private synchronized void stampTimes(final RequestBuilder<?, ?> event, final long timestamp, final long elapsed) {
        applyTimestamps(event, timestamp, elapsed);
        attachIdentity(event);
    }
    /**
     * A timestamp ahead of lastOrderedTime becomes the ordered time (plus 1 when EventRecord.state
     * is nonzero); otherwise lastOrderedTime + 1 is used, so last 1500 and timestamp 1490 give
     * 1501. A timestamp 60 seconds or more behind first triggers sendTimeSync, which lowers
     * lastOrderedTime to that timestamp, so the else branch then yields timestamp + 1.
     */
    private synchronized void applyTimestamps(final RequestBuilder<?, ?> event, final long timestamp, final long elapsed) {
        // While lastOrderedTime is still 0, a positive wall time never falls 60000 ms below it, so
        // no sync is sent.
        if (timestamp <= lastOrderedTime - (1000 * 60)) {
            sendTimeSync(timestamp, elapsed);
        }
        event.setWallTime(timestamp);

        if (timestamp > lastOrderedTime) {
            event.setOrderedTime(timestamp);
            lastOrderedTime = timestamp;
            if (EventRecord.state != 0) {
                lastOrderedTime = lastOrderedTime + 1;
                event.setOrderedTime(lastOrderedTime);
            }
        } else {
            event.setOrderedTime(lastOrderedTime + 1);
            lastOrderedTime = lastOrderedTime + 1;
        }
        event.setElapsed(elapsed);
        event.setBootOffset(bootTimeOffset);
    }
    private synchronized void attachIdentity(final RequestBuilder<?, ?> event) {
        event.setAttributes(identityProvider.filter(PropertyMap.createFilter()));
    }
    private synchronized void assignSequence(final RequestBuilder<?, ?> event) {
        // each request gets the next sequence number
        event.setSequence(lastSequence + 1);
        lastSequence = lastSequence + 1;
    }

    protected synchronized List<JSONObject> loadStoredEvents() {
        sdkCore.getDispatcher().checkThread();
        // Flushes requestQueue first, then reads all stored events; the transaction ends even if
        // getAll throws, and the exception then propagates.
        requestQueue.flush();
        ReadTransaction txn = storage.getDatabase().beginRead();
        List<JSONObject> result = new ArrayList<>();
        try {
            result = txn.getAll();
            txn.setSuccessful();
        } finally {
            txn.end();
        }
        return result;
    }

    protected synchronized boolean hasPendingEvents() {
        // Returns false without touching storage when the dispatcher is inactive; otherwise counts
        // stored and queued records.
        if (!sdkCore.getDispatcher().isActive()) {
            return false;
        }
        return countStoredEvents() != 0;
    }

    protected synchronized int countStoredEvents() {
        sdkCore.getDispatcher().checkThread();
        ReadTransaction txn = storage.getDatabase().beginRead();
        int result = 0;
        try {
            result = txn.count();
            txn.setSuccessful();
        } finally {
            txn.end();
        }
        // Records still in requestQueue are counted along with stored ones.
        return result + requestQueue.size();
    }

    protected synchronized void handleUploadResponse(List<JSONObject> batch, HttpURLConnection connection) {
        int state = EventRecord.state;
        sdkCore.getDispatcher().checkThread();
        // parseResponse runs before the write transaction and already consumes a sequence number
        // for the response record.
        EventRecord parsedResponse = parseResponse(batch, connection);

        boolean committed = false;

        WriteTransaction txn = storage.getDatabase().beginWrite();

        try {

            // Removing the sent batch and recounting the backlog happen in one write transaction.
            txn.remove(batch);

            // This local shadows the field; the check below only logs when remaining plus
            // just-removed records differ from the tracked count.
            int pendingCount = txn.count() + requestQueue.size();
            if ((pendingCount + batch.size()) != this.pendingCount) {
                Log.notice(TAG, ("").intern() + pendingCount + ("").intern() + batch.size() + ("").intern() + this.pendingCount);
            }

            // Same cap as handleRequest: at exactly 1000 the response record is swapped for a
            // batch-limit record, and above 1000 it is dropped.
            if (pendingCount == 1000) {
                parsedResponse = buildBatchLimitRecord(pendingCount);
            }

            if (pendingCount > 1000) {
                parsedResponse = null;
            }

            if (parsedResponse != null) {
                // Compares against the previous record before lastAttributes moves on.
                checkAttributes(parsedResponse);
                requestQueue.add(parsedResponse);
                lastAttributes = parsedResponse.getAttributes();
            }

            // Queued records are written in the same transaction, and onCommitted runs only if
            // setSuccessful was reached.
            requestQueue.writeTo(txn);
            txn.setSuccessful();
            committed = true;
        } finally {
            txn.end();
            if (committed) {
                requestQueue.onCommitted();
            }

            // Outside the try block this name is the field, which is recounted from storage and
            // queue even when the transaction failed.
            pendingCount = countStoredEvents();
        }
        // When Log.state is nonzero, EventRecord.state becomes the value read on entry plus one.
        if (Log.state != 0) {
            EventRecord.state = state + 1;
        }
    }

}
