/*
 * Drives the main recording screen: it starts and stops audio recording, shows the list of records
 * that are on the device or waiting to be sent, and lets the user send or delete them. The view
 * model owns the state and raises events; this fragment reacts to them by changing views and
 * forwarding work to the hosting activity through the Callbacks interface. onAttach must run first
 * to bind the callbacks. onActivityCreated then obtains the view model, wires click listeners in
 * init and subscribes to every event in observeLiveData. The onSendFlag value held by the view
 * model records which of the two list tabs is selected.
 */
package com.evnelio.ai.views.main

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evnelio.ai.R
import com.evnelio.ai.base.BaseFragment
import com.evnelio.ai.data.db.products.Chunks
import com.evnelio.ai.data.db.records.Records
import com.evnelio.ai.utils.Utils
import com.evnelio.ai.utils.obtainViewModel
import com.evnelio.ai.views.main.recycler.DeviceRecAdapter
import java.io.File

/**
 * Also acts as the adapter's item listener, so send and delete taps on list rows arrive in
 * onItemSendToServer and onItemDelete.
 */
class MainFragment : BaseFragment(), DeviceRecAdapter.OnRecordCheckClickListener {

    companion object {
        fun newInstance() = MainFragment()
    }

    /**
     * Request code passed with the WRITE_EXTERNAL_STORAGE and RECORD_AUDIO request; nothing in
     * this fragment reads it back.
     */
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 29
    private lateinit var viewModel: MainViewModel
    private lateinit var deviceRecAdapter: DeviceRecAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the host activity is not available, the method returns early, so no listeners are
        // wired and no events are observed.
        viewModel = appCompatActivity?.let { obtainViewModel(it,MainViewModel::class.java) } ?: return
        init()
        observeLiveData()
    }

    private fun setupProductsAdapter() {
        // A new adapter is built and attached to the RecyclerView on every call, replacing the
        // previous one together with its list.
        deviceRecAdapter = DeviceRecAdapter(this, requireContext())
        requireView().findViewById<RecyclerView>(R.id.rcRecordDevice).adapter = deviceRecAdapter
    }

    fun init() {
        // Data requests and the first product load are started before any listener exists; their
        // results reach the UI only through the observers registered afterwards in
        // observeLiveData.
        viewModel.initDataRequests()
        viewModel.loadProducts()
        requireView().findViewById<TextView>(R.id.nameRecord).text = ""

        requireView().findViewById<ImageView>(R.id.btnStart).setOnClickListener {
            viewModel.recChangeStatus()
        }

        requireView().findViewById<ImageView>(R.id.icClose).setOnClickListener{
            // When getRecStatus() returns false, the user must confirm in a dialog before
            // onStopAndChangeLocations is called; cancelling only closes the dialog. Otherwise the
            // host is asked straight away to pick a location.
            if (!viewModel.getRecStatus()){
                //тут отображаем диалог
                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Внимание")
                builder.setMessage("При смене локации запись будет остановлена, продолжить?")
                builder.setPositiveButton(android.R.string.yes,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        callbacks?.onStopAndChangeLocations()
                    })

                builder.setNegativeButton(android.R.string.cancel,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                val alertDialog: AlertDialog = builder.create()
                alertDialog.show()
            } else{
                callbacks?.onChooseLocations()
            }
        }

        requireView().findViewById<ImageView>(R.id.btnScan).setOnClickListener{
            callbacks?.onStartScanReceipt()
        }

        //clear data
        requireView().findViewById<TextView>(R.id.operations).setOnClickListener {
            viewModel.clearBase()
        }

        requireView().findViewById<TextView>(R.id.onSendText).setOnClickListener {
            // Flag 1 marks the send tab. A tap on the tab that is already selected does nothing,
            // so the list is not cleared and reloaded twice.
            if (viewModel.getOnSendFlag() != 1) {
                viewModel.setOnSendFlag(1)
                clearData()
                requireView().findViewById<TextView>(R.id.onDeviceText).setBackgroundResource(0)
                requireView().findViewById<TextView>(R.id.onSendText).background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_btn_background)
                viewModel.loadProducts()
                Log.e("TAG123", "sendbtn= ${viewModel.getOnSendFlag()}")
            }
        }

        requireView().findViewById<TextView>(R.id.onDeviceText).setOnClickListener {
            // Flag 0 marks the device tab; loadRecordsOnDevice performs the switch and the reload.
            if (viewModel.getOnSendFlag() != 0) {
                loadRecordsOnDevice()
                Log.e("TAG123", "sendbtn= ${viewModel.getOnSendFlag()}")
            }
        }
        setupProductsAdapter()
    }


    /**
     * Switches to the device tab: it sets the flag, empties the visible rows, moves the highlight
     * background from the send label to the device label and reloads. It is also called after
     * recording stops, so a finished recording is shown on the device tab.
     */
    fun loadRecordsOnDevice(){
        viewModel.setOnSendFlag(0)
        clearData()
        requireView().findViewById<TextView>(R.id.onSendText).setBackgroundResource(0)
        requireView().findViewById<TextView>(R.id.onDeviceText).background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_btn_background)
        viewModel.loadProducts()

    }

    fun clearData() {
        // deviceRecAdapter is lateinit, so the check prevents an
        // UninitializedPropertyAccessException if this runs before setupProductsAdapter.
        if (::deviceRecAdapter.isInitialized) {
            requireView().findViewById<RecyclerView>(R.id.rcRecordDevice).removeAllViewsInLayout()
            deviceRecAdapter.notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement Callbacks; otherwise the cast failure is rethrown
            // with a message that names the required interface.
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(
                context.toString() + " must implements " + Callbacks::class.java.name
            )
        }
    }

    private fun observeLiveData() {
        // Starting takes effect only on API 23 and above, and only when both permissions are
        // already granted.
        viewModel.recStartEvent.observe(viewLifecycleOwner, Observer {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.RECORD_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Both permissions are asked for while either is missing. This fragment
                        // does not handle the permission result, so the user must press start
                        // again after granting.
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO
                            ),
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                        )
                    } else {
                        // The start sequence updates the view model status, swaps the button to
                        // the stop icon, shows the scan button, starts the chronometer from the
                        // current elapsed time and then asks the host to start recording.
                        viewModel.changeStatus()
                        requireView().findViewById<ImageView>(R.id.btnStart).setBackgroundResource(R.drawable.ic_stop)
                        requireView().findViewById<ImageView>(R.id.btnScan).visibility = View.VISIBLE
                        chronometrHandle(SystemClock.elapsedRealtime())
                        callbacks?.startRecorder()
                    }
                }
        })

        // Undoes the start state: start icon, hidden scan button, stopped chronometer, hidden name
        // and timer, and the panel collapsed to 150 dp.
        viewModel.recStopEvent.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ImageView>(R.id.btnStart).setBackgroundResource(R.drawable.ic_start)
            requireView().findViewById<ImageView>(R.id.btnScan).visibility = View.GONE


            requireView().findViewById<Chronometer>(R.id.simpleChronometer).stop()
            callbacks?.stopRecording()

            requireView().findViewById<TextView>(R.id.nameRecord).visibility = View.GONE
            requireView().findViewById<Chronometer>(R.id.simpleChronometer).visibility = View.GONE
            changeHeightPanel(150f)


            // The last record is requested before the device tab is loaded.
            viewModel.getLastRecordToSend()

            loadRecordsOnDevice()
        })

        viewModel.updateRecordNameEvent.observe(viewLifecycleOwner, Observer {
            // A new record name expands the panel to 240 dp so that the name and the timer fit.
            requireView().findViewById<TextView>(R.id.nameRecord).text = "Запись $it"
            requireView().findViewById<TextView>(R.id.nameRecord).visibility = View.VISIBLE
            requireView().findViewById<Chronometer>(R.id.simpleChronometer).visibility = View.VISIBLE
            changeHeightPanel(240f)
        })

        viewModel.chunksListEvent.observe(viewLifecycleOwner, Observer {
            Log.e("send", "send1")


        })

        // Each location update also makes the view model scan the cache subfolder audiofiles for
        // records that have not been sent.
        viewModel.currentlocationsEvent.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.titleLocations).text = it
            val pathFiles = File("${context?.cacheDir?.absolutePath}/audiofiles")
            viewModel.checksNoSendRecords(pathFiles.absolutePath)
        })


        viewModel.zeroFileExist.observe(viewLifecycleOwner, Observer {

            Toast.makeText(
                requireContext(),
                "Есть нулевые файлы, дождитесь их отправки",
                Toast.LENGTH_LONG
            ).show();

        })

        viewModel.zeroFileSend.observe(viewLifecycleOwner, Observer {

            Toast.makeText(
                requireContext(),
                "Нулевые файлы отправлены",
                Toast.LENGTH_LONG
            ).show();

        })

        viewModel.recordSendSuccesEvent.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.loadingViewMain).visibility = View.GONE
            Toast.makeText(context, "Запись $it успешно отправлена на сервер", Toast.LENGTH_SHORT)
                .show()
            viewModel.loadProducts()
        })

        // The non-null assertion depends on onAttach having set callbacks, which it does for any
        // host that passes the cast.
        viewModel.serviceChunksList.observe(viewLifecycleOwner, Observer {
            callbacks!!.onSendList(it)
        })

        // A null list is ignored. Otherwise a fresh adapter is created before the list is
        // submitted, so each emission rebuilds the RecyclerView adapter.
        viewModel.productsLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            setupProductsAdapter()
            deviceRecAdapter.submitList(it);
            deviceRecAdapter.notifyDataSetChanged();
        })

        viewModel.noConnectionMessage.observe(viewLifecycleOwner, Observer {
            showDlgMessage(requireContext(),"Ошибка","Не удалось соединиться с сервером, проверьте интернет!")
        })

        viewModel.recordDeleteSuccessEvent.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.loadingViewMain).visibility = View.GONE
            Toast.makeText(context, "Запись $it успешно удалена", Toast.LENGTH_SHORT)
                .show()
            viewModel.loadProducts()
        })

        // deviceRecAdapter is lateinit; this observer relies on init having already called
        // setupProductsAdapter.
        viewModel.showLoadingDataEvent.observe(viewLifecycleOwner, Observer {
            deviceRecAdapter.notifyDataSetChanged()
        })

        viewModel.updateServiceSlotEvent.observe(viewLifecycleOwner, Observer {
            callbacks?.onUpdateSlotId(it)
        })

        // Restores the UI for a recording that is already running: it shows the record name and
        // the stop icon, keeps the scan button hidden and expands the panel.
        viewModel.callRecStatusEvent.observe(viewLifecycleOwner, Observer {
            Log.e("qwerty12","name ${it.name}")
            requireView().findViewById<TextView>(R.id.nameRecord).text = it.name
            // The record's dateCreate becomes the chronometer base, so the elapsed time shown is
            // measured from that value and not from the moment of display.
            chronometrHandle(it.dateCreate)
            requireView().findViewById<ImageView>(R.id.btnStart).setBackgroundResource(R.drawable.ic_stop)
            requireView().findViewById<ImageView>(R.id.btnScan).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.nameRecord).visibility = View.VISIBLE
            requireView().findViewById<Chronometer>(R.id.simpleChronometer).visibility = View.VISIBLE
            changeHeightPanel(240f)
        })

        viewModel.showErrorMessageEvent.observe(viewLifecycleOwner, Observer {
            showErrorMessage("Ошибка",it)
        })

        viewModel.errorSendPhotoEvent.observe(viewLifecycleOwner, Observer {
            callbacks?.onMainLog(13, it, 2)
        })

        viewModel.errorSendReceiptEvent.observe(viewLifecycleOwner, Observer {
            callbacks?.onMainLog(12, it, 2)
        })

        // Hides the progress bar shown by onItemSendToServer when the slot request fails.
        viewModel.errorGetSlot.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.loadingViewMain).visibility = View.GONE
            showDlgMessage(requireContext(),"Ошибка","Не удалось соединиться с сервером, проверьте интернет!")
        })
    }

    /**
     * Replaces the default chronometer text with an hours, minutes and seconds format, then starts
     * it from the given base, which is in the SystemClock.elapsedRealtime time base.
     */
    fun chronometrHandle(base: Long) {
        requireView().findViewById<Chronometer>(R.id.simpleChronometer).onChronometerTickListener = Chronometer.OnChronometerTickListener { chronometer ->
            val time = SystemClock.elapsedRealtime() - chronometer.base
            Log.e("cronometr", "time = $time, realTime= ${SystemClock.elapsedRealtime()}, arcBase = ${chronometer.base}")
            // For example, 3,725,000 ms elapsed gives h = 1, m = 125,000 / 60,000 = 2 and s =
            // 5,000 / 1,000 = 5, which is shown as 01:02:05. Because integer division is used,
            // partial seconds are dropped.
            val h = (time / 3600000).toInt()
            val m = (time - h * 3600000).toInt() / 60000
            val s = (time - h * 3600000 - m * 60000).toInt() / 1000
            chronometer.text = String.format("%02d:%02d:%02d", h, m, s)
        }

        // The listener is set before start() so that the first tick already uses the custom
        // format.
        requireView().findViewById<Chronometer>(R.id.simpleChronometer).base = base
        requireView().findViewById<Chronometer>(R.id.simpleChronometer).start()
    }

    /**
     * Sets the bottom panel height from a dp value. The code uses 150 for the collapsed panel and
     * 240 when the record name and timer are visible.
     */
    fun changeHeightPanel(height: Float) {
        val lp = requireView().findViewById<ConstraintLayout>(R.id.bottomPanel).layoutParams
        // The value is converted with Utils.pxFromDp and then truncated toward zero by toInt.
        lp.height = Utils.pxFromDp(requireContext(), height).toInt()
        requireView().findViewById<ConstraintLayout>(R.id.bottomPanel).layoutParams = lp
    }


    /**
     * Assigned in onAttach and never reset to null here. Most calls use safe calls, so they do
     * nothing while this is null.
     */
    private var callbacks: MainFragment.Callbacks? = null

    /**
     * The contract the host activity fulfils. The fragment delegates recording, receipt scanning,
     * location choice, chunk sending, slot updates and logging through it.
     */
    interface Callbacks {
        fun startRecorder()
        fun stopRecording()
        fun onStartScanReceipt()
        fun onStopAndChangeLocations()
        fun onChooseLocations()
        fun onUpdateSlotId(receiptId: String)
        fun onSendList(lst: List<Chunks>)
        fun onUpdateName(name:String)
        fun onMainLog(logId:Int, message:String, status:Int)
    }

    /**
     * Check taps from the adapter are accepted but have no effect.
     */
    override fun onItemCheckClick(pos: Int) {

    }

    /**
     * Shows the progress bar before asking the view model for a slot. The recordSendSuccesEvent or
     * errorGetSlot observer hides it again.
     */
    override fun onItemSendToServer(pos: Int, item: Records) {
        requireView().findViewById<ProgressBar>(R.id.loadingViewMain).visibility = View.VISIBLE
        viewModel.getSlot(item.id, item)
        Log.e("tag1","send")
    }

    /**
     * The progress bar stays visible until recordDeleteSuccessEvent hides it.
     */
    override fun onItemDelete(pos: Int, item: Records) {
        requireView().findViewById<ProgressBar>(R.id.loadingViewMain).visibility = View.VISIBLE
        viewModel.deleteRecord(item)
        Log.e("tag1","delete")
    }

    fun showErrorMessage(title: String, message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        builder.setMessage(message)
        // The dialog has only one button: a negative button labelled with the platform yes string,
        // which just closes the dialog.
        builder.setNegativeButton(android.R.string.yes,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }
}
