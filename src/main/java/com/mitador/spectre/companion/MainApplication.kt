/*
 * Sets up the application process: it builds the React Native host and its package list, then in
 * onCreate wires the event bus, environment config, logging, analytics, migrations, the native
 * loader, storage and background cleanup. It registers itself on the EventBus so feature flag
 * updates can switch on calling, and as a React instance listener so the JS event manager receives
 * each new React context. One-time calling setup is remembered in the calling_initialized
 * preference, while the call manager is initialized on every update where calling is enabled.
 * Background coroutines delete stale logcat files and transcriptions older than seven days.
 */
package com.mitador.spectre.companion

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import cl.json.ShareApplication
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSIModulePackage
import com.facebook.react.bridge.ReactContext
import com.facebook.soloader.SoLoader
import com.mitador.common.views.OverflowViewPackage
import com.mitador.spectre.analytics.AnalyticsManager
import com.mitador.spectre.bridge.BotController
import com.mitador.spectre.bridge.RNSpectreCompanionPackage
import com.mitador.spectre.bridge.events.JSEventManager
import com.mitador.spectre.calling.CallManager
import com.mitador.spectre.events.FeatureFlagsUpdatedEvent
import com.mitador.spectre.logging.TreePlanter
import com.mitador.spectre.storage.StorageFlow
import com.mitador.spectre.util.CallUtils
import com.mitador.spectre.util.DeviceUtils
import com.mitador.spectre.util.NotificationUtils
import com.mitador.spectre.util.RelayConfig
import com.mitador.spectre.virtual.MessagePlayer
import com.mitador.spectre.widgets.DeviceAppWidgetProvider
import com.swmansion.reanimated.ReanimatedJSIModulePackage
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class MainApplication : MultiDexApplication(), ShareApplication, ReactApplication,
  ReactInstanceManager.ReactInstanceEventListener {

  // Observer to dismiss notifications for all devices on application resume
  private val lifecycleObserver: LifecycleObserver = object : LifecycleObserver {
    // Because this observer sits on the process lifecycle, ON_RESUME fires when the app as a whole
    // returns to the foreground, not on every activity resume.
    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    fun onResume() {
      NotificationUtils.dismissNotifications(applicationContext)
    }
  }

  private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean {
      return false
    }

    override fun getPackages(): List<ReactPackage> {
      // PackageList supplies the autolinked packages, and apply appends to that same list before
      // returning it.
      return PackageList(this).packages.apply {
        // Packages that are not autolinked are added manually here
        add(RNSpectreCompanionPackage())
        add(OverflowViewPackage())
      }
    }

    override fun getJSIModulePackage(): JSIModulePackage? {
      return ReanimatedJSIModulePackage()
    }

    override fun getJSMainModuleName(): String {
      return "index"
    }
  }

  override fun getReactNativeHost(): ReactNativeHost {
    return mReactNativeHost
  }

  override fun getFileProviderAuthority(): String {
    // The authority is built from the package name, so an app with package name x gets
    // "x.provider".
    return "$packageName.provider"
  }

  override fun onCreate() {
    super.onCreate()
    // Registration lets handleFeaturesUpdated receive posted FeatureFlagsUpdatedEvent instances.
    EventBus.getDefault().register(this)
    RelayConfig.configureEnvironment(this)
    TreePlanter.plant(this)
    // Reading reactInstanceManager here creates it if needed, and the listener makes
    // onReactContextInitialized run once a context exists.
    reactNativeHost.reactInstanceManager.addReactInstanceEventListener(this)
    AnalyticsManager.init(this)
    // Perform any relevant migrations
    performMigrations()

    SoLoader.init(this,  /* native exopackage */false)
    initializeFlipper(this, reactNativeHost.reactInstanceManager)
    StorageFlow.setContext(applicationContext)
    BotController.initServices(applicationContext)
    // setContext runs synchronously first, so StorageFlow has its context before start runs on the
    // IO dispatcher.
    GlobalScope.launch(Dispatchers.IO) {
      StorageFlow.start()
    }
    // Dismiss notifications whenever the app resumes
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }
    // Cleanup runs off the main thread so file deletion does not delay startup.
    GlobalScope.launch(Dispatchers.IO) {
      cleanup(applicationContext)
    }
  }

  private fun performMigrations() {
    DeviceUtils.migrate(this)
    DeviceAppWidgetProvider.migrate(this)
  }

  private suspend fun cleanup(context: Context) {
    withContext(Dispatchers.IO) {
      val filesDir = context.filesDir
      if (filesDir.exists()) {
        // Clear logcat files that are no longer used
        for (f in filesDir.listFiles({ dir: File, name: String -> dir == filesDir && name.startsWith("logcat.realm") })) {
          deleteFileWalkingTree(f)
        }
      }
      // Clean up any cached transcriptions older than a week
      val transcriptionDir = MessagePlayer.getTranscriptionsDirectory(context)
      if (transcriptionDir != null) {
        // The cutoff is now minus 604,800,000 ms, so a file last modified eight days ago falls
        // before it and is removed.
        val oneWeekAgo = (Date().time
                - TimeUnit.DAYS.toMillis(7))
        // orEmpty turns a null listing into no iterations; each match gets a single delete, so a
        // non-empty subdirectory would stay.
        for (f in transcriptionDir.listFiles { fileIn: File -> fileIn.lastModified() < oneWeekAgo }.orEmpty()) {
          try {
            Timber.d("Attempting to delete '%s'", f.toString())
            f.delete()
          } catch (ex: SecurityException) {
            Timber.w(ex, "Unable to delete file ('%s')", f.toString())
          }
        }
      }
    }
  }

  /**
   * Recursively delete a file or directory, walking down the tree and deleting files
   * /folders along the way.
   * @param file the target file or directory
   */
  fun deleteFileWalkingTree(file: File?) {
    // A null or already missing path returns without logging anything.
    if (file == null || !file.exists()) return // Nothing to do
    if (file.isDirectory) {
      // Children go first because File.delete refuses a directory that still has entries.
      for (child in file.listFiles()) {
        deleteFileWalkingTree(child)
      }
    }
    try {
      Timber.d("Attempting to delete '%s'", file.toString())
      file.delete()
    } catch (ex: SecurityException) {
      Timber.w(ex, "Unable to delete file ('%s')", file.toString())
    }
  }

  // We observe feature enablement for calling. If that feature is enabled we:
  // - check if we have initialized all local state for calling, and if we haven't do that now, and
  // - initialize the call manager
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  fun handleFeaturesUpdated(event: FeatureFlagsUpdatedEvent?) {
    // The handler runs on a background thread and reads the current flag state rather than the
    // event's contents.
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    val callingEnabled = RelayConfig.isFeatureEnabled("calling")
    val callingInitialized = prefs.getBoolean("calling_initialized", false)
    Timber.tag(TAG)
      .i("handlingFeaturesUpdated, initialized: %s, calling enabled: %s", callingInitialized, callingEnabled)
    if (callingEnabled) {
      if (!callingInitialized) {
        initializeCalling()
      }
      // This runs on every update where calling is enabled, even after the one-time setup has been
      // recorded.
      CallManager.getInstance().initialize(this)
    }
  }

  private fun initializeCalling() {
    Timber.tag(TAG).i("Initializing calling...")
    CallUtils.registerPhoneAccount(this)
    NotificationUtils.initCallingNotificationCategories(this)
    // The flag is written only after registration and notification setup finish, so if either
    // throws, setup is retried on the next event; apply persists it asynchronously.
    PreferenceManager.getDefaultSharedPreferences(this)
      .edit()
      .putBoolean("calling_initialized", true)
      .apply()
  }

  override fun onReactContextInitialized(reactContext: ReactContext) {
    Timber.tag(TAG).i("ReactContext initialized")
    // JSEventManager is handed whichever React context was created most recently.
    JSEventManager.init(reactContext)
  }

  companion object {
    private const val TAG = "MainApplication"

    private fun initializeFlipper(
      context: Context, reactInstanceManager: ReactInstanceManager) {
    }
  }
}
