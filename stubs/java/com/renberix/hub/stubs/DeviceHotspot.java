// Stand-in for the device's local-only Wi-Fi hotspot, which Robolectric does not start: a
// Robolectric shadow of WifiManager, registered in robolectric.properties, that answers
// startLocalOnlyHotspot as a device does. Not project code.
package com.renberix.hub.stubs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class DeviceHotspot extends ShadowWifiManager {
  @RealObject private WifiManager manager;
  private SoftApConfiguration running;

  /** The network the device hosts now, or null when none runs. */
  public SoftApConfiguration running() { return running; }

  @Implementation
  protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("NEARBY_WIFI_DEVICES is required");
    }
    Handler answer = handler != null ? handler : new Handler(Looper.getMainLooper());
    if (!isWifiEnabled()) {
      answer.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE));
      return;
    }
    running = new SoftApConfiguration.Builder()
        .setSsid("AndroidShare_" + (1000 + new Random().nextInt(9000)))
        .setPassphrase(UUID.randomUUID().toString().substring(0, 13), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
        .build();
    WifiManager.LocalOnlyHotspotReservation reservation = manager.new LocalOnlyHotspotReservation(running);
    answer.post(() -> callback.onStarted(reservation));
  }

  /** Reached through LocalOnlyHotspotReservation.close. */
  @Implementation
  protected void stopLocalOnlyHotspot() {
    running = null;
  }
}
