/*
 * Collects device, build and process facts for the SDK: a stored device id, a cached debug-build
 * verdict, a cached hardware id used by the CPU-family checks, process and service names, app
 * version and a JSON device summary. Every key, log message and lookup name comes from one string
 * table that the static initializer fills before any method runs. The debug check and the hardware
 * id are worked out once and kept in static fields. Token verification can block the caller until
 * a pooled worker task finishes.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentUtils {
   /**
    * Tag passed to every Logger call here; it is set to the class's simple name in the static
    * initializer.
    */
   public static final String logTag;
   /**
    * Name parts that a certificate subject must hold before the app counts as debug-signed; built
    * from three table entries once the table is filled.
    */
   private static final Set<String> debugCertificateNames;
   /**
    * Cached result of computeDebuggable; null until the first isDebuggable call, which fills it
    * under the class lock.
    */
   private static Boolean debuggable;
   /**
    * Cached hardware id; null means not yet found, so getHardwareId looks it up again.
    */
   private static String hardwareId;
   /**
    * Table of 46 decoded strings read by index throughout the class; filled in order from entry 0
    * to entry 45.
    */
   private static final String[] strings;

   /**
    * Reads the stored id first; only when nothing is stored does it open an edit with a
    * DeviceIdWriter that holds the same reference and key, so the returned value is whatever that
    * reference holds once the edit call returns.
    */
   public static String getDeviceId(Context context, AppContext appContext) {
      Context applicationContext = context.getApplicationContext();
      AtomicReference<String> reference = new AtomicReference<String>(null);
      reference.set(PreferenceStore.getInstance().getString(applicationContext, strings[20], null));
      if(reference.get() == null) {
         PreferenceStore.getInstance().edit(applicationContext, new DeviceIdWriter(reference, strings[20]));
      }

      return reference.get();
   }

   public static boolean isMainThread() {
      return Looper.getMainLooper() == Looper.myLooper();
   }

   /**
    * Synchronized so that concurrent first callers compute the verdict once; later calls return
    * the cached value even if a different context or AppContext is passed.
    */
   public static synchronized boolean isDebuggable(Context context, AppContext appContext) {
      if(debuggable == null) {
         debuggable = computeDebuggable(context, appContext);
      }

      return debuggable;
   }

   /**
    * Tries the cheapest test first: the manifest debuggable flag. Then it reads the signing
    * certificates and checks each subject against debugCertificateNames. A failed package lookup
    * or certificate factory gives false, and a certificate that cannot be parsed is logged and
    * skipped.
    */
   private static boolean computeDebuggable(Context context, AppContext appContext) {
      // When this flag is nonzero the signature loop stops after the first certificate.
      int flag = Apptimize.controlFlag;
      if((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
         return true;
      }

      PackageInfo packageInfo;
      try {
         packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException exception) {
         Logger.debug(logTag, strings[32], exception);
         return false;
      }

      CertificateFactory factory;
      try {
         factory = CertificateFactory.getInstance(strings[30]);
      } catch (CertificateException exception) {
         Logger.debug(logTag, strings[31], exception);
         return false;
      }

      // Signatures come from the GET_SIGNATURES lookup above; each one is parsed as an X.509
      // certificate in turn.
      Signature[] signatures = packageInfo.signatures;
      for(int i = 0; i < signatures.length; ++i) {
         try {
            X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
            // A signing certificate whose subject holds all the known parts marks a debug build
            if(new HashSet<>(Arrays.asList(certificate.getSubjectX500Principal().getName().split(""))).containsAll(debugCertificateNames)) {
               return true;
            }

            // Logs a DEBUG_SIGNATURE event with the certificate details only when the package is
            // marked debuggable and an AppContext was given; a null AppContext skips the event but
            // not the check.
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && appContext != null) {
               appContext.getEventLog().logEvent(EventType.DEBUG_SIGNATURE, new CertificateInfo(certificate));
            }
         } catch (CertificateException exception) {
            Logger.severe(logTag, strings[33], exception);
         }

         if(flag != 0) {
            return false;
         }
      }

      return false;
   }

   /**
    * An explicit name in the options wins. Otherwise the model is joined to the first six
    * characters of suffix, so suffix must hold at least six characters: for model "Pixel 7" and
    * suffix "a1b2c3d4", the result is "Pixel 7 a1b2c3".
    */
   public static String getDeviceName(ApptimizeOptions options, String suffix) {
      if(options.getDeviceName() != null) {
         return options.getDeviceName();
      }

      return Build.MODEL + " " + suffix.substring(0, 6);
   }

   /**
    * Builds a flat object of two fixed table values, the OS release, the caller's flag and the app
    * version from getAppVersion, which also supplies a fallback when the package lookup fails.
    */
   public static JSONObject buildDeviceInfo(Context context, boolean flag) throws JSONException {
      JSONObject info = new JSONObject();
      info.put(strings[1], strings[0]);
      info.put(strings[3], strings[2]);
      info.put(strings[5], Build.VERSION.RELEASE);
      info.put(strings[4], flag);
      info.put(strings[6], getAppVersion(context));
      return info;
   }

   /**
    * Reads a system property named by the table and returns a table default when that property is
    * not set; getHardwareId falls back to this.
    */
   public static String describeEnvironment() {
      return System.getProperty(strings[35], strings[34]);
   }

   /**
    * Tries three sources in order. First it calls a static one-String method looked up by name
    * through reflection. If that fails it runs a command and reads the first line of its output.
    * If that fails too it logs a PROPERTY_LOOKUP_FAILED event and uses describeEnvironment. A
    * value found this way is cached, but a null result leaves the cache empty, so the next call
    * looks again.
    */
   public static String getHardwareId(AppContext appContext) {
      if(hardwareId != null) {
         return hardwareId;
      }

      try {
         String value = (String)Class.forName(strings[19]).getMethod(strings[14], new Class[]{String.class}).invoke((Object)null, new Object[]{strings[13]});
         hardwareId = value;
         return value;
      } catch (ClassNotFoundException exception) {
         Logger.verbose(logTag, strings[12], exception);
      } catch (NoSuchMethodException exception) {
         Logger.verbose(logTag, strings[11], exception);
      } catch (IllegalAccessException exception) {
         Logger.error(logTag, strings[16], exception);
      } catch (InvocationTargetException exception) {
         Logger.error(logTag, strings[17], exception);
      }

      // Reached only when one of the four reflection exceptions above was caught and logged.
      try {
         Process process = Runtime.getRuntime().exec(strings[15]);
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String value = reader.readLine();
            hardwareId = value;
            return value;
         } finally {
            // Destroys the child process after the reader is closed, whether the read succeeded or
            // threw.
            process.destroy();
         }
      } catch (IOException exception) {
         Logger.error(logTag, strings[18], exception);
         appContext.getEventLog().logEvent(EventType.PROPERTY_LOOKUP_FAILED);
         String value = describeEnvironment();
         hardwareId = value;
         return value;
      }
   }

   /**
    * A matching prefix is not enough: one exact id is excluded, and any id that isArm64 accepts is
    * excluded too, so an id matching both families counts only as 64-bit.
    */
   public static boolean isArm(AppContext appContext) {
      String id = getHardwareId(appContext);
      if(!id.startsWith(strings[37])) {
         return false;
      }

      if(id.equals(strings[38])) {
         return false;
      }

      return !isArm64(appContext);
   }

   /**
    * Matches either one exact id or one prefix from the table; like the other CPU checks it reads
    * the cached hardware id.
    */
   public static boolean isArm64(AppContext appContext) {
      String id = getHardwareId(appContext);
      return id.equals(strings[10]) || id.startsWith(strings[9]);
   }

   public static boolean isX86_64(AppContext appContext) {
      return getHardwareId(appContext).endsWith(strings[21]);
   }

   public static boolean isX86(AppContext appContext) {
      return getHardwareId(appContext).equals(strings[36]);
   }

   /**
    * Below API level 14 the holder keeps the name set here, and that name fails the 12-character
    * check in verifyToken; otherwise DeviceInfoHelper fills the holder and returns it.
    */
   public static NameHolder createInfoHolder(Context context) {
      NameHolder holder = new NameHolder();
      holder.name = "";
      if(Build.VERSION.SDK_INT < 14) {
         return holder;
      }

      return DeviceInfoHelper.populate(context, holder);
   }

   /**
    * A stored flag bypasses all checks. Otherwise the token must end with the first 12 characters
    * of holder.name. For example, with name "0123456789abXYZ", the token must end in
    * "0123456789ab", and a name shorter than 12 characters returns false. Then a VerifyTask runs
    * on the worker pool while the caller waits.
    */
   public static boolean verifyToken(Context context, String token, NameHolder holder, ApiClient apiClient, AppContext appContext) {
      if(PreferenceStore.getInstance().getBoolean(context, strings[23], false)) {
         Logger.info(logTag, strings[26]);
         return true;
      }

      String name = holder.name;
      if(name.length() < 12 || !token.endsWith(name.substring(0, 12))) {
         return false;
      }

      // The task gets this flag and the result is read only after future.get returns, so the
      // caller sees the flag as the finished task left it.
      AtomicBoolean verified = new AtomicBoolean(false);
      Future future = ThreadPools.workerPool.submit(new VerifyTask(name, apiClient, context, appContext, verified));

      try {
         future.get();
      } catch (InterruptedException exception) {
         // Restores the interrupt status before wrapping the exception, so code further up can
         // still see that the thread was interrupted.
         Thread.currentThread().interrupt();
         throw new RuntimeException(exception);
      } catch (ExecutionException exception) {
         throw new RuntimeException(exception);
      }

      if(verified.get()) {
         // Records success in preferences under a table key so that later calls can skip the
         // check.
         PreferenceStore.getInstance().setBoolean(context, strings[25], true);
         return true;
      }

      Logger.critical(logTag, strings[24] + name);
      return false;
   }

   /**
    * Compares the manifest's application process name with the name of the process running now; a
    * failed package lookup counts as not the main process.
    */
   public static boolean isMainProcess(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
      } catch (PackageManager.NameNotFoundException exception) {
         Logger.severe(logTag, strings[22]);
         return false;
      }
   }

   /**
    * Returns true when any declared activity runs in a process other than the application's; a
    * failed package lookup also returns true. When the control flag is nonzero, only the first
    * activity is checked.
    */
   public static boolean hasRemoteActivities(Context context) {
      int flag = Apptimize.controlFlag;

      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
         ActivityInfo[] activities = packageInfo.activities;
         int length = activities.length;

         for(int i = 0; i < length; ++i) {
            if(!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
               return true;
            }

            if(flag != 0) {
               break;
            }
         }

         return false;
      } catch (PackageManager.NameNotFoundException exception) {
         Logger.severe(logTag, strings[42]);
         return true;
      }
   }

   /**
    * Finds the entry whose pid matches this process. A null process list, or no match, logs a
    * warning and returns an empty name, which never equals a real process name in isMainProcess.
    */
   public static String getCurrentProcessName(Context context) {
      int flag = Apptimize.controlFlag;
      List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)context.getSystemService(strings[40])).getRunningAppProcesses();

      if(processes == null) {
         Logger.warn(logTag, strings[41]);
         return "";
      }

      for(ActivityManager.RunningAppProcessInfo process : processes) {
         if(process.pid == android.os.Process.myPid()) {
            return process.processName;
         }

         // A nonzero control flag limits the scan to the first running process.
         if(flag != 0) {
            break;
         }
      }

      Logger.warn(logTag, strings[39]);
      return "";
   }

   /**
    * Searches the declared services for one whose class name equals serviceName and returns its
    * process name. A missing package, missing service list or no match returns an empty name, and
    * when the control flag is nonzero only the first service is looked at.
    */
   public static String getServiceProcessName(Context context, String serviceName) {
      int flag = Apptimize.controlFlag;

      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

         if(packageInfo != null && packageInfo.services != null) {
            ServiceInfo[] services = packageInfo.services;
            int length = services.length;

            for(int i = 0; i < length; ++i) {
               ServiceInfo service = services[i];
               if(service.name != null && service.name.equals(serviceName)) {
                  return service.processName;
               }

               if(flag != 0) {
                  break;
               }
            }
         }

         Logger.warn(logTag, strings[29] + serviceName + strings[27]);
         return "";
      } catch (PackageManager.NameNotFoundException exception) {
         Logger.severe(logTag, strings[28]);
         return "";
      }
   }

   /**
    * Returns the manifest versionName; if the package lookup fails, it logs the error and returns
    * a table fallback.
    */
   public static String getAppVersion(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException exception) {
         Logger.error(logTag, strings[7], exception);
         return strings[8];
      }
   }

   /**
    * Capitalises only the manufacturer's first character, so "samsung" with model "SM-G960F" gives
    * "Samsung SM-G960F"; the manufacturer must not be empty, because charAt(0) is read.
    */
   public static String getDeviceModelName() {
      String manufacturer = Build.MANUFACTURER;
      if(Character.isLowerCase(manufacturer.charAt(0))) {
         manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
      }

      return manufacturer + " " + Build.MODEL;
   }

   public static String getSdkVersion() {
      return Integer.toString(Build.VERSION.SDK_INT);
   }

   /**
    * Looks for the annotation on the activity's runtime class; a null activity gives false.
    */
   public static boolean isExplicitlyEnabled(Activity activity) {
      return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
   }

   static {
      // Fills all 46 slots before any static field is set; each pass decodes the current encoded
      // text, stores it at index, then moves to the next index and state.
      String[] values = new String[46];
      String[] target = values;
      int index = 0;
      String encoded = "";
      // Starting at -1 sends the first pass to the default branch, which fills entry 0 and moves
      // to state 0 and index 1; each state k then fills entry k+1, until state 44 fills entry 45
      // and leaves the loop.
      int state = -1;

      // XOR-decodes the string table one entry at a time
      decode:
      while(true) {
         int current = state;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int position = 0;

         while(position < length) {
            char ch = chars[position];
            int mask;
            // The mask cycles with period five, so the mask depends only on position mod 5: the
            // characters at positions 2 and 7 both use 94.
            switch(position % 5) {
               case 0:
                  mask = 124;
                  break;
               case 1:
                  mask = 120;
                  break;
               case 2:
                  mask = 94;
                  break;
               case 3:
                  mask = 115;
                  break;
               default:
                  mask = 107;
            }

            chars[position] = (char)(ch ^ mask);
            ++position;
         }

         // Interned, so equal decoded values share one String instance.
         String decoded = (new String(chars)).intern();
         switch(current) {
            case 0:
               target[index] = decoded;
               target = values;
               index = 2;
               encoded = "";
               state = 1;
               break;
            case 1:
               target[index] = decoded;
               target = values;
               index = 3;
               encoded = "";
               state = 2;
               break;
            case 2:
               target[index] = decoded;
               target = values;
               index = 4;
               encoded = "";
               state = 3;
               break;
            case 3:
               target[index] = decoded;
               target = values;
               index = 5;
               encoded = "";
               state = 4;
               break;
            case 4:
               target[index] = decoded;
               target = values;
               index = 6;
               encoded = "";
               state = 5;
               break;
            case 5:
               target[index] = decoded;
               target = values;
               index = 7;
               encoded = "";
               state = 6;
               break;
            case 6:
               target[index] = decoded;
               target = values;
               index = 8;
               encoded = "";
               state = 7;
               break;
            case 7:
               target[index] = decoded;
               target = values;
               index = 9;
               encoded = "";
               state = 8;
               break;
            case 8:
               target[index] = decoded;
               target = values;
               index = 10;
               encoded = "";
               state = 9;
               break;
            case 9:
               target[index] = decoded;
               target = values;
               index = 11;
               encoded = "";
               state = 10;
               break;
            case 10:
               target[index] = decoded;
               target = values;
               index = 12;
               encoded = "";
               state = 11;
               break;
            case 11:
               target[index] = decoded;
               target = values;
               index = 13;
               encoded = "";
               state = 12;
               break;
            case 12:
               target[index] = decoded;
               target = values;
               index = 14;
               encoded = "";
               state = 13;
               break;
            case 13:
               target[index] = decoded;
               target = values;
               index = 15;
               encoded = "";
               state = 14;
               break;
            case 14:
               target[index] = decoded;
               target = values;
               index = 16;
               encoded = "";
               state = 15;
               break;
            case 15:
               target[index] = decoded;
               target = values;
               index = 17;
               encoded = "";
               state = 16;
               break;
            case 16:
               target[index] = decoded;
               target = values;
               index = 18;
               encoded = "";
               state = 17;
               break;
            case 17:
               target[index] = decoded;
               target = values;
               index = 19;
               encoded = "";
               state = 18;
               break;
            case 18:
               target[index] = decoded;
               target = values;
               index = 20;
               encoded = "";
               state = 19;
               break;
            case 19:
               target[index] = decoded;
               target = values;
               index = 21;
               encoded = "";
               state = 20;
               break;
            case 20:
               target[index] = decoded;
               target = values;
               index = 22;
               encoded = "";
               state = 21;
               break;
            case 21:
               target[index] = decoded;
               target = values;
               index = 23;
               encoded = "";
               state = 22;
               break;
            case 22:
               target[index] = decoded;
               target = values;
               index = 24;
               encoded = "";
               state = 23;
               break;
            case 23:
               target[index] = decoded;
               target = values;
               index = 25;
               encoded = "";
               state = 24;
               break;
            case 24:
               target[index] = decoded;
               target = values;
               index = 26;
               encoded = "";
               state = 25;
               break;
            case 25:
               target[index] = decoded;
               target = values;
               index = 27;
               encoded = "";
               state = 26;
               break;
            case 26:
               target[index] = decoded;
               target = values;
               index = 28;
               encoded = "";
               state = 27;
               break;
            case 27:
               target[index] = decoded;
               target = values;
               index = 29;
               encoded = "";
               state = 28;
               break;
            case 28:
               target[index] = decoded;
               target = values;
               index = 30;
               encoded = "";
               state = 29;
               break;
            case 29:
               target[index] = decoded;
               target = values;
               index = 31;
               encoded = "";
               state = 30;
               break;
            case 30:
               target[index] = decoded;
               target = values;
               index = 32;
               encoded = "";
               state = 31;
               break;
            case 31:
               target[index] = decoded;
               target = values;
               index = 33;
               encoded = "";
               state = 32;
               break;
            case 32:
               target[index] = decoded;
               target = values;
               index = 34;
               encoded = "";
               state = 33;
               break;
            case 33:
               target[index] = decoded;
               target = values;
               index = 35;
               encoded = "";
               state = 34;
               break;
            case 34:
               target[index] = decoded;
               target = values;
               index = 36;
               encoded = "";
               state = 35;
               break;
            case 35:
               target[index] = decoded;
               target = values;
               index = 37;
               encoded = "";
               state = 36;
               break;
            case 36:
               target[index] = decoded;
               target = values;
               index = 38;
               encoded = "";
               state = 37;
               break;
            case 37:
               target[index] = decoded;
               target = values;
               index = 39;
               encoded = "";
               state = 38;
               break;
            case 38:
               target[index] = decoded;
               target = values;
               index = 40;
               encoded = "";
               state = 39;
               break;
            case 39:
               target[index] = decoded;
               target = values;
               index = 41;
               encoded = "";
               state = 40;
               break;
            case 40:
               target[index] = decoded;
               target = values;
               index = 42;
               encoded = "";
               state = 41;
               break;
            case 41:
               target[index] = decoded;
               target = values;
               index = 43;
               encoded = "";
               state = 42;
               break;
            case 42:
               target[index] = decoded;
               target = values;
               index = 44;
               encoded = "";
               state = 43;
               break;
            case 43:
               target[index] = decoded;
               target = values;
               index = 45;
               encoded = "";
               state = 44;
               break;
            case 44:
               target[index] = decoded;
               break decode;
            default:
               target[index] = decoded;
               target = values;
               index = 1;
               encoded = "";
               state = 0;
         }
      }

      // The table must be set before debugCertificateNames is built below, because that set reads
      // entries 43, 44 and 45.
      strings = values;
      logTag = EnvironmentUtils.class.getSimpleName();
      debugCertificateNames = new HashSet<>(Arrays.asList(new String[]{strings[43], strings[45], strings[44]}));
      // Both caches start empty, so the first isDebuggable and getHardwareId calls do the full
      // lookup.
      debuggable = null;
      hardwareId = null;
   }
}
