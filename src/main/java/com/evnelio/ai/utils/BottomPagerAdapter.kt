/*
 * Supplies a fixed list of five pager pages, each a HostFragment wrapping one screen's fragment,
 * all built once when the adapter is created.
 */
package com.evnelio.ai.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.evnelio.ai.views.locations.LocationsFragment
import com.evnelio.ai.views.login.LoginFragment
import com.evnelio.ai.views.main.MainFragment
import com.evnelio.ai.views.registration.RegistrationFragment
import com.evnelio.ai.views.scan.ScanFragment

/**
 * The five pages in order: login, records, registration, scanner, locations; each created once.
 */
class BottomPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * A page's position in this list is its pager index.
     */
    private val pages = listOf(
        HostFragment(LoginFragment.newInstance()),
        HostFragment(MainFragment.newInstance()),
        HostFragment(RegistrationFragment.newInstance()),
        HostFragment(ScanFragment.newInstance()),
        HostFragment(LocationsFragment.newInstance())
    )

    /**
     * Returns the same instance on every call; FragmentPagerAdapter asks only when its manager
     * holds no fragment for that position yet, and an index past 4 throws.
     */
    override fun getItem(position: Int): Fragment = pages[position]

    override fun getCount(): Int = pages.size
}
