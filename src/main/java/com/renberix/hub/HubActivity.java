/*
 * Builds the ETTI Hub screen in code: a scrolling control panel for the local hotspot, the backend
 * handoff, updates and a compatibility report, plus a hidden full-screen WebView shell for the
 * PWA, with only one of the two visible at a time. While started, the activity binds to
 * HotspotService, registers as its listener, and redraws buttons and network details in refresh on
 * every change; onStop unbinds and hides the credentials. Backend, health and update work is
 * delegated to HubBackendLauncher, whose callbacks are moved back onto the UI thread before they
 * touch views. Runtime permissions use request codes 11 (Wi-Fi) and 12 (storage), and the waiting
 * action is replayed when the grant arrives.
 */
package com.renberix.hub;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HubActivity extends Activity {
  private boolean bound = false;
  private boolean binding = false;
  /**
   * True between onStart and onStop; a connection that completes after onStop is ignored, so a
   * stopped screen is never registered as the listener.
   */
  private boolean foreground = false;
  private boolean showPassword = false;
  /**
   * Remembers that the permission dialog was opened by Start, so a later grant starts the hotspot
   * only in that case.
   */
  private boolean pendingStart = false;
  /**
   * Prevents overlapping update downloads; it is cleared when the launcher reports back.
   */
  private boolean updateDownloadStarted = false;
  /**
   * Backend action waiting on the storage permission result: 0 prepare, 1 start, 2 stop, or -1 for
   * none.
   */
  private int pendingBackendAction = -1;
  private HotspotService service;
  private FrameLayout root;
  private ScrollView controls;
  private LinearLayout pwaShell;
  private WebView pwa;
  private TextView status, network, backend;
  private Button start, stop, reveal, startBackend, stopBackend, checkBackend, prepareBackend, checkUpdates, installUpdate;
  private CheckBox autoUpdate;
  private HubBackendLauncher backendLauncher;
  /**
   * Shared by both bind paths; on connect, observe calls back immediately, so refresh runs with
   * the current service state.
   */
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      if (!foreground) return;
      bound = true;
      service = ((HotspotService.LocalBinder) binder).service();
      service.observe(() -> refresh());
    }
    @Override public void onServiceDisconnected(ComponentName name) {
      service = null;
      bound = false;
      // Losing the service also hides the password, so it is not shown again on reconnect without
      // a new tap.
      showPassword = false;
      refresh();
    }
  };

  /**
   * Adds a white label to layout; size is in scaled pixels, while the vertical padding is in raw
   * pixels.
   */
  private TextView text(LinearLayout layout, String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(Color.WHITE);
    view.setTextSize(size);
    view.setPadding(0, 12, 0, 12);
    layout.addView(view);
    return view;
  }

  /**
   * Adds a full-width button that runs action on click.
   */
  private Button button(LinearLayout layout, String value, Runnable action) {
    Button view = new Button(this);
    view.setText(value);
    view.setAllCaps(false);
    layout.addView(view, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    backendLauncher = new HubBackendLauncher();
    root = new FrameLayout(this);
    controls = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels, e.g. 40 px on a density-2.0 screen.
    int pad = (int) (20 * getResources().getDisplayMetrics().density);
    content.setPadding(pad, pad, pad, pad);
    content.setBackgroundColor(Color.rgb(22, 16, 23));
    controls.addView(content);
    root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    text(content, "ETTI Hub", 28);
    text(content, "Offline gateway hub · version 0.1.1-dev", 14);
    status = text(content, "Hotspot stopped.", 18);
    network = text(content, "", 16);
    start = button(content, "Start local Wi-Fi", () -> requestStart());
    stop = button(content, "Stop local Wi-Fi", () -> {
      showPassword = false;
      startService(new Intent(this, HotspotService.class).setAction(HotspotService.STOP));
    });
    reveal = button(content, "Show network password", () -> {
      showPassword = !showPassword;
      refresh();
    });
    backend = text(content, "Full gateway source is packaged. Prepare it in Downloads, then use official Termux for the explicit backend install and start.", 16);
    prepareBackend = button(content, "Prepare full ETTI backend", () -> requestBackend(0));
    startBackend = button(content, "Start full ETTI backend", () -> requestBackend(1));
    stopBackend = button(content, "Stop full ETTI backend", () -> runBackend(2));
    checkBackend = button(content, "Check full backend health", () -> backendLauncher.checkHealth(message -> runOnUiThread(() -> backend.setText(message))));
    autoUpdate = new CheckBox(this);
    autoUpdate.setText("Auto-download Hub updates (Android will ask to confirm install)");
    autoUpdate.setTextColor(Color.WHITE);
    // The auto-update choice is kept in this activity's private preferences under auto_update;
    // turning it on also triggers a check right away.
    autoUpdate.setChecked(getPreferences(MODE_PRIVATE).getBoolean("auto_update", false));
    autoUpdate.setOnCheckedChangeListener((ignored, checked) -> {
      getPreferences(MODE_PRIVATE).edit().putBoolean("auto_update", checked).apply();
      if (checked) checkForUpdates();
    });
    content.addView(autoUpdate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    checkUpdates = button(content, "Check for ETTI updates", this::checkForUpdates);
    installUpdate = button(content, "Download and install Hub update", this::downloadUpdate);
    // Stays hidden until an update check reports that one is available.
    installUpdate.setVisibility(android.view.View.GONE);
    button(content, "Open Hub-served ETTI PWA", this::showPwa);
    button(content, "Open Production ETTI PWA", this::showProductionPwa);
    button(content, "Share device compatibility report", () -> shareReport());
    text(content, "Only explicit Start creates the network or launches the gateway. Stop and dismissing the app release the hotspot reservation; the Termux backend has its own explicit Stop button. Other devices join in their Wi-Fi settings. This build does not request camera, microphone or account credentials.", 14);

    pwaShell = new LinearLayout(this);
    pwaShell.setOrientation(LinearLayout.VERTICAL);
    pwaShell.setBackgroundColor(Color.BLACK);
    pwaShell.setVisibility(android.view.View.GONE);
    Button back = new Button(this);
    back.setText("Hub controls");
    back.setAllCaps(false);
    back.setOnClickListener(ignored -> showControls());
    pwaShell.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    pwa = new WebView(this);
    pwa.setBackgroundColor(Color.BLACK);
    pwa.getSettings().setJavaScriptEnabled(true);
    pwa.getSettings().setDomStorageEnabled(true);
    pwa.getSettings().setLoadWithOverviewMode(false);
    pwa.getSettings().setUseWideViewPort(true);
    pwa.setWebViewClient(new WebViewClient());
    // Zero height with weight 1 lets the WebView fill all the space below the back button.
    pwaShell.addView(pwa, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(pwaShell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    refresh();
    // Posting through a view runs the first automatic check 600 ms later, after the layout is set
    // up.
    if (autoUpdate.isChecked()) backend.postDelayed(this::checkForUpdates, 600);
  }

  /**
   * Swaps the control panel for the WebView shell and loads the locally served Hub page.
   */
  private void showPwa() {
    controls.setVisibility(android.view.View.GONE);
    pwaShell.setVisibility(android.view.View.VISIBLE);
    pwa.loadUrl("http://127.0.0.1:4096/");
  }

  private void showProductionPwa() {
    controls.setVisibility(android.view.View.GONE);
    pwaShell.setVisibility(android.view.View.VISIBLE);
    pwa.loadUrl("https://production-hub.example/");
  }

  private void showControls() {
    pwaShell.setVisibility(android.view.View.GONE);
    controls.setVisibility(android.view.View.VISIBLE);
  }

  private void checkForUpdates() {
    // The launcher's callback may arrive off the UI thread. The install button shows when an
    // update is available and is enabled only while no download is running. With auto-update on,
    // the download starts on its own.
    backendLauncher.checkForUpdates(this, (message, available, unused) -> runOnUiThread(() -> {
      backend.setText(message);
      installUpdate.setVisibility(available ? android.view.View.VISIBLE : android.view.View.GONE);
      installUpdate.setEnabled(available && !updateDownloadStarted);
      if (available && autoUpdate.isChecked() && !updateDownloadStarted) downloadUpdate();
    }));
  }

  private void downloadUpdate() {
    // Repeated taps, or an automatic download overlapping a manual one, return here; the flag and
    // the button are restored when the launcher reports any outcome.
    if (updateDownloadStarted) return;
    updateDownloadStarted = true;
    installUpdate.setEnabled(false);
    backend.setText("Downloading the signed ETTI Hub update…");
    backendLauncher.downloadAndInstallUpdate(this, message -> runOnUiThread(() -> {
      updateDownloadStarted = false;
      backend.setText(message);
      installUpdate.setEnabled(true);
    }));
  }

  @Override public void onBackPressed() {
    // Back first walks the WebView's history, then returns to the controls, and only from the
    // controls leaves the activity.
    if (pwaShell != null && pwaShell.getVisibility() == android.view.View.VISIBLE) {
      if (pwa != null && pwa.canGoBack()) pwa.goBack();
      else showControls();
      return;
    }
    super.onBackPressed();
  }

  private String wifiPermission() {
    // The hotspot requires NEARBY_WIFI_DEVICES from API 33 and fine location before that.
    return Build.VERSION.SDK_INT >= 33
        ? Manifest.permission.NEARBY_WIFI_DEVICES
        : Manifest.permission.ACCESS_FINE_LOCATION;
  }

  private boolean storagePermissionNeeded() {
    // Writing to shared storage needs the runtime permission only up to API 28.
    return Build.VERSION.SDK_INT <= 28
        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
  }

  private void requestStart() {
    // Without the permission the start is deferred: the flag is set, and after a grant the result
    // handler calls requestStart again, which then passes this check.
    if (checkSelfPermission(wifiPermission()) != PackageManager.PERMISSION_GRANTED) {
      pendingStart = true;
      requestPermissions(new String[]{wifiPermission()}, 11);
      return;
    }
    pendingStart = false;
    // Starts the service in foreground mode with START, then binds with auto-create unless a
    // binding is already held.
    startForegroundService(new Intent(this, HotspotService.class).setAction(HotspotService.START));
    bind(true);
  }

  @Override public void onRequestPermissionsResult(int code, String[] names, int[] values) {
    super.onRequestPermissionsResult(code, names, values);
    if (code == 11) {
      // The flag is consumed before the result is checked, so a denial or a later unrelated grant
      // cannot start the hotspot afterwards.
      boolean shouldStart = pendingStart;
      pendingStart = false;
      if (shouldStart && values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) requestStart();
      else status.setText("Permission was not granted. No hotspot was started.");
    } else if (code == 12) {
      // Same pattern for the backend: the stored action is replayed once, and only on a grant;
      // otherwise the export is reported as not done.
      int action = pendingBackendAction;
      pendingBackendAction = -1;
      if (action >= 0 && values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) runBackend(action);
      else backend.setText("Storage permission was not granted. The source bundle was not exported.");
    }
  }

  private void requestBackend(int action) {
    // Prepare and Start go through this storage check, while Stop calls runBackend directly.
    if (storagePermissionNeeded()) {
      pendingBackendAction = action;
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
    } else {
      runBackend(action);
    }
  }

  /**
   * Action 0 exports the bundled source and shows its path, 1 asks the launcher to start and
   * begins health polling, and 2 asks it to stop. The launcher's IOException message is shown,
   * with a fallback text when it has none.
   */
  private void runBackend(int action) {
    try {
      if (action == 0) {
        File exported = backendLauncher.exportSource(this);
        backend.setText("Full gateway source prepared at " + exported.getAbsolutePath() + ". Install/start it from official Termux when ready.");
      } else if (action == 1) {
        backendLauncher.start(this);
        backend.setText("Termux install/start requested. Waiting for the local gateway health check…");
        pollBackendHealth(60);
      } else if (action == 2) {
        backendLauncher.stop(this);
        backend.setText("Termux stop requested. Check health to confirm the gateway has stopped.");
      }
    } catch (IOException error) {
      backend.setText(error.getMessage() == null ? "The full backend handoff failed." : error.getMessage());
    }
  }

  /**
   * Checks health and, while the message lacks the healthy prefix, reschedules itself every 2 s
   * with one fewer attempt. Starting from 60, this makes at most 61 checks across about 120 s of
   * waiting; at 0 it stops retrying and the last message stays on screen.
   */
  private void pollBackendHealth(int attemptsRemaining) {
    backendLauncher.checkHealth(message -> runOnUiThread(() -> {
      backend.setText(message);
      if (!message.startsWith("Full ETTI backend is healthy") && attemptsRemaining > 0) {
        backend.postDelayed(() -> pollBackendHealth(attemptsRemaining - 1), 2_000);
      }
    }));
  }

  private void bind(boolean create) {
    // binding records whether bindService succeeded, so repeated calls do not bind twice and
    // onStop unbinds only a binding that exists. With flags 0 the bind does not create the
    // service; it connects once the service is running.
    if (!binding) binding = bindService(new Intent(this, HotspotService.class), connection, create ? BIND_AUTO_CREATE : 0);
  }

  @Override public void onStart() {
    super.onStart();
    foreground = true;
    bind(false);
  }

  @Override public void onStop() {
    foreground = false;
    pendingStart = false;
    showPassword = false;
    // The listener is detached before unbinding, so the service does not call refresh on a stopped
    // screen; the password is re-hidden and the network line cleared.
    if (service != null) service.observe(null);
    if (binding) unbindService(connection);
    binding = false;
    bound = false;
    service = null;
    network.setText("");
    super.onStop();
  }

  private void refresh() {
    // Buttons follow the service state. For example, while starting, Start and Show are disabled,
    // Stop is enabled and the network line is empty. With no service bound, everything reads as
    // stopped.
    boolean active = service != null && service.state().equals("active");
    boolean starting = service != null && service.state().equals("starting");
    start.setEnabled(!active && !starting);
    stop.setEnabled(active || starting);
    reveal.setEnabled(active);
    status.setText(service == null ? "Hotspot stopped." : service.message());
    network.setText(active ? "Network: " + service.ssid() + "\nPassword: " + (showPassword ? service.password() : "Hidden") : "");
    reveal.setText(showPassword ? "Hide network password" : "Show network password");
  }

  private void shareReport() {
    try {
      JSONObject report = new JSONObject();
      report.put("schema", 1);
      report.put("hubVersion", "0.1.1-dev");
      report.put("model", Build.MODEL);
      report.put("android", Build.VERSION.RELEASE);
      report.put("sdk", Build.VERSION.SDK_INT);
      report.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
      report.put("memoryClassMiB", getSystemService(ActivityManager.class).getMemoryClass());
      // These last fields are fixed values of this build rather than results probed from the
      // device.
      report.put("hotspotApiPresent", true);
      report.put("backendSourceBundled", true);
      report.put("fullBackendVerified", false);
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, report.toString(2));
      startActivity(Intent.createChooser(send, "Device compatibility report"));
    } catch (JSONException error) {
      status.setText("Could not create a compatibility report.");
    }
  }

  @Override protected void onDestroy() {
    // The WebView is stopped and destroyed explicitly so its resources are released along with the
    // activity.
    if (pwa != null) { pwa.stopLoading(); pwa.destroy(); pwa = null; }
    super.onDestroy();
  }
}
