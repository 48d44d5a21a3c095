/*
 * Runs Apptimize startup while holding Apptimize.lock. It records why startup is blocked or
 * disabled, and starts hooks through HookRegistry when the state allows. It then always
 * initializes the library, starts Apptimize.state and tries to install a lifecycle tracker. A
 * non-null tracker feeds a new ExperimentApplier and, when a test manager exists, a ScreenTracker;
 * all of these are stored in static Apptimize fields. The owning ApptimizeStarter supplies the
 * context and the configurable properties.
 */
package com.apptimize;

import android.app.Activity;

class AppInitializer
  implements Runnable
{
  final ApptimizeStarter owner;
  /**
   * Decoded once when the class loads. Indexes 0 and 1 are logged when startup is disabled, and
   * index 2 is logged when hooks cannot start.
   */
  private static final String[] STRINGS = { decode(""), decode(""), decode("") };
  
  AppInitializer(ApptimizeStarter starter)
  {
    this.owner = starter;
  }
  
  // Strings are kept XOR-encoded in the class file and decoded once at class load.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length)
    {
      int key;
      // The key repeats every five characters, so position 7 uses the key for remainder 2, which
      // is 64.
      switch (index % 5)
      {
      case 0: 
        key = 110;
        break;
      case 1: 
        key = 71;
        break;
      case 2: 
        key = 64;
        break;
      case 3: 
        key = 86;
        break;
      default: 
        key = 19;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
  
  @Override
  public void run()
  {
    // Read once before locking. When flowState is zero, a disabled start leaves the setup block
    // early. It is written back incremented only when Log.flowCounter is nonzero.
    int flowState = Apptimize.flowState;
    boolean debugMode;
    // Debug.enabled forces debug mode; otherwise the primary flag in the starter's configurable
    // properties decides.
    if (Debug.enabled) {
      debugMode = true;
    } else {
      debugMode = ApptimizeManager.isPrimaryFlagSet(this.owner.configurableProperties);
    }
    synchronized (Apptimize.lock)
    {
      // Breaking out of this block skips only HookRegistry.start. Library initialization, state
      // start and tracker setup below still run even when Apptimize is disabled.
      setup:
      {
        if (Apptimize.isDisabled())
        {
          Log.info(Apptimize.logTag, STRINGS[0]);
          Log.info(Apptimize.logTag, STRINGS[1]);
          // An already initialized state records STARTUP_BLOCKED. With flowState zero it leaves
          // before STARTUP_DISABLED is recorded, so only one of the two events is logged.
          if (Apptimize.state.isInitialized())
          {
            Apptimize.core.getEvents().record(EventType.STARTUP_BLOCKED);
            if (flowState == 0) {
              break setup;
            }
          }
          Apptimize.core.getEvents().record(EventType.STARTUP_DISABLED);
          if (flowState == 0) {
            break setup;
          }
        }
        // Short-circuit evaluation means HookRegistry.start is not called when the state is not
        // enabled.
        if ((!Apptimize.state.isEnabled()) || (!HookRegistry.start(this.owner.context, Apptimize.core, debugMode))) {
          Log.info(Apptimize.logTag, STRINGS[2]);
        }
      }
      HookRegistry.initLibrary(Apptimize.core, this.owner.context);
      if (!HookRegistry.isLoaded()) {
        Apptimize.core.getEvents().record(EventType.LOAD_FAILED);
      }
      Apptimize.state.start();
      // Hook support selects the Activity-based tracker, which registers the context directly when
      // the context is itself an Activity. A nonzero flowState then replaces it with an
      // application-level tracker. Without hook support, the application-level tracker is used.
      if (HookRegistry.isSupported())
      {
        Apptimize.lifecycleTracker = new ActivityLifecycleTracker(this.owner.context.getClassLoader());
        if ((this.owner.context instanceof Activity))
        {
          Apptimize.lifecycleTracker.registerActivity((Activity)this.owner.context);
          if (flowState != 0) {
            Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(this.owner.context);
          }
        }
      }
      else
      {
        Apptimize.lifecycleTracker = ApplicationLifecycleTracker.create(this.owner.context);
      }
      // A null tracker leaves the experiment applier and the screen tracker unset.
      if (Apptimize.lifecycleTracker != null)
      {
        Apptimize.experimentApplier = new ExperimentApplier(Apptimize.lifecycleTracker, Apptimize.core, Apptimize.state);
        ApptimizeManager manager = Apptimize.testManager;
        if (manager != null) {
          Apptimize.screenTracker = new ScreenTracker(this.owner.context.getClassLoader(), (ActivityLifecycleTracker) Apptimize.lifecycleTracker,
              manager.getSyncClient(), Apptimize.core, manager.getExperimentManager(),
              new TaskDispatcher(), new ResourcePipeline(this.owner.context), false);
        }
      }
    }
    if (Log.flowCounter != 0)
    {
      flowState++;
      Apptimize.flowState = flowState;
    }
  }
}
