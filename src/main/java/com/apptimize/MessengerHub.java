/*
 * Coordinates other processes that reach this one through an Android Messenger, which getMessenger
 * creates lazily over a DispatchHandler on a freshly started LooperThread. Processes register with
 * their pid and a reply Messenger. The hub then broadcasts bundle updates, key-change notices and
 * a stop signal to them, and replays stored bundles to processes that register late. handleFetch
 * records which pids fetched each client key and checks their hash against a local evaluation,
 * notifyChanged clears that record, and onAcquire and onRelease manage a single-holder token. All
 * of this state lives in plain collections with no locking.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outgoing what codes: 1 key changed, 2 bundle, 3 acquire reply with arg1 1 for granted or 0 for
 * denied, 4 registration ack, 5 hub stopped.
 */
class MessengerHub extends HubBase {

    private static final String TAG = MessengerHub.class.getSimpleName();
    private final ConfigHolder registry;
    private final Context context;
    private final AppContext appContext;
    /**
     * This process's own id, used to tell local fetches apart and to leave this process out of
     * change notices.
     */
    private final int pid;

    /**
     * pids and clients are kept in step: registration adds to both and pruning removes from both.
     */
    private Set<Integer> pids = new HashSet<Integer>();
    private Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();
    /**
     * Latest bundle for each client key and name, replayed to every process that registers later.
     */
    private Map<String, Bundle> pendingBundles = new HashMap<String, Bundle>();
    private Messenger messenger = null;
    private LooperThread worker;
    private boolean stopped = false;
    /**
     * For each client key, the pids that fetched it since the last notifyChanged for that key;
     * handleFetch adds this process's pid as a marker once a mismatch is reported.
     */
    private Map<String, Set<Integer>> keyClients = new HashMap<String, Set<Integer>>();
    /**
     * Token of the current holder; 0 means nobody holds it.
     */
    private int activeToken = 0;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[14];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        outer: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 89;
                                break;
                            case 1:
                                key = 42;
                                break;
                            case 2:
                                key = 3;
                                break;
                            case 3:
                                key = 125;
                                break;
                            default:
                                key = 104;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    switch (currentCase) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            STRINGS = decoded;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    public MessengerHub(ConfigHolder registry, Context context,
            AppContext appContext) {
        this.registry = registry;
        this.context = context;
        this.appContext = appContext;

        pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Built on the first call only; the worker thread keeps running and later calls return the
        // same Messenger.
        if (this.messenger == null) {
            this.worker = LooperThread.startNew();
            this.messenger = new Messenger(new DispatchHandler(this, this.worker.getLooper()));
        }
        return this.messenger;
    }

    /**
     * Creates the set on first use of a key and returns the stored set itself, so callers add to
     * or clear it in place.
     */
    private Set<Integer> getPidsFor(String clientKey) {
        if (!this.keyClients.containsKey(clientKey)) {
            this.keyClients.put(clientKey, new HashSet<Integer>());
        }

        return this.keyClients.get(clientKey);
    }

    /**
     * Makes up to three attempts with 30 ms between them, retrying only on API 15 or later when
     * the RemoteException is of RemoteErrors.retryableType; any other failure is logged once and
     * dropped, and if all three attempts fail with retryable errors the loop ends without logging.
     */
    private void sendWithRetry(Messenger messenger, Message message) {
        boolean doRetry;
        int maxTimes = 3;

        for (int i = 0; i < maxTimes; i++) {
            doRetry = false;

            try {
                messenger.send(message);
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                        RemoteErrors.retryableType.isAssignableFrom(e.getClass())) {

                    doRetry = true;
                    try {
                        // An interrupted sleep is swallowed and the next attempt still runs.
                        Thread.sleep(30);
                    } catch (InterruptedException ex) {
                        if (ConfigHolder.debug) {
                            Logger.warn(TAG, STRINGS[5], e);
                        }
                    }
                } else {
                    Logger.warn(TAG, STRINGS[5], e);
                }
            }

            if (!doRetry || ConfigHolder.debug) {
                break;
            }
        }
    }

    /**
     * Registering the same pid again replaces its reply Messenger; the pid set ignores the
     * duplicate.
     */
    public void onRegister(Message msg) {
        int pid = msg.getData().getInt(STRINGS[0]);
        this.pids.add(pid);
        this.clients.put(pid, msg.replyTo);

        Message reply = Message.obtain();
        reply.what = 4;
        sendWithRetry(msg.replyTo, reply);

        // A process that registers after stop gets the ack, then the stop signal, and no stored
        // bundles.
        if (this.stopped) {
            Message stopNotification = Message.obtain();
            stopNotification.what = 5;
            sendWithRetry(msg.replyTo, stopNotification);
            if (!ConfigHolder.debug) {
                return;
            }
        }

        // Replays each stored bundle as a code 2 message so a late process sees the same state as
        // earlier ones.
        for (Map.Entry<String, Bundle> entry : this.pendingBundles.entrySet()) {
            Message m = Message.obtain();
            m.what = 2;
            m.setData(entry.getValue());
            sendWithRetry(msg.replyTo, m);
            if (ConfigHolder.debug) {
                break;
            }
        }
    }

    @Override
    public void handleFetch(Message msg) {
        Bundle b = msg.getData();
        String clientKey = b.getString(STRINGS[7]);
        String name = b.getString(STRINGS[6]);
        long oldHash = b.getLong(STRINGS[9]);
        Object[] args = (Object[])b.getSerializable(STRINGS[11]);
        BridgeClient client = this.registry.getClient(clientKey);
        int pid = b.getInt(STRINGS[10]);

        // Recorded before the pid check, so local fetches count toward the set as well.
        getPidsFor(clientKey).add(pid);

        // Only fetches from other processes are re-evaluated; a local fetch skips straight to
        // closing the snapshot.
        if (pid != this.pid) {
            long newHash = client.evaluate(name, args);

            // Only one process asked so far and our computation returned a different result
            if (getPidsFor(clientKey).size() == 1 && oldHash != newHash) {
                // Adding our own pid grows the set past one, so this key is not reported again
                // until notifyChanged clears it; e.g. pid 200 sends hash 5 and we compute 7, so
                // {200} becomes {200, own pid}, one report goes out, and a later fetch from pid
                // 300 finds three entries.
                getPidsFor(clientKey).add(this.pid);

                Logger.debug(TAG, String.format(STRINGS[8], name,
                        clientKey, Arrays.toString(args), oldHash, newHash));

                this.appContext.report(ErrorCode.HASH_MISMATCH, new HashMismatchReport(this, clientKey, name, args, oldHash, newHash));
            }
        }

        // Closed on every path, including local fetches and reported mismatches.
        client.getSnapshot().close();
    }

    @Override
    public void onBundleUpdate(Message msg) {
        // Message.obtain(msg) copies the incoming message along with a copy of its data, so the
        // broadcast carries the same payload under code 2.
        Message reply = Message.obtain(msg);
        reply.what = 2;

        this.pruneDeadClients();

        for (Map.Entry<Integer, Messenger> entry : this.clients.entrySet()) {
            sendWithRetry(entry.getValue(), reply);
            if (ConfigHolder.debug) {
                break;
            }
        }

        Bundle b = msg.getData();
        String name = b.getString(STRINGS[1]);
        String clientKey = b.getString(STRINGS[2]);
        // The client key is followed directly by the name, and a later update for the same pair
        // replaces the stored bundle.
        String key = clientKey + "" + name;

        // Stored after the broadcast, so processes that register afterwards receive it through
        // onRegister.
        this.pendingBundles.put(key, b);
    }

    final void onAcquire(Message msg) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;

        // Granted when free or already held by the same token, so the holder may acquire again;
        // e.g. with 7 held, a request with 7 gets arg1 1 and one with 9 gets 0, while a request
        // with token 0 is granted but leaves the token free.
        if (this.activeToken == msg.arg1 || this.activeToken == 0) {
            this.activeToken = msg.arg1;
            reply.arg1 = 1;
        }

        sendWithRetry(msg.replyTo, reply);
    }

    final void onRelease(Message msg) {
        // Only the holder can release; a release carrying any other token is ignored.
        if (this.activeToken == msg.arg1) {
            this.activeToken = 0;
        }
    }

    final void stop() {
        // Later calls do nothing, so the stop signal goes out once; processes registering
        // afterwards learn of it in onRegister.
        if (!this.stopped) {
            this.stopped = true;

            Message stopped = Message.obtain();
            stopped.what = 5;

            for (Map.Entry<Integer, Messenger> entry : this.clients.entrySet()) {
                // Each client is sent its own copy rather than the shared template message.
                sendWithRetry(entry.getValue(), Message.obtain(stopped));
                if (ConfigHolder.debug) {
                    break;
                }
            }
        }
    }

    private void pruneDeadClients() {
        // Remove all clients on the list that are no longer running
        ActivityManager am = (ActivityManager)this.context.getSystemService(STRINGS[12]);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        // getRunningAppProcesses can return null; then nothing is pruned and every registered
        // client is kept.
        if (processes == null) {
            Logger.debug(TAG, STRINGS[13]);
            return;
        }

        Set<Integer> livePids = new HashSet<Integer>();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            livePids.add(process.pid);
            if (ConfigHolder.debug) {
                break;
            }
        }

        // Removing through the iterator avoids ConcurrentModificationException, and each gone pid
        // loses its Messenger too; keyClients is left untouched.
        Iterator<Integer> it = this.pids.iterator();

        while (it.hasNext()) {
            int pid = it.next();

            if (!livePids.contains(pid)) {
                it.remove();
                this.clients.remove(pid);
            }
            if (ConfigHolder.debug) {
                break;
            }
        }
    }

    /**
     * getPidsFor creates an empty set for an unseen key, in which case this returns false.
     */
    private boolean isOnlyClient(int pid, String key) {
        return this.getPidsFor(key).size() == 1 && this.getPidsFor(key).contains(pid);
    }

    @Override
    public void notifyChanged(String key, long newHash) {
        // Pruned first so the notice is not sent to processes that have exited.
        pruneDeadClients();

        Bundle b = new Bundle();
        b.putString(STRINGS[3], key);
        b.putLong(STRINGS[4], newHash);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(b);

        for (Map.Entry<Integer, Messenger> entry : this.clients.entrySet()) {
            // Skip ourselves and a process that is the only one registered for this key.
            if ((entry.getKey().equals(this.pid) && !ConfigHolder.debug) || (isOnlyClient(entry.getKey(), key) && !ConfigHolder.debug)) {
                continue;
            }

            sendWithRetry(entry.getValue(), msg);
            if (ConfigHolder.debug) {
                break;
            }
        }

        // Clearing the set restarts tracking in handleFetch, so the next process to fetch this key
        // is checked for a mismatch again.
        getPidsFor(key).clear();
    }
}
