/*
 * Base fragment holding its host as an AppCompatActivity and a screen-visible flag, plus helpers
 * for fragment swaps, alert dialogs and fades. onAttach and onDetach set and clear the activity,
 * onSaveInstanceState and onActivityCreated carry the flag across recreation, and
 * replaceFragmentInFragment commits through the private transact helper.
 */
package com.evnelio.ai.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.evnelio.ai.MainActivity
import com.evnelio.ai.R
import com.evnelio.ai.widget.NonSwipeableViewPager

abstract class BaseFragment : Fragment() {

    /**
     * Swaps fragment into frameId on the activity's fragment manager, not the child one, so it
     * needs an attached activity or activity!! throws. With commitNow true, addToBackStack must
     * stay false, since commitNow rejects transactions added to the back stack.
     */
    fun Fragment.replaceFragmentInFragment(
        fragment: Fragment,
        frameId: Int,
        addToBackStack: Boolean = false,
        commitNow: Boolean = false,
        animate: Boolean = false
    ) {
        activity!!.supportFragmentManager.transact(commitNow){
            if (animate){
                setCustomAnimations(
                    R.anim.slide_in_rigth,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
            }
            replace(frameId, fragment)
            if (addToBackStack) {
                addToBackStack(null)
            }
        }
    }

    /**
     * Builds a dialog with one dismissing button; its colour is set in the show listener because
     * getButton returns null until the dialog is shown.
     */
    fun showDlgMessage(ctx: Context, title: String, message: String) {

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setNegativeButton(android.R.string.yes) { dialog, which -> dialog.dismiss() }

        val dlg = builder.create()
        dlg.setOnShowListener {

            val dialogButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            dialogButton.setTextColor(ContextCompat.getColor(ctx, R.color.dialog_btn))
        }
        dlg.show()
    }

    /**
     * JvmName keeps this extension from clashing on the JVM with the method above, as both compile
     * to a Context, title and message signature.
     */
    @JvmName("showContextDlgMessage")
    fun Context.showDlgMessage(title: String, message: String) = showDlgMessage(this, title, message)

    /**
     * Applies action to a new transaction, then either commits it synchronously or schedules it.
     */
    private fun FragmentManager.transact(
        commitNow: Boolean = false,
        action: FragmentTransaction.() -> Unit
    ) {
        val fragmentTransact = this.beginTransaction()
        fragmentTransact.action()
        if (commitNow){
            fragmentTransact.commitNow()
        } else {
            fragmentTransact.commit()
        }
    }

    companion object {
        const val TAG = "BaseFragment"
        const val BUNDLE_IS_SCREEN_VISIBLE = "IS_SCREEN_VISIBLE"
    }

    /**
     * Set in onAttach and cleared in onDetach so the fragment holds no activity after detaching.
     */
    var appCompatActivity : AppCompatActivity? = null
    var isScreenVisible: Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putBoolean(BUNDLE_IS_SCREEN_VISIBLE, isScreenVisible)

        }
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast is rethrown with a message naming the required type.
            appCompatActivity = context as AppCompatActivity
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must be ${AppCompatActivity::class.qualifiedName}"
            )
        }
    }

    override fun onDetach() {
        this.appCompatActivity = null
        super.onDetach()
    }
    open fun onBecomeVisible(){

    }

    open fun onBecomeHidden(){

    }


     /**
      * Either view may be null; both animate over the same duration, 250 ms by default.
      */
     fun crossfade(appearView: View? = null, disappearView: View? = null,
                           duration: Long = 250L){

         if (appearView != null){
             appearView.alpha = 0f
             appearView.visibility =View.VISIBLE
             // setListener(null) clears any listener left by an earlier fade-out on this view,
             // which would otherwise hide it when that fade ends.
             appearView.animate()
                 .alpha(1f)
                 .setDuration(duration)
                 .setListener(null)
         }

         if (disappearView != null){
             disappearView.animate()
                 .alpha(0F)
                 .setDuration(duration)
                 .setListener(object : AnimatorListenerAdapter(){
                     override fun onAnimationEnd(animation: Animator) {
                         // Alpha goes back to 1 so a later plain show is not invisible.
                         disappearView.visibility = View.GONE
                         disappearView.alpha = 1f
                     }
                 })
         }
     }

    fun setLoadingView(loadingView: View, isLoadingEnabled: Boolean?) {

        // Null counts as off, so loadingView fades out.
        if (isLoadingEnabled == true) {
            crossfade(loadingView)
        } else {
            crossfade(disappearView = loadingView)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs before the saved flag is restored below; the pager's current page is passed along
        // with false.
        if (activity is MainActivity) {
             val activity = activity as MainActivity
             activity.setScreenVisibility(
                 activity.findViewById<NonSwipeableViewPager>(R.id.viewPager).currentItem, false)
            }
        if (savedInstanceState != null){
            isScreenVisible = savedInstanceState.getBoolean(BUNDLE_IS_SCREEN_VISIBLE)
        }
    }
}
