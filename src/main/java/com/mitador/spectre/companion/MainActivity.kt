/*
 * Hosts the React Native screen and feeds Android-side input into it. Each onResume registers for
 * EventBus events and Settings changes, refreshes widgets, and handles any deep-link data on the
 * current intent. onPause undoes those registrations and cancels pending call work. Data whose
 * host is "widget" goes to JS as a widget-clicked event, while paths starting with /call look up a
 * device and post a StartCallEvent. A nested ContentObserver sends the music volume to JS as a
 * fraction from 0 to 1.
 */
package com.mitador.spectre.companion

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils

import androidx.lifecycle.lifecycleScope

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.WritableNativeMap
import com.mitador.spectre.auth.TokenVendingMachine
import com.mitador.spectre.bridge.events.JSEventManager
import com.mitador.spectre.events.StartCallEvent
import com.mitador.spectre.events.UserLoginComplete
import com.mitador.spectre.services.CriticalNotificationService
import com.mitador.spectre.util.DeviceUtils
import com.mitador.spectre.util.RelayConfig
import com.mitador.spectre.widgets.DeviceAppWidgetProvider
import com.mitador.spectre.widgets.MapLocationWidgetProvider
import com.mitador.spectre.widgets.TextLocationWidgetProvider

import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import com.zoontek.rnbootsplash.RNBootSplash

import io.invertase.notifee.NotifeeApiModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class MainActivity : ReactActivity() {
    /**
     * Created in onCreate, but it only receives changes between onResume and onPause, where it is
     * registered and unregistered.
     */
    private var mContentObserver: SettingsContentObserver? = null
    /**
     * Holds the coroutine from the most recent processCallIntent so that onPause can cancel it;
     * each new launch replaces the reference.
     */
    private var processCallIntentJob: Job? = null

    override fun getMainComponentName(): String = NotifeeApiModule.getMainComponent("relay")

    override fun createReactActivityDelegate() =
            object : ReactActivityDelegate(this, getMainComponentName()) {
                override fun loadApp(appKey: String) {
                    // The splash is set up before super.loadApp so that it covers the screen while
                    // the JS bundle loads.
                    RNBootSplash.init(this@MainActivity)
                    super.loadApp(appKey)
                }

                override fun createRootView(): ReactRootView {
                    // The gesture-handler root view is needed for that library's gestures to reach
                    // the React tree.
                    return RNGestureHandlerEnabledRootView(this@MainActivity)
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super receives null rather than the saved bundle, so no saved instance state is restored
        // when the activity is recreated.
        super.onCreate(null)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Hardware volume keys change the music stream, which is the same stream the observer
        // reports.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // The thread must be started before its looper is read. The observer's onChange callbacks
        // then run on this thread rather than the main thread.
        val handlerThread = HandlerThread("VolumeHandlerThread").also { it.start() }
        val handler = Handler(handlerThread.looper)
        // Constructing the observer immediately sends the current volume once.
        mContentObserver = SettingsContentObserver(this, handler)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Broadcast the new configuration.
        Intent("onConfigurationChanged").let {
            // Configuration is Parcelable, so receivers of this action get the whole object as an
            // extra.
            it.putExtra("newConfig", newConfig)
            sendBroadcast(it)
        }
    }

    override fun onResume() {
        super.onResume()

        // This pairs with the unregister in onPause, so events arrive only while the activity is
        // resumed and the activity is never registered twice, which EventBus rejects.
        EventBus.getDefault().register(this)

        mContentObserver?.let { observer ->
            val cr = applicationContext.contentResolver
            // notifyForDescendants is true, so a change to any Settings.System entry, including
            // volume settings, triggers onChange.
            cr.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        }

        maybeRefreshWidgets()

        // This runs on every resume. processIntent clears data it has handled, so returning to the
        // activity does not repeat the action.
        intent?.let {
            processIntent(it)
        }

        // Clear all "critical" notification -issued by this app- from the statusbar.
        CriticalNotificationService.cancelAllNotifications(applicationContext)
        CriticalNotificationService.restoreState(applicationContext)
        DeviceAppWidgetProvider.countWidgets(applicationContext)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)

        mContentObserver?.let { observer ->
            val cr = applicationContext.contentResolver
            cr.unregisterContentObserver(observer)
        }

        // Any "job" we might have launched that's processing intent data; cancel it.
        processCallIntentJob?.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        Timber.tag(TAG).i("onNewIntent")
        super.onNewIntent(intent)
        // The next onResume reads intent, so storing the new one here is what makes it get
        // processed.
        setIntent(intent)
    }

    /** Processes the intent that was used to start this activity. */
    private fun processIntent(intent: Intent?) {
        // A null intent is only logged; the activity is not finished.
        when (intent == null) {
            true -> Timber.tag(TAG).e("Unable to retrieve phone number.")
            else -> {
                Timber.tag(TAG).i("Processing intent")
                if (intent.data != null) {
                    val dataUri = intent.data
                    val path = dataUri?.path

                    // The host is checked before the path. A widget URI whose path starts with
                    // /call is therefore treated as a widget click, and data matching neither
                    // branch stays on the intent.
                    if ("widget".equals(dataUri?.host, ignoreCase = true)) {
                        processWidgetIntent(dataUri!!)
                        Timber.tag(TAG).i("Updated map intent data, processing complete.")
                        // The data is cleared even when processWidgetIntent returned early for a
                        // logged-out user, so that click is dropped rather than kept for later.
                        intent.data = null
                        setIntent(intent)
                    } else if (path != null && path.startsWith("/call")) {
                        processCallIntent(dataUri)
                        Timber.tag(TAG).i("Updated intent data, processing complete.")
                        intent.data = null
                        setIntent(intent)
                    }
                } else {
                    Timber.tag(TAG).w("Ignoring Intent. Intent did not contain data.")
                }
            }
        }
    }

    private fun processWidgetIntent(dataUri: Uri) {
        if (!TokenVendingMachine.isLoggedIn()) {
            Timber.tag(TAG).w("Ignoring map intent. User is not logged in.")
            return
        }

        val url = dataUri.toString()
        if (!TextUtils.isEmpty(url)) {
            // Persist the widget URL.
            RelayConfig.setWidgetUrl(dataUri)

            WritableNativeMap().let { params ->
                params.putString("url", url)

                Timber.tag(TAG).v("Sending WIDGET_CLICKED event; url: %s", url)
                JSEventManager.sendEvent("widget-clicked", params)
            }
        } else {
            Timber.tag(TAG).w("Unable to process widget intent.")
        }
    }

    private fun processCallIntent(dataUri: Uri?) {
        if (!TokenVendingMachine.isLoggedIn()) {
            Timber.tag(TAG).w("Ignoring call intent. User is not logged in.")
            return
        }

        // The caller only passes a URI whose path starts with "/call", so the path is non-null
        // here.
        val path = dataUri!!.path
        Timber.tag(TAG).v("path: '%s'", path)
        // This is an exact, case-insensitive match, so "/call/user/" with a trailing slash falls
        // through to the unknown-type branch and finishes the activity.
        if ("/call/user".equals(path, ignoreCase = true)) {
            // The example URI is: /call/user?id=1234
            Timber.tag(TAG).v("Query parameters: '%s'", dataUri.query)
            // For "/call/user?id=1234&id=5678" this gives ["1234", "5678"], and only "1234" is
            // used.
            val ids = dataUri.getQueryParameters("id")
            if (ids.size >= 1) {
                val phoneNumber = ids[0]

                phoneNumber?.let { _ ->
                    processCallIntentJob =
                            lifecycleScope.launch {
                                val device = DeviceUtils.getDevice(applicationContext, phoneNumber)

                                // If no device matches the number, nothing is posted and the
                                // activity stays open.
                                device?.let { _ ->
                                    val deviceName =
                                            DeviceUtils.getDeviceName(device).let {
                                                // A null or empty name becomes "Unknown".
                                                when (TextUtils.isEmpty(it)) {
                                                    true -> "Unknown"
                                                    else -> it
                                                }
                                            }

                                    // The `return` parameter is OPTIONAL.
                                    val returnAction = dataUri.getQueryParameters("return")
                                    if (returnAction.size >= 1) {
                                        // Only the first "return" value is stored; for example,
                                        // "return=home&return=map" persists "home".
                                        persistReturnCallAction(returnAction[0]!!)
                                    }
                                    Timber.tag(TAG)
                                            .i(
                                                    "Starting a call to %s (%s)...",
                                                    ids[0],
                                                    deviceName
                                            )
                                    // The event carries the raw id string, not the device object.
                                    EventBus.getDefault().post(StartCallEvent(ids[0], deviceName))
                                }
                            }
                }
            } else {
                Timber.tag(TAG).e("Unable to call, missing required parameters.")
                // The activity is closed when the id parameter is absent.
                finish()
            }
        } else if ("/group".equals(path, ignoreCase = true)) {
            Timber.tag(TAG).w("Unable to call, group calling isn't implemented yet.")
            finish()
        } else {
            Timber.tag(TAG).e("Unable to call, unknown call type.")
            finish()
        }
    }

    // Stores the action to run when the call ends.
    private fun persistReturnCallAction(action: String) {
        Timber.tag(TAG).v("Persisting return call action: '%s'", action)

        // The action is stored under "call_end_action" in the default shared preferences. apply()
        // writes asynchronously, so the method returns before the write reaches disk.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("call_end_action", action)
                .apply()
    }

    // ===========================================================================================
    // Event Bus Events
    // ===========================================================================================
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    @Suppress("unused")
    fun onUserLoginComplete(event: UserLoginComplete) {
        // With BACKGROUND mode, a post from the main thread is delivered on EventBus's background
        // thread; otherwise it is delivered on the posting thread.
        Timber.tag(TAG).i("User login complete")
        maybeRefreshWidgets()
    }

    private fun maybeRefreshWidgets() {
        // A new scope is created on every call and is not tied to the lifecycle, so the refresh
        // keeps running after onPause.
        CoroutineScope(Dispatchers.IO).launch {
            if (DeviceAppWidgetProvider.isUsingWidgets(applicationContext)) {
                Timber.tag(TAG).i("Updating widgets")
                TextLocationWidgetProvider.startUpdates(applicationContext)
                MapLocationWidgetProvider.startUpdates(applicationContext)
            }
        }
    }

    // ===========================================================================================
    // Private class
    // ===========================================================================================
    private class SettingsContentObserver(context: Context, handler: Handler?) : ContentObserver(handler) {
        private val audioManager: AudioManager

        init {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The volume is reported once at construction, so JS has a value before any setting
            // changes.
            reportVolumeLevel()
        }

        override fun onChange(selfChange: Boolean) {
            // This fires for any Settings.System change, not only volume changes, so JS can
            // receive the same level several times.
            reportVolumeLevel()
        }

        override fun deliverSelfNotifications(): Boolean {
            // Returning false means that changes this observer itself triggers are not reported
            // back to it.
            return false
        }

        // Reports the music stream volume level in the range 0.0 -> 1.0 to JS land.
        private fun reportVolumeLevel() {
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toDouble()
            // For example, a volume of 7 with a maximum of 15 gives 7.0 / 15.0 ≈ 0.467. Both
            // values are converted to Double first, so the division is not integer division.
            val volumeLevel = currentVolume / maxVolume

            WritableNativeMap().let { map ->
                map.putDouble("volume_level", volumeLevel)

                Timber.tag(TAG).v("Sending volume_changed event; volume: %s", map.getDouble("volume_level"))
                JSEventManager.sendEvent("volume_changed", map)
            }
        }
    }

    companion object {
        /**
         * Tag used for every Timber log line in this activity and its nested observer.
         */
        private const val TAG = "MainActivity"
    }
}
