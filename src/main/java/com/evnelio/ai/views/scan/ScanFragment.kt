/*
 * Runs a QR scanner over a camera preview, passes each accepted code to ScanViewModel and reports
 * the outcome to the host through Callbacks. Becoming visible checks the camera permission, which
 * builds the camera source either at once or after the permission result. The detector hands codes
 * to ScanViewModel.handleQR, and the view model answers through LiveData events observed here.
 * cameraIsRead is shared by the detector and those events: the first non-blank code sets it, and
 * only a reset event or a new visibility clears it, so one code is handled at a time.
 */
package com.evnelio.ai.views.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.evnelio.ai.R
import com.evnelio.ai.base.BaseFragment
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.main.MainViewModel
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class ScanFragment : BaseFragment() {

    private lateinit var viewModel: ScanViewModel
    private lateinit var vmMain: MainViewModel
    /**
     * Set in onAttach to the host; the scan's results and close requests go out through it.
     */
    private var callbacks: ScanFragment.Callbacks? = null

    private var mCameraSource: CameraSource? = null
    /** The one preview callback; each new camera source replaces the previous one. */
    private var surfaceCallback: SurfaceHolder.Callback? = null
    /**
     * True once a code has been handed to the view model; later detections are ignored until
     * restartScanner clears it.
     */
    private var cameraIsRead = false
    /**
     * Checked in onRequestPermissionsResult to tell the camera request apart from other requests.
     */
    private val PERMISSION_CAMERA_REQUEST_CODE = 201

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.scan_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both view models come from the host activity; with no activity the method returns before
        // any view is wired or observed.
        viewModel = appCompatActivity?.obtainViewModel(ScanViewModel::class.java) ?: return
        vmMain = appCompatActivity?.obtainViewModel(MainViewModel::class.java) ?: return
        initView()
        observeLiveData()
    }

    override fun onBecomeVisible() {
        // This call may start the camera or only ask for permission; in the second case the steps
        // below are skipped and onRequestPermissionsResult builds the camera instead.
        checkCameraPermission()
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        Log.e("camera_detect", "onBecomeVisible")
        // The photo button is offered only in receipt mode.
        requireView().findViewById<ImageView>(R.id.createPhoto).visibility =
            if (viewModel.scanReceipt) View.VISIBLE else View.GONE
        // Clears cameraIsRead so the first code seen after returning is accepted.
        restartScanner()

    }

    override fun onBecomeHidden() {
        Log.e("camera_detect", "onBecomeVisible")
        // Frees the camera while hidden; the next visibility builds a fresh source through
        // checkCameraPermission.
        mCameraSource?.release()
        requireView().findViewById<ImageView>(R.id.createPhoto).visibility = View.GONE
    }


    private fun restartScanner() {
        Log.e("qwerty1", "restartScanner")
        // Resetting the flag reopens the path in receiveDetections, and hiding the spinner undoes
        // what a detection showed.
        cameraIsRead = false
        requireView().findViewById<ProgressBar>(R.id.scannerLoading).visibility = View.GONE
    }


    fun initView() {

        requireView().findViewById<TextView>(R.id.btnCloseScan).setOnClickListener {
            closeScannerFragment()
        }
        requireView().findViewById<ImageView>(R.id.createPhoto).setOnClickListener {
            callbacks?.onStartPhoto()
        }
    }

    fun closeScannerFragment() {
        // In receipt mode the host closes the receipt scan; otherwise it goes back to login.
        if (viewModel.scanReceipt) {
            callbacks?.onCloseCheckScan()
        } else {
            callbacks?.onScanCloseBackLogin()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only a grant of the first requested permission for this request code starts the camera;
        // a denial or an empty result closes the scanner.
        if (
            requestCode == PERMISSION_CAMERA_REQUEST_CODE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            createCameraSource()
        } else {
            closeScannerFragment()
        }
    }

    fun checkCameraPermission() {
        // Below API 23 nothing happens here, so no camera source is created on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_CAMERA_REQUEST_CODE
                )
            } else {
                createCameraSource()
            }
        }
    }

    private fun createCameraSource() {
        Log.e("qwerty", "start-5")

        val display = requireActivity().windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        // Only QR codes are detected; other barcode formats are not reported.
        val barcodeDetector = BarcodeDetector.Builder(context).apply {
            setBarcodeFormats(Barcode.QR_CODE)
        }.build()
        mCameraSource = CameraSource.Builder(context, barcodeDetector)
            .setAutoFocusEnabled(true)
            .setRequestedPreviewSize(height, width)
            .build()

        val previewHolder = requireView().findViewById<SurfaceView>(R.id.cameraPreview).holder
        // Starts the preview on the current holder at once; surfaceCreated starts it again
        // whenever the surface is recreated.
        mCameraSource?.start(previewHolder)


        // Each call builds a new source, so the earlier callback is detached first; otherwise
        // several callbacks would each start and release mCameraSource.
        surfaceCallback?.let { previewHolder.removeCallback(it) }
        surfaceCallback = object : SurfaceHolder.Callback {
                override
                fun surfaceCreated(holder: SurfaceHolder) {
                    try {
                        ActivityCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.CAMERA
                        )
                        mCameraSource?.start(
                            requireView().findViewById<SurfaceView>(R.id.cameraPreview).holder
                        )

                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(requireContext(), "Не удалось запустить камеру", Toast.LENGTH_LONG).show()
                    }
                }
                override
                fun surfaceChanged(
                    holder:SurfaceHolder, format:Int, width:Int, height:Int
                ){

                }
                override
                fun surfaceDestroyed(holder:SurfaceHolder){
                    Log.e("camera_detect", "surfaceDestroyed")
                    // Releasing when the surface is lost pairs with the restart in surfaceCreated.
                    mCameraSource?.release()
                }
            }
        previewHolder.addCallback(surfaceCallback)

        barcodeDetector.setProcessor(object : Detector.Processor<Barcode?> {
            override fun release() {
                Log.e("camera_detect", "relese")
            }

            // Detections arrive off the UI thread, so the spinner change is posted to it, while
            // handleQR relies on postValue.
            override fun receiveDetections(detections: Detector.Detections<Barcode?>) {
                Log.e("camera_detect", "detect")
                val barcodes = detections.detectedItems

                if (barcodes.size() > 0) {
                    // Only the first detected item of each frame is considered.
                    val barcode = barcodes.valueAt(0)
                    val codeText = barcode?.displayValue

                    // The flag is set before the code is handed on, so detections from later
                    // frames are dropped until a reset event arrives.
                    if (!codeText.isNullOrBlank() && !cameraIsRead) {
                        cameraIsRead = true
                        activity?.runOnUiThread {
                            requireView().findViewById<ProgressBar>(R.id.scannerLoading).visibility = View.VISIBLE
                        }
                        viewModel.handleQR(codeText)
                        Log.e("qwerty1", codeText)
                    }
                }
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implements " + ScanFragment.Callbacks::class.java.name)

        }
    }

    fun observeLiveData() {

        // For a receipt code, pass it to MainViewModel, let the host close the scan with it, and
        // stop the spinner.
        viewModel.getReceiptReadyEvent().observe(viewLifecycleOwner, Observer {
            vmMain.updateQr("",it)
            callbacks?.onCloseScanStopRec(it)
            requireView().findViewById<ProgressBar>(R.id.scannerLoading).visibility = View.GONE
        })

        // When a photo path is ready, restore the controls hidden by the progress event and close
        // the scan with an empty code.
        viewModel.getPhotoReadyEvent().observe(viewLifecycleOwner, Observer {
            vmMain.updatePhoto("", it)
            requireView().findViewById<TextView>(R.id.btnCloseScan).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.createPhoto).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.statusSend).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.scannerLoading).visibility = View.GONE
            callbacks?.onCloseScanStopRec("")
        })


        viewModel.getCodeQRloginEvent().observe(viewLifecycleOwner, Observer {
            callbacks?.onQRcodeLogin(it)
        })

        // Posted for codes the current mode rejects, so scanning resumes without closing.
        viewModel.getResetScanEvent().observe(viewLifecycleOwner, Observer {
            restartScanner()
        })

        // Hides the close and photo buttons while a photo is being sent; the photo-ready event
        // reverses this.
        viewModel.getShowProgressPhotoSendEvent().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.btnCloseScan).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.createPhoto).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.statusSend).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.scannerLoading).visibility = View.VISIBLE
        })



    }

    companion object {
        fun newInstance() = ScanFragment()
    }

    interface Callbacks {
        fun onScanCloseBackLogin()
        fun onCloseCheckScan()
        fun onInsertReceiptRecord(qr: String)
        fun onCloseScanStopRec(qr: String)
        fun onQRcodeLogin(qr: String)
        fun onStartPhoto()
    }

}
