/*
 * Gathers the file, permission, image and formatting helpers used across the app into one stateful
 * singleton. Restoring goes from restoreFile on an IO coroutine into copyFileFast1, then back to
 * the main thread for the callback, the dialog and a toast. Files are opened or shared through
 * FileProvider content URIs with read permission granted, and a deleted file's row can be removed
 * from MediaStore by path. The only shared mutable state is the pair of permission arrays and
 * fileName; havePermissions overwrites the first array, so later readers see whichever list it
 * last chose.
 */
package com.example.recyclebinapp.utils

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Utils {

    /**
     * Returns true only when every permission in the chosen list is granted. An empty list also
     * yields true.
     */
    fun havePermissions(context: Context): Boolean {
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        // On API 33 and later the media and notification permissions replace the storage pair. The
        // assignment persists in app_Permissions, so anything that reads that array afterwards
        // gets the newer list too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app_Permissions = app_Permissionsfor13
        }
        for (permission in app_Permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission)
            }
        }
        return listPermissionsNeeded.isEmpty()
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    var app_Permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    var app_Permissionsfor13 = arrayOf(
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.POST_NOTIFICATIONS
    )
    /**
     * Creates any missing parent directories and an empty destination before copying. A failure in
     * createNewFile is only logged, because opening the FileOutputStream below creates or
     * truncates the file anyway.
     */
    fun saveFile(context: Context, sourceFile: File?, destFile: File) {
        // create output directory if it doesn't exist
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) {
            try {
                destFile.createNewFile()
            }catch (e: IOException){
                Log.e("Utils", "Exception1: $e")
                e.printStackTrace()
            }
        }
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = FileInputStream(sourceFile).channel
            outChannel = FileOutputStream(destFile).channel
            // This copies the source's whole size from position 0 into a destination that
            // FileOutputStream has truncated. Any failure, including a null source, is logged and
            // passed on to the caller.
            outChannel.transferFrom(inChannel, 0, inChannel.size())
            Log.e("Utils", "File Saved: ${sourceFile!!.path}")
        } catch (e: Exception){
            Log.e("Utils", "Exception: $e")
            throw e
        } finally {
            // The channels are closed in finally, so both close even when the transfer throws. A
            // channel that never opened stays null and is skipped.
            inChannel?.close()
            outChannel?.close()
        }
    }

    var fileName = ""
    /**
     * Copies sourceLocation to targetLocation byte for byte, replacing the target. A missing
     * source throws FileNotFoundException, which is an IOException, so restoreFile reports it as a
     * failed restore.
     */
    fun copyFileFast1(sourceLocation: File, targetLocation: File) {
        var `in`: FileInputStream? = null
        var out: FileOutputStream? = null
        if(sourceLocation.exists()){
            try {
                `in` = FileInputStream(sourceLocation)
                // Deletes the target before reopening it, so a stale longer file is discarded
                // rather than overwritten in place.
                targetLocation.delete()
                out = FileOutputStream(targetLocation)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // If the output can't be opened, the already opened input is closed here before
                // the exception is rethrown, since the finally below is not yet in effect.
                `in`?.close()
                throw e
            }

            // Transfer bytes from in to out
            val buf = ByteArray(2048)
            var len: Int
            val outstream = BufferedOutputStream(out)
            val instream = BufferedInputStream(`in`)
            try {
                // read returns -1 at end of stream, which ends the loop. A 5000-byte file is
                // copied as 2048, 2048 and 904 bytes.
                while (instream.read(buf).also { len = it } > 0) {
                    outstream.write(buf, 0, len)
                }
            } finally {
                `in`!!.close()
                outstream.close()
                out!!.close()
            }
        }else{
            Log.e("Utils", "No Source File")
            throw FileNotFoundException(sourceLocation.path)
        }

    }

    /**
     * The bin tabs' Restore: copies on IO, then on Main runs onCopied, closes the progress dialog
     * and tells the user how it went. A failed copy leaves the tab as it was.
     */
    fun restoreFile(source: File, target: File, progress: ProgressDialog, onCopied: () -> Unit) {
        // Starts a fresh scope on the IO dispatcher so the copy runs off the main thread. The UI
        // calls are switched back to Main, because dialogs and toasts must run there.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                copyFileFast1(source, target)
                withContext(Dispatchers.Main) {
                    onCopied()
                    progress.dismiss()
                    Toast.makeText(progress.context, "File(s) restored successfully.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    progress.dismiss()
                    Toast.makeText(progress.context, "Failed!\nPlease try again.", Toast.LENGTH_SHORT).show()
                }
                Log.e("TAG", "recoverFiles: Excpetion: $e")
            }
        }
    }

    val cryptographyKey: String = "YOUR_CRYPTO_KEY_"

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one. Any other drawable is rendered into a
     * new ARGB_8888 bitmap.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // Drawables without an intrinsic size, such as a ColorDrawable that reports -1, are drawn
        // into a 1x1 bitmap so createBitmap never gets a non-positive size.
        val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or the drawable draws into its old bounds and may
        // leave the bitmap partly blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }


// Get a user-friendly application name for a package name.
// It needs to get the ApplicationInfo object for the app,
// and that can be null, so this method is set up to return
// "(unknown)" if the real name can't be found.

    fun getAppName(context: Context, packageName: String): String {
        val pm: PackageManager = context.packageManager
        var info: ApplicationInfo?
        try {
            info = pm.getApplicationInfo(packageName, 0)
        } catch(e: PackageManager.NameNotFoundException) {
            info = null
        }

        return if (info != null)
            pm.getApplicationLabel(info).toString()
        else
            "(unknown)"
    }

    /**
     * Builds an ACTION_VIEW intent whose MIME type is chosen by the first matching test below. The
     * order matters because some tests match substrings anywhere in the path.
     */
    fun fileTypeToOpen(context: Context, path: String): Intent? {
        var intent: Intent? = null
        try {
            val file = File(path)
            // Get URI and MIME type of file
            // The authority must match a FileProvider declared for this package. Only
            // ActivityNotFoundException is caught, so failures from getUriForFile reach the
            // caller.
            val contentUri = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider", file
            )
            intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            /***********  Check MS Word Doc */
            val extension = path.substring(path.lastIndexOf(".") + 1)
            if (Constants.documentsExtArrayList.contains(extension)) {
                intent.setDataAndType(contentUri, "application/msword")
            }
            /***********  Check pdf, ppt, xsl, x, zip, rar doc  */
            else if (file.name.endsWith(".pdf")) {
                intent.setDataAndType(contentUri, "application/pdf")
            } else if (file.name.endsWith(".ppt") || file.name.endsWith(".pptx")) {
                intent.setDataAndType(contentUri, "application/vnd.ms-powerpoint")
            } else if (file.name.endsWith(".xls") || file.name.endsWith(".xlsx")) {
                intent.setDataAndType(contentUri, "application/vnd.ms-excel")
            } else if (file.name.endsWith(".zip")) {
                intent.setDataAndType(contentUri, "application/zip")
            } else if (file.name.endsWith(".rar")) {
                intent.setDataAndType(contentUri, "application/x-rar-compressed")
            } else if (file.name.endsWith(".rtf")) {
                intent.setDataAndType(contentUri, "application/rtf")
            }
            /** A Audio file  */
            else if (Constants.audiosExtArrayList.contains(extension)) {
                intent.setDataAndType(contentUri, "audio/x-wav")
            }
            else if (path.contains(".gif")) {
                // GIF file
                intent.setDataAndType(contentUri, "image/gif")
            } else if (path.contains(".jpg") || path.contains(".jpeg") || path.contains(".png") || path.contains(
                    ".webp"
                )
            ) {
                // Image file
                intent.setDataAndType(contentUri, "image/jpeg")
            } else if (path.contains(".txt")) {
                intent.setDataAndType(contentUri, "text/plain")
            }
            /** Video file  */
            else if (Constants.videosExtArrayList.contains(
                    extension
                )
            ) {
                intent.setDataAndType(contentUri, "video/*")
            } else {
                // Anything unmatched gets the wildcard type, leaving the chooser to offer any app.
                intent.setDataAndType(contentUri, "*/*")
            }
        } catch (e: ActivityNotFoundException) {
        }
        return intent
    }

    /**
     * Picks the unit as floor(log base 1024 of size). For 1536, log10(1536)/log10(1024) is about
     * 1.06, so the unit is KB and 1536/1024 formats as "1.5 KB". For 1023 the unit index is 0,
     * giving "1,023 Bytes".
     */
    fun getFileSize(size: Long): String {
        if (size <= 0) return "0 Bytes"
        val units = arrayOf("Bytes", "KB", "MB", "GB", "TB")
        val digitGroups =
            (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / Math.pow(
                1024.0,
                digitGroups.toDouble()
            )
        ) + " " + units[digitGroups]
    }

    /**
     * Formats epoch milliseconds in the default locale and time zone. For example, 0 gives
     * "01/01/1970 00:00:00" when the zone is UTC.
     */
    fun getLastModifiedDate(lastModified: Long): String {
        val date = Date(lastModified)
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        return format.format(date)
    }

    /**
     * Scans the installed applications returned by PackageManager for an exact package-name match.
     * It returns false when the package is absent from that list.
     */
    fun isPackageExisted(context: Context, targetPackage: String): Boolean {
        val pm: PackageManager = context.getPackageManager()
        val apps: List<ApplicationInfo> = pm.getInstalledApplications(0)
        for (packageInfo in apps) {
            if (packageInfo.packageName == targetPackage) return true
        }
        return false
    }

    fun shareFile(context: Context, filepath: String) {
        val file = File(
            filepath
        )
        // This authority is a fixed string, unlike fileTypeToOpen, which builds it from the
        // package name. Each must match a provider declared in the manifest, or getUriForFile
        // throws.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "com.video.recovery.photorecovery.data.recovery.recyclebin.provider",
            file
        )
        Log.d("abc", "share: $uri")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(Intent.createChooser(intent, "Share File using"))
    }

    /**
     * Reads the whole file into memory, and use closes the stream even if reading fails.
     */
    fun File.read() = inputStream().use { it.readBytes() }


    /**
     * Removes MediaStore rows whose DATA column equals the file's canonical path, falling back to
     * the absolute path when canonicalization throws.
     */
    fun deleteFileFromMediaStore(
        context: Context, file: File
    ) {
        var canonicalPath: String
        try {
            canonicalPath = file.canonicalPath
        } catch (e: IOException) {
            canonicalPath = file.absolutePath
        }
        val uri = MediaStore.Files.getContentUri("external")
        val result = context.contentResolver.delete(
            uri,
            MediaStore.Files.FileColumns.DATA + "=?", arrayOf<String?>(canonicalPath)
        )
        // When nothing matched and the absolute path differs, for example a path through a
        // symbolic link, it retries with the absolute path. The row may have been indexed under
        // either form.
        if (result == 0) {
            val absolutePath = file.absolutePath
            if (absolutePath != canonicalPath) {
                context.contentResolver.delete(
                    uri,
                    MediaStore.Files.FileColumns.DATA + "=?", arrayOf<String?>(
                        absolutePath
                    )
                )
            }
        }
    }

    /**
     * The original name in a secure gallery's encrypted file name, "<16 random>.cat.jpg.nomedia"
     * giving "cat.jpg"; the tabs list the encrypted and decrypted files in this name's order.
     */
    fun originalNameOfHidden(file: File) = file.name.substringAfter('.').replace(".nomedia", "")

    /**
     * Draws each character uniformly from 36 lowercase letters and digits. A size of 0 returns "".
     */
    fun getRandomString(sizeOfRandomString: Int): String {
        val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString) sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    /**
     * Returns true only when the installer reported for this package is one of the two listed
     * names. A null installer, as with an app sideloaded without an installer, or any exception
     * gives false.
     */
    fun checkSourceOfAppInstallation(context: Context): Boolean {
        var result = false
        try {
            val validSources: MutableList<String?> = ArrayList(
                listOf(
                    "com.android.vending",
                    "com.google.android.feedback"
                )
            )
            val installer: String? = context.packageManager.getInstallerPackageName(
                context.packageName
            )
            if (installer != null && validSources.contains(installer)) {
                result = true
            }
        } catch (e: java.lang.Exception) {
        }
        return result
    }
}
