/*
 * Tests the Hub's update check and APK download against a JDK HttpServer bound to the origin named
 * by the etti.hub.origin system property. The server serves downloads/etti-hub-source.json with a
 * status, body and optional release header that each case sets. Downloads go to Robolectric's
 * DownloadManager shadow, where the test sets the final status of the newest request and settles
 * so the app reacts. The server is created before each test and stopped after it, so the port is
 * free for the next.
 */
package com.renberix.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class UpdateTest {
  private static final String AUTO = "Auto-download Hub updates (Android will ask to confirm install)";
  private static final String NEWER = "{\"commit\": \"0123456789abcdef\", \"sha256\": \"" + "0".repeat(64) + "\"}";
  /**
   * Concatenated without a separator, so the origin property must end with a slash to match the
   * /downloads/ context path the server registers.
   */
  private static final String APK_URL = System.getProperty("etti.hub.origin") + "downloads/etti-hub-network-controls-0.1.1-dev.apk";
  /** What the release host publishes at downloads/etti-hub-source.json, set by each case. */
  private volatile int code = 200;
  /**
   * Volatile because the test thread writes these fields between taps while the server's handler
   * thread reads them.
   */
  private volatile String release;
  private volatile String record = NEWER;
  private HttpServer host;
  private JSONObject bundled;

  @Before public void publish() throws Exception {
    URI origin = URI.create(System.getProperty("etti.hub.origin"));
    host = HttpServer.create(new InetSocketAddress(origin.getHost(), origin.getPort()), 0);
    host.createContext("/downloads/etti-hub-source.json", exchange -> {
      // The header is added only once a case sets release; by default the body record alone is
      // served.
      if (release != null) exchange.getResponseHeaders().add("X-ETTI-Public-Release", release);
      byte[] body = record.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    host.start();
    // Parsed from the same asset the app ships, so a case can publish exactly the bundled record
    // and expect current.
    bundled = new JSONObject(new String(RuntimeEnvironment.getApplication().getAssets().open("etti-hub-source.json").readAllBytes(), StandardCharsets.UTF_8));
  }

  @After public void unpublish() { host.stop(0); }

  private static ShadowDownloadManager downloads() {
    return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
  }

  private static DownloadManager.Request newest() {
    // queueCounter is read by reflection as the id of the newest enqueued request, so this returns
    // the download made last.
    return downloads().getRequest(ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter"));
  }

  /** Plays Android's part: the newest download ends with this status. */
  private static void finish(int status) {
    shadowOf(newest()).setStatus(status);
    HubStart.settle();
  }

  @Test public void checkSaysCurrentOrOffersTheUpdate() throws Exception {
    HubActivity hub = HubStart.launch().get();
    // Publishing the bundled record makes the remote commit match; the message shows its first 12
    // characters.
    record = bundled.toString();
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("This Hub is current (version 0.1.1-dev, source " + bundled.getString("commit").substring(0, 12) + ")."));
    assertFalse(HubStart.screen(hub).contains("Download and install Hub update"));

    record = NEWER;
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("ETTI Hub update available: 0123456789abcdef. Download etti-hub-network-controls-0.1.1-dev.apk to update.\n" + APK_URL));
    assertTrue(HubStart.screen(hub).contains("[button] Download and install Hub update"));
  }

  @Test public void checkFallsBackToTheReleaseHeaderAndReportsFailures() throws Exception {
    HubActivity hub = HubStart.launch().get();
    // An empty record has no commit, so the check is expected to fall back to the release header;
    // a header starting with the bundled commit counts as current, and the message then has no
    // source part.
    record = "{}";
    release = bundled.getString("commit") + " 2026-12-01";
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("This Hub is current (version 0.1.1-dev)."));
    release = "0123456789abcdef 2026-12-18";
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("ETTI Hub update available: 0123456789abcdef 2026-12-18."));

    // A non-success status is reported with its code and offers no download.
    code = 404;
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("ETTI release could not be verified (HTTP 404)."));
    assertFalse(HubStart.screen(hub).contains("Download and install Hub update"));
    // With the server stopped the request fails to connect, which gives the contacting-Production
    // message.
    host.stop(0);
    HubStart.tap(hub, "Check for ETTI updates");
    assertTrue(HubStart.screen(hub).contains("Update check failed while contacting Production."));
  }

  @Test public void autoDownloadIsSavedAndChecksOnLaunch() {
    HubActivity hub = HubStart.launch().get();
    // The checkbox passes tap's Button filter because CompoundButton extends Button; checking it
    // saves auto_update and starts one download at once.
    HubStart.tap(hub, AUTO);
    assertTrue(hub.getPreferences(Context.MODE_PRIVATE).getBoolean("auto_update", false));
    assertEquals(1, downloads().getRequestCount());
    // Ends the first download before the relaunch.
    finish(DownloadManager.STATUS_FAILED);

    HubActivity again = Robolectric.buildActivity(HubActivity.class).setup().get();
    assertTrue(HubStart.screen(again).contains("[x] " + AUTO));
    // Advances the main looper's clock by 600 ms so a delayed launch-time check can run; settle
    // then lets it fetch and enqueue the second download.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    HubStart.settle();
    assertEquals(2, downloads().getRequestCount());
    finish(DownloadManager.STATUS_FAILED);
  }

  @Test public void downloadOpensTheInstallerOrSaysItFailed() {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Check for ETTI updates");
    HubStart.tap(hub, "Download and install Hub update");
    DownloadManager.Request request = newest();
    assertEquals(APK_URL, shadowOf(request).getUri().toString());
    // The APK is saved under the public Download directory with the file name taken from the URL.
    assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/etti-hub-network-controls-0.1.1-dev.apk"));
    assertTrue(HubStart.screen(hub).contains("Downloading the signed ETTI Hub update…\n"));
    finish(DownloadManager.STATUS_SUCCESSFUL);
    // A successful finish must open the package installer with read permission granted on the
    // file's URI.
    Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(HubStart.screen(hub).contains("Downloaded etti-hub-network-controls-0.1.1-dev.apk. Android’s installer is open"));

    // A second tap enqueues a new request, which newest then selects for the failed status.
    HubStart.tap(hub, "Download and install Hub update");
    finish(DownloadManager.STATUS_FAILED);
    assertTrue(HubStart.screen(hub).contains("Android could not download etti-hub-network-controls-0.1.1-dev.apk."));
  }
}
