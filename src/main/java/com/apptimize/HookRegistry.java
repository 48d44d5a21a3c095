package com.apptimize;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registry of method hooks. */
public class HookRegistry {
  public static final String logTag;

  private static Map<Method, CopyOnWriteArrayList<HookCallback>> listenersByMethod;

  private static Map<Method, ProxyCallback> handlersByMethod;

  private static MethodFilter helper;

  private static Class<?> targetClass;

  private static boolean loaded;

  private static volatile boolean initialized;

  private static boolean checked;

  private static final String[] strings;


  /**
   * Attempts to load the library. Returns whether or not loading succeeded.
   */
  private static boolean tryLoadLibrary(Context context, Callback callback) {
    // The skip check runs before `checked` is set, so a skipped call leaves a later call free to
    // try loading.
    if (supportsReflectionHelper() && shouldSkipLoading(callback)) {
      return false;
    }
    // Only the first attempt does any work. Later calls return its cached result, even a failure,
    // because `checked` is set before any step that can fail.
    if (checked) {
      return loaded;
    }
    checked = true;

    // Encoded libraries to try, in order
    List<String> prerequisites = new ArrayList<String>();
    if (supportsReflectionHelper()) {
      targetClass = loadClass(context, strings[41], strings[29]);
      if (targetClass == null) {
        return false;
      }
      ReflectionHelper reflectionHelper = new ReflectionHelper(targetClass, callback);
      helper = reflectionHelper;
      // Each library comes in a primary variant and two alternatives.
      String armLibrary = reflectionHelper.usePrimaryLibrary()
          ? strings[38] : (useAlternateLibrary() ? strings[49] : strings[48]);
      String arm64Library = reflectionHelper.usePrimaryLibrary()
          ? strings[40] : (useAlternateLibrary() ? strings[37] : strings[55]);
      String x86Library = reflectionHelper.usePrimaryLibrary()
          ? strings[46] : (useAlternateLibrary() ? strings[32] : strings[42]);
      String x86_64Library = reflectionHelper.usePrimaryLibrary()
          ? strings[36] : (useAlternateLibrary() ? strings[34] : strings[47]);

      if (EnvironmentUtils.isArm(callback)) {
        prerequisites.add(armLibrary);
      } else if (EnvironmentUtils.isArm64(callback)) {
        prerequisites.add(arm64Library);
        // On 64-bit ARM the 32-bit ARM build is kept as a second choice, but only when that
        // variant is non-empty.
        if (armLibrary.length() > 0) {
          prerequisites.add(armLibrary);
        }
      } else if (EnvironmentUtils.isX86(callback)) {
        prerequisites.add(x86Library);
      } else if (EnvironmentUtils.isX86_64(callback)) {
        prerequisites.add(x86_64Library);
        // Same fallback as on ARM: the 32-bit x86 build is tried second, and only if it is
        // non-empty.
        if (x86Library.length() > 0) {
          prerequisites.add(x86Library);
        }
      } else {
        callback.getLogger().log(logTag, strings[45], EnvironmentUtils.describeEnvironment());
        return false;
      }

    } else {
      targetClass = loadClass(context, strings[30], strings[52]);
      if (targetClass == null) {
        return false;
      }
      helper = new FallbackHelper(targetClass, callback);
      if (EnvironmentUtils.isArm(callback)) {
        prerequisites.add(strings[53]);
      } else if (EnvironmentUtils.isX86(callback)) {
        prerequisites.add(strings[51]);
      } else {
        callback.getLogger().log(logTag, strings[43], EnvironmentUtils.describeEnvironment());
        return false;
      }
    }

    // Store the library on the file system
    File tempLoadPath = new File(context.getFilesDir().getPath(), strings[54]);
    try {
      // Try to load each library in order until one works!
      for (int i = 0; i < prerequisites.size(); i++) {
        // Every candidate is written over the same file, so a failed candidate's bytes are
        // replaced before the next load.
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempLoadPath));
        outputStream.write(Base64Decoder.decode(prerequisites.get(i)));
        outputStream.close();

        LibraryCopier.onLibraryWritten(callback);

        // Try to load the library.
        try {
          Method initializer = targetClass.getMethod(strings[33], String.class);
          // The initializer is static, so it is invoked with a null receiver and given the file's
          // absolute path.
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
      callback.getLogger().log(logTag, strings[50] + e.getClass().getName() + strings[31],
              ConditionUtil.describe(e));
      return false;
    } catch (NoSuchMethodException e) {
      callback.getLogger().log(logTag, strings[39], ConditionUtil.describe(e));
      return false;
    } catch (IllegalAccessException e) {
      callback.getLogger().log(logTag, strings[35], ConditionUtil.describe(e));
      return false;
    } catch (InvocationTargetException e) {
      callback.getLogger().log(logTag, strings[44], ConditionUtil.describe(e));
      return false;
    } finally {
      // The file is deleted on every exit, including after a successful load.
      tempLoadPath.delete();
    }

    return false;
  }
}
