package elnevo.interred.de.apppublishing.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import elnevo.interred.de.apppublishing.tasks.AsyncRemoteBitmapToFileTask;
import elnevo.interred.de.apppublishing.tasks.AsyncSinglePdfLoader;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.contracts.ImageContract;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class ImageLoader {


  /**
   * {@linkplain AsyncTask}s that download remote resources are started with
   * {@code mImageDownloadExecutor}. Its pool size is derived from the number of CPU cores.
   */
  private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
  private static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
  private static int KEEP_ALIVE_TIME = 30;
  private static LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
  /**
   * With an unbounded queue, extra tasks wait in the queue instead of adding threads beyond the
   * core size. For example, 8 cores gives 4 core threads. A core size of 0, as on a single-core
   * device, still runs one worker at a time.
   */
  private static ThreadPoolExecutor mImageDownloadExecutor = new ThreadPoolExecutor(
      NUMBER_OF_CORES >> 1, // core pool: half of the available cores
      NUMBER_OF_CORES,
      KEEP_ALIVE_TIME,
      KEEP_ALIVE_TIME_UNIT,
      mTaskQueue);

  private static LinkedBlockingQueue<Runnable> mLocalTaskQueue = new LinkedBlockingQueue<>();

  /**
   * {@linkplain AsyncTask}s that load bitmaps from local storage are started with
   * {@code mImageLocalLoadExecutor}. Pending tasks are kept in {@code mLocalTaskQueue}.
   */
  private static ThreadPoolExecutor mImageLocalLoadExecutor = new ThreadPoolExecutor(
      NUMBER_OF_CORES >> 1, // core pool: half of the available cores
      NUMBER_OF_CORES,
      KEEP_ALIVE_TIME,
      KEEP_ALIVE_TIME_UNIT,
      mLocalTaskQueue);

  private static LinkedBlockingQueue<Runnable> mSerialTaskQueue = new LinkedBlockingQueue<>();

  /**
   * Every remote, serial and local task is recorded here. In this class entries are removed only
   * by cancelTaskByUrl.
   */
  private static ArrayList<AsyncTask> spawnedTasks = new ArrayList<>();
  /**
   * Single-threaded executor for downloads (images, PDFs) that run one after another.
   */
  private static ThreadPoolExecutor mSerialImageDownloadExecutor = new ThreadPoolExecutor(
      1,
      1,
      KEEP_ALIVE_TIME,
      KEEP_ALIVE_TIME_UNIT,
      mSerialTaskQueue);



  /**
   * Shared cache for decoded bitmaps.
   */
  private static BitmapLruCache bitmapLruCache;

  /**
   * Downloads a remote bitmap on the download pool. The local target file name is derived
   * from the URL and {@code fileNamePrefix}.
   *
   * @param remoteUrl remote resource URL
   * @param viewId id of the view the task belongs to
   * @param handler {@linkplain Handler} passed on to the task
   */
  public static void loadBitmapFromRemote(String remoteUrl, String localUri, String fileNamePrefix, int viewId, Handler handler) {
    AsyncRemoteBitmapTask task = new AsyncRemoteBitmapTask(viewId, remoteUrl);

    String localFile = Uri.parse(getRandomFileName(fileNamePrefix, remoteUrl)).toString();

    task.setHandler(handler);
    spawnedTasks.add(task);


    // The task receives the URL, the local uri and the generated file name, in this order.
    task.executeOnExecutor(
        mImageDownloadExecutor,
        new String[]{remoteUrl, localUri, localFile});
  }

  public static void loadBitmapFromRemote(String remoteUrl, String localUri, String fileNamePrefix, int viewId, Handler handler, HashMap<String,String> headers) {
    AsyncRemoteBitmapTask task = new AsyncRemoteBitmapTask(viewId, remoteUrl, headers);

    String localFile = Uri.parse(getRandomFileName(fileNamePrefix, remoteUrl)).toString();

    task.setHandler(handler);
    spawnedTasks.add(task);


    task.executeOnExecutor(
            mImageDownloadExecutor,
            new String[]{remoteUrl, localUri, localFile});
  }


  /**
   * Downloads a remote resource to a local file on the serial executor.
   *
   * @param remoteUrl remote resource URL
   * @param handler {@linkplain Handler} passed on to the task
   */
  public static void loadBitmapFromRemoteSerially(String remoteUrl, String localUri, String fileNamePrefix, int viewId, Handler handler) {

    String localFile = Uri.parse(getRandomFileName(fileNamePrefix, remoteUrl)).toString();

    AsyncRemoteBitmapToFileTask asyncTask = new AsyncRemoteBitmapToFileTask(remoteUrl,new File(localFile),handler);
    spawnedTasks.add(asyncTask);
    // The single-threaded executor runs serial downloads one at a time in submission order, so a
    // long download delays every later one.
    asyncTask.executeOnExecutor(
      mSerialImageDownloadExecutor,
      new Unit[]{});
  }

  /**
   * Downloads a remote resource to a local file on the serial executor without a
   * {@linkplain Handler}; the given handler is ignored.
   *
   * @param remoteUrl remote resource URL
   */
  public static void loadBitmapFromRemoteSerially(String remoteUrl, String localUri, String fileNamePrefix, int viewId, Handler handler  ,boolean test) {

    String localFile = Uri.parse(getRandomFileName(fileNamePrefix, remoteUrl)).toString();

    AsyncRemoteBitmapToFileTask asyncTask = new AsyncRemoteBitmapToFileTask(remoteUrl,new File(localFile),null);
    spawnedTasks.add(asyncTask);
    asyncTask.executeOnExecutor(
            mSerialImageDownloadExecutor,
            new Unit[]{});
  }

  public static void loadPdfFromRemoteSerially(String remoteUrl, String localUri, Handler handler){

    AsyncSinglePdfLoader asyncTask = new AsyncSinglePdfLoader(handler);


    // These bundle keys are the only input the PDF loader receives besides the handler.
    Bundle bundle = new Bundle();
    bundle.putString("URL",remoteUrl);
    bundle.putString("localpath",localUri);

    spawnedTasks.add(asyncTask);
    asyncTask.executeOnExecutor(
            mSerialImageDownloadExecutor,
            new Bundle[]{bundle});
  }
  /**
   * Creates a random filename used for temporary downloading of a remote resource.
   * Returns an empty string if the name cannot be created.
   */
  private static String getRandomFileName(String directory,String fileName) {

    String localFile  = "";
    try {

      // Callers pass the prefix as directory and the URL as fileName. On NoSuchAlgorithmException
      // the name stays "".
      localFile = AppUtils.INSTANCE.getRandomTempFile(fileName, directory);
    } catch (NoSuchAlgorithmException nsae) {
    }
    return localFile;
  }

  /**
   * Looks up the pending local loader for the {@code View}; the lookup stops at the first
   * match without cancelling it.
   *
   * @param viewId
   */
  public static void cancelTaskByViewId(int viewId) {
    for (AsyncTask task : spawnedTasks) {
      if (task instanceof AsyncLocalBitmapLoader && ((AsyncLocalBitmapLoader) task).getViewId() == viewId) {
        break;
      }

    }
  }

  /**
   * Counts cancelled remote bitmap tasks over the life of the process and is never reset.
   */
  static int counter = 0;
  /**
   * Cancels tasks whose URL matches identifier and prunes finished tasks. Remote and local loaders
   * compare both sides trimmed, while file and PDF tasks trim only identifier. A null identifier
   * cancels nothing but still prunes.
   */
  public static void cancelTaskByUrl(String identifier) {
    ArrayList<AsyncTask> tasksToRemoveList = new ArrayList<>();
    for (AsyncTask task : spawnedTasks) {
      if (task instanceof AsyncRemoteBitmapTask) {
        AsyncRemoteBitmapTask task1 = ((AsyncRemoteBitmapTask) task);
        if(identifier != null && task1.getRemoteUrl() != null && identifier.trim().equals(task1.getRemoteUrl().trim())){
          // Remote bitmap tasks are cancelled whatever their status. The other task types are
          // cancelled only while not FINISHED.
          task1.cancel(true);

          counter++;
          tasksToRemoveList.add(task1);
        }
      } else if (task instanceof AsyncLocalBitmapLoader) {

        AsyncLocalBitmapLoader task1 = ((AsyncLocalBitmapLoader) task);
        if(                              identifier != null
            && task1.getRemoteUrl() != null
            && identifier.trim().equals(task1.getRemoteUrl().trim())) {
          if (task1.getStatus() != AsyncTask.Status.FINISHED) {
            task1.cancel(true);
            tasksToRemoveList.add(task1);
          }
        }

      } else if(task instanceof AsyncRemoteBitmapToFileTask){
          AsyncRemoteBitmapToFileTask task1 = ((AsyncRemoteBitmapToFileTask) task);
          if(  identifier != null
            && identifier.trim().equals(task1.getRemoteUrl())) {

             if (task1.getStatus() != AsyncTask.Status.FINISHED) {
                 task1.cancel(true);
                 tasksToRemoveList.add(task1);
            }
        }
      } else if(task instanceof AsyncSinglePdfLoader){
          AsyncSinglePdfLoader task1 = ((AsyncSinglePdfLoader) task);
          if(  identifier != null
          && identifier.trim().equals(task1.getRemoteUrl())) {

            if (task1.getStatus() != AsyncTask.Status.FINISHED) {
                task1.cancel(true);
                tasksToRemoveList.add(task1);
            }
          }
      }

      // Any finished task is dropped, matched or not, so each call also cleans the list. A task
      // may be listed twice here, which removeAll tolerates.
      if(task.getStatus()== AsyncTask.Status.FINISHED){
        tasksToRemoveList.add(task);
      }

    }
    // Removal happens after the loop because removing inside the for-each would throw
    // ConcurrentModificationException.
    spawnedTasks.removeAll(tasksToRemoveList);
  }



  /**
   *
   * @param remoteUrl used as key for the cached {@linkplain Bitmap}.
   */
  public static void putBitmapToLruCache(String remoteUrl, Bitmap bitmap) {
    // initLruCache must have run first, otherwise this and every other cache access throws
    // NullPointerException.
    bitmapLruCache.put(remoteUrl, bitmap);
  }

  /**
   * Creates the shared bitmap cache with the given maximum size.
   */
  public static void initLruCache(int maxHeapSize){
    bitmapLruCache = new BitmapLruCache(maxHeapSize);
  }

  public static void trimLruCache() {
    // Halves the allowed size and evicts entries until it fits, for example a max size of 1000
    // trims to 500.
    bitmapLruCache.trimToSize(Math.round(bitmapLruCache.maxSize()*0.5f));
  }

  public static void terminate(){
    // Evicts every entry but keeps the cache usable at its old max size.
    bitmapLruCache.trimToSize(0);
  }

  public static Bitmap getCachedBitmap(String key){
    if(key == null){
      return null;
    }
    return bitmapLruCache.get(key);
  }

  /**
   * Loads a bitmap from local storage on the local load pool.
   *
   * @param localUri local file uri of the resource
   * @param remoteUrl resource URL, the key of the bitmap in the cache
   * @param viewId id of the view the loader belongs to
   * @param handler {@linkplain Handler} passed on to the loader
   */
  public static void loadBitmapFromLocalPath(String localUri,
      String remoteUrl, int viewId, Handler handler) {
    final AsyncLocalBitmapLoader task = new AsyncLocalBitmapLoader(viewId);

    task.setHandler(handler);
    spawnedTasks.add(task);

    // The local uri comes first here, the reverse of the remote tasks.
    task.executeOnExecutor(mImageLocalLoadExecutor,
        new String[]{localUri,remoteUrl});

  }

  /**
   * Loads the image with Glide at the requested size, shows it in the {@code ImageView}
   * and puts it into the LRU cache.
   * @param imageView not null
   * @param localUri image location, also part of the cache key
   * @param reqWidth
   * @param reqHeight
     * @param squared crop the image to a square from its top left corner
     *
     */
  public static void loadScaledDownVersionOfLocalImage(final ImageView imageView, String localUri, final int reqWidth, final int reqHeight, final boolean squared) {

    // With a null view or uri nothing is loaded and the view is left unchanged.
    if(imageView != null && localUri != null) {

        // use glide to load local resource and set drawable
        Glide.with(imageView)
                .load(localUri)
                .override(reqWidth, reqHeight)
                .into(new Target<Drawable>() {
                    Bitmap bitmap;
                    Bitmap squaredBitmap;

                    @Override
                    public void onStart() {
                      // do nothing
                    }

                    @Override
                    public void onStop() {
                      // do nothing
                    }

                    @Override
                    public void onDestroy() {
                      // do nothing
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                      // do nothing
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                      // do nothing
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {



                        // Assumes Glide delivers a BitmapDrawable; any other drawable type throws
                        // ClassCastException here.
                        bitmap = ((BitmapDrawable) resource).getBitmap();

                        if (!squared || bitmap == null) {
                          imageView.setImageBitmap(bitmap);
                          if (bitmap != null) {
                            // For example, 200, 100 and "a.jpg" give the key
                            // "scaledTo200x100_a.jpg", and squared images use
                            // "scaledTo200x100_squared_a.jpg".
                            ImageLoader.putBitmapToLruCache("scaledTo" + reqWidth + "x" + reqHeight + "_" + localUri, bitmap);
                            imageView.setVisibility(View.VISIBLE);
                          }
                        } else {
                          // The side is the shorter edge, cropped from the top left, so 300x200
                          // becomes 200x200 starting at (0,0).
                          int square = bitmap.getHeight() < bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
                          squaredBitmap = Bitmap.createBitmap(bitmap, 0, 0, square, square);
                          imageView.setImageBitmap(squaredBitmap);
                          if (squaredBitmap != null) {
                            imageView.setVisibility(View.VISIBLE);
                          }
                          ImageLoader.putBitmapToLruCache("scaledTo" + reqWidth + "x" + reqHeight + "_squared_" + localUri, squaredBitmap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                      // do nothing
                    }

                    // Glide skips getSize only when override has valid dimensions. reqWidth and
                    // reqHeight must be positive or Target.SIZE_ORIGINAL, otherwise the load never
                    // starts.
                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {
                      // do nothing
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {
                      // do nothing
                    }

                    @Override
                    public void setRequest(@Nullable Request request) {
                      // do nothing
                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                      // do nothing
                      return null;
                    }
                });

      }
  }

  public static void loadScaledDownVersionOfLocalImage(final ImageView imageView, String localUri, final int reqWidth, final int reqHeight, final boolean squared, String user, String password) {

    if(imageView != null && localUri != null) {
      LazyHeaders.Builder builder = new LazyHeaders.Builder();

      // NO_WRAP keeps the Base64 value on a single header line. A null user or password is encoded
      // as the text "null".
      builder.addHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
      LazyHeaders headers = builder.build();

      // Credentials affect only the request. The cache keys below use localUri alone, so different
      // users share entries.
      GlideUrl url = new GlideUrl(localUri, headers);

      // use glide to load the resource with basic authentication and set drawable
      Glide.with(imageView)
              .load(url)
              .override(reqWidth, reqHeight)
              .into(new Target<Drawable>() {
                Bitmap bitmap;
                Bitmap squaredBitmap;

                @Override
                public void onStart() {
                  // do nothing
                }

                @Override
                public void onStop() {
                  // do nothing
                }

                @Override
                public void onDestroy() {
                  // do nothing
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                  // do nothing
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                  Log.d("JOJO","LOAD FAILED!");
                }

                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {



                  bitmap = ((BitmapDrawable) resource).getBitmap();

                  if (!squared || bitmap == null) {
                    imageView.setImageBitmap(bitmap);
                    if (bitmap != null) {
                      ImageLoader.putBitmapToLruCache("scaledTo" + reqWidth + "x" + reqHeight + "_" + localUri, bitmap);
                      imageView.setVisibility(View.VISIBLE);
                    }
                  } else {
                    int square = bitmap.getHeight() < bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
                    squaredBitmap = Bitmap.createBitmap(bitmap, 0, 0, square, square);
                    imageView.setImageBitmap(squaredBitmap);
                    if (squaredBitmap != null) {
                      imageView.setVisibility(View.VISIBLE);
                    }
                    ImageLoader.putBitmapToLruCache("scaledTo" + reqWidth + "x" + reqHeight + "_squared_" + localUri, squaredBitmap);
                  }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                  // do nothing
                }

                @Override
                public void getSize(@NonNull SizeReadyCallback cb) {
                  // do nothing
                }

                @Override
                public void removeCallback(@NonNull SizeReadyCallback cb) {
                  // do nothing
                }

                @Override
                public void setRequest(@Nullable Request request) {
                  // do nothing
                }

                @Nullable
                @Override
                public Request getRequest() {
                  // do nothing
                  return null;
                }
              });

    }
  }
  public static String getLocalPathOfBitmap(String remoteUrl, ContentResolver cr){
    if(remoteUrl == null || cr == null){
      return null;
    }

    String localPath = null;
    String projection[] = { ImageContract.ImageEntry.IMAGE_LOCAL_PATH };
    String selection = ImageContract.ImageEntry.IMAGE_URL + " = ?";
    String[] selectionArgs = { remoteUrl };
    Cursor cursor = cr.query(ImageContract.ImageEntry.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        localPath = cursor.getString(cursor
            .getColumnIndex(ImageContract.ImageEntry.IMAGE_LOCAL_PATH));
      }
      cursor.close();
    }
    // Only the first matching row is read, and an empty stored path is reported as null, the same
    // as no row.
    if("".equals(localPath)){
      localPath = null;
    }
    return localPath;
  }
  /**
   * Draws a drawable resource into a bitmap and caches it under the resource id.
   *
   * @return the cached or newly drawn bitmap
   */

  public static Bitmap loadImageResource(Resources res, int resId){
    // The decimal resource id shares the cache with URL-based keys.
    String key = String.valueOf(resId);
    Bitmap bmp = bitmapLruCache.get(key);
    if(bmp != null){
      return bmp;
    } else{

      Drawable rawIcon = res.getDrawable(resId);

      Canvas canvas = new Canvas();
      // densityDpi / 160 is the dp scale, for example 480 dpi gives 3.0, so a 144 px intrinsic
      // width becomes 48 before px2dp.
      float density = res.getDisplayMetrics().densityDpi / 160f;

      int width = Math.round(AppUtils.INSTANCE.px2dp(res, Math.round(rawIcon.getIntrinsicWidth() / density)));
      int height = Math.round(AppUtils.INSTANCE.px2dp(res, Math.round(rawIcon.getIntrinsicHeight() / density)));


      // Throws IllegalArgumentException if width or height rounds to 0 or below, as with drawables
      // whose intrinsic size is -1.
      bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      canvas.setBitmap(bmp);
      rawIcon.setBounds(0, 0, width, height);
      rawIcon.draw(canvas);

      if(bmp != null){
        bitmapLruCache.put(key, bmp);
      }
    }
    return bmp;
  }



  /**
   * Returns the cached bitmap for the key, or {@code null} if none is cached.
   * @param res calling {@linkplain Resources}
   * @param key cache key of the resource
   */
  public static Bitmap loadImageResource(Resources res, String key){
    // Only reads the cache; nothing is loaded or drawn when the key is missing.
    Bitmap bmp = bitmapLruCache.get(key);
    if(bmp == null){
      if(!key.equals("")) {
      }
    }
    return bmp;
  }

  /**
   * Used to a get local path to icon out of the database.
   * @param iconName {@linkplain String} name of the icon
   */
  public static String getLocalPathForIconFromDatabase(String iconName, ContentResolver cr){
    if(cr == null){
      return null;
    }


    String localPath = null;
    String projection[] = { "path" };
    String selection = "name = ?";
    String[] selectionArgs = { iconName };
    Cursor cursor = cr.query(ConfigContract.MediaEntry.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null);
    if (cursor != null) {
      // Only the first matching row is used.
      if(cursor.getCount() > 0){
        cursor.moveToFirst();
        localPath = cursor.getString(cursor.getColumnIndex("path"));
      }
      cursor.close();
    }
    return localPath;
  }

  public static ArrayList<AsyncTask> getSpawnedTasks(){
    // Returns the live list itself, so changes by callers affect which tasks cancelTaskByUrl can
    // find.
    return ImageLoader.spawnedTasks;
  }
}
