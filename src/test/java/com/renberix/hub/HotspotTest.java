/*
 * Tests the local Wi-Fi hotspot flow: taps in HubActivity send intents that HubStart routes to the
 * shared HotspotService, and the WifiManager shadow DeviceHotspot posts the hotspot's start or
 * failure back on a Handler. Assertions read the service's state strings (stopped, starting,
 * active), its credentials and messages, the foreground notification, and the shadow's running
 * network. HubStart.launch grants the Wi-Fi permission, so cases that need it missing deny it
 * afterwards and grant it back before going on.
 */
package com.renberix.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.renberix.hub.stubs.DeviceHotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public final class HotspotTest {
  private static WifiManager wifi() { return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class); }

  /**
   * Shadow.extract returns the shadow Robolectric attached to the WifiManager; the cast holds only
   * while DeviceHotspot is the shadow in use for that class.
   */
  private static DeviceHotspot device() { return Shadow.extract(wifi()); }

  /**
   * Builds an explicit service intent that tests pass straight to onStartCommand, skipping
   * HubStart.settle so queued callbacks stay pending.
   */
  private static Intent start(String action) {
    return new Intent(RuntimeEnvironment.getApplication(), HotspotService.class).setAction(action);
  }

  /** Answers the permission dialog as Android does, back through the activity's result. */
  private static void answer(HubActivity hub, int result) {
    Intent data = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
    // Permission answers reach onRequestPermissionsResult through an activity result whose
    // who-string has this prefix; request code 11 must match the code the activity used, and the
    // names and results arrays pair by index.
    shadowOf(hub).internalCallDispatchActivityResult("@android:requestPermissions:", 11, Activity.RESULT_OK, data);
    HubStart.settle();
  }

  @Test public void startRunsTheHotspotInTheForegroundWithThePasswordHidden() {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Start local Wi-Fi");
    assertNotNull(shadowOf(HubStart.service).getLastForegroundNotification());
    assertEquals("active", HubStart.service.state());
    assertTrue(HubStart.screen(hub).contains("Wi-Fi is active. This network has no internet."));
    assertTrue(HubStart.screen(hub).contains("Network: " + HubStart.service.ssid() + "\nPassword: Hidden\n[disabled] Start local Wi-Fi\n[button] Stop local Wi-Fi"));
  }

  @Test public void startAsksForTheWifiPermissionWhenMissing() {
    HubActivity hub = HubStart.launch().get();
    // Denied after launch, because launch grants the permission.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    HubStart.tap(hub, "Start local Wi-Fi");
    assertEquals(11, shadowOf(hub).getLastRequestedPermission().requestCode);
    answer(hub, PackageManager.PERMISSION_DENIED);
    assertTrue(HubStart.screen(hub).contains("Permission was not granted. No hotspot was started."));
    assertEquals("stopped", HubStart.service.state());

    HubStart.tap(hub, "Start local Wi-Fi");
    // Granted in the shadow before answering, so the permission check DeviceHotspot makes when
    // asked to start passes.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    answer(hub, PackageManager.PERMISSION_GRANTED);
    assertEquals("active", HubStart.service.state());
  }

  @Test public void passwordShowsOnToggleAndHidesOnToggleStopAndLeaving() {
    ActivityController<HubActivity> controller = HubStart.launch();
    HubActivity hub = controller.get();
    HubStart.tap(hub, "Start local Wi-Fi");
    HubStart.tap(hub, "Show network password");
    assertTrue(HubStart.screen(hub).contains("Password: " + HubStart.service.password() + "\n"));
    assertTrue(HubStart.screen(hub).contains("[button] Hide network password"));
    HubStart.tap(hub, "Hide network password");
    assertTrue(HubStart.screen(hub).contains("Password: Hidden\n"));

    HubStart.tap(hub, "Show network password");
    // A full pause, stop, start and resume cycle must turn a shown password back to Hidden.
    controller.pause().stop().start().resume();
    HubStart.settle();
    assertTrue(HubStart.screen(hub).contains("Password: Hidden\n"));

    HubStart.tap(hub, "Show network password");
    HubStart.tap(hub, "Stop local Wi-Fi");
    // Restarting after a stop must not carry over the shown-password state from before.
    HubStart.tap(hub, "Start local Wi-Fi");
    assertTrue(HubStart.screen(hub).contains("Password: Hidden\n[disabled] Start local Wi-Fi"));
  }

  @Test public void stopClosesTheReservationAndClearsTheCredentials() {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Start local Wi-Fi");
    assertNotNull(device().running());
    HubStart.tap(hub, "Stop local Wi-Fi");
    assertNull(device().running());
    // The concatenation equals the empty string only when all three are empty; a null would appear
    // as the text null and fail.
    assertEquals("", HubStart.service.ssid() + HubStart.service.password() + HubStart.service.session());
    assertTrue(HubStart.screen(hub).contains("Hotspot stopped.\n[button] Start local Wi-Fi\n[disabled] Stop local Wi-Fi"));
    assertTrue(shadowOf(HubStart.service).isForegroundStopped());
  }

  @Test public void failuresDismissalAndLateReservationsEndInStopped() {
    HubActivity hub = HubStart.launch().get();
    // With Wi-Fi off the shadow posts onFailed with ERROR_INCOMPATIBLE_MODE, whose value 3 the
    // message is expected to show.
    wifi().setWifiEnabled(false);
    HubStart.tap(hub, "Start local Wi-Fi");
    assertTrue(HubStart.screen(hub).contains("Android could not start the hotspot (code 3)."));
    wifi().setWifiEnabled(true);

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    // Without the permission DeviceHotspot throws SecurityException; the call still returns
    // normally and the service reports the asserted message.
    HubStart.service.onStartCommand(start(HotspotService.START), 0, 1);
    assertEquals("Wi-Fi permission or Location is unavailable. No network was started.", HubStart.service.message());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);

    HubStart.tap(hub, "Start local Wi-Fi");
    // onTaskRemoved simulates dismissing the app's task.
    HubStart.service.onTaskRemoved(null);
    assertEquals("Hotspot stopped when ETTI Hub was dismissed.", HubStart.service.message());
    assertNull(device().running());

    // Stopped while Android is still starting it: the reservation that arrives later is closed.
    HubStart.service.onStartCommand(start(HotspotService.START), 0, 2);
    assertEquals("starting", HubStart.service.state());
    HubStart.service.onStartCommand(start(HotspotService.STOP), 0, 3);
    // Idling now delivers onStarted after the stop, so the service must close that late
    // reservation for running to end null.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(device().running());
    assertEquals("stopped", HubStart.service.state());
  }

  @Test public void notificationIsOngoingOpensTheHubAndStops() throws Exception {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Start local Wi-Fi");
    Notification shown = shadowOf(HubStart.service).getLastForegroundNotification();
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The content intent wraps an explicit intent for HubActivity, so tapping the notification
    // opens the Hub.
    assertEquals(HubActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Stop", shown.actions[0].title.toString());
    // Firing the Stop action's PendingIntent records a service start; settle passes it on to
    // onStartCommand.
    shown.actions[0].actionIntent.send();
    HubStart.settle();
    assertEquals("stopped", HubStart.service.state());
    assertNull(device().running());
  }
}
