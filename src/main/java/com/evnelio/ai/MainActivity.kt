/*
 * Single activity that hosts every screen as a page of a non-swipeable ViewPager and acts as the
 * callback hub for the fragments and for RecService. It starts and binds RecService. Fragment and
 * service events are turned into log entries and view model calls, and the shown page is switched
 * by index with setCurrentItem. Each page change goes through setScreenVisibility, which keeps the
 * isScreenVisible flags of the child fragments in step with the selected page. It also launches
 * the camera with a FileProvider uri and sends the saved photo path to the scan view model.
 */
package com.evnelio.ai

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.evnelio.ai.base.BaseActivity
import com.evnelio.ai.base.BaseFragment
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.service.RecService
import com.evnelio.ai.utils.BottomPagerAdapter
import com.evnelio.ai.utils.HostFragment
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.locations.LocationsFragment
import com.evnelio.ai.views.locations.LocationsViewModel
import com.evnelio.ai.views.login.LoginFragment
import com.evnelio.ai.views.login.LoginViewModel
import com.evnelio.ai.views.logs.LogsViewModel
import com.evnelio.ai.views.main.MainFragment
import com.evnelio.ai.views.main.MainViewModel
import com.evnelio.ai.views.registration.RegistrationFragment
import com.evnelio.ai.views.scan.ScanFragment
import com.evnelio.ai.views.scan.ScanViewModel
import com.evnelio.ai.widget.NonSwipeableViewPager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException

/**
 * Implements every fragment and service callback interface, so each screen talks to the others
 * only through the page switches and view model calls made here.
 */
class MainActivity : BaseActivity(),
    LoginFragment.Callbacks,
    MainFragment.Callbacks,
    RegistrationFragment.Callbacks,
    LocationsFragment.Callbacks,
    ScanFragment.Callbacks,
    RecService.Callbacks {

    private lateinit var bottomPagerAdapter: BottomPagerAdapter
    private lateinit var mainViewModel: MainViewModel
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var locationsViewModel: LocationsViewModel
    private lateinit var scanViewModel: ScanViewModel
    private lateinit var logsViewModel: LogsViewModel
    /**
     * Assigned only in onServiceConnected, after the asynchronous bind completes; onLogin and
     * onDestroy check isInitialized before using it, while the other callbacks here use it
     * directly.
     */
    private lateinit var recService: RecService
    /**
     * One intent is used both to start and to bind the service, so both calls target the same
     * RecService.
     */
    lateinit var intentS: Intent
    /**
     * Set by createImageFile just before the camera is launched, and carried across recreation
     * under the "currentPhotoPath" bundle key so onActivityResult can still read it.
     */
    lateinit var currentPhotoPath: String

    /**
     * Looked up on every access, so it is only usable after setContentView in onCreate.
     */
    private val viewPager: NonSwipeableViewPager
        get() = findViewById(R.id.viewPager)

    /**
     * The binder is cast to RecService.LocalBinder, which only succeeds for a binder that really
     * is that type, as in a same-process local binding. This activity registers itself as the
     * callback target before initialize runs, and a false result from initialize closes the
     * activity.
     */
    private val myServerConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.e("message", "======== onServiceConnected() =======")
            val binder: RecService.LocalBinder = service as RecService.LocalBinder
            recService = binder.service
            recService.setCallbacks(this@MainActivity)
            if (!recService.initialize()) {
                finish()
            }
        }

        // Only logs; recService keeps its old reference and the callbacks stay registered.
        override fun onServiceDisconnected(arg0: ComponentName) {
            Log.e("message", "======== onServiceDisconnected() =======")
        }
    }

    /**
     * The saved path is restored first and the layout is set before initView, because the
     * viewPager property needs the inflated view. The service binds asynchronously, so recService
     * is not yet set while initView runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }
        setContentView(R.layout.activity_main)
        initService()
        initView()
    }

    /**
     * The view models are obtained before the pager and the token listener are set up, because
     * both of those use them.
     */
    fun initView() {
        logsViewModel = obtainViewModel<LogsViewModel>(LogsViewModel::class.java)
        loginViewModel = obtainViewModel<LoginViewModel>(LoginViewModel::class.java)
        mainViewModel = obtainViewModel<MainViewModel>(MainViewModel::class.java)
        locationsViewModel = obtainViewModel<LocationsViewModel>(LocationsViewModel::class.java)
        scanViewModel = obtainViewModel<ScanViewModel>(ScanViewModel::class.java)

        // The token arrives asynchronously and may come after the pages are already shown.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener { result ->
            if (result != null) {
                mainViewModel.appToken(result)
                Log.e("Token", result)
            }
        }
        logsViewModel.addLogs(1, "", 0)
        // The log timer started here is stopped with startLogTimer(false) in onDestroy.
        logsViewModel.startLogTimer(true)
        // A limit of 8 keeps up to 8 pages on each side attached, so the host fragments stay added
        // and setScreenVisibility can reach their children.
        viewPager.setOffscreenPageLimit(8)
        bottomPagerAdapter = BottomPagerAdapter(supportFragmentManager)
        viewPager.setAdapter(bottomPagerAdapter)
        // Only onPageSelected acts. It fires when setCurrentItem changes the page, even without
        // smooth scrolling, but not for the page shown first or when the same page is set again.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) { // empty
            }

            override fun onPageSelected(page: Int) {
                setScreenVisibility(page)
            }

            override fun onPageScrollStateChanged(state: Int) { // empty
            }
        })

    }

    /**
     * The service is started before it is bound, so it keeps running after unbindService in
     * onDestroy. From Android O on it must be started with startForegroundService. If bindService
     * throws, the error is only printed and recService stays uninitialized.
     */
    private fun initService() {
        intentS = Intent(getApplicationContext(), RecService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("message", "init ===startForegroundService===")
            startForegroundService(intentS)
        } else {
            Log.e("message", "init ===startService===")
            startService(intentS)
        }
        try {
            Log.e("message", "init ===bindService===")
            bindService(
                intentS,  // Name of Service Class
                myServerConnection,  // Our ServerConnection
                Context.BIND_AUTO_CREATE
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Switches to page 4, the page that onChooseLocations also shows, gives the user code to both
     * view models, and starts loading locations. The code is passed to the service only if it is
     * already bound.
     */
    override fun onLogin(userCode: String) {
        logsViewModel.addLogs(3, "userCode=$userCode", 1)
        viewPager.setCurrentItem(4, false)
        locationsViewModel.mUserCode = userCode
        mainViewModel.setMUserCode(userCode)
        locationsViewModel.getLocations()
        if (this::recService.isInitialized) {
            recService.login(userCode)
        }
    }

    override fun onRegister() {
        viewPager.setCurrentItem(2, false)
    }

    override fun onShowScanner() {
        scanViewModel.valReceipt(false)
        viewPager.setCurrentItem(3, false)
    }

    override fun onBackToAuth() {
        logsViewModel.addLogs(3, "Не удалось получить данные оператора", 2)
        viewPager.setCurrentItem(0, false)
    }

    override fun onLoginLog(message: String, status: Int) {
        logsViewModel.addLogs(3, "msg=$message", status)
    }

    override fun goLogin() {
        viewPager.setCurrentItem(0, false)
    }

    /**
     * The folder argument is not used; only the page changes.
     */
    override fun onLoginService(folder: File) {
        viewPager.setCurrentItem(1, false)
    }

    override fun onErrorLogin() {
        // Posted to the main thread, so errorLogin runs there whichever thread the callback comes
        // from.
        runOnUiThread { loginViewModel.errorLogin("") }
    }

    override fun onSendChunck(chunkName: String) {
        logsViewModel.addLogs(10, "chunkName=$chunkName", 1)
    }

    /**
     * Intentionally empty; chunk writes produce no log or UI change here.
     */
    override fun onChunkWrite(name: String, num: Int, isLast: Boolean) {
    }

    override fun noConnection() {
        Log.e("noconnect", "noconnect")
        loginViewModel.noConnection()
    }

    override fun closeApp() {
        Log.i("action0", "close2")
        // Finishes the activity and also removes its task from the recent tasks list.
        finishAndRemoveTask()
    }

    /**
     * The same record name goes to both the main and the scan view model, and the main view model
     * also gets its record id.
     */
    override fun sendFileName(name: String, recId: Long) {
        logsViewModel.addLogs(7, "recName=$name", 1)
        mainViewModel.setRecId(recId)
        mainViewModel.updRecordName(name)
        scanViewModel.setRecordName(name)
    }

    override fun reloadList() {
        logsViewModel.addLogs(8, "", 1)
        mainViewModel.stopRecording()
    }

    override fun recordSendSuccess(name: String, recId: Long) {
        logsViewModel.addLogs(11, "recName=$name", 1)
        mainViewModel.recordSendSuccess(name, recId)
    }

    /**
     * The title is dropped; only the message reaches the view model.
     */
    override fun showErrorMessage(title: String, message: String) {
        mainViewModel.showErrorMessage(message)
    }

    override fun onUpdateName(name: String) {}
    /**
     * Forwards the chunk list to the bound service for upload.
     */
    override fun onSendList(lst: List<Chunks>) {
        Log.i("lst1", "action button")
        recService.sendListToServer(lst)
    }

    override fun stopRecording() {
        recService.stopRecorderService()
    }

    override fun onStopAndChangeLocations() {
        mainViewModel.stopRecording()
        viewPager.setCurrentItem(4, false)
    }

    override fun onChooseLocations() {
        logsViewModel.addLogs(6, "Успешно", 1)
        viewPager.setCurrentItem(4, false)
    }

    override fun startRecorder() {
        recService.startRecorderService()
    }

    override fun onUpdateSlotId(receiptId: String) {
        logsViewModel.addLogs(9, "receiptId=$receiptId", 1)
        recService.setSlotID(receiptId)
    }

    override fun onMainLog(logId: Int, message: String, status: Int) {
        logsViewModel.addLogs(logId, "msg=$message", status)
    }

    override fun onGoToRecords(locTitle: String, locId: Long) {
        logsViewModel.addLogs(5, "locID=$locId", 1)
        recService.setLocID(locId)
        mainViewModel.setMlocId(locId)
        viewPager.setCurrentItem(1, false)
        mainViewModel.setCurrentLoc(locTitle)
    }

    override fun onLogOut() {
        logsViewModel.addLogs(4, "Успешно", 1)
        viewPager.setCurrentItem(0, false)
    }

    override fun onStartScanReceipt() {
        scanViewModel.valReceipt(true)
        viewPager.setCurrentItem(3, false)
    }

    override fun onCloseCheckScan() {
        viewPager.setCurrentItem(1, false)
    }

    /**
     * qr is a non-null String, so the check comes down to blank or not: a non-blank code is logged
     * under id 12, a blank one under id 13. Either way the activity returns to page 1 and stops
     * recording.
     */
    override fun onCloseScanStopRec(qr: String) {
        if (!qr.isNullOrBlank()) {
            logsViewModel.addLogs(12, "qr=$qr", 1)
        } else {
            logsViewModel.addLogs(13, "", 1)
        }
        viewPager.setCurrentItem(1, false)
        mainViewModel.stopRecording()
    }

    override fun onScanCloseBackLogin() {
        viewPager.setCurrentItem(0, false)
    }

    override fun onQRcodeLogin(qr: String) {
        loginViewModel.login(qr)
    }

    override fun onInsertReceiptRecord(qr: String) {
        recService.insertReceipt(qr)
    }

    /**
     * The base class saves its state first; the path is added only after createImageFile has set
     * it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera app may outlive this instance; its result then reaches the next one.
        if (this::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
    }

    /**
     * Callbacks are cleared before unbinding, so the service, which keeps running, makes no more
     * calls into this destroyed activity. The log timer is stopped and the main view model
     * settings are cleared before the base class tears down.
     */
    override fun onDestroy() {
        Log.i("action0", "close3")
        logsViewModel.addLogs(2, "", 0)
        logsViewModel.startLogTimer(false)
        mainViewModel.clearSettings()
        // The started service outlives this activity: it is unbound and stops calling into it.
        if (this::recService.isInitialized) recService.setCallbacks(null)
        unbindService(myServerConnection)
        super.onDestroy()
    }

    /**
     * createTempFile adds random digits between the prefix and the suffix. For example,
     * recordFileName "rec7" gives a file like IMG_rec7_<digits>.jpg in the app's external Pictures
     * folder. The "IMG_" part also meets the minimum prefix length of three characters that
     * createTempFile requires.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File { // Create an image file name
        val timeStamp = "IMG_" + recService.recordFileName + '_';
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image: File = File.createTempFile(
            timeStamp,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Storing the path here is a side effect that onActivityResult depends on.
        currentPhotoPath = image.absolutePath
        return image
    }


    /**
     * When no intent can be built, because no camera app resolves or the file could not be
     * created, nothing is launched.
     */
    override fun onStartPhoto() {
        cameraPictureIntent()?.let { startActivityForResult(it, REQUEST_IMAGE_CAPTURE) }
    }

    /**
     * Returns an intent only when a camera app can handle it and the target file exists. If file
     * creation fails with an IOException, a toast is shown and null is returned.
     */
    private fun cameraPictureIntent(): Intent? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) { // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) { // Error occurred while creating the File
                Log.e("photo", "image file not created", ex)
                Toast.makeText(this, "Не удалось создать файл для фото", Toast.LENGTH_LONG).show()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this app, otherwise
                // getUriForFile throws IllegalArgumentException.
                val photoURI: Uri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.evnelio.ai.fileprovider",
                    photoFile
                )
                // With EXTRA_OUTPUT set, the camera app writes the full-size image to this uri
                // instead of returning it in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                return takePictureIntent
            }
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Photo results are acted on only when the intent carries no data uri: with EXTRA_OUTPUT
        // set, the image is written to the file from createImageFile and the result intent is
        // null or empty, so currentPhotoPath holds the path to send.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (data?.data == null) {
                // currentPhotoPath is set in createImageFile, or restored from the saved state
                // when the activity was recreated meanwhile.
                scanViewModel.sendImage(currentPhotoPath)
            }
        }
    }

    /**
     * Runs in two passes: first every page other than the selected one has its BaseFragment
     * children marked hidden, then the selected page's children are marked visible. Callbacks fire
     * only on a real change. For example, going from page 1 to page 3 calls onBecomeHidden only on
     * fragments in page 1 that were visible, then onBecomeVisible on those in page 3. With
     * isInvokeCallbacks set to false, only the flags change.
     */
    fun setScreenVisibility(page: Int, isInvokeCallbacks: Boolean = true) {
        val count = bottomPagerAdapter.count
        for (i in 0 until count) {
            if (i != page) {
                // Each page is cast to HostFragment, and a host that is not added is skipped. Only
                // direct children of its childFragmentManager are visited.
                val hostFragment: HostFragment = bottomPagerAdapter.getItem(i) as HostFragment
                if (hostFragment.isAdded()) {
                    for (f in hostFragment.childFragmentManager.fragments) {
                        if (f is BaseFragment) {
                            val currentVisibility: Boolean = f.isScreenVisible
                            f.isScreenVisible = false
                            if (isInvokeCallbacks && currentVisibility) {
                                f.onBecomeHidden()
                            }
                        }
                    }
                }
            }
        }
        val currentFragment: HostFragment =
            bottomPagerAdapter.getItem(page) as HostFragment
        if (currentFragment.isAdded()) {
            for (f in currentFragment.childFragmentManager.fragments) {
                if (f is BaseFragment) {
                    val currentVisibility: Boolean = f.isScreenVisible
                    f.isScreenVisible = true
                    if (isInvokeCallbacks && !currentVisibility) {
                        f.onBecomeVisible()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code that ties onActivityResult to the launch in onStartPhoto.
         */
        private const val REQUEST_IMAGE_CAPTURE = 104
    }
}
