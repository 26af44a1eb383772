/*
 * Shows the audio files from the recycle bin in a two-column grid and lets the user open, restore,
 * delete or share each one. Entries come from two sources. One is a list of MyFileModel posted on
 * the EventBus to onEvent. The other is a list of File objects that the host activity passes to
 * fileLoaded. Both sources keep only paths whose extension is in Constants.audiosExtArrayList.
 * Every action works on the shared arrayList by position, and each change is followed by
 * notifyDataSetChanged so the grid keeps matching the list.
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

import com.example.recyclebinapp.R
import com.example.recyclebinapp.activities.RecycleBinActivity
import com.example.recyclebinapp.adapters.FileAdapter2
import com.example.recyclebinapp.interfaces.FileListener
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AudiosFragment : Fragment(), OnClickInterface, FileListener {

    private var TAG = AudiosFragment::class.java.canonicalName

    /**
     * This list is handed to FileAdapter2 in initRecyclerView and is then changed only through add
     * and removeAt in this class, each time followed by notifyDataSetChanged.
     */
    private val arrayList = ArrayList<MyFileModel>()
    private lateinit var fileAdapter: FileAdapter2
    private lateinit var recyclerView: RecyclerView
    private lateinit var onClickInterface: OnClickInterface

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // This registration is paired with the unregister in onDestroy, and onEvent only receives
        // posts in between. The cast that follows throws ClassCastException if the fragment is
        // attached to any other host activity.
        EventBus.getDefault().register(this)

        (context as RecycleBinActivity).fileListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_audios, container, false)

        initRecyclerView(view)

        return view
    }

    private fun initRecyclerView(view: View) {

        // Passing this fragment as the click callback routes the adapter's item clicks back to
        // onItemClick and onLongClick below.
        onClickInterface = this

        recyclerView = view.findViewById(R.id.recyclerViewAudios)

        fileAdapter = FileAdapter2(requireContext(), arrayList, onClickInterface, "Audio")

        recyclerView.layoutManager = GridLayoutManager(context, 2)

        recyclerView.adapter = fileAdapter
    }

    @Subscribe
    fun onEvent(list: ArrayList<MyFileModel>) {

        for (i in list.indices) {

            // The type is the text after the last dot, so "/x/song.mp3" gives "mp3". For a path
            // with no dot, lastIndexOf returns -1 and the +1 makes the whole path the type, which
            // then only matches if the list holds that exact string.
            val type = list[i].filePath.substring(list[i].filePath.lastIndexOf(".") + 1)

            if (Constants.audiosExtArrayList.contains(type))
                // Matches are appended to what the list already holds; nothing is cleared first.
                arrayList.add(list[i]);
        }

        // The safe call skips hiding the progress bar when the fragment currently has no view.
        view?.findViewById<ProgressBar>(R.id.pbAudios)?.visibility = View.GONE
        fileAdapter.notifyDataSetChanged()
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

    /**
     * Builds each model straight from the File, using its name, path and current length() with
     * false as the last field. Unlike onEvent, this path leaves the progress bar as it is.
     */
    override fun fileLoaded(arrayList: ArrayList<File>) {

        for (i in arrayList.indices) {

            val type = arrayList[i].path.substring(
                arrayList[i].path.lastIndexOf(".") + 1
            )

            if (Constants.audiosExtArrayList.contains(type)) {

                val model = MyFileModel(
                    arrayList[i].name,
                    arrayList[i].path,
                    arrayList[i].length(),
                    false
                )

                this.arrayList.add(model);
            }
        }

        fileAdapter.notifyDataSetChanged()
    }

    override fun checkDelete() {}

    private fun fileDialog(pos: Int) {

        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_file)

        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)

        // The text fields are filled before show, and all the views are looked up after
        // setContentView, which they need in order to exist.
        updateDialogTv(dialog, pos)
        dialog.show()

        dialog.findViewById<ImageView>(R.id.ivDialog1).setImageResource(R.drawable.ic_audio)
        dialog.findViewById<ImageView>(R.id.ivDialog1).setPadding(100, 100, 100, 100)
        dialog.findViewById<ImageView>(R.id.ivDialog1).scaleType = ImageView.ScaleType.CENTER

        // Each listener captures pos but reads arrayList[pos] only when tapped, so it uses
        // whatever entry sits at that index at that moment.
        dialog.findViewById<ImageView>(R.id.ivDialog1).setOnClickListener {
            startActivity(Utils.fileTypeToOpen(requireContext(), arrayList[pos].filePath))
        }

        dialog.findViewById<ImageView>(R.id.ivFileRestore).setOnClickListener {
            recoverFiles(pos)
            dialog.dismiss()
        }

        dialog.findViewById<ImageView>(R.id.ivFileDelete).setOnClickListener {
            deleteFiles(pos)
            dialog.dismiss()
        }

        dialog.findViewById<ImageView>(R.id.ivFileShare).setOnClickListener {
            Utils.shareFile(requireContext(), arrayList[pos].filePath)
        }
    }

    private fun recoverFiles(pos: Int) {

        val progress = ProgressDialog(context)
        progress.setMessage("Please wait...")
        progress.show()

        val source = File(arrayList[pos].filePath)
        // The restored copy goes under the external storage root in a "Recycle Bin" folder and
        // keeps the source file name.
        val target = File(
            Environment.getExternalStorageDirectory().path + "/Recycle Bin/" + source.name
        )

        // The copy runs in the background. Removal comes after the copy, so an IOException leaves
        // the item in the list for another try.
        Utils.restoreFile(source, target, progress) {
            arrayList.removeAt(pos)
            fileAdapter.notifyDataSetChanged()
        }
    }

    private fun deleteFiles(pos: Int) {

        // Worked cases: if delete() returns true, the entry is removed. If delete() returns false
        // but the file no longer exists, the entry is still removed and success is shown. Only a
        // file that is still present blocks the removal.
        val file = File(arrayList[pos].filePath)

        // A file that stays on disk keeps its entry, and the failure is shown.
        if (!file.delete() && file.exists()) {
            Toast.makeText(context, "Failed!\nPlease try again.", Toast.LENGTH_SHORT).show()
            return
        }

        arrayList.removeAt(pos)

        fileAdapter.notifyDataSetChanged()

        Toast.makeText(context, "File deleted successfully.", Toast.LENGTH_SHORT)
            .show()
    }

    private fun updateDialogTv(dialog: Dialog, pos: Int) {

        val type = arrayList[pos].filePath.substring(arrayList[pos].filePath.lastIndexOf(".") + 1)

        val file = File(arrayList[pos].filePath)

        // The date comes from the file on disk. For a missing file, File.lastModified() returns
        // 0L, and that value is what gets formatted.
        val date = Utils.getLastModifiedDate(file.lastModified())

        // The size comes from the length stored in the model, not from the disk, so it shows the
        // value captured when the entry was created.
        val size = Utils.getFileSize(arrayList[pos].fileLength)

        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: " + arrayList[pos].fileName
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: " + type
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $date"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $size"
    }
}
