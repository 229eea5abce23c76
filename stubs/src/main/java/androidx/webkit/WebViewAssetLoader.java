/*
 * Stand-in for androidx.webkit:webkit's WebViewAssetLoader: Google's Maven repository, which
 * serves it, is not reachable from these machines. Only what MyActivity calls, written from its
 * calls: requests for https://<domain><path>... go to the handler added for that path.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

  /** Answers a request for the rest of the path after the handler's own path. */
  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  private final String domain;
  private final Map<String, PathHandler> handlers;

  private WebViewAssetLoader(String domain, Map<String, PathHandler> handlers) {
    this.domain = domain;
    this.handlers = handlers;
  }

  /** The handler's answer for a URL on the loader's domain under one of its paths, else null. */
  public WebResourceResponse shouldInterceptRequest(Uri url) {
    String path = url.getPath();
    if (!"https".equals(url.getScheme()) || !domain.equals(url.getAuthority()) || path == null) {
      return null;
    }
    for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
      if (path.startsWith(entry.getKey())) {
        // A null answer ends the search here; androidx tries the next matching handler.
        return entry.getValue().handle(path.substring(entry.getKey().length()));
      }
    }
    return null;
  }

  public static final class Builder {
    private String domain;
    private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

    public Builder setDomain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder addPathHandler(String path, PathHandler handler) {
      handlers.put(path, handler);
      return this;
    }

    /**
     * Without setDomain the domain stays null and requests throw; androidx defaults to
     * appassets.androidplatform.net.
     */
    public WebViewAssetLoader build() {
      return new WebViewAssetLoader(domain, new LinkedHashMap<>(handlers));
    }
  }

  /** Serves the files under one folder of the app's internal storage. */
  public static final class InternalStoragePathHandler implements PathHandler {
    private final File dir;

    public InternalStoragePathHandler(Context context, File dir) {
      this.dir = dir;
    }

    @Override
    public WebResourceResponse handle(String path) {
      try {
        File file = new File(dir, path);
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
          return null;
        }
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null, new FileInputStream(file));
      } catch (IOException e) {
        return null;
      }
    }
  }
}
