/*
 * Stand-in for the uni-app runtime, which no registry serves: what the runtime tells UTS code of the
 * app. The host sets the uni activity; "_doc/" paths map onto the app's files folder "doc".
 */
package io.dcloud.uts;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public final class UTSAndroid {
  private static Activity activity;

  private UTSAndroid() {
  }

  public static void setUniActivity(Activity value) {
    activity = value;
  }

  public static Activity getUniActivity() {
    return activity;
  }

  public static Context getAppContext() {
    return activity == null ? null : activity.getApplicationContext();
  }

  public static String convert2AbsFullPath(String path) {
    return path.startsWith("_doc/")
      ? new File(new File(getAppContext().getFilesDir(), "doc"), path.substring(5)).getPath()
      : path;
  }
}
