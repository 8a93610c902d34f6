/*
 * Checks what HubActivity shows, read through HubStart.screen as lines of visible text: the
 * controls at launch, the PWA shell with its WebView and URL, the Back key's order of steps, and
 * the shared compatibility report.
 */
package com.renberix.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class HubScreenTest {
  @Test public void opensStoppedWithOnlyStartEnabledAndAttachesToARunningService() {
    HubActivity hub = HubStart.launch().get();
    String shown = HubStart.screen(hub);
    assertTrue(shown, shown.contains("Hotspot stopped.\n[button] Start local Wi-Fi\n[disabled] Stop local Wi-Fi\n[disabled] Show network password"));

    HubStart.tap(hub, "Start local Wi-Fi");
    // A second activity built while the service is active must learn that state when it binds,
    // which settle lets happen.
    HubActivity again = Robolectric.buildActivity(HubActivity.class).setup().get();
    HubStart.settle();
    assertTrue(HubStart.screen(again), HubStart.screen(again).contains("[disabled] Start local Wi-Fi\n[button] Stop local Wi-Fi"));
  }

  @Test public void pwaButtonsShowTheShellWithTheirUrls() {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Open Hub-served ETTI PWA");
    // Exact match: in the shell only the Hub controls button, the WebView and the title text are
    // visible.
    assertEquals("[button] Hub controls\n[web http://127.0.0.1:4096/]\nETTI Hub\n", HubStart.screen(hub));

    HubStart.tap(hub, "Hub controls");
    HubStart.tap(hub, "Open Production ETTI PWA");
    assertTrue(HubStart.screen(hub).contains("[web https://production-hub.example/]"));
    assertFalse(HubStart.screen(hub).contains("Start local Wi-Fi"));
  }

  @Test public void backStepsThroughHistoryThenControlsThenLeaves() {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Open Hub-served ETTI PWA");
    // The WebView is read from the private field pwa so its history can be seeded through the
    // shadow.
    WebView pwa = ReflectionHelpers.getField(hub, "pwa");
    shadowOf(pwa).pushEntryToHistory("http://127.0.0.1:4096/");
    shadowOf(pwa).pushEntryToHistory("http://127.0.0.1:4096/settings");
    // With two history entries, the first Back calls goBack once and stays in the shell.
    HubStart.tap(hub, "Back");
    assertEquals(1, shadowOf(pwa).getGoBackInvocations());
    assertTrue(HubStart.screen(hub).contains("Hub controls"));
    HubStart.tap(hub, "Back");
    assertTrue(HubStart.screen(hub).contains("Start local Wi-Fi"));
    assertFalse(hub.isFinishing());
    // Only the third Back, pressed from the controls, finishes the activity.
    HubStart.tap(hub, "Back");
    assertTrue(hub.isFinishing());
  }

  @Test public void shareOffersTheCompatibilityReport() throws Exception {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Share device compatibility report");
    Intent chooser = shadowOf(hub).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual send intent as EXTRA_INTENT, and that intent's text is the
    // report JSON.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    JSONObject report = new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(1, report.getInt("schema"));
    assertEquals("0.1.1-dev", report.getString("hubVersion"));
    assertEquals(35, report.getInt("sdk"));
    assertTrue(report.getJSONArray("abis").length() > 0);
  }
}
