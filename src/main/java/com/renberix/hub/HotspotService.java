/*
 * Runs a foreground service that holds an Android local-only Wi-Fi hotspot reservation and exposes
 * its state, message and credentials to one bound listener. A START intent moves the state from
 * stopped (or error) to starting, asks WifiManager for the hotspot, and arms a 30-second deadline.
 * The hotspot callback then moves the state to active, with the network's credentials and a fresh
 * random session id. Every exit path goes through stopOwned, which bumps the generation counter so
 * late callbacks and deadlines from an earlier attempt are ignored. Hotspot callbacks and the
 * deadline run on the main looper, as do the service lifecycle calls, so the fields are touched
 * from a single thread.
 */
package com.renberix.hub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

public final class HotspotService extends Service {
  public static final String START = "com.renberix.hub.START";
  public static final String STOP = "com.renberix.hub.STOP";
  private static final String CHANNEL = "etti-local-network";
  private final LocalBinder binder = new LocalBinder();
  /**
   * Main-looper handler, used both for the deadline and as the hotspot callback handler, which
   * keeps every state change on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Listener listener;
  private WifiManager.LocalOnlyHotspotReservation reservation;
  private Runnable deadline;
  private String state = "stopped";
  private String message = "Hotspot stopped.";
  private String ssid = "";
  private String password = "";
  private String session = "";
  /**
   * Incremented on every start and every stop; a start captures its value as an epoch, and any
   * callback or deadline whose epoch no longer matches belongs to an abandoned attempt.
   */
  private int generation = 0;

  public interface Listener {
    void changed();
  }

  public final class LocalBinder extends Binder {
    public HotspotService service() { return HotspotService.this; }
  }

  @Override
  public IBinder onBind(Intent intent) { return binder; }

  /** Replaces the previous observer and notifies the new one immediately. */
  public void observe(Listener next) {
    listener = next;
    if (listener != null) listener.changed();
  }

  public String state() { return state; }
  public String message() { return message; }
  public String ssid() { return ssid; }
  public String password() { return password; }
  public String session() { return session; }

  /**
   * Called after every state change so the bound screen can re-read the getters.
   */
  private void publish() { if (listener != null) listener.changed(); }

  private void cancelDeadline() { if (deadline != null) handler.removeCallbacks(deadline); deadline = null; }

  @Override
  public void onCreate() {
    super.onCreate();
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "ETTI local network", NotificationManager.IMPORTANCE_LOW));
  }

  private Notification notification() {
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, HubActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, HotspotService.class).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
        .setContentTitle("ETTI local Wi-Fi")
        .setContentText("Local network only · gateway start is explicit")
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentIntent(open)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Any intent that is not START tears down and ends the service, including a null redelivered
    // intent and the STOP sent by the notification action.
    if (intent == null || !START.equals(intent.getAction())) {
      stopOwned("Hotspot stopped.");
      stopSelf();
      return START_NOT_STICKY;
    }
    // A second START while starting or active is ignored, so at most one reservation is requested
    // at a time.
    if (!state.equals("stopped") && !state.equals("error")) return START_NOT_STICKY;
    // Foreground is entered before the hotspot request; the notification's Stop action sends STOP
    // back to this service.
    startForeground(77, notification());
    int epoch = ++generation;
    state = "starting";
    message = "Starting the local-only network…";
    publish();
    // If no callback has arrived after 30 s and this attempt is still current and starting, the
    // service gives up with a timeout message.
    deadline = () -> {
      if (epoch == generation && state.equals("starting")) {
        stopOwned("The hotspot did not become ready. Check Wi-Fi and permissions.");
        stopSelf();
      }
    };
    handler.postDelayed(deadline, 30_000);
    WifiManager manager = getSystemService(WifiManager.class);
    try {
      manager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
        @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation next) {
          // A reservation arriving for a stale or cancelled attempt is closed at once rather than
          // kept.
          if (epoch != generation || !state.equals("starting")) { next.close(); return; }
          cancelDeadline();
          reservation = next;
          WifiConfiguration config = next.getWifiConfiguration();
          // Without an SSID and pre-shared key the network cannot be joined, so the reservation is
          // released instead of being shown as active.
          if (config == null || config.SSID == null || config.preSharedKey == null) {
            stopOwned("Android did not provide supported WPA hotspot credentials.");
            stopSelf();
            return;
          }
          ssid = config.SSID;
          password = config.preSharedKey;
          session = UUID.randomUUID().toString();
          state = "active";
          message = "Wi-Fi is active. This network has no internet. Start the full gateway explicitly from the ETTI Hub controls.";
          publish();
        }
        @Override public void onStopped() {
          // stopOwned bumps the generation before it closes the reservation, so a stop caused by
          // that close does not trigger a second teardown.
          if (epoch == generation) { stopOwned("Android stopped the hotspot."); stopSelf(); }
        }
        @Override public void onFailed(int reason) {
          if (epoch == generation) {
            stopOwned("Android could not start the hotspot (code " + reason + "). Check Wi-Fi, location and hotspot availability.");
            stopSelf();
          }
        }
      }, handler);
    } catch (SecurityException error) {
      // A synchronous refusal of the request becomes a stopped state with an explanatory message
      // instead of an exception escaping the service.
      stopOwned("Wi-Fi permission or Location is unavailable. No network was started.");
      stopSelf();
    } catch (RuntimeException error) {
      stopOwned("The device cannot start this local hotspot in its current state.");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Tears down whatever this service holds and records next as the message. Credentials are
   * cleared and the state is set to stopped before the reservation is closed. Foreground is then
   * dropped, and the listener is notified last so it sees the final state. Safe to call
   * repeatedly: with no reservation it only resets the fields.
   */
  private void stopOwned(String next) {
    generation += 1;
    cancelDeadline();
    WifiManager.LocalOnlyHotspotReservation held = reservation;
    reservation = null;
    ssid = ""; password = ""; session = "";
    state = "stopped";
    message = next;
    if (held != null) held.close();
    stopForeground(STOP_FOREGROUND_REMOVE);
    publish();
  }

  /**
   * Swiping the app away from recents releases the hotspot too.
   */
  @Override public void onTaskRemoved(Intent rootIntent) {
    stopOwned("Hotspot stopped when ETTI Hub was dismissed.");
    stopSelf();
  }

  @Override public void onDestroy() {
    stopOwned("Hotspot stopped.");
    // The listener is dropped after the final publish, so the destroyed service keeps no reference
    // to the screen.
    listener = null;
    super.onDestroy();
  }
}
