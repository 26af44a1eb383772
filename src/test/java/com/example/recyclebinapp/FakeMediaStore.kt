/*
 * Stands in for the system MediaStore provider under Robolectric. register replaces the shared
 * file list and installs the provider at the media authority. query then returns one row per
 * registered file, filtered by the table named in the URI and by an id, and delete removes files
 * by path. Ids are 1-based positions in files, and imageUri uses the same ids, so the list must
 * not change between making a URI and querying it.
 */
package com.example.recyclebinapp

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * Does the system's part for MediaStore, which Robolectric lacks: a provider at the media
 * authority whose rows are the files a test registers (images, video and audio by extension).
 */
class FakeMediaStore : ContentProvider() {
    companion object {
        val files = ArrayList<File>()
        /**
         * Keys are the second path segment of a MediaStore table URI, for example "images" in
         * external/images/media. A segment that is not a key, as in the Files table, matches every
         * file, so a .docx only ever turns up there.
         */
        private val kinds = mapOf("images" to listOf("jpg", "png"), "video" to listOf("mp4"), "audio" to listOf("mp3", "wav"))

        fun register(vararg list: File) {
            files.clear()
            files.addAll(list)
            // Each call sets up a new provider instance at MediaStore.AUTHORITY, while the rows
            // still come from the shared companion list.
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** The content:// URI of a registered image, as a picker hands it on. */
        fun imageUri(file: File): Uri =
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.indexOf(file) + 1L)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val kind = uri.pathSegments.getOrNull(1)
        // The id comes from a numeric last segment, as in imageUri's URIs, or else from the first
        // selection argument, as in an "_id=?" query; the selection text itself is never read.
        // With a.jpg registered first, .../images/media/1 returns only its row. A file that was
        // never registered gets id 0, which matches nothing.
        val id = uri.lastPathSegment?.toLongOrNull() ?: selectionArgs?.firstOrNull()?.toLongOrNull()
        // A null projection yields _ID and DATA. A requested column other than _ID, DATA or SIZE
        // is filled with the file name.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
        val cursor = MatrixCursor(columns)
        files.forEachIndexed { i, file ->
            val ofKind = kinds[kind]?.contains(file.extension) ?: true
            if (ofKind && (id == null || id == i + 1L)) {
                cursor.addRow(columns.map { column ->
                    when (column) {
                        MediaStore.MediaColumns._ID -> i + 1L
                        MediaStore.MediaColumns.DATA -> file.path
                        MediaStore.MediaColumns.SIZE -> file.length()
                        else -> file.name
                    }
                })
            }
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Matches the first selection argument against file paths, not ids, and ignores the URI.
        // The count returned is the number of files removed.
        val gone = files.filter { it.path == selectionArgs?.firstOrNull() }
        files.removeAll(gone)
        return gone.size
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
