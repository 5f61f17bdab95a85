/*
 * Exposes a uni-app module that reports photo permission status, lists the device image library in
 * pages with cached JPEG thumbnails, copies single originals into private cache folders, and
 * exports a private file to a document the user chooses. JS calls arrive on the main thread. Media
 * and file work runs on one background executor, and its results are posted back through the main
 * handler. Only one original operation can run at a time, held in pending. Every start, cancel or
 * teardown bumps generation, so late background results are dropped and their copies deleted.
 */
package com.lanvodor.album;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UFAlbumResources extends UniModule {

  /**
   * Request codes for the document picker and the export creator. onActivityResult uses them to
   * claim only its own results, and cancel uses them to close those screens.
   */
  private static final int PICK = 50421, EXPORT = 50422;

  /**
   * A single thread, so thumbnail writes, copies and folder removals run in the order they were
   * submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Maps each token given to JS to the cache folder holding that copied original. It is touched
   * only on the main thread, through posted callbacks, release and onActivityDestroy.
   */
  private final Map<String, File> resources = new HashMap<>();
  /**
   * Callback of the one in-flight original operation. While it is non-null, new operations are
   * refused, and finish invokes and clears it.
   */
  private UniJSCallback pending;
  /**
   * Request code of the screen that pending waits for, or 0 for readPhoto. finish clears it, so a
   * screen closed by cancel cannot answer a later operation.
   */
  private int awaited;
  /**
   * Per-session thumbnail folder with a random name, created lazily. Null means the next
   * listPhotos makes a fresh folder.
   */
  private File thumbnails;
  /**
   * Canonical file chosen by exportFile. onActivityResult reads it when the EXPORT result arrives,
   * and finish clears it.
   */
  private File exportSource;
  /**
   * Compared against a snapshot taken when work starts. Any mismatch at delivery means the work
   * was superseded or cancelled.
   */
  private int generation;

  @UniJSMethod(uiThread = true)
  public void libraryStatus(JSONObject ignored, UniJSCallback callback) {
    Activity activity = activity();
    if (activity == null) {
      callback.invoke(result(false, "页面已关闭"));
      return;
    }
    int sdk = Build.VERSION.SDK_INT;
    int target = activity.getApplicationInfo().targetSdkVersion;
    // READ_MEDIA_IMAGES applies only when both the device and the app's target are API 33 or
    // higher. Otherwise the legacy storage permission governs reads.
    String permission = sdk >= Build.VERSION_CODES.TIRAMISU
      && target >= Build.VERSION_CODES.TIRAMISU
      ? Manifest.permission.READ_MEDIA_IMAGES
      : Manifest.permission.READ_EXTERNAL_STORAGE;
    // Below API 23 permissions are granted at install, so no runtime check is made.
    boolean granted = sdk < Build.VERSION_CODES.M
      || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    // On API 34+ partial access can be held without full access. For example, full=false and
    // partial=true reports granted=true and limited=true, while full access always reports
    // limited=false.
    boolean limited = sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.checkSelfPermission(
      "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
    ) == PackageManager.PERMISSION_GRANTED;
    JSONObject data = result(true, null);
    data.put("granted", granted || limited);
    data.put("limited", !granted && limited);
    JSONArray permissions = new JSONArray();
    permissions.add(permission);
    if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && target >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      permissions.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
    }
    data.put("permissions", permissions);
    data.put("sdk", sdk);
    data.put("target", target);
    callback.invoke(data);
  }

  @UniJSMethod(uiThread = true)
  public void listPhotos(JSONObject options, UniJSCallback callback) {
    Activity activity = activity();
    if (activity == null) {
      callback.invoke(result(false, "页面已关闭"));
      return;
    }
    // Takes a snapshot without incrementing, so listing never cancels an original operation. A
    // later readPhoto, pick, cancel or destroy makes this page report closed.
    int request = generation;
    // Negative offsets clamp to 0. Offset 0 is also the only request that gets the album list.
    int offset = Math.max(0, options.getIntValue("offset"));
    String album = options.getString("album");
    if (thumbnails == null) {
      thumbnails = new File(activity.getCacheDir(), "lanvodor-thumbnails-" + UUID.randomUUID());
    }
    // Captured so the worker keeps using this folder even if closeLibrary nulls the field
    // meanwhile.
    File cacheDir = thumbnails;
    worker.execute(() -> {
      try {
        if (!cacheDir.isDirectory() && !cacheDir.mkdir()) throw new Exception("cache unavailable");
        JSONArray photos = new JSONArray();
        // An absent or empty album means all images. Otherwise the bucket id is bound as a query
        // parameter.
        String selection = album == null || album.isEmpty()
          ? null
          : MediaStore.Images.Media.BUCKET_ID + "=?";
        String[] arguments = selection == null ? null : new String[] { album };
        // _ID breaks ties between equal DATE_ADDED values, so offset-based pages stay stable from
        // one call to the next.
        String order = MediaStore.Images.Media.DATE_ADDED + " DESC, "
          + MediaStore.Images.Media._ID + " DESC";
        boolean more = false;
        try (Cursor cursor = activity.getContentResolver().query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
          },
          selection, arguments, order
        )) {
          if (cursor == null) throw new Exception("media unavailable");
          // Returns false when offset is past the end, which gives an empty page with more=false.
          if (cursor.moveToPosition(offset)) {
            do {
              // Pages hold 60 items, and the check runs before a row is read, so more is true only
              // when a 61st row exists. For example, offset 60 over 130 rows returns rows 60 to
              // 119 with more=true, and offset 120 returns 10 rows with more=false.
              if (photos.size() == 60) { more = true; break; }
              String id = cursor.getString(0);
              JSONObject item = new JSONObject();
              item.put("id", id);
              item.put("album", cursor.getString(1));
              item.put("albumName", cursor.getString(2));
              // Keyed by media id, so a file already in this session folder is reused instead of
              // being regenerated.
              File thumbnail = new File(cacheDir, id + ".jpg");
              try {
                if (!thumbnail.isFile()) {
                  Bitmap bitmap = null;
                  // API 29+ asks the resolver for a thumbnail of at most 240x240. Older versions
                  // use the MINI_KIND thumbnail API.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bitmap = activity.getContentResolver().loadThumbnail(
                      ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)),
                      new Size(240, 240), null
                    );
                  } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                      activity.getContentResolver(), Long.parseLong(id),
                      MediaStore.Images.Thumbnails.MINI_KIND, null
                    );
                  }
                  if (bitmap != null) try (OutputStream stream = new FileOutputStream(thumbnail)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                  } finally {
                    bitmap.recycle();
                  }
                }
                // Set only when the file exists, so an item can lack a thumbnail and still carry
                // its id and album fields.
                if (thumbnail.isFile()) item.put("thumbnail", Uri.fromFile(thumbnail).toString());
              } catch (Exception ignored) {
                // 单个缩略图失败不影响整批相册读取。
              }
              photos.add(item);
            } while (cursor.moveToNext());
          }
        }
        JSONObject data = result(true, null);
        data.put("photos", photos);
        data.put("more", more);
        // The album query is unfiltered and deduplicated by bucket id. The first name seen is
        // kept, and null ids are skipped.
        if (offset == 0) {
          JSONArray albums = new JSONArray();
          Set<String> ids = new HashSet<>();
          try (Cursor cursor = activity.getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
            null, null, null
          )) {
            while (cursor != null && cursor.moveToNext()) {
              String id = cursor.getString(0);
              if (id == null || !ids.add(id)) continue;
              JSONObject item = new JSONObject();
              item.put("id", id);
              item.put("name", cursor.getString(1));
              albums.add(item);
            }
          }
          data.put("albums", albums);
        }
        main.post(() -> {
          if (request == generation) callback.invoke(data);
          else callback.invoke(result(false, "相册已关闭"));
        });
      } catch (Exception error) {
        // Any failure, including a null cursor or a missing cache folder, gives one generic error
        // and no partial photos.
        main.post(() -> callback.invoke(result(false, "相册读取失败，请检查照片访问权限")));
      }
    });
  }

  @UniJSMethod(uiThread = true)
  public void readPhoto(JSONObject options, UniJSCallback callback) {
    Activity activity = activity();
    String id = options.getString("id");
    // The id must be 1 to 19 digits. parseLong can still overflow above Long.MAX_VALUE, which the
    // catch below handles.
    if (activity == null || id == null || !id.matches("[0-9]{1,19}")) {
      callback.invoke(result(false, "照片标识无效"));
      return;
    }
    if (pending != null) {
      callback.invoke(result(false, "已有原件操作进行中"));
      return;
    }
    Uri uri;
    try {
      uri = ContentUris.withAppendedId(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)
      );
    } catch (Exception error) {
      callback.invoke(result(false, "照片标识无效"));
      return;
    }
    // The slot is claimed and generation bumped on the main thread before the worker starts, so a
    // cancel issued afterwards invalidates this copy.
    pending = callback;
    int request = ++generation;
    worker.execute(() -> {
      File directory = null;
      try {
        String token = UUID.randomUUID().toString();
        // Each original gets its own random folder, and the same UUID becomes the token that JS
        // passes to release.
        directory = new File(activity.getCacheDir(), "lanvodor-album-" + token);
        if (!directory.mkdir()) throw new Exception("cache unavailable");
        File photo = new File(directory, "photo.original");
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(photo)) {
          copy(inputStream, outputStream);
        }
        File readyDirectory = directory;
        main.post(() -> {
          // Stale or cancelled copies are deleted rather than registered, so they never enter
          // resources.
          if (request != generation || pending == null) remove(readyDirectory);
          else {
            resources.put(token, readyDirectory);
            JSONObject data = result(true, null);
            data.put("photo", Uri.fromFile(photo).toString());
            data.put("token", token);
            finish(data);
          }
        });
        // Returns early so the failure post below runs only after an exception.
        return;
      } catch (Exception error) {
        remove(directory);
      }
      main.post(() -> {
        // Reported only if still current. A cancelled request was already answered by cancel
        // through finish.
        if (request == generation) finish(result(false, "照片原件读取失败，可能已删除或不在授权范围内"));
      });
    });
  }

  @UniJSMethod(uiThread = true)
  public void closeLibrary(JSONObject ignored, UniJSCallback callback) {
    File cache = thumbnails;
    thumbnails = null;
    // Queued on the worker so the removal follows any listing still writing into the old folder.
    worker.execute(() -> remove(cache));
    callback.invoke(result(true, null));
  }

  private JSONObject result(boolean ok, String message) {
    JSONObject data = new JSONObject();
    data.put("ok", ok);
    if (message != null) data.put("message", message);
    return data;
  }

  private Activity activity() {
    return mUniSDKInstance != null
      && mUniSDKInstance.getContext() instanceof Activity
      ? (Activity) mUniSDKInstance.getContext() : null;
  }

  private void finish(JSONObject value) {
    UniJSCallback callback = pending;
    pending = null;
    // Cleared together with pending, so a later PICK result never sees a leftover export file.
    exportSource = null;
    awaited = 0;
    if (callback != null) callback.invoke(value);
  }

  private void remove(File directory) {
    if (directory == null) return;
    File[] children = directory.listFiles();
    // Deletes one level of children, which matches the flat folders this class creates. Failed
    // deletes are ignored.
    if (children != null) for (File child : children) child.delete();
    directory.delete();
  }

  private static void copy(InputStream input, OutputStream output) throws Exception {
    // The resolver can return null streams, so they become an ordinary failure.
    if (input == null || output == null) throw new Exception("unavailable stream");
    byte[] buffer = new byte[64 * 1024];
    int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
  }

  @UniJSMethod(uiThread = true)
  public void pick(JSONObject ignored, UniJSCallback callback) {
    Activity activity = activity();
    if (pending != null) {
      callback.invoke(result(false, "已有原件操作进行中"));
      return;
    }
    if (activity == null) {
      callback.invoke(result(false, "当前环境不支持文件原件选择，请使用电脑端"));
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.setType("image/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    pending = callback;
    awaited = PICK;
    // Bumped so any result still on the worker from an earlier operation is discarded.
    generation++;
    try {
      activity.startActivityForResult(intent, PICK);
    } catch (Exception error) {
      finish(result(false, "系统文件选择器不可用，请使用电脑端"));
    }
  }

  @UniJSMethod(uiThread = true)
  public void exportFile(JSONObject options, UniJSCallback callback) {
    Activity activity = activity();
    if (pending != null) {
      callback.invoke(result(false, "已有原件操作进行中"));
      return;
    }
    if (activity == null) {
      callback.invoke(result(false, "当前环境不支持原件导出，请使用电脑端"));
      return;
    }
    try {
      // The path can be a file URI or a plain path. Canonicalising resolves .. and symlinks before
      // the prefix check, so only existing files under the app data directory or the external
      // files directory pass.
      File source = new File(Uri.parse(options.getString("path")).getPath()).getCanonicalFile();
      String dataRoot = new File(activity.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
      File external = activity.getExternalFilesDir(null);
      String privateRoot = external == null ? "" : external.getCanonicalPath() + File.separator;
      if (!source.isFile()
        || !(source.getPath().startsWith(dataRoot)
          || !privateRoot.isEmpty() && source.getPath().startsWith(privateRoot))) {
        throw new Exception("invalid file");
      }
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("application/zip");
      intent.putExtra(Intent.EXTRA_TITLE, new File(options.getString("name")).getName());
      pending = callback;
      awaited = EXPORT;
      exportSource = source;
      generation++;
      activity.startActivityForResult(intent, EXPORT);
    } catch (Exception error) {
      // pending was null on entry, so a non-null value here means startActivityForResult failed
      // after the slot was claimed, and finish frees it. Earlier failures answer directly.
      if (pending != null) finish(result(false, "原件包导出不可用"));
      else callback.invoke(result(false, "原件包路径无效"));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != PICK && requestCode != EXPORT) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // A result with no waiting caller, such as one arriving after cancel or destroy, or one for a
    // screen that the waiting operation did not open, is ignored.
    if (pending == null || requestCode != awaited) return;
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
      JSONObject cancelled = new JSONObject();
      cancelled.put("cancelled", true);
      finish(cancelled);
      return;
    }
    Activity activity = activity();
    int request = generation;
    Uri uri = data.getData();
    if (activity == null) {
      finish(result(false, "页面已关闭"));
      return;
    }
    // Read before the worker runs, because a cancel could clear the field before the copy starts.
    File selectedSource = exportSource;
    worker.execute(() -> {
      File directory = null;
      try {
        if (requestCode == EXPORT) {
          try (InputStream input = new FileInputStream(selectedSource);
               OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
            copy(input, output);
          }
          main.post(() -> {
            if (request == generation) finish(result(true, null));
          });
          return;
        }
        // The PICK branch copies the chosen document the same way readPhoto copies a media item,
        // with the same token and stale-cleanup rules.
        String token = UUID.randomUUID().toString();
        directory = new File(activity.getCacheDir(), "lanvodor-album-" + token);
        if (!directory.mkdir()) throw new Exception("cache unavailable");
        File photo = new File(directory, "photo.original");
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(photo)) {
          copy(input, output);
        }
        File readyDirectory = directory;
        main.post(() -> {
          if (request != generation || pending == null) {
            remove(readyDirectory);
          } else {
            resources.put(token, readyDirectory);
            JSONObject payload = result(true, null);
            payload.put("photo", Uri.fromFile(photo).toString());
            payload.put("token", token);
            finish(payload);
          }
        });
        return;
      } catch (Exception error) {
        remove(directory);
      }
      main.post(() -> {
        if (request == generation) finish(result(false, "原始文件读取或导出失败，请检查所选文件和存储权限"));
      });
    });
  }

  @UniJSMethod(uiThread = true)
  public void release(JSONObject options, UniJSCallback callback) {
    // An unknown or already released token yields null, which remove ignores, so release always
    // reports success.
    File directory = resources.remove(options.getString("token"));
    worker.execute(() -> remove(directory));
    callback.invoke(result(true, null));
  }

  @UniJSMethod(uiThread = true)
  public void cancel(JSONObject ignored, UniJSCallback callback) {
    // Invalidates first, so any worker result posted later is discarded.
    generation++;
    Activity activity = activity();
    if (activity != null) {
      activity.finishActivity(PICK);
      activity.finishActivity(EXPORT);
    }
    JSONObject cancelled = new JSONObject();
    cancelled.put("cancelled", true);
    // Answers the waiting operation as cancelled, or does nothing if there is none. Then the
    // caller of cancel gets success.
    finish(cancelled);
    callback.invoke(result(true, null));
  }

  @Override
  public void onActivityDestroy() {
    generation++;
    // Dropping pending without invoking it means queued posts can neither register resources nor
    // call back.
    pending = null;
    for (File directory : resources.values()) {
      worker.execute(() -> remove(directory));
    }
    File cache = thumbnails;
    thumbnails = null;
    worker.execute(() -> remove(cache));
    resources.clear();
    // Removals already queued still run, because shutdown only stops new tasks from being
    // accepted.
    worker.shutdown();
    super.onActivityDestroy();
  }

}
