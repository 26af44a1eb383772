/*
 * Scans external storage for files of the category named by the intent's "fileType" extra and
 * shows them in a grid. The user can copy selected files into a "Recycle Bin" folder or delete
 * them. onCreate clears the shared Constants.recoverFileList and shows a scanning dialog. It then
 * runs getData on the IO dispatcher; getData fills that list and posts a running count to the
 * dialog. Back on the main thread the list becomes arrayList, the adapter and progress dialog are
 * built, and the scanning dialog closes. Selection lives in each row's isFileSelected flag, and
 * deleteFiles and recoverFiles act on every flagged row before ending in updateUI.
 */
package com.example.recyclebinapp.activities

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.recyclebinapp.R
import com.example.recyclebinapp.ads.AdsManager
import com.example.recyclebinapp.adapters.FileAdapter
import com.example.recyclebinapp.adapters.FileAdapter2
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.Utils
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.skyfishjy.library.RippleBackground

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements OnClickInterface so the adapters can report taps, long presses and deselection back
 * through onItemClick, onLongClick and checkDelete.
 */
class ShowRecoveredDataActivity : AppCompatActivity(), OnClickInterface {
    private val TAG = javaClass.canonicalName
    /**
     * Only one of fileAdapter and fileAdapter2 is ever assigned, in initRecyclerView after the
     * scan finishes. "Video" and "Photo" use fileAdapter, and every other fileType uses
     * fileAdapter2, so each branch must test fileType the same way.
     */
    private lateinit var fileAdapter: FileAdapter
    private lateinit var fileAdapter2: FileAdapter2
    private lateinit var onClickInterface: OnClickInterface
    /**
     * After the scan this refers to the same list object as Constants.recoverFileList, so removals
     * made here also shrink the shared list.
     */
    var arrayList = ArrayList<MyFileModel>()
    private var isSelectionEnable = false

    /**
     * Built in initProgressDialog once scanning ends, shown by the delete and recover buttons, and
     * dismissed in updateUI.
     */
    private lateinit var progressDialog: ProgressDialog

    private var fileDialog: Dialog? = null

    /**
     * Holds the category text from the intent; a missing extra becomes the string "null", which
     * matches no category and falls to fileAdapter2.
     */
    var fileType = ""

    /**
     * Holds the scanning dialog; getData writes its counter text and the main-thread block closes
     * it.
     */
    var dialog: Dialog? = null

    lateinit var consentInformation: ConsentInformation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_recovered_data)

        consentInformation = UserMessagingPlatform.getConsentInformation(this)

        // fileType must be set before scanningDialog, which puts it in the title, and before
        // getData, which filters by it.
        fileType = intent?.getStringExtra("fileType").toString()
        // getData only appends, so clearing first drops results left over from a previous scan.
        Constants.recoverFileList.clear()

        scanningDialog()

        // The walk starts at the external storage root and recurses through every readable
        // subfolder.
        val dirPath = File(Environment.getExternalStorageDirectory().path)
        // File walking runs off the main thread; every view change inside it is posted back with
        // withContext(Main) or runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            getData(dirPath)
            withContext(Dispatchers.Main) {

                if (consentInformation.canRequestAds()) {
                    AdsManager.getInstance().showAdMobBannerAd(this@ShowRecoveredDataActivity, findViewById<LinearLayout>(R.id.recoveredBanner))
                }

                fileType = intent?.getStringExtra("fileType").toString()
                // For example, fileType "Photo" gives the heading "Photo Recovery".
                findViewById<TextView>(R.id.recoveryTopText).text = "$fileType Recovery"

                // Assigns the reference, not a copy, so arrayList and the shared list stay one
                // list.
                arrayList = Constants.recoverFileList
                Constants.recoveredFilesShown = true

                if (dialog?.isShowing == true) dialog!!.dismiss()

                // The adapter must exist before the checkbox, delete, recover and adapter
                // callbacks touch fileAdapter or fileAdapter2.
                initRecyclerView()
                initProgressDialog()
            }
        }

        findViewById<ImageView>(R.id.ivRecoveryBack).setOnClickListener {
            onBackPressed()
        }

        // Checking turns on longEnable for the active adapter, flags every row, redraws and shows
        // the options bar. Unchecking reverses all four steps.
        findViewById<CheckBox>(R.id.checkBox).setOnClickListener {
            val status = findViewById<CheckBox>(R.id.checkBox).isChecked

            if (status) {
                if (fileType == "Video" || fileType == "Photo") {
                    fileAdapter.longEnable = true
                } else {
                    fileAdapter2.longEnable = true
                }
                for (i in 0 until arrayList.size) {
                    arrayList[i].isFileSelected = true
                }
                if (fileType == "Video" || fileType == "Photo") {
                    fileAdapter.notifyDataSetChanged()
                } else {
                    fileAdapter2.notifyDataSetChanged()
                }
                findViewById<ConstraintLayout>(R.id.optionsConstraint).visibility =
                    View.VISIBLE

            } else {

                if (fileType == "Video" || fileType == "Photo") {
                    fileAdapter.longEnable = false
                } else {
                    fileAdapter2.longEnable = false
                }
                for (i in 0 until arrayList.size) {
                    arrayList[i].isFileSelected = false
                }
                if (fileType == "Video" || fileType == "Photo") {
                    fileAdapter.notifyDataSetChanged()
                } else {
                    fileAdapter2.notifyDataSetChanged()
                }
                findViewById<ConstraintLayout>(R.id.optionsConstraint).visibility =
                    View.GONE


            }
        }

        // Asks for confirmation first; "Yes" shows the progress dialog and runs deleteFiles on the
        // IO dispatcher, and updateUI dismisses it when done.
        findViewById<Button>(R.id.btnDelete).setOnClickListener {

            val dialog = AlertDialog.Builder(this)
                .setMessage("Do you want to delete selected item(s)?")
                .setPositiveButton("Yes") { dialog, which ->
                    progressDialog.show()
                    CoroutineScope(Dispatchers.IO).launch {
                        deleteFiles()
                    }
                }
                .setNegativeButton("Cancel") { cancelledDialog, which ->
                    cancelledDialog.dismiss()
                }
                .create()

            dialog.show()
        }

        findViewById<Button>(R.id.btnRecover).setOnClickListener {

            progressDialog.show()

            // mkdir creates only the last folder level, which is enough because its parent is the
            // storage root itself.
            val dir = File(Environment.getExternalStorageDirectory(), "Recycle Bin")
            if (!dir.exists()) {
                dir.mkdir()
                Log.e(TAG, "recoverFiles: File Not Exist")
            }
            // Copying runs off the main thread; recoverFiles rechecks and creates the folder with
            // mkdirs before copying.
            CoroutineScope(Dispatchers.IO).launch {
                recoverFiles()
            }
        }

    }

    /**
     * Picks the adapter and column count from fileType. For example, "Photo" gets FileAdapter in 3
     * columns, while "Doc" gets FileAdapter2 in 2 columns.
     */
    fun initRecyclerView() {

        Constants.longClickEnable = true

        if (fileType == "Video" || fileType == "Photo") {
            onClickInterface = this
            fileAdapter = FileAdapter(this, arrayList, onClickInterface, fileType)
            findViewById<RecyclerView>(R.id.showDataRecyclerView).layoutManager = GridLayoutManager(this, 3)
            findViewById<RecyclerView>(R.id.showDataRecyclerView).adapter = fileAdapter
        } else {
            // The activity passes itself as the callback, so adapter events land in the overrides
            // below.
            onClickInterface = this
            fileAdapter2 = FileAdapter2(this, arrayList, onClickInterface, fileType)
            findViewById<RecyclerView>(R.id.showDataRecyclerView).layoutManager = GridLayoutManager(this, 2)
            findViewById<RecyclerView>(R.id.showDataRecyclerView).adapter = fileAdapter2
        }
    }

    fun initProgressDialog() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
    }

    /**
     * A tap on a row opens the detail dialog for that position.
     */
    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    /**
     * A long press only reveals the options bar; the adapter handles marking the row.
     */
    override fun onLongClick(pos: Int) {
        findViewById<ConstraintLayout>(R.id.optionsConstraint).visibility =
            View.VISIBLE
    }

    /**
     * Called after a row is unselected. If no row is still flagged, it turns off longEnable on the
     * active adapter and hides the options bar. For example, unselecting the last of two chosen
     * files hides the bar, while unselecting one of them keeps it.
     */
    override fun checkDelete() {

        var anySelected = false

        for (i in 0 until arrayList.size) {
            if (arrayList[i].isFileSelected) {
                anySelected = true
            }
        }

        if (!anySelected) {

            if (fileType == "Video" || fileType == "Photo") {
                fileAdapter.longEnable = false
            } else {
                fileAdapter2.longEnable = false
            }
            findViewById<ConstraintLayout>(R.id.optionsConstraint).visibility =
                View.GONE

        }

    }

    /**
     * Each call builds a new Dialog and stores it in fileDialog, so updateUI can close whichever
     * detail dialog is open.
     */
    private fun fileDialog(pos: Int) {

        fileDialog = Dialog(this)
        fileDialog!!.setContentView(R.layout.dialog_file)
        fileDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        fileDialog?.setCancelable(true)

        updateDialogTv(fileDialog!!, pos)

        fileDialog?.show()

        // Photo and Video load a preview from the path through Glide, and Video also shows the
        // play icon. Music, Audio and Doc show a fixed centered icon with 100-pixel padding.
        when (fileType) {
            "Photo" -> {
                Glide.with(this).load(arrayList[pos].filePath)
                    .into(fileDialog!!.findViewById(R.id.ivDialog1))
            }
            "Video" -> {
                fileDialog!!.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
                Glide.with(this).load(arrayList[pos].filePath)
                    .into(fileDialog!!.findViewById(R.id.ivDialog1))
            }
            "Music" -> {
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setImageResource(R.drawable.ic_audio)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setPadding(100, 100, 100, 100)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setScaleType(ImageView.ScaleType.CENTER)
            }
            "Audio" -> {
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setImageResource(R.drawable.ic_audio)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setPadding(100, 100, 100, 100)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setScaleType(ImageView.ScaleType.CENTER)
            }
            "Doc" -> {
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setImageResource(R.drawable.ic_doc)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setPadding(100, 100, 100, 100)
                fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setScaleType(ImageView.ScaleType.CENTER)
            }
        }

        // Tapping the preview hands the path to Utils.fileTypeToOpen and starts the Intent it
        // returns.
        fileDialog!!.findViewById<ImageView>(R.id.ivDialog1).setOnClickListener {
            openFile(arrayList[pos].filePath)
        }

        // Flags this row and runs recoverFiles, which also copies any other rows that were already
        // flagged.
        fileDialog!!.findViewById<ImageView>(R.id.ivFileRestore).setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                arrayList[pos].isFileSelected = true
                recoverFiles()
            }
        }

        // Flags this row and runs deleteFiles without a confirmation prompt; other flagged rows
        // are deleted too.
        fileDialog!!.findViewById<ImageView>(R.id.ivFileDelete).setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                arrayList[pos].isFileSelected = true
                deleteFiles()
            }
        }

        fileDialog!!.findViewById<ImageView>(R.id.ivFileShare).setOnClickListener {
            val filePath = arrayList[pos].filePath
            Utils.shareFile(this, filePath)
        }

    }

    /**
     * Fills the detail dialog's text fields for the row at pos.
     */
    private fun updateDialogTv(dialog: Dialog, pos: Int) {
        val filePath = arrayList[pos].filePath
        // Takes the text after the last dot: "/a/b/pic.jpg" gives "jpg". A path with no dot gives
        // lastIndexOf -1, so the whole path is shown.
        val extension = filePath.substring(filePath.lastIndexOf(".") + 1)
        val file = File(arrayList[pos].filePath)
        val fileDate = Utils.getLastModifiedDate(file.lastModified())
        val fileSize = Utils.getFileSize(arrayList[pos].fileLength)

        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: ${arrayList[pos].fileName}"
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: $extension"
        // The date shown is the file's last-modified time, formatted by Utils.getLastModifiedDate.
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $fileDate"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $fileSize"
    }

    private fun openFile(path: String) {
        startActivity(Utils.fileTypeToOpen(this, path))
    }

    /**
     * Walks indices from the end so that each posted removeAt(i) still points at the intended row.
     * With rows 1 and 3 flagged in a list of 5, row 3 goes first and row 1 keeps its index; going
     * upward would make index 3 hit the old row 4.
     */
    suspend fun deleteFiles() {
        var failed = false

        for (i in arrayList.size - 1 downTo 0) {
            if (arrayList[i].isFileSelected) {
                val file = File(arrayList[i].filePath)
                // A file that stays on disk keeps its row, and the failure is reported.
                if (!file.delete() && file.exists()) {
                    failed = true
                    continue
                }
                try {
                    // The list and adapter are changed only on the main thread, where RecyclerView
                    // reads them.
                    runOnUiThread {
                        arrayList.removeAt(i)
                        if (fileType == "Video" || fileType == "Photo") {
                            fileAdapter.longEnable = false
                            fileAdapter.notifyItemRemoved(i)
                        } else {
                            fileAdapter2.longEnable = false
                            fileAdapter2.notifyItemRemoved(i)
                        }
                    }

                } catch (ex: IndexOutOfBoundsException) {
                    continue
                }
            }
        }
        // Runs after every row has been visited: closes dialogs, resets the selection controls,
        // and reports failure if any file stayed on disk.
        withContext(Dispatchers.Main) {
            updateUI()
            Utils.showToast(this@ShowRecoveredDataActivity, if (failed) "Failed!\nPlease try again." else "File(s) deleted successfully.")
        }

    }

    /**
     * Copies each flagged file into "Recycle Bin" under its own name and removes its row once
     * Utils.copyFileFast1 returns without throwing. It walks indices backward for the same reason
     * as deleteFiles.
     */
    suspend fun recoverFiles() {
        var failed = false

        for (i in arrayList.size - 1 downTo 0) {

            try {

                if (arrayList[i].isFileSelected) {

                    val sourceFile = File(arrayList[i].filePath)
                    // Every run targets this one folder, so files from different source folders
                    // that share a name get the same destination path.
                    val destinationDirectory = File(Environment.getExternalStorageDirectory().path + "/Recycle Bin/")
                    val destinationFile = File(destinationDirectory.path, sourceFile.name)
                    Log.d(TAG, "recoverFiles, destFile: $destinationFile ")

                    if (!destinationDirectory.exists()) {
                        destinationDirectory.mkdirs()
                    }

                    try {
                        Utils.copyFileFast1(sourceFile, destinationFile)

                        runOnUiThread {
                            arrayList.removeAt(i)
                            if (fileType == "Video" || fileType == "Photo") {
                                fileAdapter.longEnable = false
                                // Clearing the recycled view pool discards cached row views, so
                                // rows bound after the removal get new view holders.
                                findViewById<RecyclerView>(R.id.showDataRecyclerView).recycledViewPool.clear()
                                fileAdapter.notifyItemRemoved(i)
                            } else {
                                fileAdapter2.longEnable = false
                                findViewById<RecyclerView>(R.id.showDataRecyclerView).recycledViewPool.clear()
                                fileAdapter2.notifyItemRemoved(i)
                            }
                        }

                    } catch (ex: Exception) {
                        // A failed copy keeps the row in the list, still flagged, and only the
                        // final toast reports it.
                        failed = true
                        Log.e("TAG", "recoverFiles: Excpetion: $ex")
                    }

                }
            } catch (ex: IndexOutOfBoundsException) {
                Log.e(TAG, "recoverFiles Exception: $ex")
                continue
            }
        }

        withContext(Dispatchers.Main) {
            updateUI()
            Utils.showToast(this@ShowRecoveredDataActivity, if (failed) "Failed!\nPlease try again." else "File(s) recovered successfully.")
        }


    }

    /**
     * Shared ending for delete and recover. Setting isChecked in code does not fire the checkbox's
     * click listener, so row flags are not cleared here.
     */
    private fun updateUI() {
        if (fileDialog?.isShowing == true) fileDialog!!.dismiss()
        progressDialog.dismiss()
        findViewById<ConstraintLayout>(R.id.optionsConstraint).visibility =
            View.GONE
        findViewById<CheckBox>(R.id.checkBox).isChecked = false
    }

    // Walks the directory tree and collects files whose extension matches the selected file type
    private fun getData(directory: File) {

        // listFiles returns null for folders that cannot be read, and those are skipped silently.
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files != null) {
                for (i in files.indices) {
                    if (files[i].isDirectory) {
                        getData(files[i])
                    } else {
                        val name = files[i].name
                        val path = files[i].path
                        val size = files[i].length()

                        val myFile = MyFileModel(name, path, size, false)

                        // Matching is exact and case-sensitive: "IMG.JPG" yields "JPG" and is kept
                        // only if the extension list holds that exact string.
                        val extension = files[i].path.substring(files[i].path.lastIndexOf(".") + 1)

                        when (fileType) {
                            "Photo" -> {
                                if (Constants.imagesExtArrayList.contains(extension)) Constants.recoverFileList.add(
                                    myFile
                                )
                            }
                            "Video" -> {
                                if (Constants.videosExtArrayList.contains(extension)) Constants.recoverFileList.add(
                                    myFile
                                )
                            }
                            "Music" -> {
                                // Music accepts only the "mp3" extension rather than an extension
                                // list.
                                if (extension == "mp3") Constants.recoverFileList.add(myFile)
                            }
                            "Audio" -> {
                                if (Constants.audiosExtArrayList.contains(extension)) Constants.recoverFileList.add(
                                    myFile
                                )
                            }
                            "Doc" -> {
                                if (Constants.documentsExtArrayList.contains(extension)) Constants.recoverFileList.add(
                                    myFile
                                )
                            }
                        }

                        // The counter is refreshed after every file visited, matched or not, by
                        // posting to the main thread.
                        val totalFiles = Constants.recoverFileList.size.toString()
                        runOnUiThread {
                            dialog!!.findViewById<TextView>(R.id.tvScanning).text =
                                "$totalFiles $fileType files found"
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the scanning dialog. It cannot be closed by Back or an outside touch, so it stays
     * until the scan's main-thread block dismisses it. For example, fileType "Photo" gives the
     * title "Scanning Photos".
     */
    private fun scanningDialog() {

        dialog = Dialog(this)
        dialog!!.setContentView(R.layout.scanning_dialog)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        dialog!!.show()

        dialog!!.findViewById<TextView>(R.id.scanningTopText1).text = "Scanning ${fileType}s"
        // Starts the ripple animation, which runs while the dialog is shown.
        dialog!!.findViewById<RippleBackground>(R.id.rippleScanning).startRippleAnimation()
        Log.e(TAG, "scanningDialog: Shown")

    }

}
