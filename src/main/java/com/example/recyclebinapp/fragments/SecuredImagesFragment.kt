/*
 * Keeps images in an encrypted store and shows decrypted copies of them in a three-column grid. On
 * creation it lists the encrypted files in the store and the decrypted copies in app-private
 * storage. If the private folder is missing, Async decrypts every stored file into it. An image
 * picked through the system picker is encrypted into the store, passed to
 * Utils.deleteFileFromMediaStore and decrypted for the grid. encryptedFileList and fileArrayList
 * are matched by position, so delete and restore remove the same index from both; restore runs
 * MoveFileAsync, which decrypts the file to shared external storage.
 */
package com.example.recyclebinapp.fragments

import android.app.Activity
import android.app.AlertDialog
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
 * The fragment acts as its own OnClickInterface, which receives grid taps from the adapter, and as
 * its own CryptoListener, which receives callbacks from Crypto.
 */
class SecuredImagesFragment : Fragment(), OnClickInterface, CryptoListener {
    private val TAG = this::class.java.canonicalName
    private lateinit var fileAdapter: SecuredFilesAdapter
    private lateinit var recyclerView: RecyclerView
    private val allFilesList = ArrayList<MyFileModel>()
    /**
     * Decrypted copies shown in the grid. The adapter holds this same list instance, so changes
     * made here appear after notifyDataSetChanged.
     */
    private val fileArrayList = ArrayList<File>()
    /**
     * Paths of encrypted files in the store. Entry i is the encrypted source of fileArrayList[i].
     */
    private val encryptedFileList = ArrayList<String>()
    /**
     * Set in onActivityResult before Async starts, then read by Async on its background thread.
     */
    private lateinit var encryptFilePath: String
    private lateinit var progressDialog: ProgressDialog
    private lateinit var onClickInterface: OnClickInterface
    private lateinit var file: File
    private var mActivity: RecycleBinActivity? = null
    private lateinit var cryptoListener: CryptoListener
    /**
     * Chooses what Async does: encrypt the picked file when true, or decrypt the whole store when
     * false.
     */
    private var isEncryption = false
    private var fileListener: FileListener? = null
    /**
     * Set by fileDialog and read by MoveFileAsync. It is null until an item has been tapped.
     */
    private var selectedFilePosition: Int? = null
    /**
     * True only while MoveFileAsync's decrypt runs, so onEncryptionSuccess deletes files only
     * during a move.
     */
    private var isMoving = false
    private var encryptedFileToDelete: File? = null
    private var decryptedFileToDelete: File? = null
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private val SELECT_IMAGE = 1122

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_secured_images, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewSecuredImages)
        val btnAddImages = view.findViewById<ImageView>(R.id.btnAddImages)
        // Must run before the lists are filled, because the notifyDataSetChanged call below needs
        // fileAdapter to exist.
        initRecyclerView()

        cryptoListener = this
        // Root of the encrypted store. Async walks the same folder when it rebuilds the grid.
        file = File(Constants.secureFileMainDir + "/Images")
        if (!file.exists()) {
            file.mkdirs()
        }
        // Both folders are read in the order of the original file names, so that the encrypted
        // paths line up by position with the decrypted files shown in the grid.
        for (encryptedFile in file.listFiles().sortedBy { Utils.originalNameOfHidden(it) }) {
            encryptedFileList.add(encryptedFile.path)
        }

        // The same path is built again in decryptNewFile, which is where the decrypted copies are
        // written.
        val decryptedPath = requireContext().filesDir.toString() + "/Secure Gallery/Images"
        Log.e("abc", "List: " + decryptedPath)
        val decryptedDir = File(decryptedPath)
        // When the private folder is missing, nothing has been decrypted yet, so Async decrypts
        // the whole store and adds to both lists.
        if (!decryptedDir.exists()) {
            isEncryption = false
            Async().execute()
        } else {
            val listImages = decryptedDir.listFiles().sortedBy { it.name }
            for (decryptedFile in listImages) {
                fileArrayList.add(decryptedFile)
            }
            fileAdapter.notifyDataSetChanged()
        }

        btnAddImages.setOnClickListener {
            val intent = Intent()
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(
                intent,
                SELECT_IMAGE
            )
        }

        return view
    }

    private fun initRecyclerView() {
        onClickInterface = this
        fileAdapter = SecuredFilesAdapter(requireContext(), fileArrayList, onClickInterface, "Photo")
        recyclerView.setHasFixedSize(true)
        // Three tiles per row.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = fileAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes, and cancelled picks, are ignored.
        if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    // Set before Async runs, so doInBackground encrypts the picked file instead of
                    // decrypting the store.
                    isEncryption = true
                    val selectedImage = data.data
                    // A provider that gives no file path leads to the "Failed" toast below.
                    encryptFilePath = ConvertUriToFilePath.getPathFromUri(context, selectedImage) ?: ""
                    if (!File(encryptFilePath).exists()) {
                        Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show()
                    } else {
                        Async().execute()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs one encryption or a full decryption pass off the main thread, with a non-cancellable
     * progress dialog shown until it ends.
     */
    inner class Async : AsyncTask<Void, Void, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Please wait...")
        }

        override fun doInBackground(vararg p0: Void?): Void? {
            if (isEncryption) {
                encryptNewFile(encryptFilePath)
            } else {
                // onCreateView already listed the store; this pass lists it again as it decrypts.
                encryptedFileList.clear()
                for (f in file.walkTopDown().sortedBy { Utils.originalNameOfHidden(it) }) {
                    // walkTopDown also yields the root folder itself, whose name is "Images", so
                    // this check keeps the folder from being passed to decryptNewFile.
                    if (f.name != "Images") {
                        Log.e("abc", "Folder is: " + f.name)
                        decryptNewFile(f)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // The dialog is dismissed only if it is showing.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            // The background work changed both lists, so the grid is told about the changes here,
            // on the main thread, after the work ends.
            fileAdapter.notifyDataSetChanged()
        }
    }

    /**
     * For filePath "/sdcard/DCIM/cat.jpg", the substring from the last "/" is "/cat.jpg", and
     * removing "/" gives "cat.jpg".
     */
    private fun encryptNewFile(filePath: String) {
        val encryptFileName = filePath.substring(filePath.lastIndexOf("/")).replace("/", "")
        Log.e("abc", "File Name: " + encryptFileName)
        val originalFile = File(filePath)
        val encryptedFile =
            File(Constants.secureFileMainDir + "/Images/" + Utils.getRandomString(16) + "." + encryptFileName + ".nomedia")
        // Reports failure through its Boolean result. On false, the original file is left as it is
        // and nothing is added to the grid.
        val encrypted = Crypto.encrypt(originalFile, encryptedFile, cryptoListener)

        // The file just encrypted is also decrypted into the private folder, so it appears in the
        // grid at once. Its original copy is dropped from the media store, only once encrypted.
        if (encrypted && isEncryption) {
            Utils.deleteFileFromMediaStore(requireContext(), originalFile)
            decryptNewFile(encryptedFile)
        }
    }

    /**
     * Writes the decrypted copy of one stored file into the private folder and queues both of its
     * paths onto the grid lists.
     */
    private fun decryptNewFile(file: File) {
        val absolutePath = file.path
        // For ".../Images/Ab12.cat.jpg.nomedia", taking the text from the last "/" and removing
        // ".nomedia" gives "/Ab12.cat.jpg".
        val encryptedFileName = absolutePath.substring(absolutePath.lastIndexOf("/")).replace(".nomedia", "")
        // Cutting after the first dot turns "/Ab12.cat.jpg" into "cat.jpg", the name used for the
        // decrypted copy.
        val originalFileName = encryptedFileName.substring(encryptedFileName.indexOf(".") + 1)
        Log.e("abc", "File Path: $originalFileName")

        val imagesPath = requireContext().filesDir.toString() + "/Secure Gallery/Images"
        val myDir = File(imagesPath)
        // Needed on first use, when Async is filling a folder that does not exist yet.
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val decryptedFile = File(
            requireContext().filesDir.toString() + "/Secure Gallery/Images/" + originalFileName
        )
        Crypto.decrypt(file, decryptedFile, cryptoListener)
        // The grid's lists are changed on the main thread, before onPostExecute refreshes it.
        requireActivity().runOnUiThread {
            fileArrayList.add(decryptedFile)
            encryptedFileList.add(absolutePath)
        }
    }

    /**
     * Creates a new dialog on each call and stores it in progressDialog. It cannot be cancelled,
     * so it stays up until onPostExecute dismisses it.
     */
    private fun showDialog(msg: String) {
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(msg)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    /**
     * pos is the tile's index into fileArrayList, which is also its index into encryptedFileList.
     */
    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    override fun onLongClick(pos: Int) {}

    /**
     * Crypto calls this through the listener. Only while MoveFileAsync is decrypting does it
     * delete both copies of the file being moved; at any other time it does nothing.
     */
    override fun onEncryptionSuccess(byteArray: ByteArray?) {
        if (isMoving && encryptedFileToDelete != null && decryptedFileToDelete != null) {
            Log.e("abc", "File Encrypted delete")
            encryptedFileToDelete!!.delete()
            decryptedFileToDelete!!.delete()
        }
    }

    override fun checkDelete() {

    }

    override fun onEncryptionFailed() {

    }

    private fun fileDialog(pos: Int) {
        // Stored so that MoveFileAsync, which takes no arguments, knows which item to move.
        selectedFilePosition = pos
        val fileDialog = Dialog(requireContext())
        fileDialog.setContentView(R.layout.dialog_file)
        // A transparent window background, so only the layout's own background shows.
        fileDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        fileDialog.setCanceledOnTouchOutside(false)
        fileDialog.setCancelable(true)
        updateDialogTv(fileDialog, pos)
        fileDialog.show()
        val imageView = fileDialog.findViewById<ImageView>(R.id.ivDialog1)
        val restore = fileDialog.findViewById<ImageView>(R.id.ivFileRestore)
        val delete = fileDialog.findViewById<ImageView>(R.id.ivFileDelete)
        val share = fileDialog.findViewById<ImageView>(R.id.ivFileShare)

        // Glide shows the decrypted copy, not the encrypted file.
        Glide.with(this).load(fileArrayList[pos].path).into(imageView)
        imageView.setOnClickListener {
            val intent = Utils.fileTypeToOpen(requireContext(), fileArrayList[pos].path)
            startActivity(intent)
        }
        restore.setOnClickListener {
            // The file dialog stays open until the user confirms the move.
            unHideFile(fileDialog, pos)
        }

        delete.setOnClickListener {
            deleteFiles(fileDialog, pos)
            fileDialog.dismiss()
        }

        share.setOnClickListener {
            Utils.shareFile(requireContext(), fileArrayList[pos].path)
        }
    }

    /**
     * MoveFileAsync takes the item from selectedFilePosition, which fileDialog set before this
     * dialog could open.
     */
    private fun unHideFile(fileDialog: Dialog, pos: Int) {
        val confirmDialog = AlertDialog.Builder(context)
            .setMessage("Do you want to move file to /storage/emulated/0/Secure Gallery/Images?")
            .setPositiveButton("Yes") { dialog, _ ->
                MoveFileAsync().execute()
                dialog.dismiss()
                fileDialog.dismiss()
            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }.create()
        confirmDialog.show()
    }

    private fun deleteFiles(fileDialog: Dialog, pos: Int) {
        val confirmDialog = AlertDialog.Builder(context)
            .setMessage("Do you want to delete selected item?")
            .setPositiveButton("Yes") { dialog, _ ->
                try {
                    // The encrypted copy is deleted first. Only if that succeeds is the decrypted
                    // copy deleted and both entries removed at the same index, which keeps the two
                    // lists aligned.
                    if (File(encryptedFileList[pos]).delete()) {
                        File(fileArrayList[pos].path).delete()
                        Log.e("abc", "Deleted")
                        encryptedFileList.removeAt(pos)
                        fileArrayList.removeAt(pos)
                    } else {
                        Utils.showToast(
                            requireContext(),
                            "Something went wrong.\n Please try again."
                        )
                        Log.e("abc", "Not Deleted")
                    }
                } catch (e: IndexOutOfBoundsException) {
                    Utils.showToast(requireContext(), "Something went wrong.\n Please try again.")
                    Log.e(TAG, "deleteFile: Exception: " + e)
                }
                // The grid is refreshed whether or not the delete succeeded.
                fileAdapter.notifyDataSetChanged()
                dialog.dismiss()
                fileDialog.dismiss()
            }.setNegativeButton("Cancel") { dialog, i ->
                dialog.dismiss()
            }.create()
        confirmDialog.show()
    }

    private fun updateDialogTv(alertDialog: Dialog, pos: Int) {
        val textViewFileName = alertDialog.findViewById<TextView>(R.id.tvFileName)
        val textViewFileType = alertDialog.findViewById<TextView>(R.id.tvFileType)
        val textViewFileDate = alertDialog.findViewById<TextView>(R.id.tvFileDate)
        val textViewFileSize = alertDialog.findViewById<TextView>(R.id.tvFileSize)

        val path: String = fileArrayList[pos].path
        // For ".../cat.jpg" this gives "jpg". With no dot, lastIndexOf returns -1, so the whole
        // path is used.
        val ext = path.substring(path.lastIndexOf(".") + 1)

        val file = File(path)
        // The "Deleted on" date shown is the last-modified time of the decrypted copy.
        val pathDate = Utils.getLastModifiedDate(file.lastModified())
        val size = fileArrayList[pos].length()
        val fileSize = Utils.getFileSize(size)

        textViewFileName.text = "Name: " + fileArrayList[pos].name
        textViewFileType.text = "Type: " + ext
        textViewFileDate.text = "Deleted on: " + pathDate
        textViewFileSize.text = "Size: " + fileSize
    }

    /**
     * Moves the selected item out of the store by decrypting it to shared external storage. On
     * success it deletes both copies and removes the item from both lists.
     */
    inner class MoveFileAsync : AsyncTask<Void, Void, Void>() {
        /**
         * Starts as the destination folder and is replaced by the full file path in
         * doInBackground, so onPostExecute logs the file's path.
         */
        var destinationFile: File = File(
            Environment.getExternalStorageDirectory().toString() + "/Secure Gallery/Images"
        )

        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Moving your file...")
        }

        override fun doInBackground(vararg p0: Void?): Void? {
            // Set before the decrypt so that onEncryptionSuccess, if Crypto calls it now, deletes
            // the moving file's two copies.
            isMoving = true
            if (!destinationFile.exists()) {
                destinationFile.mkdirs()
            }
            // Needs selectedFilePosition, which fileDialog sets before the restore button can
            // start this task.
            val encFile = File(encryptedFileList[selectedFilePosition!!])
            val decFile = File(fileArrayList[selectedFilePosition!!].path)
            encryptedFileToDelete = encFile
            decryptedFileToDelete = decFile
            // Strip the random prefix and the .nomedia suffix to get the original name
            val encryptedName = encFile.toString().substring(encFile.toString().lastIndexOf("/")).replace(".nomedia", "")
            // With the stored name "/" + prefix + ".cat.jpg", this cuts at the first dot after the
            // prefix to give ".cat.jpg", then drops that dot to leave "cat.jpg".
            val originalName = encryptedName.substring(encryptedName.indexOf(".")).substring(1)

            destinationFile = File(destinationFile.toString() + "/" + originalName)
            Log.e("abc", "File to be move: " + destinationFile)

            // Both copies are kept when the file could not be decrypted to the destination.
            val moved = Crypto.decrypt(encFile, destinationFile, cryptoListener)
            isMoving = false

            if (moved) {
                encFile.delete()
                decFile.delete()
                // The removals are posted to the main thread, which owns the grid's lists. Both
                // use the same index so the lists stay matched.
                requireActivity().runOnUiThread {
                    encryptedFileList.removeAt(selectedFilePosition!!)
                    fileArrayList.removeAt(selectedFilePosition!!)
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Dismissed without the isShowing check that Async uses.
            progressDialog.dismiss()
            fileAdapter.notifyDataSetChanged()
            Log.e("abc", "File to be move: " + destinationFile.path)
        }
    }
}
