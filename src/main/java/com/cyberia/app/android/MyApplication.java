/*
 * Runs SdkInitializer in attachBaseContext, before onCreate, and in onCreate turns off the push
 * SDK's pulling up of other apps. It also holds a token string that starts empty, with a getter
 * and setter.
 */
package com.cyberia.app.android;

import android.app.Application;
import android.content.Context;

import com.tencent.android.tpush.XGPushConfig;

import startup.SdkInitializer;

public class MyApplication extends Application {

  public String token = "";

  public String getToken() {
    return token;
  }

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    SdkInitializer.init(this);
  }

  public void setToken(String token) {
    this.token = token;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    XGPushConfig.enablePullUpOtherApp(this, false);
  }
}
