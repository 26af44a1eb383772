/*
 * Shows a three-column grid of videos kept encrypted under Constants.secureFileMainDir +
 * "/Videos", using decrypted copies in the app's private filesDir for display. On creation it
 * lists the encrypted store and either decrypts every entry in the background or reuses the copies
 * already present. A picked video is encrypted into the store and then decrypted into the private
 * folder. Tapping a tile opens a dialog to play, share, delete or move the video out. The two path
 * lists and progressDialog are shared by the main thread and both AsyncTasks.
 */
package com.example.recyclebinapp.fragments

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.recyclebinapp.R
import com.example.recyclebinapp.activities.RecycleBinActivity
import com.example.recyclebinapp.adapters.SecuredFilesAdapter
import com.example.recyclebinapp.interfaces.CryptoListener
import com.example.recyclebinapp.interfaces.FileListener
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants
import com.example.recyclebinapp.utils.ConvertUriToFilePath
import com.example.recyclebinapp.utils.Crypto
import com.example.recyclebinapp.utils.Utils

import java.io.File
import java.io.IOException

/**
 * Passes itself to SecuredFilesAdapter for tile taps and to every Crypto call as the
 * CryptoListener.
 */
class SecuredVideoFragment : Fragment(), OnClickInterface, CryptoListener {
    private lateinit var fileAdapter: SecuredFilesAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Used only as the log tag in deleteFiles' exception branch.
     */
    private val TAG = this.javaClass.canonicalName

    /**
     * Request code that onActivityResult matches against to recognise the picker's result.
     */
    private var SELECT_VIDEO: Int = 1122
    /**
     * Set by onActivityResult before Async starts with isEncryption true; read in
     * Async.doInBackground.
     */
    private lateinit var encryptFilePath: String
    /**
     * Chooses the Async branch: true encrypts the picked file, false decrypts the whole store.
     * encryptNewFile also checks it before removing the source from MediaStore.
     */
    private var isEncryption = false
    private lateinit var cryptoListener: CryptoListener
    /**
     * The encrypted store directory; onCreateView lists it and Async walks it.
     */
    private lateinit var file: File
    private var fileListener: FileListener? = null
    private lateinit var onClickInterface: OnClickInterface
    /**
     * Replaced by showDialog in each task's onPreExecute, so onPostExecute dismisses whichever
     * dialog was created last.
     */
    private lateinit var progressDialog: ProgressDialog
    private val arrayList = ArrayList<MyFileModel>()
    private val allFilesList = ArrayList<MyFileModel>()
    /**
     * Decrypted copies, and the same list object the adapter displays, so changes here appear
     * after notifyDataSetChanged.
     */
    private val fileArrayList = ArrayList<File>()
    /**
     * Paths of encrypted files; entry i is treated as the encrypted twin of fileArrayList[i].
     */
    private val encryptedFileList = ArrayList<String>()
    /**
     * Written by fileDialog and read by MoveFileAsync, which has no position of its own.
     */
    private var selectedFilePosition: Int? = null
    private var decryptedFileToDelete: File? = null
    private var encryptedFileToDelete: File? = null
    private var isMoving = false
    private var mActivity: RecycleBinActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout and access the views
        val rootView = inflater.inflate(R.layout.fragment_secured_images, container, false)
        recyclerView = rootView.findViewById(R.id.recyclerViewSecuredImages)
        val btnAdd = rootView.findViewById<ImageView>(R.id.btnAddImages)

        // Initialize the RecyclerView
        initRecyclerView()

        // Assigned before any Async can start, because every Crypto call reads this lateinit
        // field.
        cryptoListener = this
        file = File(Constants.secureFileMainDir + "/Videos")
        // Creating the folder first means listFiles finds a directory to list; on a first run the
        // listing is empty.
        if (!file.exists()) {
            file.mkdirs()
        }
        // Same sort key that Async uses when it rebuilds this list.
        file.listFiles()!!.sortedBy { Utils.originalNameOfHidden(it) }.forEach {
            encryptedFileList.add(it.path)
        }

        val decryptedPath =
            requireContext().filesDir.toString() + "/Secure Gallery/Videos"
        Log.e("abc", "List: $decryptedPath")
        // With no private copy folder yet, every stored file has to be decrypted; otherwise the
        // existing copies are listed by name without touching the store.
        if (!File(decryptedPath).exists()) {
            isEncryption = false
            Async().execute()
        } else {
            File(decryptedPath).listFiles()!!.sortedBy { it.name }.forEach {
                fileArrayList.add(it)
            }
            // The adapter was built in initRecyclerView before this list was filled, so it has to
            // be told.
            fileAdapter.notifyDataSetChanged()
        }

        // Opens any app that can pick a video; the result arrives in onActivityResult with
        // SELECT_VIDEO.
        btnAdd.setOnClickListener {
            val intent = Intent()
            intent.type = "video/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intent, SELECT_VIDEO)
        }
        return rootView
    }

    /**
     * Must run after recyclerView is found. The adapter keeps a reference to fileArrayList, which
     * is why later code only mutates that list and calls notifyDataSetChanged.
     */
    private fun initRecyclerView() {
        onClickInterface = this
        fileAdapter =
            SecuredFilesAdapter(requireContext(), fileArrayList, onClickInterface, "Photo")
        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(this@SecuredVideoFragment.context, 3)
            itemAnimator = DefaultItemAnimator()
            adapter = fileAdapter
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled pick, is ignored.
        if (requestCode == SELECT_VIDEO && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    // Set before Async starts so that doInBackground takes the encryption branch.
                    isEncryption = true
                    val selectedImage = data.data
                    // A provider that gives no file path leads to the "Failed" toast below.
                    encryptFilePath = ConvertUriToFilePath.getPathFromUri(context, selectedImage) ?: ""
                    if (File(encryptFilePath).exists()) {
                        Async().execute()
                    } else {
                        Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs on Async's background thread. The name is the last path segment: "/storage/x/clip.mp4"
     * gives "clip.mp4". The stored file becomes the result of Utils.getRandomString(16), then
     * ".clip.mp4.nomedia".
     */
    private fun encryptNewFile(filePath: String) {
        val name = filePath.substring(filePath.lastIndexOf("/")).replace("/", "")
        Log.e("abc", "File Name: $name")
        val normalFile = File(filePath)
        val encryptedFile = File(
            Constants.secureFileMainDir + "/Videos/" + Utils.getRandomString(16) + "." + name + ".nomedia"
        )
        val encrypted = Crypto.encrypt(normalFile, encryptedFile, cryptoListener)
        // For a new pick that was encrypted, the source is removed from MediaStore. The new
        // encrypted file is then decrypted into private storage so the grid can show it.
        if (encrypted && isEncryption) {
            Utils.deleteFileFromMediaStore(requireContext(), normalFile)
            decryptNewFile(encryptedFile)
        }
    }

    /**
     * Undoes the naming from encryptNewFile. It takes the text from the last "/", removes
     * ".nomedia" and drops everything up to and including the first dot. For example,
     * "/R.clip.mp4.nomedia" becomes "/R.clip.mp4" and then "clip.mp4", where R is the random
     * prefix.
     */
    private fun decryptNewFile(encryptedFile: File) {
        var name = encryptedFile.path.substring(encryptedFile.path.lastIndexOf("/"))
        name = name.replace(".nomedia", "")
        name = name.substring(name.indexOf(".") + 1)
        Log.e("abc", "File Path: $name")
        val decryptedDir = File(requireContext().filesDir.toString() + "/Secure Gallery/Videos")
        if (!decryptedDir.exists()) {
            decryptedDir.mkdirs()
        }
        val decryptedFile =
            File(requireContext().filesDir.toString() + "/Secure Gallery/Videos/" + name)
        Crypto.decrypt(encryptedFile, decryptedFile, cryptoListener)
        // Appends to both lists together, on the main thread; deleteFiles and MoveFileAsync index
        // both with the same position.
        requireActivity().runOnUiThread {
            fileArrayList.add(decryptedFile)
            encryptedFileList.add(encryptedFile.path)
        }
    }

    /**
     * Inner class so it can read and change the fragment's lists and flags. onPreExecute and
     * onPostExecute run on the main thread around doInBackground.
     */
    inner class Async : AsyncTask<Void, Void, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Please wait...")
        }

        override fun doInBackground(vararg params: Void?): Void? {
            if (isEncryption) {
                encryptNewFile(encryptFilePath)
            } else {
                // onCreateView already listed the store; this pass lists it again as it decrypts.
                encryptedFileList.clear()
                // walkTopDown yields the root directory itself first, and that root is named
                // "Videos", so the next check skips it and decrypts only the entries.
                file.walkTopDown().sortedBy { Utils.originalNameOfHidden(it) }.forEach {
                    if (it.name != "Videos") {
                        Log.e("abc", "Folder is: ${it.name}")
                        decryptNewFile(it)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Dismisses only a dialog that is still showing.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            // The background work changed the lists, so the grid is refreshed here, after the work
            // is done.
            fileAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Not cancelable by back or outside touch, so the grid cannot be used while a task is still
     * changing the lists.
     */
    private fun showDialog(message: String) {
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(message)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    override fun checkDelete() {

    }

    override fun onEncryptionSuccess(byteArray: ByteArray?) {

    }

    override fun onEncryptionFailed() {

    }

    /**
     * pos is the adapter position of the tapped tile.
     */
    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    override fun onLongClick(pos: Int) {

    }

    /**
     * Stores pos for MoveFileAsync. The button listeners below also capture pos itself, so each
     * one acts on the tile that opened this dialog.
     */
    private fun fileDialog(pos: Int) {
        selectedFilePosition = pos
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.dialog_file)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(true)
        updateDialogTv(dialog, pos)
        dialog.show()
        dialog.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        // Glide loads the decrypted copy's path into the preview image.
        Glide.with(this)
            .load(fileArrayList[pos].path)
            .into(dialog.findViewById(R.id.ivDialog1))
        // Tapping the preview starts the Intent that Utils.fileTypeToOpen builds for the decrypted
        // copy.
        dialog.findViewById<ImageView>(R.id.ivDialog1).setOnClickListener {
            startActivity(
                Utils.fileTypeToOpen(
                    requireContext(),
                    fileArrayList[pos].path
                )
            )
        }
        dialog.findViewById<ImageView>(R.id.ivFileRestore).setOnClickListener {
            unHideFile(dialog, pos)
        }
        dialog.findViewById<ImageView>(R.id.ivFileDelete).setOnClickListener {
            deleteFiles(dialog, pos)
            // Closes the file dialog at once, while the confirmation alert stays on screen.
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.ivFileShare).setOnClickListener {
            Utils.shareFile(requireContext(), fileArrayList[pos].path)
        }
    }

    /**
     * Asks for confirmation before starting MoveFileAsync. Both dialogs close while the task runs,
     * and its progress dialog replaces them.
     */
    private fun unHideFile(mainDialog: Dialog, position: Int) {
        val alertDialog = android.app.AlertDialog.Builder(context)
            .setMessage("Do you want to move file to /storage/emulated/0/Secure Gallery/Images?")
            .setPositiveButton("Yes") { dialog, _ ->
                MoveFileAsync().execute()
                dialog.dismiss()
                mainDialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        alertDialog.show()
    }

    private fun deleteFiles(mainDialog: Dialog, position: Int) {
        val alertDialog = android.app.AlertDialog.Builder(context)
            .setMessage("Do you want to delete selected item?")
            .setPositiveButton("Yes") { dialog, _ ->
                try {
                    // The encrypted file is deleted first. Only if that succeeds is the decrypted
                    // copy removed and both entries dropped at the same position, which keeps the
                    // lists aligned.
                    if (File(encryptedFileList[position]).delete()) {
                        File(fileArrayList[position].path).delete()
                        Log.e("abc", "Deleted")
                        encryptedFileList.removeAt(position)
                        fileArrayList.removeAt(position)
                    } else {
                        Utils.showToast(
                            requireContext(),
                            "Something went wrong.\n Please try again."
                        )
                        Log.e("abc", "Not Deleted")
                    }
                } catch (e: IndexOutOfBoundsException) {
                    Utils.showToast(
                        requireContext(),
                        "Something went wrong.\n Please try again."
                    )
                    Log.e(TAG, "deleteFile: Exception: $e")
                }
                // Refreshes the grid on both success and failure.
                fileAdapter.notifyDataSetChanged()
                dialog.dismiss()
                mainDialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        alertDialog.show()
    }

    inner class MoveFileAsync : AsyncTask<Void, Void, Void>() {
        /**
         * Starts as the export folder and is reassigned to the file inside it. Each execute
         * creates a new task, so the path does not grow over repeated moves.
         */
        var destinationFile =
            File(Environment.getExternalStorageDirectory().toString() + "/Secure Gallery/Images")

        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Moving your file...")
        }

        override fun doInBackground(vararg params: Void?): Void? {
            isMoving = true
            if (!destinationFile.exists()) {
                destinationFile.mkdirs()
            }

            val encryptedFile = File(encryptedFileList[selectedFilePosition!!])
            val decryptedFile = File(fileArrayList[selectedFilePosition!!].path)
            encryptedFileToDelete = encryptedFile
            decryptedFileToDelete = decryptedFile

            // Derives the same name as decryptNewFile: "/R.clip.mp4.nomedia" gives "/R.clip.mp4",
            // then ".clip.mp4", then "clip.mp4".
            var name = encryptedFile.toString().substring(encryptedFile.toString().lastIndexOf("/"))
            name = name.replace(".nomedia", "")
            name = name.substring(name.indexOf(".")).substring(1)
            destinationFile = File(destinationFile.toString() + "/" + name)
            Log.e("abc", "File to be move: $destinationFile")

            // The encrypted and decrypted copies are deleted only after decryption to the
            // destination has succeeded.
            if (Crypto.decrypt(encryptedFile, destinationFile, cryptoListener)) {
                encryptedFile.delete()
                decryptedFile.delete()
                // Posted to the main thread before doInBackground returns, so the removal is
                // queued ahead of onPostExecute's refresh.
                requireActivity().runOnUiThread {
                    encryptedFileList.removeAt(selectedFilePosition!!)
                    fileArrayList.removeAt(selectedFilePosition!!)
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            progressDialog.dismiss()
            fileAdapter.notifyDataSetChanged()
            Log.e("abc", "File to be move: ${destinationFile.path}")
        }

    }

    /**
     * Fills the dialog's text fields from the decrypted copy.
     */
    private fun updateDialogTv(dialog: Dialog, pos: Int) {
        val path = fileArrayList[pos].path
        // Text after the last dot: "clip.mp4" gives "mp4". With no dot the index is -1 + 1 = 0, so
        // the whole path is shown.
        val extension = path.substring(path.lastIndexOf(".") + 1)
        val file = File(path)
        val date = Utils.getLastModifiedDate(file.lastModified())
        // length() is the file size in bytes, which Utils.getFileSize formats for display.
        val size = Utils.getFileSize(fileArrayList[pos].length())
        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: "+fileArrayList[pos].name
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: $extension"
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $date"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $size"
    }
}
