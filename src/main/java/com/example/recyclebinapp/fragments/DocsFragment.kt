/*
 * Lists document files from the recycle bin in a three-column grid and offers open, restore,
 * delete and share for each item through a dialog. The list fills from EventBus posts of
 * MyFileModel lists via onEvent, and from File lists handed over by the host activity via
 * fileLoaded. Both paths keep only extensions found in Constants.documentsExtArrayList. The dialog
 * actions address arrayList by position, and every mutation is followed by notifyDataSetChanged on
 * the adapter that was built around that list.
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
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DocsFragment : Fragment() , OnClickInterface, FileListener {

    private var TAG = DocsFragment::class.java.canonicalName

    /**
     * This list is given to FileAdapter2 when the grid is set up, and afterwards it only changes
     * through add and removeAt calls here, each followed by notifyDataSetChanged.
     */
    private val arrayList = ArrayList<MyFileModel>()
    private lateinit var fileAdapter: FileAdapter2
    private lateinit var recyclerView: RecyclerView
    private lateinit var onClickInterface: OnClickInterface

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Paired with the unregister in onDestroy, this registration bounds when onEvent can fire.
        // The following cast makes attaching to any host other than RecycleBinActivity throw
        // ClassCastException.
        EventBus.getDefault().register(this)

        (context as RecycleBinActivity).fileListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_docs, container, false)

        initRecyclerView(view)

        return view
    }

    private fun initRecyclerView(view: View) {

        // The adapter gets this fragment as its callback, so a tap on a grid item lands in
        // onItemClick.
        onClickInterface = this

        recyclerView = view.findViewById(R.id.recyclerViewDocs)

        fileAdapter = FileAdapter2(requireContext(), arrayList, onClickInterface, "Doc")

        // Unlike the audio grid, this one has three columns per row.
        recyclerView.layoutManager = GridLayoutManager(context, 3)

        recyclerView.adapter = fileAdapter
    }

    @Subscribe
    fun onEvent(list: ArrayList<MyFileModel>) {

        for (i in list.indices) {

            // The extension is taken after the last dot, so "report.pdf" yields "pdf". A dotless
            // path gives index -1 + 1 = 0, and then the full path is compared against the list.
            val type = list[i].filePath.substring(list[i].filePath.lastIndexOf(".") + 1)

            if (Constants.documentsExtArrayList.contains(type))
                arrayList.add(list[i]);
        }

        // Hiding the bar is skipped silently if the view has not been created or is already gone.
        view?.findViewById<ProgressBar>(R.id.pbDocs)?.visibility = View.GONE
        fileAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    override fun onLongClick(pos: Int) {}

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Turns each matching File into a model using its name, path and live length(), with false as
     * the flag. This path does not touch pbDocs.
     */
    override fun fileLoaded(arrayList: ArrayList<File>) {

        for (i in arrayList.indices) {

            val type = arrayList[i].path.substring(
                arrayList[i].path.lastIndexOf(".") + 1
            )

            if (Constants.documentsExtArrayList.contains(type)) {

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

        // The labels are set before the dialog is shown. The view lookups rely on setContentView
        // having run first.
        updateDialogTv(dialog, pos)
        dialog.show()

        dialog.findViewById<ImageView>(R.id.ivDialog1).setImageResource(R.drawable.ic_doc)
        dialog.findViewById<ImageView>(R.id.ivDialog1).setPadding(100, 100, 100, 100)
        dialog.findViewById<ImageView>(R.id.ivDialog1).scaleType = ImageView.ScaleType.CENTER

        // pos is fixed when the dialog opens, while arrayList[pos] is evaluated at tap time.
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
        // The destination is the "Recycle Bin" directory under the external storage root, with the
        // source's own file name.
        val target = File(
            Environment.getExternalStorageDirectory().path + "/Recycle Bin/" + source.name
        )

        // The copy runs in the background. The entry is dropped only after copyFileFast1 returns;
        // on IOException the list is unchanged.
        Utils.restoreFile(source, target, progress) {
            arrayList.removeAt(pos)
            fileAdapter.notifyDataSetChanged()
        }
    }

    private fun deleteFiles(pos: Int) {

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

        // If the file is missing, lastModified() yields 0L, and that value is passed on to the
        // formatter.
        val date = Utils.getLastModifiedDate(file.lastModified())

        // The length is read from the model rather than the file, so this shows the size recorded
        // when the entry was built.
        val size = Utils.getFileSize(arrayList[pos].fileLength)

        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: " + arrayList[pos].fileName
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: " + type
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $date"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $size"
    }
}
