/*
 * Shows the recycle bin as a swipeable pager of five tabs (photos, videos, audios, docs and apps),
 * each backed by its own fragment. onCreate builds the fragment and title lists in matching order,
 * hands both to FragmentSwipeAdapter and binds the TabLayout to the same ViewPager. loadData reads
 * the hidden ".A Bin" folder under Constants.mainDirectory, newest file first, into both this
 * activity's list and the shared Constants.filesArrayList. A single OnAboutDataReceivedListener
 * can be registered through setAboutDataListener.
 */
package com.example.recyclebinapp.activities

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.recyclebinapp.R
import com.example.recyclebinapp.adapters.FragmentSwipeAdapter
import com.example.recyclebinapp.fragments.AppsFragment
import com.example.recyclebinapp.fragments.AudiosFragment
import com.example.recyclebinapp.fragments.DocsFragment
import com.example.recyclebinapp.fragments.PhotosFragment
import com.example.recyclebinapp.fragments.VideosFragment
import com.example.recyclebinapp.interfaces.FileListener
import com.example.recyclebinapp.utils.Constants
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.comparator.LastModifiedFileComparator

class RecycleBinActivity : AppCompatActivity() , FileListener {
    private var TAG: String? = this::class.java.canonicalName
    private var fragmentList = ArrayList<Fragment>()
    private var titleList = ArrayList<String>()
    private lateinit var fragmentSwipeAdapter: FragmentSwipeAdapter
    private var arrayList = ArrayList<File>()


    private var mAboutDataListener: OnAboutDataReceivedListener? = null
    lateinit var fileListener: FileListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_bin)
        // Resets the shared long-click flag to false each time this activity is created.
        Constants.longClickEnable = false

        fragmentList.add(PhotosFragment())
        fragmentList.add(VideosFragment())
        fragmentList.add(AudiosFragment())
        fragmentList.add(DocsFragment())
        fragmentList.add(AppsFragment())

        // Titles follow the same order as fragmentList, one per fragment.
        titleList.add("Photos")
        titleList.add("Videos")
        titleList.add("Audios")
        titleList.add("Docs")
        titleList.add("Apps")

        fragmentSwipeAdapter = FragmentSwipeAdapter(supportFragmentManager, fragmentList, titleList )
        // A limit of 5 with five pages keeps every tab's fragment alive while swiping, instead of
        // destroying and recreating distant ones.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 5
        findViewById<ViewPager>(R.id.viewPager).adapter = fragmentSwipeAdapter
        // setupWithViewPager builds the tabs from the adapter's page titles.
        findViewById<TabLayout>(R.id.tabLayoutBin).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        CoroutineScope(Dispatchers.IO).launch {
        }


        findViewById<ImageView>(R.id.ivBinBack).setOnClickListener {
            onBackPressed()
        }
    }


    private suspend fun loadData() {
        // mkdirs creates the folder and any missing parents on first use, so the listing below
        // works on an empty bin.
        val file = File(Constants.mainDirectory.path + "/.A Bin")
        if (!file.exists()) {
            file.mkdirs()
        }

        // listFiles returns null if the path is not a readable directory, and the !! then throws
        // NullPointerException. An empty folder gives an empty array, so nothing is added.
        val files: Array<File> = file.listFiles()!!
        // Sorts newest first: a file modified at time 200 comes before one modified at 100.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE)
        var i = 0
        while (i < files.size) {
            Log.e(TAG, "loadData: " + files[i].name)
            arrayList.add(files[i])
            // Entries are appended without clearing either list, so a second call adds the same
            // files again.
            Constants.filesArrayList.add(files[i])
            i += 1
        }
        withContext(Dispatchers.Main){
        }
    }
    /**
     * Callback contract for handing the loaded file list to a listener.
     */
    interface OnAboutDataReceivedListener {
        fun onDataReceived(arrayList: ArrayList<File>)
    }
    /**
     * Holds one listener; a new call replaces the previous one.
     */
    fun setAboutDataListener(listener: OnAboutDataReceivedListener) {
        Log.e(TAG, "setAboutDataListener:", )
        mAboutDataListener = listener
    }

    override fun fileLoaded(arrayList: ArrayList<File>) {
    }

}
