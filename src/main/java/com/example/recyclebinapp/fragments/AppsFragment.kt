/*
 * Lists, in a three-column grid, apps from the saved "MyApps" JSON in shared preferences that no
 * longer look installed, and opens a store page for one when it is tapped. onCreateView builds the
 * grid and adapter, then starts a background coroutine that picks a check by API level. Both
 * checks read the saved list, add matching entries to arrayList on the main thread, then call
 * updateUI to refresh the adapter and hide the progress bar.
 */
package com.example.recyclebinapp.fragments

import android.content.ActivityNotFoundException
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.recyclebinapp.R
import com.example.recyclebinapp.adapters.AppsAdapter
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.AppsModel
import com.example.recyclebinapp.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppsFragment : Fragment(), OnClickInterface {
    private var TAG: String? = this::class.java.canonicalName
    private lateinit var recyclerView: RecyclerView
    private lateinit var appsAdapter: AppsAdapter
    /**
     * Handed to the adapter and indexed by onItemClick, so it is only changed inside
     * withContext(Main).
     */
    private var arrayList = ArrayList<AppsModel>()
    private lateinit var onClickInterface: OnClickInterface
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_apps, container, false)
        initRecyclerView(view)

        // This scope is not bound to the fragment, so the work can finish after the view or
        // activity is gone, which is why the later steps check activity and view for null.
        CoroutineScope(IO).launch {
            // getChangedPackages exists only from API 26, so older devices rely on the isAppExist
            // flag saved with each entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                checkChangedApps()
            }else{
                getApps()
            }
        }

        return view
    }

    private fun initRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.recyclerViewApps)
        onClickInterface = this
        appsAdapter = AppsAdapter(requireContext(), arrayList, onClickInterface)
        recyclerView.layoutManager =
            GridLayoutManager(getContext(), 3)
        recyclerView.adapter = appsAdapter
    }

    //check delete apps for api 26 and above
    private suspend fun checkChangedApps() {
        // Returns the packages changed since sequence number 1, or null when there are none; with
        // null, the contains test below is never true and nothing is added.
        val packageChangeEvent = context?.packageManager?.getChangedPackages(1)
        val sharedPreferences = context?.getSharedPreferences("Recycle Bin", MODE_PRIVATE)
        val gson = Gson()
        // Parsed only to test for null: Gson gives null for an empty string, so with no saved list
        // the loop is skipped.
        val options = gson.fromJson<ArrayList<AppsModel>>(sharedPreferences?.getString("MyApps", "")!!, object : TypeToken<List<AppsModel?>?>() {}.type)

        if (options != null) {
            val existingList = gson.fromJson<ArrayList<AppsModel>>(
                sharedPreferences.getString("MyApps", ""),
                object : TypeToken<List<AppsModel?>?>() {}.type
            )

            for (i in existingList.indices)
            {
                Log.e("TAG", "getApps: " + existingList.size)
                // An entry is listed only if its package changed and isPackageExisted reports it
                // missing, so an app that was updated but is still installed stays out. The
                // activity check comes first because requireActivity throws once the fragment is
                // detached.
                if (packageChangeEvent?.packageNames?.contains(existingList[i].appPackage) == true && activity!=null) {
                    if (!Utils.isPackageExisted(requireActivity(), existingList[i].appPackage)){
                        // The adapter's list is only changed on the main thread.
                        withContext(Main) { arrayList.add(existingList[i]) }
                    }
                }
            }
        }

        withContext(Main) {
            if (activity != null) {
                updateUI()
            }
        }
    }

    //check delete apps for below 26 api
    private suspend fun getApps() {
        val sharedPreferences = context?.getSharedPreferences("Recycle Bin", MODE_PRIVATE)
        val gson = Gson()
        val options = gson.fromJson<ArrayList<AppsModel>>(sharedPreferences?.getString("MyApps", "")!!, object : TypeToken<List<AppsModel?>?>() {}.type)

        if (options != null) {
            val existingList = gson.fromJson<ArrayList<AppsModel>>(
                sharedPreferences.getString("MyApps", ""),
                object : TypeToken<List<AppsModel?>?>() {}.type
            )

            for (i in existingList.indices)
            {
                // Here only the saved flag decides, with no check against installed packages.
                if (!existingList[i].isAppExist){
                    withContext(Main) { arrayList.add(existingList[i]) }
                }
            }
        }

        // updateUI switches to Main itself, so it can be called from the IO coroutine.
        updateUI()

    }

    private suspend fun updateUI() {
        withContext(Main) {
            appsAdapter.notifyDataSetChanged()
            // The view is gone when the user left the screen before loading ended.
            view?.findViewById<ProgressBar>(R.id.pbApps)?.visibility = View.GONE
        }
    }

    /**
     * pos must be a position from this same list.
     */
    override fun onItemClick(pos: Int) {
        val packageName = arrayList[pos].appPackage

        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (e: ActivityNotFoundException) {
            // Reached when no app handles the market: scheme; the web URL can open in a browser.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * These OnClickInterface events do nothing on this screen.
     */
    override fun onLongClick(pos: Int) {}
    override fun checkDelete() {}
}
