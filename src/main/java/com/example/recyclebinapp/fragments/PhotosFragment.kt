/*
 * Lists the files in the hidden bin folder under Constants.mainDirectory on the IO dispatcher,
 * newest first, and shows only those with an image extension in a three-column grid. The full
 * listing, images or not, is posted on the default EventBus once the grid is filled. onAttach
 * registers this fragment with the host activity, and onCreateView must build the adapter before
 * the background load starts. Tapping a tile opens a dialog whose open, restore, delete and share
 * actions all index the shared arrayList by the tapped position.
 */
package com.example.recyclebinapp.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.recyclebinapp.R
import com.example.recyclebinapp.activities.RecycleBinActivity
import com.example.recyclebinapp.adapters.FileAdapter
import com.example.recyclebinapp.interfaces.FileListener
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils

import java.io.File
import java.util.ArrayList
import java.util.Arrays

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.io.comparator.LastModifiedFileComparator
import org.greenrobot.eventbus.EventBus

class PhotosFragment : Fragment(), OnClickInterface, FileListener,
    RecycleBinActivity.OnAboutDataReceivedListener {

    private lateinit var recyclerView: RecyclerView
    private var TAG = javaClass.canonicalName
    private lateinit var fileAdapter: FileAdapter
    private lateinit var onClickInterface: OnClickInterface
    /**
     * Backing list of the grid, passed by reference into FileAdapter, so every change here must be
     * followed by notifyDataSetChanged. It is changed only on the main thread, and dialog
     * positions index into it.
     */
    private val arrayList = ArrayList<MyFileModel>()
    private lateinit var mActivity: RecycleBinActivity
    private var fileListener: FileListener? = null
    /**
     * Every bin entry, not just images, appended in loadData and never cleared here; image entries
     * are the same MyFileModel objects that go into arrayList.
     */
    private val allFilesList = ArrayList<MyFileModel>()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.e(TAG, "onAttach: Photos")
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mActivity = activity as RecycleBinActivity
        mActivity.setAboutDataListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        Log.e(TAG, "onDetach: ")
        // This clears every sticky event on the default bus, not only ones tied to this fragment.
        EventBus.getDefault().removeAllStickyEvents()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_photos, container, false)
        recyclerView = v.findViewById(R.id.recyclerViewPhotos)

        initRecyclerView()
        // The scope is not tied to the fragment's lifecycle, so the load can outlive the view.
        // initRecyclerView must run first because loadData touches fileAdapter.
        CoroutineScope(Dispatchers.IO).launch {
            loadData()
        }
        return v
    }

    private fun initRecyclerView() {
        onClickInterface = this@PhotosFragment
        fileAdapter = FileAdapter(
            requireContext(),
            arrayList,
            onClickInterface,
            "Photo"
        )
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = fileAdapter
    }

    private suspend fun loadData() {
        val filesDir =
            Constants.mainDirectory.path + "/.A Bin"
        val folder = File(filesDir)

        // Creating the folder lets listFiles return an array; it returns null when the path is not
        // a readable directory, and the !! then throws.
        if (!folder.exists())
            folder.mkdirs()
        val allFiles = folder.listFiles()!!
        // Newest first by last-modified time, so the grid order matches the order of deletion into
        // the bin.
        Arrays.sort(allFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE)

        val size = allFiles.size
        // Photos are collected here and handed to the adapter's list on the main thread.
        val photos = ArrayList<MyFileModel>()
        for (i in 0 until size) {
            val path = allFiles[i].path
            // Text after the last dot, e.g. ".../img.jpg" gives "jpg"; with no dot, lastIndexOf
            // gives -1, so the whole path is returned and matches no extension.
            val ext = path.substring(path.lastIndexOf(".") + 1)
            val model =
                MyFileModel(
                    allFiles[i].name,
                    allFiles[i].path,
                    allFiles[i].length(),
                    false
                )
            // Exact string match, so an extension only counts if the list holds it in the same
            // case.
            if (Constants.imagesExtArrayList.contains(ext))
                photos.add(model)
            allFilesList.add(model)
        }
        // Adapter and view updates must happen on the main thread, so the collected photos are
        // merged here rather than in the loop.
        withContext(Dispatchers.Main) {
            arrayList.addAll(photos)
            fileAdapter.notifyDataSetChanged()
            // The view is gone when the user left the screen before the listing ended.
            val pbPhotos = view?.findViewById<ProgressBar>(R.id.pbPhotos)
            pbPhotos?.visibility = View.GONE

            // Sent as a plain event with the whole listing, non-image files included.
            EventBus.getDefault().post(allFilesList)
        }
    }

    override fun onLongClick(pos: Int) {
        //Not Used
    }

    override fun onItemClick(pos: Int) {
        // pos is an index into arrayList.
        fileDialog(pos)
    }

    override fun onDataReceived(arrayList: ArrayList<File>) {
        //Not used
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun fileDialog(pos: Int) {
        val fileDialog = Dialog(requireContext())
        fileDialog.setContentView(R.layout.dialog_file)
        fileDialog.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // The dialog closes with back but not by a tap outside it.
        fileDialog.setCanceledOnTouchOutside(false)
        fileDialog.setCancelable(true)
        updateDialogTv(fileDialog, pos)
        fileDialog.show()

        //Load image in the ImageView of Dialog
        Glide
            .with(this@PhotosFragment)
            .load(arrayList[pos].filePath)
            .into(fileDialog.findViewById(R.id.ivDialog1))

        // Tapping the preview starts whatever intent Utils.fileTypeToOpen builds for the path.
        fileDialog
            .findViewById<ImageView>(R.id.ivDialog1)
            .setOnClickListener {
                startActivity(
                    Utils.fileTypeToOpen(
                        requireContext(),
                        arrayList[pos].filePath
                    )
                )
            }

        fileDialog
            .findViewById<ImageView>(R.id.ivFileRestore)
            .setOnClickListener {
                recoverFiles(pos)
                fileDialog.dismiss()
            }

        fileDialog
            .findViewById<ImageView>(R.id.ivFileDelete)
            .setOnClickListener {
                deleteFiles(pos)
                fileDialog.dismiss()
            }

        fileDialog
            .findViewById<ImageView>(R.id.ivFileShare)
            .setOnClickListener {
                // Sharing leaves the dialog open, unlike restore and delete.
                Utils.shareFile(
                    requireContext(),
                    arrayList[pos].filePath
                )
            }
    }

    private fun recoverFiles(pos: Int) {
        val progressDialog = ProgressDialog(context)
        progressDialog.setMessage("Please wait...")
        progressDialog.show()
        val selectedFile = File(arrayList[pos].filePath)
        val rootPath = Environment.getExternalStorageDirectory().path
        // Target is the "Recycle Bin" folder at the external storage root, e.g. bin file "img.jpg"
        // goes to "<root>/Recycle Bin/img.jpg".
        val fileDestination = File("$rootPath/Recycle Bin/${selectedFile.name}")
        // The copy runs in the background. The entry leaves the grid only after the copy returns
        // without an IOException; on failure the list is unchanged.
        Utils.restoreFile(selectedFile, fileDestination, progressDialog) {
            // Uses the position captured when the dialog was opened.
            arrayList.removeAt(pos)
            fileAdapter.notifyDataSetChanged()
        }
    }

    override fun checkDelete() {
        //Not used
    }

    override fun fileLoaded(arrayList: ArrayList<File>) {
        //Not used
    }

    private fun deleteFiles(pos: Int) {
        val selectedFile = File(arrayList[pos].filePath)
        // Only a failed delete of a file that still exists is an error. A file already gone
        // (delete false, exists false) still counts as deleted and leaves the grid.
        if (!selectedFile.delete() && selectedFile.exists()) {
            Toast.makeText(context, "Failed!\nPlease try again.", Toast.LENGTH_SHORT).show()
            return
        }
        arrayList.removeAt(pos)
        fileAdapter.notifyDataSetChanged()
        Toast.makeText(
            context,
            "File deleted successfully.",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun updateDialogTv(fileDialog: Dialog, pos: Int) {

        val path = arrayList[pos].filePath
        // Same derivation as in loadData; a name with no dot shows the whole path as its type.
        val ext = path.substring(path.lastIndexOf(".") + 1)
        val file = File(arrayList[pos].filePath)
        // The "Deleted on" label shows the bin file's last-modified time.
        val lastModDate = file.lastModified()
        val fileParsedDate = Utils.getLastModifiedDate(lastModDate)
        // Size comes from the length recorded at load time, not a fresh read of the file.
        val fileLength = arrayList[pos].fileLength
        val fileSize = Utils.getFileSize(fileLength)

        fileDialog
            .findViewById<TextView>(R.id.tvFileName)
            .text = "Name: " + arrayList[pos].fileName

        fileDialog
            .findViewById<TextView>(R.id.tvFileType)
            .text = "Type: $ext"

        fileDialog
            .findViewById<TextView>(R.id.tvFileDate)
            .text = "Deleted on: $fileParsedDate"

        fileDialog
            .findViewById<TextView>(R.id.tvFileSize)
            .text = "Size: $fileSize"
    }
}
