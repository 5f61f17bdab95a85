/*
 * Stand-in for the uni-app runtime, which no registry serves: the page that a module belongs to.
 * The runtime creates it with the page's activity.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
