/*
 * Stand-in for the uni-app runtime, which no registry serves: the base of a JS module. The runtime
 * sets mUniSDKInstance to the module's page and forwards the page activity's results and destroy.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
  public UniSDKInstance mUniSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onActivityDestroy() {
  }
}
