/*
 * Shows the registration layout and hands control to the host through Callbacks.goLogin when the
 * "have account" text is tapped. onAttach binds the host as Callbacks. onActivityCreated then
 * creates the view model and wires the click, so the view already exists when init runs.
 */
package com.evnelio.ai.views.registration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.evnelio.ai.R
import com.evnelio.ai.base.BaseFragment

class RegistrationFragment : BaseFragment() {

    private lateinit var viewModel: RegistrationViewModel
    private var callbacks: RegistrationFragment.Callbacks? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.registration_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement Callbacks; if it does not, the cast fails and is rethrown
            // with the host's name in the message.
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implements " + RegistrationFragment.Callbacks::class.java.name)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)
        init()
    }

    fun init(){
        requireView().findViewById<TextView>(R.id.haveAccount).setOnClickListener {
            // Not null here, because onAttach either set callbacks or threw.
            callbacks!!.goLogin()
        }
    }

    companion object {
        fun newInstance() = RegistrationFragment()
    }


    interface Callbacks {
        fun goLogin()
    }

}
