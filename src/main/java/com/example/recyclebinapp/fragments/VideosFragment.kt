/*
 * Shows video files from the recycle bin in a three-column grid, and opens a dialog for each one
 * where it can be played, restored, deleted forever or shared. Entries come in two ways: as
 * MyFileModel lists posted on the default EventBus, and as File lists that the hosting
 * RecycleBinActivity pushes through FileListener. Both ways keep only paths whose extension is in
 * Constants.videosExtArrayList and append to the one arrayList that the FileAdapter also holds, so
 * a clicked position indexes straight into it. Both handlers call fileAdapter, which is set only
 * in onCreateView, so they need the view to have been created first.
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

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class VideosFragment : Fragment(),
    OnClickInterface,
    FileListener
{
    private var TAG = javaClass.canonicalName

    private lateinit var recyclerView: RecyclerView
    // Shared by reference with fileAdapter. Nothing removes duplicates, so a file delivered by
    // both the event path and fileLoaded is listed twice.
    private var arrayList = ArrayList<MyFileModel>()
    private lateinit var fileAdapter: FileAdapter
    private lateinit var onClickInterface: OnClickInterface

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with unregister in onDestroy. The cast throws ClassCastException if the fragment
        // is attached to any other activity.
        EventBus.getDefault().register(this)
        (context as RecycleBinActivity).fileListener = this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_videos, container, false)
        initRecyclerView(view)
        return view
    }

    private fun initRecyclerView(view: View) {
        onClickInterface = this
        recyclerView = view.findViewById(R.id.recyclerViewVideos)
        // The adapter gets this same list object, so later adds and removals show up once
        // notifyDataSetChanged is called.
        fileAdapter = FileAdapter(requireContext(), arrayList, onClickInterface, "Video")

        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = fileAdapter
    }

    // With no threadMode given, EventBus calls this on the thread that posted the event, and the
    // view and adapter updates below expect that to be the main thread.
    @Subscribe
    fun onEvent(list: ArrayList<MyFileModel>)
    {
        Log.e(TAG, "onEvent1234: "+ list.size)
        for(i in list.indices)
        {
            val filePath = list[i].filePath
            // Takes the text after the last dot, so "/x/clip.mp4" gives "mp4". A path with no dot
            // gives lastIndexOf -1 and the whole path. The match is case-sensitive, so "MP4"
            // passes only if the list holds that exact string.
            val fileExt = filePath.substring(filePath.lastIndexOf(".") + 1)
            if(Constants.videosExtArrayList.contains(fileExt))
            {
                arrayList.add(list[i])
                Log.e(TAG, "onEvent1234: "+ arrayList.size)
            }
        }
        // An event that comes while the fragment has no view changes only the list.
        view?.findViewById<ProgressBar>(R.id.pbVideos)?.visibility = View.GONE
        fileAdapter.notifyDataSetChanged()
    }

    override fun checkDelete() {

    }

    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    override fun onLongClick(pos: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // Does the same extension filter as onEvent, building each model from the File's name, path
    // and current length. The false flag is passed to the constructor as is.
    override fun fileLoaded(arrayList: ArrayList<File>) {
        for(i in arrayList.indices)
        {
            val path = arrayList[i].path
            val fileExt = path.substring(path.lastIndexOf(".") + 1)
            if(Constants.videosExtArrayList.contains(fileExt))
            {
                val model = MyFileModel(
                    arrayList[i].name,
                    arrayList[i].path,
                    arrayList[i].length(),
                    false
                )
                this.arrayList.add(model)
            }
        }
        fileAdapter.notifyDataSetChanged()
    }

    private fun fileDialog(pos: Int)
    {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_file)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        updateDialogTv(dialog, pos)
        dialog.show()

        dialog.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        // Glide loads a preview image from the video file path into the dialog image.
        Glide.with(this).load(arrayList[pos].filePath).into(dialog.findViewById(R.id.ivDialog1))
        dialog.findViewById<ImageView>(R.id.ivDialog1).setOnClickListener {
            startActivity(
                Utils.fileTypeToOpen(requireContext(), arrayList[pos].filePath)
            )
        }

        // Recover
        dialog.findViewById<ImageView>(R.id.ivFileRestore).setOnClickListener {
            recoverFiles(pos)
            dialog.dismiss()
        }
        // Delete Forever
        dialog.findViewById<ImageView>(R.id.ivFileDelete).setOnClickListener {
            deleteFiles(pos)
            dialog.dismiss()
        }
        // Share
        dialog.findViewById<ImageView>(R.id.ivFileShare).setOnClickListener {
            Utils.shareFile(requireContext(), arrayList[pos].filePath)
        }
    }

    private fun recoverFiles(pos: Int)
    {
        val dialog = ProgressDialog(context)
        dialog.setMessage("Please wait...")
        dialog.show()
        val from = File(arrayList[pos].filePath)
        // Builds the target from the external storage root, the "Recycle Bin" folder and the same
        // file name, so "/a/b/clip.mp4" goes to "<root>/Recycle Bin/clip.mp4".
        val to =
            File(Environment.getExternalStorageDirectory().path + "/" + "Recycle Bin" + "/" + from.name)

        // The copy runs in the background. The item leaves the list only after the copy returns
        // without IOException; on failure the list is unchanged.
        Utils.restoreFile(from, to, dialog) {
            arrayList.removeAt(pos)
            fileAdapter.notifyDataSetChanged()
        }

    }

    private fun deleteFiles(pos: Int)
    {
        val from = File(arrayList[pos].filePath)
        // A file that stays on disk keeps its entry, and the failure is shown.
        if (!from.delete() && from.exists()) {
            Toast.makeText(context, "Failed!\nPlease try again.", Toast.LENGTH_SHORT).show()
            return
        }
        arrayList.removeAt(pos)
        fileAdapter.notifyDataSetChanged()
        Toast.makeText(context, "File deleted successfully.", Toast.LENGTH_SHORT).show()
    }

    private fun updateDialogTv(dialog: Dialog, pos: Int) {
        val path = arrayList[pos].filePath
        // Uses the same after-last-dot rule as the filter, and shows the result as the file type.
        val fileExt = path.substring(path.lastIndexOf(".") + 1)

        val file = File(path)
        // The "Deleted on" date is read from the file's last-modified time on disk at the moment
        // the dialog opens.
        val date = Utils.getLastModifiedDate(file.lastModified())
        // The size comes from the length stored in the model when it was built, not from a new
        // read of the file.
        val fileSize = Utils.getFileSize(arrayList[pos].fileLength)

        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: ${arrayList[pos].fileName}"
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: $fileExt"
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $date"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $fileSize"

    }
}
