/*
 * Lets the user pick a relay device to bind to the app widget being configured. Creation first
 * marks the result cancelled, then either shows a login prompt or reads the widget id from the
 * intent and prepares the list. Each start and each search change restarts one collection job that
 * rebuilds the list on every emission. Tapping a device saves a LocationWidget row, awaits the
 * subclass's updateWidget, then returns RESULT_OK with the widget id and finishes. Subclasses
 * supply the widget type and the update routine.
 */
package com.mitador.spectre.widgets

import android.app.SearchManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.SearchView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitador.spectre.auth.TokenVendingMachine
import com.mitador.spectre.companion.R
import com.mitador.spectre.database.LocationWidget
import com.mitador.spectre.database.RelayDatabase
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.util.DeviceUtils
import com.mitador.spectre.util.RelayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The configuration screen for a location appwidget.
 */
abstract class SelectDeviceActivity : AppCompatActivity() {
    /**
     * Holds the running collection so a new query or onStop can cancel it before another starts.
     */
    private var updatesJob : Job? = null
    private var mRecyclerView: RecyclerView? = null
    private var mDevices: List<RelayDevice> = mutableListOf()
    private var mAdapter: SelectDeviceAdapter? = null
    var mAppWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Separate from lifecycleScope so the save-and-update sequence is not tied to lifecycle
     * cancellation; finishConfigure cancels its children.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * The factory hands the view model the device DAO of the app database; it is created lazily on
     * first access.
     */
    private val viewModel: SelectDeviceViewModel by viewModels {
        SelectDeviceViewModelFactory(
            RelayDatabase.getDatabase(application).relayDeviceDao()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Set the result to CANCELED until a device has been chosen.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.activity_select_device)
        supportActionBar?.setTitle(R.string.select_device)
        // When logged out, mAppWidgetId stays INVALID_APPWIDGET_ID and mRecyclerView stays null,
        // so later list emissions attach no adapter.
        if (!TokenVendingMachine.isLoggedIn()) {
            findViewById<View>(R.id.loginToContinueView).visibility = View.VISIBLE
            findViewById<View>(R.id.nestedScrollView).visibility = View.GONE
        } else {
            // Missing extras or a missing key leave the id at INVALID_APPWIDGET_ID.
            intent.extras?.also { extras ->
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID)
            }

            val viewManager = LinearLayoutManager(this)
            mRecyclerView = findViewById<RecyclerView?>(R.id.recyclerView)?.apply {
                layoutManager = viewManager
            }

            mRecyclerView?.scrollToPosition(0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Called with no query on every start, so returning to the screen shows the unfiltered
        // list again.
        showDevices()
    }

    override fun onStop() {
        // Stops collecting while hidden; onStart restarts it.
        updatesJob?.cancel()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.options_menu, menu)

        // Searching
        val actionMenuItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = actionMenuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.search_title)
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isIconifiedByDefault = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                showDevices(query)
                return true
            }

            // Every keystroke, including clearing the field, restarts collection with the new
            // text.
            override fun onQueryTextChange(newText: String): Boolean {
                showDevices(newText)
                return true
            }
        })
        return true
    }

    private fun showDevices(query: String? = null) {
        // Cancelling first keeps a single collector alive, so emissions for an older query cannot
        // overwrite the newer list.
        updatesJob?.cancel()
        updatesJob = lifecycleScope.launch {
            // The query passes through unchanged to whichever source the capability selects; it is
            // null when called from onStart.
            if (!RelayConfig.isCapabilityEnabled("virtual_device_location_reporting")) {
                viewModel.getDevices(query).collect { deviceList ->
                    handleListCollected(deviceList)
                }
            } else {
                viewModel.getAll(query).collect { deviceList ->
                    handleListCollected(deviceList)
                }
            }
        }
    }

    /**
     * Runs for each emitted list, building a fresh adapter wired to handleDeviceClicked and
     * submitting the list to it.
     */
    fun handleListCollected(deviceList: List<RelayDevice>) {
        // Save the devices
        mDevices = deviceList

        // Set the adapter
        mAdapter = SelectDeviceAdapter { device -> handleDeviceClicked(device) }
        mRecyclerView?.adapter = mAdapter

        // Populate adapter with found devices
        mAdapter?.submitList(mDevices)
    }

    /**
     * Implemented by subclasses to redraw the widget with the given id; it is awaited before the
     * result is returned.
     */
    abstract suspend fun updateWidget(context: Context, appWidgetId: Int)

    abstract fun getType(): LocationWidget.Type

    fun handleDeviceClicked(device: RelayDevice) {
        Timber.tag(TAG).d("You selected device: %s (%s)", DeviceUtils.getDeviceName(device),
                device.deviceId)
        // The enum constant's name is what gets stored in the LocationWidget row.
        val typeName = getType().name
        // The progress view stays visible until the activity finishes.
        findViewById<View>(R.id.showProgress).visibility = View.VISIBLE
        coroutineScope.launch {
            // Save configuration
            device.deviceId?.let { deviceId ->
                DeviceAppWidgetProvider.addWidget(applicationContext, LocationWidget(
                    0, mAppWidgetId, deviceId, typeName))
                Timber.tag(TAG).d("Saved: %s -> %s", mAppWidgetId, device.deviceId)
            }

            // Actually update the widget here
            Timber.tag(TAG).d("Calling updateWidget")
            // Runs after the save and before finishing, so the result is only returned once the
            // widget has been updated.
            updateWidget(applicationContext, mAppWidgetId)

            Timber.tag(TAG).d("Calling finishConfigure")
            finishConfigure()
        }
    }

    fun finishConfigure() {
        Timber.tag(TAG).d("in finishConfigure")
        // The host expects the widget id in the result extras for RESULT_OK to count as a
        // completed configuration.
        val resultValue = Intent()
        resultValue.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
        // Cancels any work still running in coroutineScope once the activity is finishing.
        coroutineScope.coroutineContext.cancelChildren()
    }

    companion object {
        private const val TAG = "LocationWidgetConfig"
    }
}
