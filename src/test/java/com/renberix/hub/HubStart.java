package com.renberix.hub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs HubActivity in Robolectric, the app's host here, doing only the host's part.
 * It launches the activity as Android would, binds and delivers HotspotService's intents, passes
 * the taps named in -Dhub.taps (comma-separated; "Back" is the Back key), and after each prints
 * the screen's visible texts and writes it to target/hub-screen.png. Tests use its host's part.
 */
@RunWith(RobolectricTestRunner.class)
public final class HubStart {
  static HotspotService service;
  /** Service intents for other apps (Termux), as Robolectric records them. */
  static final List<Intent> sent = new ArrayList<>();
  private static int startId = 0;
  private static int printed = 0;

  /** Grants Wi-Fi as a user who allowed it, creates the service's binding and launches the Hub. */
  static ActivityController<HubActivity> launch() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    service = Robolectric.setupService(HotspotService.class);
    Intent bind = new Intent(app, HotspotService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    sent.clear();
    ActivityController<HubActivity> hub = Robolectric.buildActivity(HubActivity.class).setup();
    settle();
    return hub;
  }

  /** Taps the visible button with this text when it is enabled, then lets the app settle. */
  static void tap(Activity activity, String label) {
    if (label.equals("Back")) {
      activity.onBackPressed();
    } else {
      ArrayList<View> found = new ArrayList<>();
      activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
      found.removeIf(view -> !(view instanceof Button) || !((Button) view).getText().toString().equals(label));
      if (found.isEmpty()) throw new AssertionError("No button on screen: " + label);
      if (found.get(0).isEnabled()) found.get(0).performClick();
    }
    settle();
  }

  /** Hands started intents on as Android would and waits up to 5 s for background replies. */
  static void settle() {
    Application app = RuntimeEnvironment.getApplication();
    for (int round = 0; round < 50; round++) {
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        // Robolectric records each bindService here too: those carry no action and start nothing.
        if (next.getComponent() != null && next.getComponent().getClassName().equals(HotspotService.class.getName())) {
          if (next.getAction() != null) service.onStartCommand(next, 0, ++startId);
        } else {
          sent.add(next);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("etti-hub"))) break;
      try { Thread.sleep(100); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

  /** The visible texts, one a line: buttons marked with their state, the WebView with its URL. */
  static String screen(View view) {
    if (view.getVisibility() != View.VISIBLE) return "";
    String line = "";
    if (view instanceof WebView) line = "[web " + shadowOf((WebView) view).getLastLoadedUrl() + "]\n";
    else if (view instanceof TextView && ((TextView) view).length() > 0) {
      String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
          : view instanceof Button ? (view.isEnabled() ? "[button] " : "[disabled] ") : "";
      line = mark + ((TextView) view).getText() + "\n";
    }
    StringBuilder out = new StringBuilder(line);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  private static void show(Activity activity, String after) throws Exception {
    View root = activity.getWindow().getDecorView();
    System.out.println("=== ETTI Hub, after " + after + " ===\n" + screen(activity));
    for (; printed < sent.size(); printed++) System.out.println("(sent to " + sent.get(printed).getPackage() + ": " + sent.get(printed).getAction() + ")");
    for (Intent opened; (opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
      Intent inner = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      System.out.println("(opened " + opened.getAction() + ": " + (inner == null ? opened.getData() : inner.getStringExtra(Intent.EXTRA_TEXT)) + ")");
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/hub-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "w400dp-h1100dp")
  public void start() throws Exception {
    HubActivity hub = launch().get();
    show(hub, "launch");
    for (String label : System.getProperty("hub.taps", "").split(",")) {
      if (label.isBlank()) continue;
      tap(hub, label.trim());
      show(hub, label.trim());
    }
  }
}
