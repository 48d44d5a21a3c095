/*
 * Loads runtime method hooking and keeps a registry of per-method hook callbacks. A helper class
 * is built from embedded encoded bytes, an architecture-specific native library is written to the
 * app's files directory, and that class's initializer loads it; start then checks that hooks work
 * by hooking probe methods and calling them. Callers register HookCallback listeners or one
 * ProxyCallback per Method in two static maps, and the selected HookHelper records a method the
 * first time it appears in either map. When a hooked method runs, dispatch passes through a
 * reentry guard and TaskUtils.callSafely to invokeHooks, where a proxy takes precedence over
 * listeners. addHook and addHookWithParams do nothing until start has succeeded.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/** Registry of method hooks. */
public class HookRegistry {
  /**
   * Tag for every log call in this class, set to the class's simple name in the static block.
   */
  public static final String logTag;

  /**
   * Listeners for each hooked method. The list is copy-on-write so invokeHooks can iterate outside
   * the lock while register appends to it.
   */
  private static Map<Method, CopyOnWriteArrayList<HookCallback>> listenersByMethod;

  /**
   * At most one proxy per method; putProxy overwrites any earlier entry, and invokeHooks prefers
   * it over listeners.
   */
  private static Map<Method, ProxyCallback> handlersByMethod;

  /**
   * Set by tryLoadLibrary, to a ReflectionHelper on Lollipop and later or a FallbackHelper before
   * that; register and putProxy call it, so a successful load must come first.
   */
  private static HookHelper helper;

  /**
   * Class loaded by loadDexClass; its static methods are invoked by name to load the native
   * library.
   */
  private static Class<?> targetClass;

  /**
   * True only once the initializer invocation has returned without throwing; tryLoadLibrary
   * returns it on every later call.
   */
  private static boolean loaded;

  /**
   * Volatile because dispatch reads it without holding the class lock; when true, calls on View
   * receivers skip the hooks.
   */
  private static volatile boolean initialized;

  /**
   * Set before the load is attempted, so a failed attempt is not retried and later calls return
   * loaded as false.
   */
  private static boolean checked;

  /**
   * Slots are looked up by fixed index for library payloads, class and method names, file names
   * and log messages.
   */
  private static final String[] stringTable;

  static {
    String[] table = new String[75];
    java.util.Arrays.fill(table, "");
    stringTable = table;
    logTag = HookRegistry.class.getSimpleName();
    // Both maps are plain HashMaps, so every access goes through a method or block that holds the
    // HookRegistry class lock.
    listenersByMethod = new java.util.HashMap<Method, CopyOnWriteArrayList<HookCallback>>();
    handlersByMethod = new java.util.HashMap<Method, ProxyCallback>();
    // guard is declared further down the class; a static final field may still be assigned here.
    guard = new ReentryGuard();
  }


  /**
   * Attempts to load the library. Returns whether or not loading succeeded.
   */
  private static boolean tryLoadLibrary(Context context, AppContext ac) {
    // This returns before checked is set, so this test is repeated on every call rather than
    // memoized.
    if (isLollipopOrLater() && isSupportedBuild(ac)) {
      return false;
    }
    if (checked) {
      return loaded;
    }
    checked = true;

    // Encoded libraries to try, in order
    List<String> prerequisites = new ArrayList<String>();
    if (isLollipopOrLater()) {
      // Each branch loads its own helper class; a null result means decoding, writing or
      // reflection failed inside loadDexClass.
      targetClass = loadDexClass(context, stringTable[41], stringTable[29]);
      if (targetClass == null) {
        return false;
      }
      ReflectionHelper reflectionHelper = new ReflectionHelper(targetClass, ac);
      helper = reflectionHelper;
      // Each library comes in a primary variant and two alternatives.
      String armLibrary = reflectionHelper.usePrimaryLibrary()
          ? stringTable[38] : (isNougatBuild() ? stringTable[49] : stringTable[48]);
      String arm64Library = reflectionHelper.usePrimaryLibrary()
          ? stringTable[40] : (isNougatBuild() ? stringTable[37] : stringTable[55]);
      String x86Library = reflectionHelper.usePrimaryLibrary()
          ? stringTable[46] : (isNougatBuild() ? stringTable[32] : stringTable[42]);
      String x86_64Library = reflectionHelper.usePrimaryLibrary()
          ? stringTable[36] : (isNougatBuild() ? stringTable[34] : stringTable[47]);

      // The list order is the load order. A 64-bit device lists its own library first and then the
      // 32-bit one as a fallback, e.g. arm64 gives [arm64Library, armLibrary].
      if (EnvironmentUtils.isArm(ac)) {
        prerequisites.add(armLibrary);
      } else if (EnvironmentUtils.isArm64(ac)) {
        prerequisites.add(arm64Library);
        if (armLibrary.length() > 0) {
          prerequisites.add(armLibrary);
        }
      } else if (EnvironmentUtils.isX86(ac)) {
        prerequisites.add(x86Library);
      } else if (EnvironmentUtils.isX86_64(ac)) {
        prerequisites.add(x86_64Library);
        if (x86Library.length() > 0) {
          prerequisites.add(x86Library);
        }
      } else {
        // Unknown architecture: logs the environment and gives up, and checked stays true so no
        // retry happens.
        ac.getLogger().log(logTag, stringTable[45], EnvironmentUtils.describeEnvironment());
        return false;
      }

    } else {
      // Before Lollipop only arm and x86 have a library.
      targetClass = loadDexClass(context, stringTable[30], stringTable[52]);
      if (targetClass == null) {
        return false;
      }
      helper = new FallbackHelper(targetClass, ac);
      if (EnvironmentUtils.isArm(ac)) {
        prerequisites.add(stringTable[53]);
      } else if (EnvironmentUtils.isX86(ac)) {
        prerequisites.add(stringTable[51]);
      } else {
        ac.getLogger().log(logTag, stringTable[43], EnvironmentUtils.describeEnvironment());
        return false;
      }
    }

    // Store the library on the file system
    File tempLoadPath = new File(context.getFilesDir().getPath(), stringTable[54]);
    try {
      // Try to load each library in order until one works!
      for (int i = 0; i < prerequisites.size(); i++) {
        // FileOutputStream truncates the file, so a shorter later candidate leaves no trailing
        // bytes from the one before.
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempLoadPath));
        try {
          outputStream.write(android.util.Base64.decode(prerequisites.get(i), android.util.Base64.DEFAULT));
        } finally {
          outputStream.close();
        }

        LibraryCopier.onLibraryWritten(ac);

        // Try to load the library.
        try {
          // A failure inside the initializer moves on to the next candidate unless this is the
          // last one. With two candidates that both fail, i=0 continues, while i=1 equals size-1
          // and rethrows to the outer catch, which logs it and returns false.
          Method initializer = targetClass.getMethod(stringTable[33], String.class);
          initializer.invoke(null, tempLoadPath.getAbsolutePath());
          loaded = true;
          return true;
        } catch (InvocationTargetException e) {
          // if this is the last option and we were unable to load this lib, fall out
          if (i == prerequisites.size() - 1) {
            throw e;
          }
        }
      }
    } catch (IOException e) {
      ac.getLogger().log(logTag, stringTable[50] + e.getClass().getName() + stringTable[31],
              ConditionUtil.describe(e));
      return false;
    } catch (NoSuchMethodException e) {
      ac.getLogger().log(logTag, stringTable[39], ConditionUtil.describe(e));
      return false;
    } catch (IllegalAccessException e) {
      ac.getLogger().log(logTag, stringTable[35], ConditionUtil.describe(e));
      return false;
    } catch (InvocationTargetException e) {
      ac.getLogger().log(logTag, stringTable[44], ConditionUtil.describe(e));
      return false;
    } finally {
      // Runs on success too, after the initializer has already loaded the library from this path.
      tempLoadPath.delete();
    }

    return false;
  }



    /**
     * Set only by start, and only after every check has passed; isSupported returns it.
     */
    private static boolean installed;
    /**
     * Result of loadLibraryAt as stored by initLibrary; isLoaded returns it.
     */
    private static boolean nativeLoaded;

    private static final ReentryGuard guard;





    /**
     * Set before any work, so initLibrary runs at most once even if that run fails or returns
     * early.
     */
    private static boolean started;
    private static boolean androidinject;

    /**
     * checkHooks returns true only if both are true after the probe calls; disable clears
     * hooksAvailable.
     */
    static boolean hooksAvailable;
    static boolean hooksReady;


    /**
     * The steps run in order, and the first failure logs an error and returns false. installed is
     * set last, so isSupported stays false unless every step passed. Debug.disableHooks is checked
     * only on Lollipop and later.
     */
    public static synchronized boolean start(final Context context, AppContext ac, boolean debugMode) {
        if (isLollipopOrLater()) {
            if (Debug.disableHooks) {
                return false;
            }
        }

        preloadClasses();

        if (!tryLoadLibrary(context, ac)) {
            Log.error(logTag, stringTable[57]);
            return false;
        }

        // helper is non-null here because tryLoadLibrary returns true only after assigning it.
        if (!helper.shouldApply(debugMode)) {
            Log.error(logTag, stringTable[56]);
            return false;
        }

        // checkHooks calls register, which relies on the helper chosen by the load above.
        if (!checkHooks()) {
            Log.error(logTag, stringTable[59]);
            return false;
        }

        if (!helper.isActive()) {
            Log.error(logTag, stringTable[58]);
            return false;
        }

        Metrics.start();

        installed = true;
        return true;
    }

    /**
     * Class.forName loads and initializes each of the 25 named classes; the first failure silently
     * skips the rest.
     */
    private static void preloadClasses() {
        try {
            Class.forName(stringTable[18]);
            Class.forName(stringTable[1]);
            Class.forName(stringTable[12]);
            Class.forName(stringTable[6]);
            Class.forName(stringTable[24]);
            Class.forName(stringTable[8]);
            Class.forName(stringTable[9]);
            Class.forName(stringTable[19]);
            Class.forName(stringTable[7]);
            Class.forName(stringTable[4]);
            Class.forName(stringTable[23]);
            Class.forName(stringTable[11]);
            Class.forName(stringTable[21]);
            Class.forName(stringTable[16]);
            Class.forName(stringTable[17]);
            Class.forName(stringTable[15]);
            Class.forName(stringTable[5]);
            Class.forName(stringTable[0]);
            Class.forName(stringTable[14]);
            Class.forName(stringTable[2]);
            Class.forName(stringTable[10]);
            Class.forName(stringTable[13]);
            Class.forName(stringTable[3]);
            Class.forName(stringTable[22]);
            Class.forName(stringTable[20]);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The throw and catch is only a branch: when start has not succeeded, this clears
     * hooksAvailable and, on Lollipop and later, requests garbage collection.
     */
    static void disable() {
        try {
            if (!isSupported()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            hooksAvailable = false;
        }
    }

    /**
     * Registers handlers on probe methods and then calls those methods; the result is read from
     * the flags afterwards, not from return values.
     */
    private static boolean checkHooks() {
        try {
            // Install test hooks and exercise the hooked methods
            Method declaredMethod = HookProbe.class.getDeclaredMethod("a", String.class);
            register(declaredMethod, new ActionFlagHandler(), 1, false);
            HookProbe.a(stringTable[72]);
            boolean hookCalendar = true;
            if (!isNougatOrLater()) {
                declaredMethod = GregorianCalendar.class.getDeclaredMethod(stringTable[74]);
                register(declaredMethod, new EnableFlagHandler(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                // Before Nougat, the second probe runs only if HookCallback.singlePass is true
                // after the first.
                hookCalendar = HookCallback.singlePass;
            }
            if (hookCalendar) {
                Method m1 = GregorianCalendar.class.getDeclaredMethod(stringTable[73], new Class[]{int.class, int.class});
                Method m2 = GregorianCalendar.class.getDeclaredMethod(stringTable[71], new Class[0]);
                if (m1 != null && m2 != null) {
                    register(m1, new EnableFlagHandler(), 0, false);
                    try {
                        // Any exception from this reflective call is swallowed; success is judged
                        // only by the flags checked below.
                        m2.invoke(new GregorianCalendar(), new Object[0]);
                    } catch (Exception e) {}
                }
            }

            return hooksAvailable && hooksReady;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Shares the memoized tryLoadLibrary with start, so whichever of the two runs first does the
     * actual load. Below Gingerbread it returns without loading anything.
     */
    public static synchronized void initLibrary(AppContext ac, final Context context) {
        if (started) {
            return;
        }
        started = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!tryLoadLibrary(context, ac)) {
            return;
        }

        // Reaching this line means tryLoadLibrary succeeded, so targetClass is set.
        nativeLoaded = loadLibraryAt(ac, context.getFilesDir().getAbsolutePath());
    }

    /**
     * Invokes a static String-argument method on targetClass and unboxes its Boolean result; each
     * reflective failure is reported and yields false.
     */
    private static boolean loadLibraryAt(AppContext ac, String dirPath) {
        try {
            return ((Boolean)targetClass.getMethod(stringTable[28], new Class[]{String.class}).invoke(null, new Object[]{dirPath})).booleanValue();
        } catch (NoSuchMethodException e) {
            ac.getLogger().report(logTag, stringTable[27], ConditionUtil.describe(e));
            return false;
        } catch (IllegalAccessException e) {
            ac.getLogger().report(logTag, stringTable[26], ConditionUtil.describe(e));
            return false;
        } catch (InvocationTargetException e) {
            ac.getLogger().report(logTag, stringTable[25], ConditionUtil.describe(e));
            return false;
        }
    }

    /**
     * When skipRegistration is false, a method found in neither map is first recorded with the
     * helper, and then the callback is appended. Duplicates are not filtered, so the same callback
     * added twice runs twice. When skipRegistration is true, nothing is registered and only
     * Log.counter is incremented.
     */
    static synchronized void register(Method original, HookCallback callback, int argCount, boolean preventInline) {
        boolean skip = HookCallback.skipRegistration;
        if (!skip) {
            if (!listenersByMethod.containsKey(original)) {
                // A method that already has a proxy was recorded by putProxy and is not recorded
                // again.
                if (!handlersByMethod.containsKey(original)) {
                    helper.recordCall(original, argCount, preventInline);
                }
                listenersByMethod.put(original, new CopyOnWriteArrayList<HookCallback>());
            }
            listenersByMethod.get(original).add(callback);
        }
        if (skip) {
            int i = Log.counter;
            int j = i + 1;
            Log.counter = j;
        }
    }

    public static synchronized void addHook(Method original, HookCallback callback) {
        if (!isSupported()) {
            return;
        }

        register(original, callback, 0, false);
    }

    /**
     * argCount is the parameter count. A method with 3 parameters registers with 3, while one with
     * 6 throws IllegalArgumentException before anything is registered.
     */
    public static synchronized void addHookWithParams(Method original, HookCallback callback) {
        if (!isSupported()) {
            return;
        }
        Class[] paramTypes = original.getParameterTypes();
        if (paramTypes.length > 5) {
            throw new IllegalArgumentException(stringTable[70]);
        } else {
            register(original, callback, paramTypes.length, false);
        }
    }

    /**
     * Only the first callback for a method is kept this way; later calls are ignored even with a
     * different callback.
     */
    public static synchronized void ensureHook(Method original, HookCallback callback) {
        if (!listenersByMethod.containsKey(original)) {
            addHook(original, callback);
        }
    }

    public static synchronized void ensureHookWithParams(Method original, HookCallback callback) {
        if (!listenersByMethod.containsKey(original)) {
            addHookWithParams(original, callback);
        }
    }

    /**
     * Returns true even when addHookWithParams did nothing because start has not succeeded. It
     * returns false only when the method is not found, and the IllegalArgumentException for more
     * than five parameters propagates.
     */
    public static boolean hookMethod(HookCallback callback, Class<?> clazz, String name, Class<?>... params) {
        try {
            Method original = ReflectionUtils.findMethod(clazz, name, params);
            addHookWithParams(original, callback);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // Hooks every declared method with the given name in the class and all its superclasses
    public static void hookMethodsNamed(Class<?> classy, String named, HookCallback callback) {
        // When singlePass is true, the loop stops after the first declared method whether or not
        // its name matched.
        boolean grooves = HookCallback.singlePass;
        if (classy == null) {
            return;
        }

        Method[] methods = classy.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(named)) {
                ensureHook(method, callback);
            }
            if (grooves) {
                break;
            }
        }
        // Recursion ends when getSuperclass returns null, as it does for Object and for
        // interfaces.
        hookMethodsNamed(classy.getSuperclass(), named, callback);
    }

    /**
     * The proxy is stored even when skipRegistration is true, replacing any earlier one.
     * Afterwards a nonzero Log.counter sets skipRegistration to the opposite of its value on
     * entry.
     */
    static synchronized void putProxy(Method key, ProxyCallback proxy) {
        boolean dannies = HookCallback.skipRegistration;
        if (!dannies && !handlersByMethod.containsKey(key)) {
            if (!listenersByMethod.containsKey(key)) {
                helper.recordCall(key, 0, false);
            }
        }
        handlersByMethod.put(key, proxy);
        if (Log.counter != 0) {
            HookCallback.skipRegistration = !dannies;
        }
    }

    /**
     * The given result is passed to callSafely as well as to the wrapper, and exit runs in finally
     * so the guard is released even when the call throws.
     */
    public static Object dispatch(Object self, Method method, Object result, Object... args) {
        if (initialized) {
            if (self instanceof View) {
                return result;
            }
        }

        try {
            guard.enter();
            return TaskUtils.callSafely(logTag, result, new InvocationWrapper(method, self, result, args));
        } finally {
            guard.exit();
        }
    }

    /**
     * References are copied under the lock and the callbacks run outside it. A proxy's return
     * value replaces the result, while listener return values are ignored and the result passes
     * through unchanged. With singlePass true only the first listener runs; with two listeners and
     * singlePass false both run.
     */
    static Object invokeHooks(final Object self, Method method, Object result, Object[] args) {
        boolean savages = HookCallback.singlePass;
        CopyOnWriteArrayList<HookCallback> funcList;
        ProxyCallback proxy;

        // Read both maps under the class lock used by the registration methods
        synchronized (HookRegistry.class) {
            proxy = handlersByMethod.get(method);
            funcList = listenersByMethod.get(method);
        }

        if (proxy != null) {
            return proxy.intercept(method, self, result);
        }

        if (funcList == null) {
            return result;
        }

        for (HookCallback func : funcList) {
            func.onInvoked(method, self, args, result);
            if (savages) {
                break;
            }
        }

        return result;
    }

    static boolean isLollipopOrLater() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Above N_MR1 this is always true. On M through N_MR1 it is true if the Build.VERSION field
     * named in the table is nonzero or cannot be read. Otherwise it is true only if the release
     * starts with "7" and the lowercased brand starts with the table prefix; before M the field
     * check is skipped.
     */
    static boolean isSupportedBuild(AppContext ac) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.class.getField(stringTable[60]).getInt(null) != 0) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        if (!Build.VERSION.RELEASE.startsWith("7")) {
            return false;
        }
        if (!Build.BRAND.toLowerCase().startsWith(stringTable[61])) {
            return false;
        }

        return true;
    }

    /**
     * True only for API levels 24 and 25.
     */
    static boolean isNougatBuild() {
        try {
            return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    static boolean isNougatOrLater() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    // Writes the decoded class bytes into a jar in the cache dir and loads the class from it
    private static Class<?> loadDexClass(Context context, String data, String classname) {
        try {
            byte[] bytecode = android.util.Base64.decode(data, android.util.Base64.DEFAULT);

            // The file name includes the class name, so each helper class gets its own cached file
            // and later calls skip writing it.
            final File dex = new File(context.getCacheDir(), stringTable[62] + classname + stringTable[69]);
            boolean j = HookCallback.skipRegistration;
            Object loader = dex;
            if (!j) {
                if (!dex.exists()) {
                    // The jar is written to a temporary file and then renamed, so the exists check
                    // above never finds a half-written file under the final name.
                    final File classjar = File.createTempFile(stringTable[64], stringTable[65], context.getCacheDir());
                    final JarOutputStream output = new JarOutputStream(new FileOutputStream(classjar));
                    // poor man jar builder
                    output.putNextEntry(new JarEntry(stringTable[67]));
                    output.write(bytecode);
                    output.closeEntry();
                    output.close();
                    classjar.renameTo(dex);
                }

                // Creates the loader by reflection through a four-argument constructor: archive
                // path, cache directory, null, and this class's loader as parent.
                loader = Class.forName(stringTable[63]).getConstructor(new Class[] {
                        String.class,
                        String.class, String.class, ClassLoader.class})
                        .newInstance(dex.getPath(),
                                context.getCacheDir().getAbsolutePath(), null, HookRegistry.class.getClassLoader());
            }
            return (Class)loader.getClass().getMethod(stringTable[68], new Class[] {String.class}).invoke(loader, new Object[] {stringTable[66]});
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean isSupported() {
        return installed;
    }

    static boolean isLoaded() {
        return nativeLoaded;
    }
}
