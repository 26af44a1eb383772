package com.example.recyclebinapp.utils

import android.os.Environment
import com.example.recyclebinapp.model.MyFileModel
import java.io.File

/**
 * Flags and lists shared by the screens, and the file extensions of each type.
 */
class Constants {
    companion object {
        var movedToNext = false
        var showOpenAd = true
        var recoveredFilesShown = false
        var galleryActivityOpened = false
        var longClickEnable = false

        val recoverFileList = ArrayList<MyFileModel>()
        val filesArrayList = ArrayList<File>()

        val imagesExtArrayList = arrayListOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        val videosExtArrayList = arrayListOf("mp4", "mkv", "3gp", "avi", "mov", "webm")
        val audiosExtArrayList = arrayListOf("mp3", "wav", "m4a", "aac", "ogg", "flac", "amr")
        val documentsExtArrayList = arrayListOf("doc", "docx")
        val allFilesExtList = ArrayList(imagesExtArrayList + videosExtArrayList + audiosExtArrayList + documentsExtArrayList)

        /** Holds the ".A Bin" folder where deleted files are saved. */
        val mainDirectory: File
            get() = File(Environment.getExternalStorageDirectory(), ".RecycleBin")

        /** Holds the encrypted files of the secure gallery, in Images, Videos and Others. */
        val secureFileMainDir: String
            get() = Environment.getExternalStorageDirectory().path + "/.SecureGallery"
    }
}
