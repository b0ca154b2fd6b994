package elnevo.interred.de.apppublishing

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.interred.de.apppublishing.utils.AppUtils
import elnevo.interred.de.apppublishing.utils.ImageLoader
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract
import elnevo.interred.de.apppublishing.utils.viewModel.ViewModelRemoteMediaJson

import pridano.interred.de.datalibrary.data.ResponseObject

import java.lang.ref.WeakReference

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

/**
 * The launcher. It stores the device's maximum texture size (read by the image URLs), binds
 * ContentService, clears old cached content and loads the config. Once the config is stored or
 * unchanged, it fetches the media icons that have no local path yet (their media JSON, then each
 * image, whose path goes into its media row). When every request has answered, or right away when
 * the device is offline, it opens the screen that AppUtils picks for "SplashActivity", passing on
 * a push's "URL" and show_review_alert, and finishes. A config error reaches BaseActivity's error
 * dialog.
 */
class SplashActivity : BaseActivity() {

    private var mBinder: ContentServiceInterface? = null
    private var serviceBound = false
    private var nextActivityStarted = false
    private var pendingMediaIcons = 0

    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.extras?.getString("CONFIG_DOWNLOAD_STATUS")) {
                "CONFIG_SUCCESS", "CONFIG_NO_UPDATE" -> loadMediaIcons()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service is ContentServiceInterface) {
                mBinder = service
                service.collectGarbage()
                service.getConfigFromRemote()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        saveMaxTextureSize()

        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(configReceiver, IntentFilter("CONFIG_DOWNLOAD_INTENT"))

        if (AppUtils.isNetworkOnline(applicationContext)) {
            serviceBound = bindService(Intent(this, ContentService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        } else {
            startNextActivity()
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(configReceiver)
        if (serviceBound) {
            serviceBound = false
            unbindService(serviceConnection)
        }
        super.onDestroy()
    }

    private fun startNextActivity() {
        if (nextActivityStarted) {
            return
        }
        nextActivityStarted = true

        val nextIntent = Intent()
        nextIntent.component = ComponentName(packageName, AppUtils.getNextActivity(SplashActivity::class.java.simpleName, this))
        nextIntent.putExtra("show_review_alert", true)
        intent?.extras?.getString("URL")?.let { url ->
            nextIntent.putExtra("URL", url)
            nextIntent.putExtra("type", intent.extras?.getString("type"))
        }
        startActivity(nextIntent)
        finish()
    }

    /**
     * Requests the media JSON (URL: the URL table's "base" + "media" values and the icon's name) of
     * every media icon without a path, as (row _id, name, URL).
     */
    private fun loadMediaIcons() {
        // the config has answered; a later config broadcast is not this start's
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(configReceiver)
        val requests = ArrayList<Triple<Int, String, String>>()
        val baseUrl = StringBuilder()
        contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, arrayOf("VALUE"), "KEY = ? OR KEY = ?", arrayOf("base", "media"), null)?.use {
            while (it.moveToNext()) {
                val url = it.getString(it.getColumnIndex("VALUE"))
                if (url.startsWith("http")) baseUrl.insert(0, url) else baseUrl.append(url)
            }
        }
        contentResolver.query(ConfigContract.MediaEntry.CONTENT_URI, arrayOf("_id", "name"), "path IS NULL", null, null)?.use {
            while (baseUrl.isNotEmpty() && it.moveToNext()) {
                val name = it.getString(it.getColumnIndex("name"))
                requests.add(Triple(it.getInt(it.getColumnIndex("_id")), name, NetworkUtils.buildNetworkUri(baseUrl.toString(), name).toString()))
            }
        }
        if (requests.isEmpty()) {
            startNextActivity()
            return
        }
        val viewModel = ViewModelProviders.of(this).get(ViewModelRemoteMediaJson::class.java)
        viewModel.data.observe(this, Observer<ResponseObject> { downloadMediaIcons(it) })
        viewModel.loadRemoteMediaJson(getString(R.string.server_preferred_request_method), requests)
    }

    /**
     * Loads each image that the media JSON names (".png" added where missing); the child's type is
     * its media row's _id.
     */
    private fun downloadMediaIcons(data: ResponseObject?) {
        val children = data?.dataObject?.children.orEmpty()
        pendingMediaIcons = children.size
        if (pendingMediaIcons == 0) {
            startNextActivity()
        }
        for (child in children) {
            val imageUrl = child.content?.url ?: ""
            ImageLoader.loadBitmapFromRemote(if (imageUrl.endsWith(".png")) imageUrl else "$imageUrl.png",
                getString(R.string.server_preferred_request_method), filesDir.absolutePath, child.type, MediaIconHandler(this))
        }
    }

    /**
     * Stores a loaded icon's local path into its media row (_id = view_id); the next screen opens
     * once every icon has answered, loaded or not.
     */
    private class MediaIconHandler(activity: SplashActivity) : Handler() {
        private val parent = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = parent.get() ?: return
            if (msg.what == 200) {
                val values = ContentValues()
                values.put("path", msg.data.getString("localpath"))
                activity.contentResolver.update(ConfigContract.MediaEntry.CONTENT_URI, values, "_id = ?", arrayOf("${msg.data.getInt("view_id")}"))
            }
            if (--activity.pendingMediaIcons == 0) {
                activity.startNextActivity()
            }
        }
    }

    /**
     * Stored once, as a string in "texture"/"texture_max_size": the largest surface width that
     * the device's EGL configs allow, or 2048 where none can be read (or there is no EGL).
     */
    private fun saveMaxTextureSize() {
        val preferences = getSharedPreferences("texture", Context.MODE_PRIVATE)
        if (preferences.getString("texture_max_size", "") != "") {
            return
        }

        var maxTextureSize = 0
        try {
            val egl = EGLContext.getEGL() as EGL10
            val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            if (display != null && egl.eglInitialize(display, IntArray(2))) {
                val count = IntArray(1)
                egl.eglGetConfigs(display, null, 0, count)
                val configs = arrayOfNulls<EGLConfig>(count[0])
                egl.eglGetConfigs(display, configs, count[0], count)
                val value = IntArray(1)
                for (config in configs) {
                    egl.eglGetConfigAttrib(display, config, EGL10.EGL_MAX_PBUFFER_WIDTH, value)
                    if (value[0] > maxTextureSize) {
                        maxTextureSize = value[0]
                    }
                }
                egl.eglTerminate(display)
            }
        } catch (e: LinkageError) {
            // no EGL library on this host
        }

        preferences.edit().putString("texture_max_size", "" + (if (maxTextureSize > 0) maxTextureSize else 2048)).apply()
    }
}
