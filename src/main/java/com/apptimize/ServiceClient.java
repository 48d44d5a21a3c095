/*
 * Client end of a Messenger link to ApptimizeService. Tracked events and values, sync requests and
 * disconnect requests are packed into Messages and queued on a single-thread executor. Replies
 * arrive on a dedicated looper thread through MessageHandler. Connection state is shared through
 * serviceMessenger, the connecting flag and connectedLatch: bind starts at most one binding until
 * reset, and sendMessage blocks in bindAndWait until the latch opens. When the config runs in
 * process, events and values go straight to ConfigHolder, and incoming hash updates that disagree
 * with the local snapshot are rechecked after a delay.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient
  extends ServiceBridge
{
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode("")
  };
  static final String TAG = ServiceClient.class.getSimpleName();
  final AppContext appContext;
  final Context context;
  private final int processId;
  ServiceCallback callback = null;
  Messenger serviceMessenger = null;
  /**
   * Guarded by this object's monitor. It stays true from the first bind until reset, so repeated
   * bind calls do not start a second binding.
   */
  private boolean connecting = false;
  boolean shutdown = false;
  /**
   * Opened when binding fails or once a handshake finishes; reset swaps in a fresh closed latch
   * for the next connection.
   */
  private CountDownLatch connectedLatch = new CountDownLatch(1);
  /**
   * Has one worker thread, so submitted send tasks run one at a time in submission order.
   */
  private TaskExecutor executor = new TaskExecutor(Executors.newSingleThreadExecutor());
  final ConfigHolder config;
  private Messenger replyMessenger;
  private ServiceConnection serviceConnection = new ClientServiceConnection(this);
  private LooperThread looperThread;
  /**
   * Holds at most one scheduled hash recheck per key; a newer update cancels and replaces the
   * earlier one.
   */
  private Map<String, Future> pendingFutures = new HashMap();
  
  // Strings are kept XOR-encoded in the class file and decoded once at class load.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length)
    {
      int key;
      switch (index % 5)
      {
      case 0: 
        key = 86;
        break;
      case 1: 
        key = 33;
        break;
      case 2: 
        key = 105;
        break;
      case 3: 
        key = 109;
        break;
      default: 
        key = 117;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
  
  public void reset()
  {
    // The messenger and latch are replaced before connecting is cleared. A bind that starts after
    // reset therefore waits on the new latch rather than on an already opened one.
    this.serviceMessenger = null;
    this.connectedLatch = new CountDownLatch(1);
    synchronized (this)
    {
      this.connecting = false;
      return;
    }
  }
  
  public ServiceClient(ConfigHolder config, Context context, AppContext appContext)
  {
    boolean flowFlag = ConfigHolder.flowFlag;
    this.config = config;
    this.context = context;
    this.appContext = appContext;
    this.processId = android.os.Process.myPid();
    // Replies from the service are handled by MessageHandler on this looper thread, not on the
    // caller's thread.
    this.looperThread = LooperThread.startNew();
    this.replyMessenger = new Messenger(new MessageHandler(this, this.looperThread.getLooper()));
    if (flowFlag) {
      Log.flowCounter += 1;
    }
  }
  
  @Override
  public int getProcessId()
  {
    return this.processId;
  }
  
  @Override
  public void bind()
  {
    synchronized (this)
    {
      if (this.connecting) {
        return;
      }
      this.connecting = true;
    }
    // If bindService refuses, the latch is opened so that bindAndWait returns at once and sees a
    // null messenger instead of blocking forever.
    if (!this.context.bindService(new Intent(this.context, ApptimizeService.class), this.serviceConnection, Context.BIND_AUTO_CREATE)) {
      this.connectedLatch.countDown();
    }
  }
  
  private void bindAndWait()
    throws InterruptedException, RemoteException
  {
    bind();
    // A null messenger after the latch opens is reported as DeadObjectException, so sendMessage
    // resets and tries again.
    this.connectedLatch.await();
    if (this.serviceMessenger == null) {
      throw new DeadObjectException();
    }
  }
  
  final void sendHandshake()
  {
    boolean flowFlag = ConfigHolder.flowFlag;
    Bundle bundle = new Bundle();
    bundle.putInt(STRINGS[1], this.processId);
    Message message = Message.obtain();
    message.what = 2;
    message.replyTo = this.replyMessenger;
    message.setData(bundle);
    // Allows at most three attempts. Only retryable RemoteException types on API 15 and later are
    // retried, each after a 30 ms pause; two retryable failures followed by a success send on the
    // third try after 60 ms of sleeping. A set flowFlag stops after the first attempt.
    int retry = 1;
    int attempt = 0;
    while ((retry != 0) && (attempt < 3))
    {
      retry = 0;
      try
      {
        this.serviceMessenger.send(message);
        this.connectedLatch.countDown();
      }
      catch (RemoteException remoteException)
      {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (RemoteErrors.retryableType.isAssignableFrom(remoteException.getClass())))
        {
          retry = 1;
          try
          {
            Thread.sleep(30L);
          }
          catch (InterruptedException interrupted)
          {
            if (flowFlag) {
              Log.exception(TAG, STRINGS[0], remoteException);
            }
          }
        }
        else
        {
          Log.exception(TAG, STRINGS[0], remoteException);
        }
      }
      attempt++;
      if (flowFlag) {
        break;
      }
    }
    // Opened whether or not the handshake got through, so threads waiting in bindAndWait are not
    // left blocked by a failed handshake.
    this.connectedLatch.countDown();
  }
  
  final void flushPending() {}
  
  final void sendMessage(Message message)
  {
    boolean flowFlag = ConfigHolder.flowFlag;
    int retry = 1;
    int attempt = 0;
    while ((retry != 0) && (attempt < 3))
    {
      retry = 0;
      try
      {
        bindAndWait();
        this.serviceMessenger.send(message);
      }
      catch (DeadObjectException deadObjectException)
      {
        reset();
        retry = 1;
      }
      catch (RemoteException remoteException)
      {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (RemoteErrors.retryableType.isAssignableFrom(remoteException.getClass())))
        {
          retry = 1;
          try
          {
            Thread.sleep(30L);
          }
          catch (InterruptedException interrupted)
          {
            if (flowFlag) {
              Log.exception(TAG, STRINGS[20], remoteException);
            }
          }
        }
        else
        {
          Log.exception(TAG, STRINGS[20], remoteException);
        }
      }
      catch (InterruptedException interruptedException)
      {
        Log.exception(TAG, STRINGS[21], interruptedException);
      }
      attempt++;
      if (flowFlag) {
        break;
      }
    }
  }
  
  @Override
  public void trackEvent(String key, String name, long hash, Object[] args)
  {
    // Arguments are checked first because they travel as one Serializable array in the Bundle.
    DataUtil.verifySerializable(args);
    Bundle bundle = new Bundle();
    bundle.putString(STRINGS[16], key);
    bundle.putString(STRINGS[15], name);
    bundle.putLong(STRINGS[18], hash);
    bundle.putInt(STRINGS[17], this.processId);
    bundle.putSerializable(STRINGS[19], args);
    Message message = Message.obtain();
    message.what = 1;
    message.setData(bundle);
    // In-process configs handle the message directly and skip the executor; with flowFlag set, the
    // message is also queued for the service.
    if (this.config.isInProcess())
    {
      this.config.handleEvent(message);
      if (!ConfigHolder.flowFlag) {
        return;
      }
    }
    this.executor.submit(new SendEventTask(this, message));
  }
  
  @Override
  public void trackValue(String key, String name, long hash, Object[] args)
  {
    DataUtil.verifySerializable(args);
    Bundle bundle = new Bundle();
    bundle.putString(STRINGS[12], key);
    bundle.putString(STRINGS[14], name);
    bundle.putLong(STRINGS[13], hash);
    bundle.putInt(STRINGS[11], this.processId);
    bundle.putSerializable(STRINGS[10], args);
    Message message = Message.obtain();
    message.what = 3;
    message.setData(bundle);
    if (this.config.isInProcess())
    {
      this.config.handleValue(message);
      if (!ConfigHolder.flowFlag) {
        return;
      }
    }
    this.executor.submit(new SendValueTask(this, message));
  }
  
  @Override
  public void setCallback(ServiceCallback callback)
  {
    this.callback = callback;
  }
  
  @Override
  public void requestSync()
  {
    Message message = Message.obtain();
    // The pid and reply messenger let the service answer this process; the disconnect request
    // below carries the pid but no replyTo.
    message.what = 4;
    message.arg1 = android.os.Process.myPid();
    message.replyTo = this.replyMessenger;
    this.executor.submit(new SyncRequestTask(this, message));
  }
  
  @Override
  public void requestDisconnect()
  {
    Message message = Message.obtain();
    message.what = 5;
    message.arg1 = android.os.Process.myPid();
    this.executor.submit(new DisconnectRequestTask(this, message));
  }
  
  @Override
  public void sendDisconnect()
  {
    // The shutdown flag makes this one-shot: later calls, including calls after a service shutdown
    // message has set it, queue nothing.
    if (!this.shutdown)
    {
      this.shutdown = true;
      Message message = Message.obtain();
      message.what = 6;
      this.executor.submit(new ShutdownTask(this, message));
    }
  }
  
  final void handleDelayedUpdate(Message message)
  {
    Bundle data = message.getData();
    String key = data.getString(STRINGS[9]);
    long remoteHash = data.getLong(STRINGS[8]);
    Syncable snapshot = this.config.getClient(key).getSnapshot();
    // Flush and checksum run while holding the snapshot's monitor, so the local hash is taken
    // right after the flush.
    synchronized (snapshot)
    {
      snapshot.flush();
      long localHash = snapshot.checksum();
      // On a mismatch, any earlier recheck for the key is cancelled without interruption and a
      // HashCheckTask is scheduled 2000 ms later. For example, remote 5 and local 7 schedule a
      // check, and a matching update within those 2 s cancels and removes it.
      if (remoteHash != localHash)
      {
        Future future = this.pendingFutures.get(key);
        if (future != null) {
          future.cancel(false);
        }
        this.pendingFutures.put(key, ThreadPools.scheduler.schedule(new HashCheckTask(this, key, remoteHash, localHash), 2000L, TimeUnit.MILLISECONDS));
        if (!ConfigHolder.flowFlag) {
          return;
        }
      }
      Future pending = this.pendingFutures.get(key);
      if (pending != null)
      {
        pending.cancel(false);
        this.pendingFutures.remove(key);
      }
    }
  }
  
  private void handleTrack(Message message)
  {
    Bundle data = message.getData();
    String key = data.getString(STRINGS[6]);
    String name = data.getString(STRINGS[5]);
    long remoteHash = data.getLong(STRINGS[4]);
    Object[] args = (Object[])data.getSerializable(STRINGS[3]);
    long localHash = this.config.getClient(key).evaluate(name, args);
    // A mismatch between the service's hash and the locally evaluated one is logged and reported
    // as HASH_MISMATCH, except for the name held in STRINGS[7].
    if ((remoteHash != localHash) && (!name.equals(STRINGS[7])))
    {
      Log.warn(TAG, String.format(STRINGS[2], name, key, Arrays.toString(args), remoteHash, localHash));
      this.appContext.report(EventType.HASH_MISMATCH, new ClientHashMismatchReport(this, key, name, args, remoteHash, localHash));
    }
  }
  
  /**
   * Static entry point so MessageRunnable can reach the private handleTrack for message code 2.
   */
  static void dispatchTrack(ServiceClient client, Message message)
  {
    client.handleTrack(message);
  }
}
