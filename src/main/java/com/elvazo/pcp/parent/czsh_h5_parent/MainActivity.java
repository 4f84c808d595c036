/*
 * Hosts the H5 portal in one WebView and bridges it to native features. initVariable creates the
 * JavaScript bridge objects and initView registers them under fixed names, so those fields must be
 * set before initView runs; initView also configures the WebView, registers a broadcast receiver
 * and loads the portal address. Native results go back to the page by loading javascript: URLs
 * that call window.hybird functions, and these come from listener callbacks, broadcasts and new
 * intents. The WebViewClient passes payment URLs to the payment SDK, keeps portal navigation in
 * the WebView and sends any other URL to an external app.
 */
package com.elvazo.pcp.parent.czsh_h5_parent;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.elvazo.pcp.parent.czsh_h5_parent.activity.ActivityBase;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.Avatar;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JSBDLocation;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JSDeviceInfo;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsCleanCacheData;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsPush;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.JsWebsitePreView;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.SystemContact;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.VersionInfo;
import com.elvazo.pcp.parent.czsh_h5_parent.view.WebProgressBarView;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the bridge listeners so Avatar, SystemContact and JSBDLocation can report photo,
 * contact and location results back here.
 */
public class MainActivity extends ActivityBase implements Avatar.PhotoListener,
    SystemContact.ContactListener, JSBDLocation.JsLocationListener {

  private WebView wvMain;
  private WebViewClient webClient;
  private Avatar mAvatar;
  private SystemContact mContact;
  private VersionInfo mVersionInfo;
  private JSBDLocation mBDLocation;
  private JSDeviceInfo mDeviceUuid;
  private JsPush mJsPush;
  private JsCleanCacheData mJsCleanCache;
  private JsWebsitePreView mJsWebsitePreView;
  private WebProgressBarView progressBarView;

  /**
   * True while the final progress animation runs, so progress callbacks at or above 80 don't start
   * it again; the animation's completion callback resets it.
   */
  private boolean isContinue;

  @Override
  protected void initView() {
    setContentView(R.layout.activity_main);

    this.wvMain = (WebView) findViewById(R.id.wvMain);
    this.progressBarView = (WebProgressBarView) findViewById(R.id.webProgress);

    WebSettings settings = wvMain.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Blocks HTTP subresources on HTTPS pages.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // Appends a fixed marker to the default user agent; pages see it in every request header and
    // in navigator.userAgent.
    String ua = settings.getUserAgentString() + "/AndroidCZSHShell";
    settings.setUserAgentString(ua);

    // Must run before setWebViewClient, since webClient is null until initWebClient assigns it.
    initWebClient();
    wvMain.setWebViewClient(webClient);

    wvMain.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // When loading a page, set the visibility of the progress bar to VISIBLE
        if (View.GONE == progressBarView.getVisibility()) {
          progressBarView.setVisibility(View.VISIBLE);
        }
        // Below 80 the bar follows the value directly. From 80 it animates to completion over 1000
        // ms, then fades out. For example, 45 calls setNormalProgress(45), 85 starts the
        // animation, and a later 100 returns early because isContinue is still true.
        if (newProgress >= 80) {
          if (isContinue) {
            return;
          }
          isContinue = true;
          progressBarView.setCurProgress(1000L, () -> {
            isContinue = false;
            //When loading page, the animation is over, set the progress bar is gone
            if (progressBarView.getVisibility() == View.VISIBLE) {
              hideProgress();
            }
          });
        } else {
          progressBarView.setNormalProgress(newProgress);
        }
      }
    });

    // Each object becomes a global JavaScript object under the given name for pages loaded after
    // this. A null field here would expose nothing, which is why initVariable has to run first.
    wvMain.addJavascriptInterface(mAvatar, "avatar");
    wvMain.addJavascriptInterface(mContact, "contact");
    wvMain.addJavascriptInterface(mVersionInfo, "version");
    wvMain.addJavascriptInterface(mBDLocation, "locations");
    wvMain.addJavascriptInterface(mDeviceUuid, "deviceInfo");
    wvMain.addJavascriptInterface(mJsPush, "jsPush");
    wvMain.addJavascriptInterface(mJsCleanCache, "jsCleanCache");
    wvMain.addJavascriptInterface(mJsWebsitePreView, "jsWebPreview");

    IntentFilter filter = new IntentFilter();
    //The message center new message action
    filter.addAction(PushConstants.ACTION_MESSAGE_CENTER_NEW);
    //The add child device action
    filter.addAction(PushConstants.ACTION_BIND_DEVICE);
    //The reload page action
    filter.addAction(Constants.ACTION_RELOAD_PAGE);
    // Paired with unregisterReceiver in onDestroy.
    registerReceiver(mNewMessageReceiver, filter);

    wvMain.loadUrl(BuildConfig.H5_ADDRESS);
  }

  private void clearWebViewCache() {
    CookieSyncManager.createInstance(this);
    CookieManager.getInstance().removeAllCookie();
  }

  @Override
  protected void initVariable() {
    // Each bridge that reports back gets this activity as its listener; onDestroy clears these
    // listeners again.
    mAvatar = new Avatar(this);
    mAvatar.setPhotoListener(this);

    mContact = new SystemContact(this);
    mContact.setListener(this);

    mVersionInfo = new VersionInfo(this);

    mBDLocation = new JSBDLocation(this);
    mBDLocation.setListener(this);

    mDeviceUuid = new JSDeviceInfo();

    mJsPush = new JsPush();

    mJsCleanCache = new JsCleanCacheData();

    mJsWebsitePreView = new JsWebsitePreView(this);
  }

  @Override
  protected void initListeners() {

  }

  private void initWebClient() {

    // Serves the bundled empty icon for favicon requests that are not the main frame. Returning
    // null lets the WebView fetch the request normally, and that also happens if the asset cannot
    // be opened.
    webClient = new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Serve an empty favicon for sub-resource favicon requests
        if (!request.isForMainFrame() && !TextUtils.isEmpty(request.getUrl().getPath())
            && request.getUrl().getPath()
            .endsWith("/favicon.ico")) {

          try {
            return new WebResourceResponse("image/png", null,
                new BufferedInputStream(view.getContext().getAssets().open("empty_favicon.ico")));
          } catch (Exception e) {
            e.printStackTrace();
            return null;
          }
        }

        return null;
      }

      @SuppressWarnings("NullableProblems")
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This deprecated overload matches "/favicon.ico" anywhere in the lower-cased URL, main
        // frame included.
        if (url.toLowerCase().contains("/favicon.ico")) {

          try {
            return new WebResourceResponse("image/png", null,
                new BufferedInputStream(view.getContext().getAssets().open("empty_favicon.ico")));
          } catch (Exception e) {
            e.printStackTrace();
            return null;
          }
        }
        return null;
      }

      /**
       * Called before a URL is loaded. Returning true means the load is handled here and the
       * WebView does not load the URL itself; returning false lets the WebView load it as usual.
       */
      @SuppressWarnings("NullableProblems")
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!TextUtils.isEmpty(url)) {
          final PayTask task = new PayTask(MainActivity.this);
          // get H5 payment code,
          boolean isIntercepted = task.payInterceptorWithUrl(url, true, result -> {
            String returnUrl = result.getReturnUrl();
            // according to return code to close the page of payment
            if (!TextUtils.isEmpty(returnUrl)) {
              MainActivity.this.runOnUiThread(() -> view.loadUrl(returnUrl));
            }
          });
          // did intercept, the H5 payment interface call has succeeded, the payment result is
          // delivered to the callback above
          if (isIntercepted) {
            return true;
          } else if (url.startsWith("weixin://wap/pay?") || !isPortalUrl(url)) {
            // the pay app, and sites other than the portal, open outside this bridged WebView
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no app can handle the URL, the error is only printed and true is still returned,
            // so the WebView does not load it either.
            try {
              MainActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
            }
            return true;
          }
          // Loading the URL here with a Referer set to the portal address replaces the WebView's
          // default load, so the method returns true.
          Map<String, String> extraHeaders = new HashMap<>();
          extraHeaders.put("Referer", BuildConfig.H5_ADDRESS);
          view.loadUrl(url, extraHeaders);
          return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      /**Page starts loading**/
      @SuppressWarnings("NullableProblems")
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      /**Page load completed**/
      @SuppressWarnings("NullableProblems")
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      }

      @SuppressWarnings("NullableProblems")
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
      }

      @SuppressWarnings("NullableProblems")
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
      }

      @Override
      @SuppressWarnings({"NullableProblems", "deprecation"})
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();// Refuse to load pages with SSL certificate errors
      }
    };
  }

  private static boolean isPortalUrl(String url) {
    Uri uri = Uri.parse(url);
    Uri portal = Uri.parse(BuildConfig.H5_ADDRESS);
    return TextUtils.equals(uri.getScheme(), portal.getScheme())
        && TextUtils.equals(uri.getHost(), portal.getHost());
  }

  /** The value as a JavaScript string literal that stays whole through a javascript: URL's percent-decoding. */
  private static String jsString(String value) {
    // Quoting escapes quotes and backslashes and adds the surrounding quotes. The % step stops the
    // javascript: URL decoding from changing the text: a"b%41 becomes "a\"b%2541", which decodes
    // back to the literal a"b%41 rather than a"bA.
    return JSONObject.quote(value).replace("%", "%25");
  }

  @Override
  public void onBackPressed() {
    // Back moves through the WebView's history first and closes the activity only when there is
    // none.
    if (wvMain.canGoBack()) {
      wvMain.goBack();
    } else {
      finish();
    }
  }

  @Override
  protected void bindData() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes picker results to Avatar, which reports the photo through onPhotoOk.
    if (mAvatar != null) {
      mAvatar.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onPhotoOk(final String pPhotoPath) {
    // The listener may be called off the UI thread, and the WebView must be used on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        wvMain.loadUrl("javascript:window.hybird.setPhoto('" + pPhotoPath + "')");//Set the image Uri to
        // H5 js
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Clears each listener before dropping the bridge, so the bridges keep no reference to the
    // destroyed activity; the location bridge is also released.
    if (mAvatar != null) {
      mAvatar.setPhotoListener(null);
      mAvatar = null;
    }

    if (mContact != null) {
      mContact.setListener(null);
      mContact = null;
    }

    if (mVersionInfo != null) {
      mVersionInfo = null;
    }

    if (mBDLocation != null) {
      mBDLocation.setListener(null);
      mBDLocation.release();
      mBDLocation = null;
    }

    if (mDeviceUuid != null) {
      mDeviceUuid = null;
    }

    if (mJsPush != null) {
      mJsPush = null;
    }

    if (mJsCleanCache != null) {
      mJsCleanCache = null;
    }

    if (mJsWebsitePreView != null) {
      mJsWebsitePreView = null;
    }

    // Unregistered before super.onDestroy, matching the registration in initView.
    unregisterReceiver(mNewMessageReceiver);
    super.onDestroy();
  }

  @Override
  public void onContactQuery(final String pContactInfo) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Contact text goes through jsString, so quotes or % in it stay inside the string literal.
        wvMain.loadUrl("javascript:window.hybird.setContactInfo(" + jsString(pContactInfo) + ")");//Set contact
        // information to H5 js
      }
    });
  }

  @Override
  public void onJsLocationSuccess(final double pLongitude, final double pLatitude) {
    /**
     * Location success, to refresh the JS page*/
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The doubles are joined with Java's default formatting, so 116.4 and 39.9 give
        // returnLocationInfo(116.4,39.9).
        wvMain.loadUrl(
            "javascript:window.hybird.returnLocationInfo(" + pLongitude + "," + pLatitude + ")");
      }
    });
  }

  @Override
  public void onJsLocationFailed() {
    /**Location failed, reminding users to check GPS**/
    Toast.makeText(this, "定位失败，请检查GPS和网络后，重试", Toast.LENGTH_SHORT).show();
  }

  /**
   * Fades alpha from 1 to 0 over 1000 ms and then sets GONE, so the next onProgressChanged makes
   * the bar visible again.
   */
  private void hideProgress() {
    AnimationSet animationSet = getDismissAnim();
    animationSet.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        progressBarView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    progressBarView.startAnimation(animationSet);
  }

  private AnimationSet getDismissAnim() {
    AnimationSet animationSet = new AnimationSet(this, null);
    AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
    alpha.setDuration(1000);
    animationSet.addAnimation(alpha);
    return animationSet;
  }

  /**
   * Sends each registered action to its page function; the device id is quoted with jsString.
   */
  private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      if (TextUtils.equals(PushConstants.ACTION_MESSAGE_CENTER_NEW, intent.getAction())) {
        wvMain.loadUrl("javascript:window.hybird.notify.showMessageUnread()");
      } else if (TextUtils.equals(PushConstants.ACTION_BIND_DEVICE, intent.getAction())) {
        wvMain.loadUrl("javascript:window.hybird.notify.bindChildSuccess(" + jsString(intent
            .getStringExtra(PushConstants.DEVICE_ID)) + ")");
      } else if (TextUtils.equals(Constants.ACTION_RELOAD_PAGE, intent.getAction())) {
        // reload page
        wvMain.clearHistory();
        // Returns to the portal root, clears the back history on both sides of the load, and then
        // shows the cache-cleaned toast.
        wvMain.loadUrl(BuildConfig.H5_ADDRESS);
        wvMain.clearHistory();
        Toast.makeText(MainActivity.this, R.string.clean_cache_success, Toast.LENGTH_SHORT).show();
      }
    }
  };

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // An intent with the selected_catact extra carries a contact pick to mContact. Any other
    // intent is treated as a push jump, which passes URL_TYPE (-1 when absent) and the device id
    // to the page.
    if (intent != null && intent.hasExtra("selected_catact")) {
      mContact.onContactSelected(intent.getStringExtra("selected_catact"));
    } else if (intent != null) {
      wvMain.loadUrl("javascript:window.hybird.notify.jumpToUrl(" + intent
          .getIntExtra(PushConstants.URL_TYPE, -1) + "," + jsString(intent
          .getStringExtra(PushConstants.DEVICE_ID)) + ")");
    }
  }
}
