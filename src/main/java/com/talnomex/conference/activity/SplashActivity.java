/*
 * Restores customization from preferences and then decides where the app starts. A user with
 * USER_ID of zero or more goes to MainActivity. Otherwise the pin decision comes from the "usepin"
 * extra or from a request to the pin service, and leads to PinActivity or WelcomeActivity. Two
 * flags let either event finish second: time is set when the 2 s handler message arrives, and
 * service is set when the pin answer is known. Whichever happens last starts the next screen.
 * Pending handler messages are removed in onDestroy.
 */
package com.talnomex.conference.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.Customization;
import com.jalvito.util.LogUtil;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.jalvito.view.AutoResizeTextView;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.vr.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SplashActivity extends Activity {

  private Context context;
  boolean usePin;
  /**
   * Set by SplashHandler once the delay has passed; the web callback navigates straight away only
   * if this is already true.
   */
  boolean time = false;
  /**
   * True once usePin holds a real answer, whether from the intent extra or from the service reply.
   */
  boolean service = false;

  boolean logged = false;

  SplashHandler splashHandler;

  View background;

  AutoResizeTextView autoResizeText;

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    ActionBarUtil.setTheme();
    setTheme(ActionBarUtil.THEME);

    super.onCreate(savedInstanceState);

    // Event id, API version and colour are restored before any view is built, so the theme and
    // requests use the saved values.
    Customization.EVENT_ID = PreferencesUtil.getInt("EVENT_ID");
    Customization.setAPI_VERSION(PreferencesUtil.getString("API_VERSION"));
    int color = PreferencesUtil.getInt("COLOR");
    ActionBarUtil.analyzeColor(color);
    // Integer.toHexString gives unpadded hex of the whole int. For example, 0xFF3366CC becomes
    // "#ff3366cc", with alpha first, and 0 becomes "#0".
    Customization.setActionbarBackground("#" + Integer.toHexString(color));
    // The static image base paths are rebuilt on every launch with CLIENT_ID appended as a path
    // segment.
    Customization.STATIC_USER = "http://i.eventapp.example/people/" + Customization.CLIENT_ID + "/";
    Customization.STATIC_SPONSOR = "http://i.eventapp.example/sponsor/" + Customization.CLIENT_ID + "/";
    Customization.STATIC_ICON = "http://i.eventapp.example/menuicon/" + Customization.CLIENT_ID + "/";

    context = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.provider_options);
    background = findViewById(R.id.menu_bg_alpha_color_layout);

    SDCardManager.getInstance().removeAllOldFiles();

    String url = NetworkUtils.USE_PIN_SERVICE;
    int userid = PreferencesUtil.getInt("USER_ID");

    // A negative stored id means no one is signed in; zero or more skips the pin check entirely.
    if (userid < 0) {

      if (getIntent().hasExtra("usepin")) {

        service = true;
        usePin = getIntent().getBooleanExtra("usepin", false);

      } else {
        // The pin check is requested with no parameters, and its answer arrives in
        // WebServiceCallback.
        WebServiceClient.doPost(url, new HashMap<String, String>(), new WebServiceCallback(url));
      }

    } else {
      logged = true;
    }
    splashHandler = new SplashHandler();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Every resume queues a new 2000 ms message, so resuming again before navigation queues
    // another.
    splashHandler.sendMessageDelayed(new Message(), 2000);
    LogUtil.logD("onResume splashActivity");
  }

  @Override
  protected void onDestroy() {

    if (splashHandler != null) {
      splashHandler.removeCallbacksAndMessages(null);
    }

    super.onDestroy();
  }

  // Leaves the splash screen once the delay has passed and the pin check is known
  public class SplashHandler extends Handler {
    @Override
    public void handleMessage(final Message msg) {

      // If neither flag is set yet, the handler only records that the delay passed and leaves
      // navigation to the web callback.
      if (logged) {
        startActivity(new Intent(context, MainActivity.class));
        finish();
      } else if (service) {

        if (usePin) {
          startActivity(new Intent(context, PinActivity.class));
        } else {
          startActivity(new Intent(context, WelcomeActivity.class));
        }

        finish();

      }
      time = true;
    }
  }

  private class WebServiceCallback implements IWebserviceCallback {

    ByteArrayInputStream stream = null;

    String url;

    public WebServiceCallback(String url) {
      this.url = url;
    }

    @Override
    public void onResponseReceived(byte[] response) {

      JSonParser parser = new JSonParser();
      boolean isOk = parser.isValid(response);

      try {
        if (isOk) {

          String result = WebServiceClient.convertResponseToString(response);
          usePin = parser.usePin(result);
          // The delay has already passed, so the callback navigates itself; otherwise setting
          // service lets the handler navigate later.
          if (time) {
            if (usePin) {
              startActivity(new Intent(context, PinActivity.class));
            } else {
              startActivity(new Intent(context, WelcomeActivity.class));
            }
            finish();
          }
          service = true;
        } else {
          // A response that fails isValid is treated like a network failure and shows the retry
          // dialog.
          onError(new Exception("Invalid response"));
        }

      } catch (UnsupportedEncodingException e) {
        // An encoding failure is only printed, and neither flag changes.
        e.printStackTrace();
      }
    }

    @Override
    public void onError(Exception exception) {

      if (exception instanceof Exception) {
        final WarningDialog dialog = new WarningDialog(SplashActivity.this, "Error", true, true);
        dialog.show();
        dialog.setTitle(getString(R.string.done));
        dialog.setInfoText(getString(R.string.good));
        dialog.setOkButtonText(getString(R.string.question_count_one));
        dialog.setCancelButtonText(getString(R.string.attendee));

        dialog.setOkButtonOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {

            // Retry sends a GET to the same url and handles the reply with a new callback of this
            // class.
            WebServiceClient.doGet(url, new WebServiceCallback(url));
            dialog.dismiss();
          }
        });
      }
    }
  }
}
