/*
 * Login screen fragment that delegates authentication to LoginViewModel and navigation to its host
 * activity. onAttach requires the host to implement Callbacks, and onActivityCreated gets the view
 * model from the activity before wiring listeners and observers. Pressing login disables the
 * button, shows a progress bar and sends the typed code to the view model. Each LiveData event
 * then either forwards the code to the host via onLogin or logs the error and shows a dialog.
 */
package com.evnelio.ai.views.login

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evnelio.ai.R
import com.evnelio.ai.base.BaseFragment
import com.evnelio.ai.utils.obtainViewModel

class LoginFragment : BaseFragment() {

    /**
     * Set from the host context in onAttach; null before attachment.
     */
    private var callbacks: Callbacks? = null
    /**
     * Assigned only when obtainViewModel returns non-null, and init and observeLiveData run only
     * after that, so they never read it uninitialized.
     */
    private lateinit var viewModel: LoginViewModel

    /**
     * A flags value of 0 hides the keyboard without special hide options.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            callbacks = context as Callbacks
        } catch (e: ClassCastException) {
            // Rethrows with a message naming the required interface, so a host that lacks
            // Callbacks fails at attach time rather than on first use.
            throw ClassCastException(context.toString() + " must implements " + Callbacks::class.java.getName())
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the activity or view model is null, no listeners or observers are registered and the
        // screen stays inert.
        val obj = appCompatActivity?.obtainViewModel(LoginViewModel::class.java)
        if (obj != null) {
            viewModel = obj
            init()
            observeLiveData()
        }
    }

    fun init() {
        // Runs after onCreateView has returned the inflated layout, so view!! is non-null here.
        view!!.findViewById<TextView>(R.id.versionName).text =
            getString(R.string.app_version) + " 1.0.50"

        view!!.findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Disabling the button and showing progress blocks repeat taps until one of the events
            // observed below restores them.
            view!!.findViewById<Button>(R.id.btnLogin).isEnabled = false
            view!!.findViewById<ProgressBar>(R.id.loadingViewLogin).visibility = View.VISIBLE

            viewModel.login(view!!.findViewById<EditText>(R.id.codeLogin).text.toString())
        }

        view!!.findViewById<TextView>(R.id.tvRegistration).setOnClickListener{
            callbacks?.onRegister();
        }

        view!!.findViewById<ImageView>(R.id.qrScan).setOnClickListener{
            callbacks?.onShowScanner()
        }

        // Hides the keyboard when the code field loses focus.
        view!!.findViewById<EditText>(R.id.codeLogin).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                hideKeyboardFrom(requireContext(), v)
            }
        }
    }

    private fun observeLiveData() {
        // Observers use viewLifecycleOwner, so they are removed when the fragment's view is
        // destroyed.
        viewModel.emptyCodeEvent.observe(viewLifecycleOwner, {
            Log.e("event_errr", "event_err3")
            requireContext().showDlgMessage("Ошибка", "Код пользователя пустой!!!")
            view!!.findViewById<Button>(R.id.btnLogin).isEnabled = true
            view!!.findViewById<ProgressBar>(R.id.loadingViewLogin).visibility = View.GONE

            callbacks?.onLoginLog("Код пользователя пустой", 2)
        })

        // On success the field is cleared and the code is passed to the host.
        viewModel.userAuthCodeEvent.observe(viewLifecycleOwner, {
            view!!.findViewById<EditText>(R.id.codeLogin).setText("")
            view!!.findViewById<ProgressBar>(R.id.loadingViewLogin).visibility = View.GONE
            view!!.findViewById<Button>(R.id.btnLogin).isEnabled = true

            callbacks!!.onLogin(it)
        })

        viewModel.loginError1Event.observe(viewLifecycleOwner, {
            view!!.findViewById<Button>(R.id.btnLogin).isEnabled = true
            view!!.findViewById<ProgressBar>(R.id.loadingViewLogin).visibility = View.GONE

            // Uses the event's text as the dialog message when it is not blank, otherwise a fixed
            // message; every error log here uses status 2.
            if (it.isNotBlank()) {
                callbacks?.onLoginLog(it, 2)
                requireContext().showDlgMessage("Ошибка авторизации", it)
            } else {
                callbacks?.onLoginLog("Введены некоррректные данные", 2)
                requireContext().showDlgMessage("Ошибка авторизации", "Введены некоррректные данные!!!")
            }
        })

        viewModel.userAuthQrErrorEvent.observe(viewLifecycleOwner, {
            view!!.findViewById<Button>(R.id.btnLogin).isEnabled = true
            view!!.findViewById<ProgressBar>(R.id.loadingViewLogin).visibility = View.GONE

            requireContext().showDlgMessage("Ошибка авторизации", "Не удалось получить данные оператора. Проверьте Интернет.")
            callbacks?.onLoginLog("Не удалось получить данные оператора. Проверьте Интернет.", 2)

            // After reporting the failure, the host is told to return to the auth screen.
            callbacks?.onBackToAuth()
        })

        // Unlike the other error handlers, this one leaves the button disabled and the progress
        // bar visible.
        viewModel.noConnectionMessage.observe(viewLifecycleOwner, {
            callbacks?.onLoginLog("Не удалось получить данные оператора. Проверьте Интернет.", 2)
            requireContext().showDlgMessage("Ошибка", "Не удалось связаться с сервером. Проверьте подключение к интернет!")
        })
    }

    interface Callbacks {
        fun onLogin(userCode: String)
        fun onLoginLog(message: String, status: Int)
        fun onBackToAuth()
        fun onRegister()
        fun onShowScanner()
    }

    companion object {

        fun newInstance(): LoginFragment {

            return LoginFragment()

        }
    }
}
