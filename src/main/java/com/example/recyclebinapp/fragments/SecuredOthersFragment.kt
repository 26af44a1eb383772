/*
 * Keeps arbitrary files in an encrypted store folder and shows decrypted working copies of them,
 * kept under the app's private files directory, in a three-column grid. On first display, if the
 * decrypted folder is missing, a background task decrypts the whole store; otherwise the existing
 * copies are listed. A file picked through the system chooser is encrypted into the store, its
 * source is passed to a media-store delete helper, and it is decrypted back for display. Tapping
 * an item opens a dialog to open, share, delete or move it out to shared storage. Every one of
 * these actions relies on two parallel lists, encrypted paths and decrypted files, staying
 * index-aligned.
 */
package com.example.recyclebinapp.fragments

import android.annotation.SuppressLint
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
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

class SecuredOthersFragment : Fragment(), OnClickInterface,CryptoListener{

    private lateinit var recyclerView : RecyclerView
    private var TAG = this.javaClass.canonicalName
    private var arrayList = ArrayList<MyFileModel>()
    private var allFilesList = ArrayList<MyFileModel>()
    /**
     * Decrypted copies; the adapter holds this same list, so adds and removes show after
     * notifyDataSetChanged.
     */
    private var fileArrayList = ArrayList<File>()
    /**
     * Paths of encrypted store files; entry i must belong to the same file as fileArrayList entry
     * i.
     */
    private var encryptedFileList = ArrayList<String>()
    private lateinit var onClickInterface: OnClickInterface
    private lateinit var fileAdapter: SecuredFilesAdapter
    private lateinit var cryptoListener : CryptoListener
    private var fileListener: FileListener? = null
    private lateinit var progressDialog: ProgressDialog
    /**
     * Selects the Async branch: true encrypts the picked file, false decrypts the whole store.
     */
    private var isEncryption = false
    /**
     * Set in onActivityResult before Async starts, and read there on the background thread.
     */
    private lateinit var encryptFilePath: String
    /**
     * Request code that ties the chooser result back to onActivityResult.
     */
    private  var SELECT_FILE = 1122
    private lateinit var file: File
    /**
     * Set when an item's dialog opens; MoveFileAsync reads it instead of taking a position.
     */
    private  var selectedFilePosition: Int? = null
    private var encryptedFileToDelete: File? = null
    private var decryptedFileToDelete: File? = null
    private var isMoving = false
    private var mActivity: RecycleBinActivity? = null
    @SuppressLint("SdCardPath")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_secured_images, container, false)
        recyclerView = view.findViewById(R.id.recyclerViewSecuredImages)
        val btnAddImages = view.findViewById<ImageView>(R.id.btnAddImages)
        initRecyclerView()
        cryptoListener = this

        // Folder that holds the encrypted files.
        file = File(Constants.secureFileMainDir + "/Others")
        if (!file.exists()) {
            file.mkdirs()
        }
        for (encryptedFile in file.listFiles()!!.sortedBy { Utils.originalNameOfHidden(it) }) {
            encryptedFileList.add(encryptedFile.path)
        }
        // The existence of this decrypted folder marks that the store was already decrypted.
        val path = "${requireContext().filesDir}/Secure Gallery/Others"
        Log.e("abc", "List: $path")
        if (!File(path).exists()){
            isEncryption = false
            // With isEncryption false, the task decrypts every stored file into the folder above.
            Async().execute()
        }else{
            for (decryptedFile in File(path).listFiles()!!.sortedBy { it.name }){
                fileArrayList.add(decryptedFile)
            }
            fileAdapter.notifyDataSetChanged()
        }

        btnAddImages.setOnClickListener{
            val intent = Intent()
            intent.type = "*/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(intent, SELECT_FILE)
        }

        return view
    }

    private fun initRecyclerView() {
        onClickInterface = this
        fileAdapter = SecuredFilesAdapter(requireContext(), fileArrayList, onClickInterface,"Others")
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = fileAdapter
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick for this request with a returned Intent is handled.
        if(requestCode == SELECT_FILE && resultCode == Activity.RESULT_OK && data!=null ) {
            try {
                // Set before the task starts so doInBackground takes the encrypt branch.
                isEncryption = true
                data.data?.let {
                    // A provider that gives no file path leads to the toast below.
                    encryptFilePath = ConvertUriToFilePath.getPathFromUri(context, it) ?: ""
                    Log.e(TAG, "onActivityResult: $encryptFilePath")
                    if(!File(encryptFilePath).exists()){
                        Utils.showToast(requireContext(),"Something went wrong.\n Please try again")
                    }else{
                        Async().execute()
                    }

                }

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }



    //Encrypt New File Functions
    private fun encryptNewFile(path : String) {
        // For "/sdcard/Download/a.pdf" this gives "/a.pdf", and the next line gives "a.pdf".
        val fileNameWithExtension = path.substring(path.lastIndexOf("/"))
        val fileName = fileNameWithExtension.replace("/","")
        Log.e("abc", "File Name: $fileName")
        val oldFile = File(path)
        // The stored name is 16 random characters, a dot, the original name and ".nomedia", e.g.
        // "<random>.a.pdf.nomedia".
        val newFile = File(Constants.secureFileMainDir + "/Others/" + Utils.getRandomString(16) + "."+ fileName +".nomedia")
        val encrypted = Crypto.encrypt(oldFile,newFile,cryptoListener)

        //Delete old after encryption
        if (encrypted && isEncryption){
            Utils.deleteFileFromMediaStore(requireContext(), oldFile)

            // Decrypts the new entry right away, which also appends it to both lists.
            decryptNewFile(newFile)
        }
    }

    private fun decryptNewFile(file: File) {
        val pathOfFile = file.path
        // For ".../Others/<random>.a.pdf.nomedia": "/<random>.a.pdf.nomedia", then
        // "/<random>.a.pdf", then the text after the first dot, "a.pdf".
        val nameOfFile = pathOfFile.substring(pathOfFile.lastIndexOf("/"))
        val nameWithoutNomedia = nameOfFile.replace(".nomedia", "")
        val originalFileName = nameWithoutNomedia.substring(nameWithoutNomedia.indexOf(".")+1)
        Log.e("abc", "File Path: $originalFileName")
        val destPath = "${requireContext().filesDir}/Secure Gallery/Others"
        val destFile = File(destPath)
        if (!destFile.exists()) {
            destFile.mkdirs()
        }
        // The decrypted copy takes back the original file name.
        val path = "${requireContext().filesDir}/Secure Gallery/Others/" + originalFileName

        val newFile = File(path)
        Crypto.decrypt(file, newFile,cryptoListener)

        // Both lists are appended together, on the main thread, so their indexes stay aligned.
        requireActivity().runOnUiThread {
            fileArrayList.add(newFile)
            encryptedFileList.add(pathOfFile)
        }

    }
    /**
     * doInBackground runs off the main thread, while onPreExecute and onPostExecute run on it.
     */
    inner class Async : AsyncTask<Void?, Void?, Void?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Please wait...")

        }
        override fun doInBackground(vararg params: Void?): Void? {

            if (isEncryption){
                encryptNewFile(encryptFilePath)
            }else{
                // onCreateView already listed the store; this pass lists it again as it decrypts.
                encryptedFileList.clear()
                file.walkTopDown().sortedBy { Utils.originalNameOfHidden(it) }.forEach { file ->
                    if (file.name!="Others"){
                        Log.e("abc", "Folder is: ${file.name}")
                        decryptNewFile(file)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Guarded, since the dialog may already be gone.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
            // List appends posted from the background thread were queued on the main thread before
            // this callback, so the adapter sees them.
            fileAdapter.notifyDataSetChanged()

        }
    }


    /**
     * Replaces progressDialog on each call; the onPostExecute methods rely on this having run in
     * onPreExecute.
     */
    private fun showDialog(message: String) {
        progressDialog = ProgressDialog(context)
        progressDialog.setMessage(message)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    /**
     * This fragment is passed as the listener to every Crypto call; these callbacks take no
     * action.
     */
    override fun onEncryptionSuccess(byteArray: ByteArray?) {

    }

    override fun onEncryptionFailed() {

    }

    /**
     * A tap opens the per-file action dialog.
     */
    override fun onItemClick(pos: Int) {
        fileDialog(pos)
    }

    override fun onLongClick(pos: Int) {

    }
    override fun checkDelete() {

    }

    private fun fileDialog(pos:Int) {
        // Stored because MoveFileAsync runs later and reads the position from this field.
        selectedFilePosition = pos
        val fileDialog =
            Dialog(requireContext())
        fileDialog.setContentView(R.layout.dialog_file)
        fileDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        fileDialog.setCanceledOnTouchOutside(false)
        fileDialog.setCancelable(true)
        // Labels are filled before the dialog is shown.
        updateDialogTv(fileDialog, pos)
        fileDialog.show()


        // Uses the generic document icon, centred with padding, as this grid holds mixed file
        // types.
        fileDialog.findViewById<ImageView>(R.id.ivDialog1)
            .setImageResource(R.drawable.ic_doc)
        fileDialog.findViewById<ImageView>(R.id.ivDialog1)
            .setPadding(100, 100, 100, 100)
        fileDialog.findViewById<ImageView>(R.id.ivDialog1).setScaleType(ImageView.ScaleType.CENTER)


       //Open
        fileDialog.findViewById<ImageView>(R.id.ivDialog1)
            .setOnClickListener {
                // Opens the decrypted copy, not the encrypted file, through an Intent built by
                // Utils.fileTypeToOpen.
                val path = fileArrayList[pos].path

                    startActivity(Utils.fileTypeToOpen(requireContext(), path))
            }

        //Restore
        fileDialog.findViewById<ImageView>(R.id.ivFileRestore)
            .setOnClickListener {
                // Asks for confirmation before moving the file to shared storage.
                unHideFile(fileDialog, pos)
            }

        //Delete
        fileDialog.findViewById<ImageView>(R.id.ivFileDelete)
            .setOnClickListener{
            deleteFiles(fileDialog, pos)
            fileDialog.dismiss()
        }

        //Share
        fileDialog.findViewById<ImageView>(R.id.ivFileShare).setOnClickListener{
            // Shares the decrypted copy.
            val path = fileArrayList[pos].path
            Utils.shareFile(requireContext(),path)
        }
    }

    private fun unHideFile(
        mainDialog: Dialog,
        pos: Int
    ) {
        // The Yes handler starts MoveFileAsync, which acts on selectedFilePosition.
        val confirmDialog = AlertDialog.Builder(context)
            .setMessage("Do you want to move file to /storage/emulated/0/Secure Gallery/Images?")
            .setPositiveButton("Yes") { dialog, which ->

                MoveFileAsync().execute()

                dialog.dismiss()
                mainDialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, which ->
               dialog.dismiss()
            }.create()
        confirmDialog.show()
    }

    private fun deleteFiles(
       mainDialog: Dialog,
        pos: Int
    ) {
        val confirmDialog = AlertDialog.Builder(context)
            .setMessage("Do you want to delete selected item?")
            .setPositiveButton("Yes") { dialog, which ->
                try {
                    // The encrypted file is deleted first, and only when that succeeds are the
                    // decrypted copy and both list entries removed at pos, which keeps the lists
                    // aligned. A pos past either list's end lands in the catch.
                    if (File(encryptedFileList[pos]).delete()){
                        File(fileArrayList[pos].path).delete()
                        Log.e("abc", "Deleted")
                        encryptedFileList.removeAt(pos)
                        fileArrayList.removeAt(pos)
                    }else{
                        Utils.showToast(requireContext(),"Something went wrong.\n Please try again.")
                        Log.e("abc", "Not Deleted")
                    }
                }catch (e : IndexOutOfBoundsException){
                    Utils.showToast(requireContext(),"Something went wrong.\n Please try again.")
                    Log.e(TAG, "deleteFile: Exception: $e", )
                }

                // Refreshes the grid whether or not the delete went through.
                fileAdapter.notifyDataSetChanged()
                dialog.dismiss()
                mainDialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }.create()
        confirmDialog.show()
    }

    private fun updateDialogTv(dialog: Dialog, pos: Int) {
        val path = fileArrayList[pos].path
        // "a.pdf" gives "pdf". With no dot, lastIndexOf is -1, so the substring starts at 0 and
        // yields the whole path.
        val ext = path.substring(path.lastIndexOf(".")+1)
        val date = Utils.getLastModifiedDate(File(path).lastModified())
        val size = Utils.getFileSize(fileArrayList[pos].length())
        dialog.findViewById<TextView>(R.id.tvFileName).text = "Name: ${fileArrayList[pos].name}"
        dialog.findViewById<TextView>(R.id.tvFileType).text = "Type: $ext"
        // The date shown is the decrypted copy's last-modified time.
        dialog.findViewById<TextView>(R.id.tvFileDate).text = "Deleted on: $date"
        dialog.findViewById<TextView>(R.id.tvFileSize).text = "Size: $size"


    }
    /**
     * Decrypts the selected file into shared storage, then removes both private copies.
     */
    inner class MoveFileAsync : AsyncTask<Void?, Void?, Void?>() {
        var destinationFile : File = File(Environment.getExternalStorageDirectory().toString() + "/Secure Gallery/Images")
        override fun onPreExecute() {
            super.onPreExecute()
            showDialog("Moving your file...")

        }
        override fun doInBackground(vararg params: Void?): Void? {

            isMoving = true
            if(!destinationFile.exists()){
                destinationFile.mkdirs()
            }
            // The !! requires that fileDialog has set the position first.
            val encryptedFile = File(encryptedFileList[selectedFilePosition!!])
            val decryptedFile = File(fileArrayList[selectedFilePosition!!].path)
            encryptedFileToDelete = encryptedFile
            decryptedFileToDelete = decryptedFile

            // For ".../<random>.a.pdf.nomedia": "/<random>.a.pdf.nomedia", then "/<random>.a.pdf",
            // then ".a.pdf", so the path ends in "/Secure Gallery/Images/a.pdf".
            val encryptedName = encryptedFile.toString().substring(encryptedFile.toString().lastIndexOf("/"))
            val nameWithoutNomedia = encryptedName.replace(".nomedia", "")
            val dotAndOriginalName = nameWithoutNomedia.substring(nameWithoutNomedia.indexOf("."))
            val path = destinationFile.toString() + "/" + dotAndOriginalName.substring(1)
            destinationFile = File(path)

            Log.e("abc", "File to be move: $destinationFile")
            // The encrypted file is decrypted straight into shared storage. Once that succeeded,
            // both private copies are deleted, and both list entries are removed at the same index.
            if (Crypto.decrypt(encryptedFile, destinationFile, cryptoListener)) {
                encryptedFile.delete()
                decryptedFile.delete()
                requireActivity().runOnUiThread {
                    encryptedFileList.removeAt(selectedFilePosition!!)
                    fileArrayList.removeAt(selectedFilePosition!!)
                }
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Unlike Async, this dismisses without checking isShowing.
            progressDialog.dismiss()
            // The removals posted from doInBackground are already applied when this refresh runs.
            fileAdapter.notifyDataSetChanged()
            Log.e("abc", "File to be move: ${destinationFile.path}")

        }
    }

}
