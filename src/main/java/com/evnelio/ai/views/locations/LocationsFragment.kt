/*
 * Shows the locations list and a log-out button, and hands navigation and log-out to a host
 * activity that must implement Callbacks. In onActivityCreated it gets LocationsViewModel through
 * the activity, builds the adapter and only then observes LiveData, because the observers use the
 * adapter. The first rows come from the view model's cached list, and later lists come from
 * locationsDataEvent. logOutEvent forwards to onLogOut, and showNoConnectionEvent shows a toast. A
 * row click becomes a label and a location id passed to onGoToRecords.
 */
package com.evnelio.ai.views.locations

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evnelio.ai.R
import com.evnelio.ai.base.BaseFragment
import com.evnelio.ai.utils.obtainViewModel

/**
 * Passed to the adapter as its click listener, so row clicks arrive in onItemCheckClick.
 */
class LocationsFragment : BaseFragment(), LocationsAdapter.OnLocationsClickListener {
    private var callbacks: Callbacks? = null
    private lateinit var viewModel: LocationsViewModel
    private lateinit var locationsAdapter: LocationsAdapter


    interface Callbacks {
        fun onGoToRecords(locTitle: String, locId: Long)
        fun onLogOut()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.locations_fragment, container, false)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            // Attaching to a host without Callbacks fails here, with a message naming the
            // interface that is required.
            throw ClassCastException(context.toString() + " must implements " + Callbacks::class.java.name)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When appCompatActivity is null this returns early, which leaves the view model and the
        // adapter uninitialized and registers no observers.
        viewModel = appCompatActivity?.obtainViewModel(LocationsViewModel::class.java) ?: return
        initView()
        // Must run after initView, since the observer reads the lateinit locationsAdapter.
        observeLiveData()
    }

    private fun observeLiveData() {
        // Bound to viewLifecycleOwner, so a recreated view registers fresh observers and the old
        // view's observers stop.
        viewModel.locationsDataEvent.observe(viewLifecycleOwner) {
            locationsAdapter.submitList(it)
            locationsAdapter.notifyDataSetChanged()
        }
        viewModel.logOutEvent.observe(viewLifecycleOwner) {
            callbacks?.onLogOut()
        }
        viewModel.showNoConnectionEvent.observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), "Не удалось получить список локаций", Toast.LENGTH_LONG).show()
        }
    }

    fun initView() {
        // Tells RecyclerView that content changes do not change its own size.
        requireView().findViewById<RecyclerView>(R.id.locList).setHasFixedSize(true)
        locationsAdapter = LocationsAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.locList).adapter = locationsAdapter
        // Shows the view model's cached list, which is empty until a load succeeds.
        locationsAdapter.submitList(viewModel.mLocList)

        // Only the positive button calls viewModel.logOut, which posts logOutEvent, and that event
        // reaches callbacks.onLogOut through the observer above.
        requireView().findViewById<ImageView>(R.id.btnLogOut).setOnClickListener {
            val dlg = AlertDialog.Builder(requireContext())
            dlg.setTitle(getString(R.string.attantion_str))
            dlg.setMessage("Вы действительно хотите выйти?")
            dlg.setPositiveButton(getString(R.string.logout_str)) { dialog, which ->
                dialog.dismiss()
                viewModel.logOut()
            }
            dlg.setNegativeButton(android.R.string.no) { dialog, which ->
                dialog.dismiss()
            }
            val alertDialog = dlg.create()
            alertDialog.show()
        }
    }

    /**
     * pos comes from adapterPosition; a blank title with no address gives an empty label.
     */
    override fun onItemCheckClick(pos: Int) {
        // Prefer the title, fall back to the address when the title is blank
        val loc = if (locationsAdapter.getItemByIndex(pos)?.title.isNullOrBlank())
            // For example, title "" with address "Main st" gives "Main st", while title "Hall"
            // gives "Hall".
            locationsAdapter.getItemByIndex(pos)!!.address ?: ""
        else
            locationsAdapter.getItemByIndex(pos)!!.title
        // The location id comes from the same item at pos as the label.
        locationsAdapter.getItemByIndex(pos)?.let { callbacks?.onGoToRecords(loc, it.locationId) }
    }

    companion object {
        /**
         * Takes no arguments and sets none, so the fragment needs no Bundle.
         */
        fun newInstance(): LocationsFragment = LocationsFragment()
    }
}
