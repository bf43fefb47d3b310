/*
 * Wraps one page fragment in a child container, so each pager page keeps its own child fragment
 * manager.
 */
package com.evnelio.ai.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evnelio.ai.R

/**
 * A pager page that hosts one page fragment as its child.
 */
class HostFragment(private val page: Fragment? = null) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.host_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Adds the page only when the container is empty, so a restored child is not added twice;
        // a null page adds nothing.
        if (page != null && childFragmentManager.findFragmentById(R.id.hostContainer) == null) {
            childFragmentManager.beginTransaction().replace(R.id.hostContainer, page).commitNow()
        }
    }
}
