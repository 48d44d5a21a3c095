/*
 * Contract for a component that applies a JSON configuration, starts and stops, can be enabled,
 * reports whether it is initialized, ready or started, and accepts log messages at a level.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract interface ConfigHandler
{
  public abstract void applyConfig(JSONObject config);
  
  public abstract boolean isEnabled();
  
  public abstract boolean isInitialized();
  
  public abstract boolean isReady();
  
  public abstract boolean isStarted();
  
  public abstract boolean log(ApptimizeOptions.LogLevel level, String tag, String message);
  
  public abstract void setEnabled(boolean enabled);
  
  public abstract void setListener(AppContext callback);
  
  public abstract void start();
  
  public abstract void stop();
}
