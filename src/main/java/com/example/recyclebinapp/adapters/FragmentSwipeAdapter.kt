/*
 * Feeds a ViewPager a fixed list of fragments and their tab titles, matched by index; with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. titleList needs at least
 * as many entries as fragmentList.
 */
package com.example.recyclebinapp.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class FragmentSwipeAdapter(fragmentManager: FragmentManager, private var fragmentList: ArrayList<Fragment>, private var titleList: ArrayList<String>) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }
}
