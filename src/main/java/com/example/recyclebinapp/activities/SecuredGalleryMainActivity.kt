/*
 * Shows the secured gallery as three swipeable tabs, Photos, Videos and Others, with a back arrow.
 * onCreate sets the shared galleryActivityOpened flag and fills two parallel lists. It gives those
 * lists to FragmentSwipeAdapter and links the ViewPager to the TabLayout.
 */
package com.example.recyclebinapp.activities

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.recyclebinapp.R
import com.example.recyclebinapp.adapters.FragmentSwipeAdapter
import com.example.recyclebinapp.fragments.SecuredImagesFragment
import com.example.recyclebinapp.fragments.SecuredOthersFragment
import com.example.recyclebinapp.fragments.SecuredVideoFragment
import com.example.recyclebinapp.utils.Constants
import com.google.android.material.tabs.TabLayout

class SecuredGalleryMainActivity : AppCompatActivity() {
    private lateinit var fragmentSwipeAdapter: FragmentSwipeAdapter
    /**
     * Pairs with titleList by index, so the order of adds in onCreate must be the same in both
     * lists.
     */
    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secured_gallery_main)
        Constants.galleryActivityOpened = true
        fragmentList.add(SecuredImagesFragment())
        fragmentList.add(SecuredVideoFragment())
        fragmentList.add(SecuredOthersFragment())
        titleList.add("Photos")
        titleList.add("Videos")
        titleList.add("Others")
        fragmentSwipeAdapter= FragmentSwipeAdapter(supportFragmentManager, fragmentList, titleList)
        // With three pages and a limit of 2, every page is within reach of the current one, so all
        // three fragments stay alive while swiping.
        findViewById<ViewPager>(R.id.viewPagerSecured).offscreenPageLimit=2
        findViewById<ViewPager>(R.id.viewPagerSecured).adapter=fragmentSwipeAdapter
        // The tab labels are read from the adapter's page titles when the pager is linked.
        findViewById<TabLayout>(R.id.tabLayoutSecured).setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerSecured))
        findViewById<ImageView>(R.id.ivSecuredBack).setOnClickListener {
            // The toolbar back arrow acts the same as the system back action.
            onBackPressed()
        }
    }
}
