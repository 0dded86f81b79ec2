/*
 * Bridges the web layer to a background alert service that polls or listens on a server. start
 * saves the server, token, localized strings and enabled flag in AlertStore, builds the
 * notification channels, starts AlertService and then schedules AlertPollJob. stop undoes this,
 * and both answer through status, which reports the stored state, the service's static flags and
 * the device's notification and battery settings. The other methods update the strings or the
 * token.
 */
package com.zallezo.meams.field;

import android.content.Context;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MeamsAlerts")
public class AlertsPlugin extends Plugin {

  /**
   * A fresh AlertStore is made over the context on every call, so the plugin itself holds no state
   * and every method reads what was last stored.
   */
  private AlertStore store() { return new AlertStore(getContext()); }

  /** {server, token, strings} → store the settings and start the alert service. */
  @PluginMethod
  public void start(PluginCall call) {
    String server = call.getString("server", "");
    String token = call.getString("token", "");
    if (!server.startsWith("https://") && !server.startsWith("http://") || token.isEmpty()) {
      call.reject("server and token required");
      return;
    }
    AlertStore s = store();
    s.setServer(server.replaceAll("/+$", ""));
    s.setToken(token);
    s.setStrings(call.getObject("strings", null));
    s.setEnabled(true);
    // The channels are built from the strings just stored, before the service is started.
    AlertNotifier.channels(getContext(), s);
    try {
      AlertService.start(getContext());
    } catch (Exception e) {
      // Here the settings stay stored with enabled true, but no poll job is scheduled.
      call.reject("could not start: " + e.getMessage());
      return;
    }
    AlertPollJob.schedule(getContext());
    // Resolves the call with the same object that status returns.
    status(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    AlertStore s = store();
    // forget defaults to true, so the token is wiped unless the caller passes false.
    boolean clearToken = call.getBoolean("forget", Boolean.TRUE);
    s.setEnabled(false);
    if (clearToken) s.setToken(null);
    AlertService.stop(getContext());
    AlertPollJob.cancel(getContext());
    status(call);
  }

  @PluginMethod
  public void status(PluginCall call) {
    AlertStore s = store();
    JSObject r = new JSObject();
    r.put("enabled", s.enabled());
    // Both flags are read straight from static fields of AlertService, not from the store.
    r.put("running", AlertService.running);
    r.put("connected", AlertService.connected);
    r.put("lastEventAt", s.lastEventAt());
    r.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager counts as not exempt, so batteryOptimized is reported as true.
    boolean exempt = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    r.put("batteryOptimized", !exempt); // true = the app is subject to battery optimization
    call.resolve(r);
  }

  /** {strings} → store the localized strings and rebuild the channels. */
  @PluginMethod
  public void setStrings(PluginCall call) {
    AlertStore s = store();
    s.setStrings(call.getObject("strings", null));
    AlertNotifier.channels(getContext(), s);
    AlertService.refresh(getContext());
    call.resolve();
  }

  /** Refreshes the alert service; failures are ignored. */
  @PluginMethod
  public void refresh(PluginCall call) {
    try { AlertService.refresh(getContext()); } catch (Exception ignored) { }
    call.resolve();
  }

  /** {token} → store a renewed token, only while alerts are enabled. The alert
   *  service is not restarted. */
  @PluginMethod
  public void updateToken(PluginCall call) {
    String token = call.getString("token", "");
    AlertStore s = store();
    if (!token.isEmpty() && s.enabled()) {
      s.setToken(token);
      s.setRefreshedAt(System.currentTimeMillis());
    }
    call.resolve();
  }

  /** {} → the stored token; null when alerts are not enabled. */
  @PluginMethod
  public void token(PluginCall call) {
    JSObject r = new JSObject();
    r.put("token", store().enabled() ? store().token() : null);
    call.resolve(r);
  }
}
