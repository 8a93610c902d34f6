/*
 * Exercises HubActivity's full-backend buttons under Robolectric. Preparing copies the bundled
 * source zip to public Downloads, while start, stop and status hand shell scripts to another app
 * through the intents HubStart collects in sent. Health checks poll local port 4096, which a node
 * gateway process or a JDK HttpServer occupies in turn so that each outcome can be reached.
 */
package com.renberix.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class BackendTest {
  /** Runs the gateway stand-in from stubs/ until it answers on 127.0.0.1:4096. */
  private static Process gateway() throws Exception {
    Process node = new ProcessBuilder("node", "stubs/etti/server.js").inheritIO().start();
    for (int tries = 0; tries < 100; tries++) {
      // Polls up to 100 times with 100 ms pauses, about 10 s in total; a successful connect only
      // proves the port is listening, and try-with-resources closes the socket at once.
      try (Socket ignored = new Socket("127.0.0.1", 4096)) { return node; } catch (Exception notYet) { Thread.sleep(100); }
    }
    throw new AssertionError("the gateway stand-in did not start");
  }

  private static String script(Intent termux) {
    // Element 0 of the argument array holds the -lc flag asserted in the start test; element 1 is
    // the script text the assertions search.
    return termux.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")[1];
  }

  @Test public void prepareCopiesTheBundleToDownloads() throws Exception {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Prepare full ETTI backend");
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "etti-hub-source.zip");
    assertArrayEquals(hub.getAssets().open("etti-hub-source.zip").readAllBytes(), Files.readAllBytes(copy.toPath()));
    assertTrue(HubStart.screen(hub).contains("Full gateway source prepared at " + copy.getAbsolutePath() + "."));
    // A ".part" file that can't be opened for writing fails the copy and leaves no asset stream open.
    new File(copy.getPath() + ".part").mkdir();
    // mNumRefs is read by reflection as the asset manager's count of open references; an equal
    // count after the failing tap shows the copy closed its asset stream.
    int open = ReflectionHelpers.getField(hub.getAssets(), "mNumRefs");
    HubStart.tap(hub, "Prepare full ETTI backend");
    assertEquals(open, (int) ReflectionHelpers.getField(hub.getAssets(), "mNumRefs"));
  }

  @Test public void startHandsTheCheckedBundleToTermuxAndPollsUntilHealthy() throws Exception {
    HubActivity hub = HubStart.launch().get();
    Process node = gateway();
    try {
      HubStart.tap(hub, "Start full ETTI backend");
    } finally {
      // Destroying and then waiting for exit frees port 4096 before later checks or tests bind
      // their own listener.
      node.destroy();
      node.waitFor();
    }
    // Only intents not aimed at HotspotService land in sent, so exactly one means start issued a
    // single command.
    assertEquals(1, HubStart.sent.size());
    Intent termux = HubStart.sent.get(0);
    assertEquals("com.termux.RUN_COMMAND", termux.getAction());
    assertEquals("com.termux", termux.getPackage());
    assertTrue(termux.getBooleanExtra("com.termux.RUN_COMMAND_BACKGROUND", false));
    assertEquals("-lc", termux.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")[0]);
    String record = new String(hub.getAssets().open("etti-hub-source.json").readAllBytes(), "UTF-8");
    // The script must embed the bundled record's sha256 as the right side of a comparison followed
    // by ||, tying the launch to the checked bundle.
    assertTrue(script(termux).contains(" = " + new JSONObject(record).getString("sha256") + " || "));
    assertTrue(script(termux).endsWith("bash tools/android-host/run-termux-hub.sh start"));
    // bash -n parses the script without running it; exit code 0 means it is syntactically valid.
    assertEquals(0, new ProcessBuilder("bash", "-n", "-c", script(termux)).start().waitFor());
    assertTrue(HubStart.screen(hub).contains("Full ETTI backend is healthy on local port 4096."));
  }

  @Test public void stopAndStatusSendTheirCommands() throws Exception {
    HubActivity hub = HubStart.launch().get();
    HubStart.tap(hub, "Stop full ETTI backend");
    // status is called directly rather than through a button, so settle must be run by hand to
    // route its intent into sent.
    new HubBackendLauncher().status(hub);
    HubStart.settle();
    assertEquals(2, HubStart.sent.size());
    assertTrue(script(HubStart.sent.get(0)).contains("bash tools/android-host/run-termux-hub.sh stop;"));
    assertTrue(script(HubStart.sent.get(1)).contains("bash tools/android-host/run-termux-hub.sh status;"));
    assertTrue(HubStart.screen(hub).contains("Termux stop requested."));
  }

  @Test public void healthSaysHealthyTheHttpCodeOrNotReady() throws Exception {
    HubActivity hub = HubStart.launch().get();
    Process node = gateway();
    try {
      HubStart.tap(hub, "Check full backend health");
      assertTrue(HubStart.screen(hub).contains("Full ETTI backend is healthy on local port 4096."));
    } finally {
      node.destroy();
      node.waitFor();
    }
    // After the gateway exits, a JDK server takes the same port and answers /health with 503 and
    // no body (length -1).
    HttpServer starting = HttpServer.create(new InetSocketAddress("127.0.0.1", 4096), 0);
    starting.createContext("/health", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
    starting.start();
    try {
      HubStart.tap(hub, "Check full backend health");
      assertTrue(HubStart.screen(hub).contains("Backend replied with HTTP 503 from /health; it is not ready yet."));
    } finally {
      starting.stop(0);
    }
    // With the server stopped nothing listens on 4096, so the check fails to connect instead of
    // getting a status code.
    HubStart.tap(hub, "Check full backend health");
    assertTrue(HubStart.screen(hub).contains("Backend not ready: /health did not answer on local port 4096"));
  }
}
