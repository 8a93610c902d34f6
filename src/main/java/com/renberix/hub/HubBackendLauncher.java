/*
 * Prepares and controls a backend that runs inside Termux and handles updates for the app that
 * bundles it. `start` copies the bundled zip asset to shared Downloads through `exportSource`,
 * hashes that asset, and sends Termux a bash script through `runTermux`; the script verifies the
 * copy against that hash, unpacks it and launches the backend. `stop` and `status` send short
 * scripts down the same `runTermux` path. `checkForUpdates`, `downloadAndInstallUpdate` and
 * `checkHealth` each do their network work on a new thread and report through their callback from
 * that thread. No mutable state is shared between calls.
 */
package com.renberix.hub;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public final class HubBackendLauncher {
  public interface HealthCallback { void complete(String message); }
  /**
   * `downloadUrl` receives `APK_URL` whether or not an update was found, and also when the check
   * failed.
   */
  public interface UpdateCallback { void complete(String message, boolean updateAvailable, String downloadUrl); }
  public interface DownloadCallback { void complete(String message); }

  public static final String SOURCE_ASSET = "etti-hub-source.zip";
  public static final String HUB_VERSION = "0.1.1-dev";

  private static final String DOWNLOAD_NAME = "etti-hub-source.zip";
  public static final String APK_FILENAME = "etti-hub-network-controls-0.1.1-dev.apk";
  /**
   * The origin comes from a system property, with a fallback. The URLs below append paths
   * directly, so the value needs a trailing slash.
   */
  private static final String PUBLIC_ORIGIN = System.getProperty("etti.hub.origin", "https://hub-host.example/");
  private static final String SOURCE_URL = PUBLIC_ORIGIN + "downloads/etti-hub-source.json";
  private static final String APK_URL = PUBLIC_ORIGIN + "downloads/" + APK_FILENAME;

  /**
   * Used only by `checkHealth` to probe the backend on the loopback address.
   */
  private static final int DEFAULT_PORT = 4096;
  private static final String TERMUX_PACKAGE = "com.termux";
  private static final String TERMUX_ACTION = "com.termux.RUN_COMMAND";
  private static final String TERMUX_PATH = "com.termux.RUN_COMMAND_PATH";
  private static final String TERMUX_ARGS = "com.termux.RUN_COMMAND_ARGUMENTS";
  private static final String TERMUX_BACKGROUND = "com.termux.RUN_COMMAND_BACKGROUND";

  /** Copy the bundled backend into shared Downloads so Termux can fetch it. */
  public File exportSource(Context context) throws IOException {
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // Fails if the directory is null, is missing and cannot be created, or exists but is not a
    // directory.
    if (downloads == null || (!downloads.exists() && !downloads.mkdirs()) || !downloads.isDirectory()) {
      throw new IOException("The shared Downloads folder is unavailable");
    }
    File destination = new File(downloads, DOWNLOAD_NAME);
    // Writing to a `.part` sibling and renaming afterwards means the final name never holds a
    // half-written copy. A failed copy leaves only the `.part` file behind.
    File temporary = new File(downloads, DOWNLOAD_NAME + ".part");
    InputStream source = context.getAssets().open(SOURCE_ASSET);
    // The stream is opened outside the try below, so if the output file cannot be opened the
    // source must be closed here or it would leak.
    FileOutputStream target;
    try {
      target = new FileOutputStream(temporary, false);
    } catch (IOException error) {
      source.close();
      throw error;
    }
    try {
      byte[] chunk = new byte[65536];
      int read;
      while ((read = source.read(chunk)) != -1) target.write(chunk, 0, read);
      // Forces the bytes to storage before the rename publishes the file under its final name.
      target.getFD().sync();
    } finally {
      // The nested finally closes `target` even when closing `source` throws.
      try { source.close(); } finally { target.close(); }
    }
    // `renameTo` can fail when the destination already exists. The fallback deletes the old bundle
    // and retries, so for a moment no bundle sits under the final name.
    if (!temporary.renameTo(destination)) {
      if (destination.exists() && !destination.delete()) {
        throw new IOException("The previous hub bundle could not be replaced");
      }
      if (!temporary.renameTo(destination)) {
        throw new IOException("The hub bundle could not be published to Downloads");
      }
    }
    return destination;
  }

  /** Export and unpack the bundle, install dependencies when absent, and start the Hub in Termux. */
  public void start(Context context) throws IOException {
    exportSource(context);
    // The hash is taken from the asset itself, not from the Downloads copy. If some other file
    // with that name sits in Downloads, the script's check fails: it deletes its cached copy,
    // prints the mismatch message and exits 1.
    String bundleHash = assetSha256(context, SOURCE_ASSET);
    // `set -eu` aborts on any failing step or unset variable. The old extracted `etti` folder is
    // removed before unzipping so stale files don't mix with the new ones. The archive must unpack
    // to a top-level `etti` folder, which replaces `$HOME/etti-hub` as a whole. The setup script
    // runs only when the node binary or `node_modules` is missing. `/sdcard/Download` is assumed
    // to be the same folder `exportSource` wrote to.
    runTermux(
        context,
        "set -eu; " +
            "command -v unzip >/dev/null 2>&1 || pkg install -y unzip; " +
            "mkdir -p \"$HOME/.cache/etti-hub-source\"; " +
            "rm -rf \"$HOME/.cache/etti-hub-source/etti\"; " +
            "cp /sdcard/Download/" + DOWNLOAD_NAME + " \"$HOME/.cache/etti-hub-source/" + DOWNLOAD_NAME + "\"; " +
            "test \"$(sha256sum \"$HOME/.cache/etti-hub-source/" + DOWNLOAD_NAME + "\" | cut -d ' ' -f 1)\" = " + bundleHash +
            " || { rm -f \"$HOME/.cache/etti-hub-source/" + DOWNLOAD_NAME + "\"; "
            + "echo 'The hub bundle in Downloads does not match this app'; exit 1; }; " +
            "unzip -q -o \"$HOME/.cache/etti-hub-source/" + DOWNLOAD_NAME + "\" -d \"$HOME/.cache/etti-hub-source\"; " +
            "rm -f \"$HOME/.cache/etti-hub-source/" + DOWNLOAD_NAME + "\"; " +
            "rm -rf \"$HOME/etti-hub\"; " +
            "mv \"$HOME/.cache/etti-hub-source/etti\" \"$HOME/etti-hub\"; " +
            "cd \"$HOME/etti-hub\"; " +
            "if [ ! -x \"$PREFIX/bin/node\" ] || [ ! -d node_modules ]; then bash tools/android-host/setup-termux.sh --install; fi; " +
            "bash tools/android-host/run-termux-hub.sh start");
  }

  /** Stop the ETTI Hub service in Termux. */
  public void stop(Context context) throws IOException {
    // The directory test turns "never started" into a message instead of a failed `cd`.
    runTermux(
        context,
        "if [ -d \"$HOME/etti-hub\" ]; then cd \"$HOME/etti-hub\" && bash tools/android-host/run-termux-hub.sh stop; "
            + "else echo 'ETTI hub is not installed'; fi");
  }

  /** Ask Termux to report the ETTI Hub status. */
  public void status(Context context) throws IOException {
    runTermux(
        context,
        "if [ -d \"$HOME/etti-hub\" ]; then cd \"$HOME/etti-hub\" && bash tools/android-host/run-termux-hub.sh status; "
            + "else echo 'ETTI hub is not installed'; fi");
  }

  public void checkForUpdates(Context context, UpdateCallback callback) {
    new Thread(() -> {
      String message;
      boolean updateAvailable = false;
      HttpURLConnection connection = null;
      try {
        // Both values come from the bundled manifest asset, and each is null if the asset or key
        // is missing.
        String installedHash = sourceHash(context);
        String installedCommit = sourceCommit(context);
        URL url = new URL(SOURCE_URL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        int code = connection.getResponseCode();
        String publicHash = null;
        String publicCommit = null;
        // Any 2xx or 3xx code counts as success. The body is read and parsed only in that case.
        if (code >= 200 && code < 400) {
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          InputStream stream = connection.getInputStream();
          byte[] buffer = new byte[4096];
          int read;
          while ((read = stream.read(buffer)) != -1) body.write(buffer, 0, read);
          stream.close();
          JSONObject json = new JSONObject(body.toString("UTF-8"));
          publicHash = json.optString("sha256", null);
          publicCommit = json.optString("commit", null);
        }
        // The release header is read for every response code, but it is used only on the success
        // branches below.
        String release = connection.getHeaderField("X-ETTI-Public-Release");
        // A remote hash takes priority. A missing installed hash counts as an update. The message
        // names the release header first, then the commit, then a generic phrase. In the "current"
        // text, a 40-character commit is cut to its first 12 characters, while a 7-character
        // commit is shown whole.
        if (code >= 200 && code < 400 && publicHash != null && !publicHash.trim().isEmpty()) {
          updateAvailable = installedHash == null || !installedHash.equals(publicHash);
          message = updateAvailable
              ? "ETTI Hub update available: "
                  + (release != null ? release : publicCommit == null ? "a newer release" : publicCommit)
                  + ". Download " + APK_FILENAME + " to update.\n" + APK_URL
              : "This Hub is current (version " + HUB_VERSION + ", source "
                  + (publicCommit == null ? "unknown" : publicCommit.substring(0, Math.min(12, publicCommit.length())))
                  + ").";
        } else if (code >= 200 && code < 400 && release != null && !release.trim().isEmpty()) {
          // Without a remote hash, the release header is compared by prefix. For example, release
          // "abc123-r2" with installed commit "abc123" counts as current.
          updateAvailable = installedCommit == null || !release.startsWith(installedCommit);
          message = updateAvailable
              ? "ETTI Hub update available: " + release + ". Download " + APK_FILENAME + " to update.\n" + APK_URL
              : "This Hub is current (version " + HUB_VERSION + ").";
        } else {
          // Reached on non-success codes, or on success with neither a usable hash nor a release
          // header.
          message = "ETTI release could not be verified (HTTP " + code + ").";
        }
      } catch (Exception ignored) {
        // Any exception, including malformed JSON, gives this fixed text, and `updateAvailable`
        // stays false.
        message = "Update check failed while contacting Production. Check the connection, then try again.";
      } finally {
        if (connection != null) connection.disconnect();
      }
      // Runs on the "etti-hub-update" thread, so callers must move any UI work to their own
      // thread.
      if (callback != null) callback.complete(message, updateAvailable, APK_URL);
    }, "etti-hub-update").start();
  }

  /** Download the signed APK and hand it to Android's installer. */
  public void downloadAndInstallUpdate(Context context, DownloadCallback callback) {
    new Thread(() -> {
      DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      if (manager == null) {
        if (callback != null) {
          callback.complete("Android Download Manager is unavailable. Download " + APK_FILENAME + " from the ETTI Hub page.");
        }
        return;
      }

      try {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL));
        request.setTitle("ETTI Hub " + HUB_VERSION);
        request.setDescription("Downloading the signed ETTI Hub update");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        // Saves into the app's own external files directory, under its Downloads subfolder, not
        // into shared Downloads.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_FILENAME);

        long downloadId = manager.enqueue(request);
        // 240 polls with 500 ms sleeps wait about two minutes, plus query time. After that the
        // method gives up waiting, but the download itself continues.
        for (int attempt = 0; attempt < 240; attempt++) {
          Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
          try {
            // A null or empty cursor simply waits for the next poll.
            if (cursor != null && cursor.moveToFirst()) {
              int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
              if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Uri apkUri = manager.getUriForDownloadedFile(downloadId);
                if (apkUri == null) throw new IOException("Android did not expose the downloaded APK");
                // `FLAG_ACTIVITY_NEW_TASK` is needed because `context` may not be an Activity. The
                // read grant lets the installer open the content URI.
                context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                if (callback != null) {
                  callback.complete("Downloaded " + APK_FILENAME + ". Android’s installer is open; confirm the update there.");
                }
                return;
              }
              if (status == DownloadManager.STATUS_FAILED) {
                // The finally block closes the cursor first. The message then reaches the catch at
                // the end and becomes the callback text.
                throw new IOException("Android could not download " + APK_FILENAME + ". Check the connection and try again.");
              }
            }
          } finally {
            if (cursor != null) cursor.close();
          }
          // An interruption here also lands in that catch. Because `InterruptedException` usually
          // has no message, the generic text is used.
          Thread.sleep(500);
        }
        if (callback != null) {
          callback.complete("The Hub update is still downloading. Android will show its completion notification; open it to install " + APK_FILENAME + ".");
        }
      } catch (Exception error) {
        if (callback != null) {
          callback.complete(error.getMessage() == null
              ? "The Hub update could not be downloaded. Check the connection and try again."
              : error.getMessage());
        }
      }
    }, "etti-hub-apk-update").start();
  }

  /**
   * Re-reads the whole bundled manifest on each call, as `sourceHash` does. It returns null on any
   * read or parse failure.
   */
  private String sourceCommit(Context context) {
    try {
      InputStream stream = context.getAssets().open("etti-hub-source.json");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) body.write(buffer, 0, read);
      stream.close();
      return new JSONObject(body.toString("UTF-8")).optString("commit", null);
    } catch (Exception ignored) {
      return null;
    }
  }

  private String sourceHash(Context context) {
    try {
      InputStream stream = context.getAssets().open("etti-hub-source.json");
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) body.write(buffer, 0, read);
      stream.close();
      return new JSONObject(body.toString("UTF-8")).optString("sha256", null);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Hashes the asset in 64 KiB chunks and returns lowercase hex, two digits per byte, which is the
   * format `sha256sum` prints. The `& 0xf` masks undo sign extension: for byte 0xFF, `b >> 4` is
   * -1, and masking gives 15, so the output is "ff".
   */
  private static String assetSha256(Context context, String name) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IOException("SHA-256 is unavailable", error);
    }
    InputStream stream = context.getAssets().open(name);
    try {
      byte[] chunk = new byte[65536];
      int read;
      while ((read = stream.read(chunk)) != -1) digest.update(chunk, 0, read);
    } finally {
      stream.close();
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return hex.toString();
  }

  private void runTermux(Context context, String command) throws IOException {
    Intent intent = new Intent(TERMUX_ACTION);
    intent.setPackage(TERMUX_PACKAGE);
    intent.putExtra(TERMUX_PATH, "/data/data/com.termux/files/usr/bin/bash");
    // `-lc` runs the script in a login shell, so Termux's profile is read before the command runs.
    intent.putExtra(TERMUX_ARGS, new String[] { "-lc", command });
    intent.putExtra(TERMUX_BACKGROUND, true);
    intent.putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home");
    try {
      // A `RuntimeException` here, such as a `SecurityException`, is rethrown as an `IOException`
      // that carries setup instructions.
      context.startService(intent);
    } catch (RuntimeException error) {
      throw new IOException("Install official Termux and enable its Run command integration", error);
    }
  }

  /**
   * Only HTTP 200 counts as healthy. Other codes report "not ready", and connection failures name
   * the exception class.
   */
  public void checkHealth(HealthCallback callback) {
    new Thread(() -> {
      String message;
      HttpURLConnection connection = null;
      try {
        URL url = new URL("http://127.0.0.1:" + DEFAULT_PORT + "/health");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(1800);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        int code = connection.getResponseCode();
        message = code == 200
            ? "Full ETTI backend is healthy on local port " + DEFAULT_PORT + "."
            : "Backend replied with HTTP " + code + " from /health; it is not ready yet.";
      } catch (Exception error) {
        message = "Backend not ready: /health did not answer on local port " + DEFAULT_PORT
            + " (" + error.getClass().getSimpleName() + "). Start the full backend in official Termux, then try again.";
      } finally {
        if (connection != null) connection.disconnect();
      }
      if (callback != null) callback.complete(message);
    }, "etti-hub-health").start();
  }
}
