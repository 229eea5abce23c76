package com.pelvavik.rs.my;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvavik.rs.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the host's part in Robolectric, opening MyActivity as the rest of the app does,
 * with the extras given as -D properties (type as a list, run in order in one app), and prints
 * what the user gets. Run by the README's start command; its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMyActivity {

  @Test
  public void start() throws IOException {
    // The default "0" just closes the screen. A list such as "2,3" downloads and then shows,
    // sharing the same app storage and preferences.
    for (String type : System.getProperty("type", "0").split(",")) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyActivity.class)
          .putExtra("type", Integer.parseInt(type.trim()))
          .putExtra("gid", System.getProperty("gid"))
          .putExtra("zipver", Integer.getInteger("zipver", 0))
          .putExtra("zipurl", System.getProperty("zipurl"))
          .putExtra("data", System.getProperty("data"));
      MyActivity activity = open(intent).get();
      WebView web = activity.findViewById(R.id.myweb);
      String url = shadowOf(web).getLastLoadedUrl();
      System.out.println("type " + type.trim() + ": loading text \""
          + ((TextView) activity.findViewById(R.id.loadingtip)).getText()
          + "\", closed: " + activity.isFinishing() + ", page: " + url);
      // null means the screen closed, or no page loaded within open's time limit.
      if (url == null) {
        continue;
      }
      WebResourceResponse page = fetch(web, url);
      System.out.println(page == null ? "  answer: none"
          : "  answer: " + page.getMimeType() + "\n" + read(page.getData()));
      // js is optional. For example, {"actype":"back"} closes the screen and stores backType.
      String js = System.getProperty("js");
      if (js != null) {
        ((MyActivity) shadowOf(web).getJavascriptInterface("pelvavik")).evalAndroidMethod(js);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  pelvavik.evalAndroidMethod(" + js + "): closed: " + activity.isFinishing()
            + ", backType: " + activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
            .getString("backType", null));
      }
    }
  }

  /** Opens the screen and runs the main looper until it closes or shows its page, 15 s at most. */
  static ActivityController<MyActivity> open(Intent intent) {
    // setup drives the activity through create, start, resume and visible.
    ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, intent).setup();
    WebView web = controller.get().findViewById(R.id.myweb);
    long end = System.currentTimeMillis() + 15000;
    // Download results arrive as main-looper posts, so idling is what delivers them. The loop
    // stops at finish, at a loaded page, or after 15,000 ms of real time.
    while (!controller.get().isFinishing() && shadowOf(web).getLastLoadedUrl() == null
        && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      SystemClock.sleep(10);
    }
    return controller;
  }

  /** What the screen's WebViewClient answers for a URL, asked as the WebView asks it. */
  static WebResourceResponse fetch(WebView web, String url) {
    Uri uri = Uri.parse(url);
    // Calls the client directly, as the WebView would for a main-frame GET without headers.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  static String read(InputStream in) throws IOException {
    // Closes the input even when reading fails.
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      stream.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }
}
