package elnevo.interred.de.apppublishing

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import elnevo.interred.de.apppublishing.utils.AppUtils

import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

/**
 * The launcher. It stores the device's maximum texture size (read by the image URLs), binds
 * ContentService, clears old cached content and loads the config. Once the config is stored or
 * unchanged, or right away when the device is offline, it opens the screen that AppUtils picks for
 * "SplashActivity", passing on a push's "URL", and finishes. A config error reaches BaseActivity's
 * error dialog.
 */
class SplashActivity : BaseActivity() {

    private var mBinder: ContentServiceInterface? = null
    private var nextActivityStarted = false

    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.extras?.getString("CONFIG_DOWNLOAD_STATUS")) {
                "CONFIG_SUCCESS", "CONFIG_NO_UPDATE" -> startNextActivity()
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
            bindService(Intent(this, ContentService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        } else {
            startNextActivity()
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(configReceiver)
        if (mBinder != null) {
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
        intent?.extras?.getString("URL")?.let { url ->
            nextIntent.putExtra("URL", url)
            nextIntent.putExtra("type", intent.extras?.getString("type"))
        }
        startActivity(nextIntent)
        finish()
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
