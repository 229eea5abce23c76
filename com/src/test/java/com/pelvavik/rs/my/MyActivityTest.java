/*
 * Tests MyActivity under Robolectric against a loopback HTTP server that serves zip archives built
 * in memory. Each test builds an Intent with type, gid, zipver, zipurl and data extras and opens
 * it through StartMyActivity.open, which runs the main looper until the screen closes or loads a
 * page. The tests then check what lands under the app's files/games folder, what is kept in the
 * "_pelvavik_" and "my_prefs" SharedPreferences, and whether the activity finishes. The tests
 * share that storage for the run, so later opens see earlier downloads.
 */
package com.pelvavik.rs.my;

import static com.pelvavik.rs.my.StartMyActivity.fetch;
import static com.pelvavik.rs.my.StartMyActivity.open;
import static com.pelvavik.rs.my.StartMyActivity.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvavik.rs.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

  /**
   * The page the show case must load: the train page on the asset host, with the intent's data
   * extra "hello" passed on as the data query parameter.
   */
  private static final String PAGE = "https://assets.app.example/games/train/index.html?data=hello";

  private HttpServer server;
  private File games;

  @Before
  public void serveGame() throws IOException {
    // Port 0 lets the system pick a free port, and intent() reads the real one back from
    // getAddress(), so the server must exist before any intent is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Two entries, one in a subfolder, so the test can check that nested paths are created on
    // unpacking.
    serve("/game7.zip", zip("game.txt", "sub/level.txt"));
    // cut inside its first entry's data
    serve("/cut.zip", Arrays.copyOf(zip("game.txt"), 40));
    server.start();
    // Only the expected unpack location; nothing here creates it.
    games = new File(RuntimeEnvironment.getApplication().getFilesDir(), "games");
  }

  /**
   * Sends 200 with the exact length and then the whole array, and closing the body ends the
   * exchange; a path with no context, such as /missing.zip, gets the server's 404.
   */
  private void serve(String path, byte[] zip) {
    server.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, zip.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(zip);
      }
    });
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * zipver is fixed at 1, which is why the download tests expect "1" kept under "game" plus the
   * gid.
   */
  private Intent intent(int type, String gid, String zipPath) {
    return new Intent(RuntimeEnvironment.getApplication(), MyActivity.class)
        .putExtra("type", type)
        .putExtra("gid", gid)
        .putExtra("zipver", 1)
        .putExtra("zipurl", "http://127.0.0.1:" + server.getAddress().getPort() + zipPath)
        .putExtra("data", "hello");
  }

  private MyActivity openGame7(int type) {
    return open(intent(type, "7", "/game7.zip")).get();
  }

  private static SharedPreferences saved(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Each entry holds its own name in UTF-8, so "sub/level.txt" holds those 13 bytes; closing the
   * ZipOutputStream writes the archive's directory before toByteArray reads the bytes.
   */
  private static byte[] zip(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void anIntentWithoutTypeCloses() {
    // No type extra at all, so the activity is expected to close straight away.
    MyActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MyActivity.class)).get();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void downloadUnpacksTheGameAndTrainSavesTheVersionAndCloses() throws IOException {
    MyActivity activity = openGame7(2);

    assertTrue(activity.isFinishing());
    assertArrayEquals("sub/level.txt".getBytes(StandardCharsets.UTF_8),
        Files.readAllBytes(new File(games, "game7/sub/level.txt").toPath()));
    assertTrue(new File(games, "game7/game.txt").isFile());
    assertFalse(new File(games, "game7.zip").exists());
    assertEquals("1", saved("_pelvavik_").getString("game7", null));
    // The train entry and train/index.html are not in the served archive, so the activity provides
    // them itself.
    assertEquals("3", saved("_pelvavik_").getString("train", null));
    assertTrue(new File(games, "train/index.html").isFile());
    assertTrue(((TextView) activity.findViewById(R.id.loadingtip)).getText().toString().endsWith("100%"));
  }

  @Test
  public void aFailedDownloadOrAGidLeavingTheGamesFolderSavesAndWritesNothing() {
    // No context serves /missing.zip, so the download gets a 404.
    assertTrue(open(intent(2, "8", "/missing.zip")).get().isFinishing());
    assertNull(saved("_pelvavik_").getString("game8", null));
    assertFalse(new File(games, "game8").exists());

    openGame7(2);
    // games/game7 exists now, so games/game7/../../x.zip would be files/x.zip
    assertTrue(open(intent(2, "7/../../x", "/game7.zip")).get().isFinishing());
    // The files folder must hold only "games" afterwards, so neither x.zip nor an unpacked x
    // escaped beside it.
    assertArrayEquals(new String[] {"games"}, games.getParentFile().list());
  }

  @Test
  public void anArchiveThatFailsToUnpackEndsWithTheErrorCallbackAndSavesNothing() {
    MyActivity activity = open(intent(2, "9", "/cut.zip")).get();

    assertTrue(activity.isFinishing());
    // The tip must still show its 0% text, so the truncated archive fails before any progress is
    // shown.
    assertEquals("资源加载中...0%", ((TextView) activity.findViewById(R.id.loadingtip)).getText().toString());
    assertNull(saved("_pelvavik_").getString("game9", null));
  }

  @Test
  public void clearDeletesTheGamesAndTheSavedDataAndCloses() {
    openGame7(2);

    // Type 1 on the same gid after a download must remove both the folder and every saved key.
    assertTrue(openGame7(1).isFinishing());
    assertFalse(games.exists());
    assertTrue(saved("_pelvavik_").getAll().isEmpty());
  }

  @Test
  public void showDownloadsAMissingGameThenShowsTheTrainPageFromTheGamesFolder() throws IOException {
    MyActivity first = openGame7(3);
    assertFalse(first.isFinishing());
    assertEquals("1", saved("_pelvavik_").getString("game7", null));

    // With the server gone the second open cannot download, so its page can only come from the
    // already unpacked games folder.
    server.stop(0);
    MyActivity shown = openGame7(3);
    WebView web = shown.findViewById(R.id.myweb);
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
    assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    WebResourceResponse page = fetch(web, PAGE);
    assertEquals("text/html", page.getMimeType());
    assertEquals(new String(Files.readAllBytes(new File(games, "train/index.html").toPath()), StandardCharsets.UTF_8),
        read(page.getData()));
    // Another host is not intercepted, so requests off the asset domain get no local file.
    assertNull(fetch(web, "https://other.example/games/train/index.html"));
  }

  @Test
  public void backFromThePageSavesBackTypeAndCloses() {
    MyActivity activity = openGame7(3);
    WebView web = activity.findViewById(R.id.myweb);

    ((MyActivity) shadowOf(web).getJavascriptInterface("pelvavik")).evalAndroidMethod("{\"actype\":\"back\"}");
    // Runs the main-looper work posted by the call, so the preference write and the finish have
    // happened before the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("androidActivity", saved("my_prefs").getString("backType", null));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void leavingTheScreenClosesIt() {
    ActivityController<MyActivity> controller = open(intent(3, "7", "/game7.zip"));
    assertFalse(controller.get().isFinishing());

    // Pausing alone, with no back press, must finish the screen.
    controller.pause();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void unzipSkipsAnEntryLeavingTheTargetFolder() throws IOException {
    File out = new File(games, "out");

    // "../evil.txt" would resolve to games/evil.txt; unzipFile is expected to skip it and still
    // report success.
    assertTrue(MyUtil.unzipFile(null, new ByteArrayInputStream(zip("ok.txt", "../evil.txt")), out.getPath()));
    assertTrue(new File(out, "ok.txt").isFile());
    assertFalse(new File(games, "evil.txt").exists());
  }
}
