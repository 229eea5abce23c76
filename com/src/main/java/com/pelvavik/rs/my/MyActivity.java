/*
 * Full-screen activity whose launching intent's integer extra "type" selects one of three jobs: 1
 * wipes the games directory and every saved key and then closes, 2 unpacks the bundled train
 * archive and downloads a game zip behind a progress layer, and 3 loads a page from the games
 * directory into the WebView. A type-3 request for a game whose saved version differs from the
 * "zipver" extra becomes a download that ends by showing the page instead of closing. The page is
 * served through a WebViewAssetLoader that maps a fixed https host and path onto internal storage,
 * and the page can call back into evalAndroidMethod. Being paused without already finishing closes
 * the activity.
 */
package com.pelvavik.rs.my;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import com.bumptech.glide.Glide;
import com.pelvavik.rs.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 下载、解压并全屏显示HTML游戏的页面
 *
 */
public class MyActivity extends Activity {

  // train 资源的目录名及本地存档键
  private static final String TRAIN = "train";

  // 要拦截的域名
  private static final String MY_DOMAIN = "assets.app.example";

  // 要拦截的路径
  private static final String MY_PATH = "/games/";

  // 网页容器
  private WebView myWeb = null;

  // 加载界面相关组件
  private ViewGroup layerLoading = null;
  /**
   * The image shows an animated loading drawable loaded by Glide in onCreate, and the text view
   * shows the download percentage while the loading layer is visible.
   */
  private ImageView imgLoading = null;
  private TextView textLoading = null;

  // 当下载游戏Zip时，最后强制显示网页
  private boolean isForceShow = false;

  /**
   * setContentView must come before the findViewById calls below, and every branch of the switch
   * relies on all four views being found.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 设置常亮不锁屏
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // 设置全屏模式
    setContentView(R.layout.activity_web);
    toFullscreen();

    myWeb = findViewById(R.id.myweb);
    layerLoading = findViewById(R.id.myloading);
    textLoading = findViewById(R.id.loadingtip);
    imgLoading = findViewById(R.id.loadingimg);

    Glide.with(this)
        .load(R.drawable.loading)
        .into(imgLoading);

    // 根据动作来处理
    int action = getIntent().getIntExtra("type", 0);

    // 判断游戏是否存在
    if (action == 3) {
      // Missing extras give zipver 0, and a null gid still builds the key "gamenull"; a game
      // counts as present only when its saved version string equals zipver, e.g. saved "5" with
      // zipver 5.
      boolean isExist = MyUtil.checkIfGameExist(this, getIntent().getStringExtra("gid"), getIntent().getIntExtra("zipver", 0));

      if (!isExist) {
        // 开启界面强制显示网页
        isForceShow = true;
        // Rerouting to case 2 with isForceShow set makes the download callback show the page when
        // it ends, rather than closing the activity.
        action = 2;
      }
    }

    // 处理选择：1-删除游戏并关闭，2-下载游戏并解压，3-显示本地网页
    switch (action) {
      // The loading layer stays up while the games directory and all saved keys are erased,
      // including the train marker, so the next type-2 launch extracts train.zip again.
      case 1:
        myWeb.setVisibility(View.GONE);
        layerLoading.setVisibility(View.VISIBLE);

        MyUtil.deleteDir(MyUtil.getGamesDir(this));
        MyUtil.clearLocalData(this);
        endSelf();

        break;
      case 2:
        myWeb.setVisibility(View.GONE);
        layerLoading.setVisibility(View.VISIBLE);

        // train.zip is unpacked inline on this thread before the download thread starts, so the
        // page files exist before any game finishes.
        initTrainZip();

        // The callback runs on the UI thread and can touch textLoading directly; it gets progress
        // calls with bEnd false and then one call with bEnd true, on success or failure.
        MyUtil.downloadGameZip(this, getIntent().getStringExtra("gid"), getIntent().getIntExtra("zipver", 0), getIntent().getStringExtra("zipurl"), new MyUtil.MyCb() {
          @Override
          public void onResult(boolean bEnd, int total, int loaded) {
            // The percentage is loaded times 100 divided by total, truncated, e.g. 512 of 2048
            // bytes shows 25%.
            textLoading.setText("资源加载中..." + (int) (loaded * 100f / total) + "%");
            // Success and failure both arrive here with bEnd true: a forced request still loads
            // the page, and any other request closes.
            if (bEnd) {
              // isForceShow 是无论资源情况如何，都显示网页
              if (isForceShow) {
                showLocalHtml(getIntent().getStringExtra("data"));
              } else {
                endSelf();
              }
            }
          }
        });

        break;
      case 3:
        // The game is already at the required version, so the page is shown at once with the
        // "data" extra.
        showLocalHtml(getIntent().getStringExtra("data"));
        break;
      // Type 0, which is also the value when the extra is absent, or any unknown value closes
      // immediately.
      default:
        endSelf();
        break;
    }

  }

  /**
   * Adding the keep-screen-on flag again on each resume keeps it in force whenever the window
   * returns.
   */
  @Override
  protected void onResume() {
    super.onResume();

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // isFinishing is false when the activity is only being paused, for example by switching apps,
    // so it is finished then; if finish was already called, only a log line is written.
    if (!isFinishing()) {
      MyUtil.doPrint("onPause---do endself");
      endSelf();
    } else {
      MyUtil.doPrint("onPause---for----- endself");
    }
  }

  // 显示网页
  private void showLocalHtml(String _data) {
    // The WebView is configured before loadUrl because the asset-loader client must already be
    // installed for the page request to be intercepted.
    myWeb.setVisibility(View.VISIBLE);
    layerLoading.setVisibility(View.GONE);
    initWebview();

    // 通过传参data
    String localPage = "https://" + MY_DOMAIN + MY_PATH + "train/index.html?data=" + _data;

    // The path "/games/train/index.html" is handed to the asset loader, which resolves
    // "train/index.html" under getGamesDir, the folder initTrainZip extracts into; _data is
    // appended to the query as given.
    myWeb.loadUrl(localPage);
  }

  // 初始化 train 压缩包
  private void initTrainZip() {
    // A missing key yields the empty default, so a fresh install or a cleared store extracts the
    // archive.
    String keyTrain = MyUtil.getLocalData(this, TRAIN);

    // 已经存在train版本
    if ("3".equals(keyTrain)) {
      // The saved value "3" marks the bundled archive as already extracted, and the same value
      // must be written below.
      return;
    }

    // 资源解压到APPData里面并储存zip版本号
    MyUtil.unzipAssets(this, "train.zip", MyUtil.getGamesDir(this) + "/" + TRAIN);
    // The marker is written only after unzipAssets returns, so extraction interrupted by the
    // process ending is repeated on the next launch.
    MyUtil.saveLocalData(this, TRAIN, "3");
  }

  private void initWebview() {
    // The two file-URL switches are turned off by reflection here and again by the direct calls
    // below; a reflection failure is only printed, and the direct calls still run.
    try {
      Method m1 = myWeb.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
      if (null != m1) {
        m1.invoke(myWeb.getSettings(), false);
      }

      Method m2 = myWeb.getSettings().getClass().getMethod("setAllowFileAccessFromFileURLs", boolean.class);
      if (null != m2) {
        m2.invoke(myWeb.getSettings(), false);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    // JavaScript must be on both for the page and for the bridge object registered next.
    myWeb.getSettings().setJavaScriptEnabled(true);

    // 增加给HTML调用的JS接口"pelvavik"
    myWeb.addJavascriptInterface(this, "pelvavik");

    // 允许文件和内容访问
    myWeb.getSettings().setAllowFileAccess(true);
    myWeb.getSettings().setAllowContentAccess(true);

    // 启用DOM
    myWeb.getSettings().setDomStorageEnabled(true);

    // HTTPS pages may not load plain-http subresources.
    myWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // 禁止文件URL跨域访问
    myWeb.getSettings().setAllowFileAccessFromFileURLs(false);
    myWeb.getSettings().setAllowUniversalAccessFromFileURLs(false);

    // Requests to MY_DOMAIN under MY_PATH are answered from files under getGamesDir, using the
    // rest of the path as the relative file name; the loader matches https URLs only by default.
    final WebViewAssetLoader assetLoader =
        new WebViewAssetLoader.Builder()
            .addPathHandler(MY_PATH, new WebViewAssetLoader.InternalStoragePathHandler(this, new File(MyUtil.getGamesDir(this))))
            .setDomain(MY_DOMAIN)
            .build();

    // 匿名类作为myWeb的WebViewClient
    myWeb.setWebViewClient(new WebViewClient() {
      // 网页加载改为API拦截，可以支持跨域
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The loader returns null for anything it does not match, and a null return lets the
        // WebView fetch that request normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // WebResourceError.getDescription needs API 23, so errors on older versions are not
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Log.e("WebViewError", "Error loading: " + error.getDescription());
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false keeps every navigation inside this WebView instead of handing it to
        // another app.
        return false;
      }
    });

  }

  // 增加给HTML调用的JS接口 'pelvavik'
  @JavascriptInterface
  public void evalAndroidMethod(String json) {
    // JavascriptInterface methods run on a WebView background thread, so the work is posted to the
    // UI thread before touching the activity.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The input must be a JSON object with a string "actype"; only "back" does anything, and
        // parse errors or a missing actype are dropped without a trace.
        try {
          JSONObject json_obj = new JSONObject(json);
          String type = json_obj.getString("actype");
          switch (type) {
            // 返回键动作
            case "back": {
              // The backType flag goes to the my_prefs file, not the store that clearLocalData
              // empties, so a type-1 wipe leaves it in place; apply writes in the background while
              // finish proceeds.
              SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = prefs.edit();

              // 设置返回标识位
              editor.putString("backType", "androidActivity");

              editor.apply();

              finish();

              break;
            }
          }
        }
        catch (Exception e) {
        }
      }
    });
  }

  private void toFullscreen() {
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    Class<? extends WindowManager.LayoutParams> attributesClass = attributes.getClass();
    try {
      // 刘海屏：内容延伸到短边区域（Android 9 起才有这些字段）
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The cutout mode is copied by reflection from LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // into the window attributes, so content can extend under a cutout on the short edges.
        Field layoutInDisplayCutoutMode = attributesClass.getField("layoutInDisplayCutoutMode");
        Field layoutInDisplayCutoutModeShortEdges = attributesClass.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
        int value = layoutInDisplayCutoutModeShortEdges.getInt(null);
        layoutInDisplayCutoutMode.setInt(attributes, value);
      }
      // This block is nested so its failure keeps the cutout setting, while a failure in the
      // cutout block above skips this block entirely.
      try {
        // The flags hide the status and navigation bars and lay content out behind them; because
        // IMMERSIVE_STICKY is looked up in the same expression, a failed lookup applies none of
        // the flags.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  // 结束自己页面并退回主界面
  private void endSelf() {
    // Every exit of this activity goes through here except the back action in evalAndroidMethod,
    // which calls finish directly.
    finish();
  }

}
