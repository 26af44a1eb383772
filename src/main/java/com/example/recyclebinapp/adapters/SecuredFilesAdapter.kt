/*
 * Shows a list of File objects, either as a document icon with the file name when fileType is
 * "Others" or as an image Glide loads from the file path. Taps report the bound position through
 * OnClickInterface. The inner BindEncryptedThumbnail task is a second way to fill a holder's icon,
 * decrypting the file in the background and posting the result to that holder's image view.
 */
package com.example.recyclebinapp.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.recyclebinapp.R
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.utils.Crypto

import java.io.File
import java.util.ArrayList

class SecuredFilesAdapter(private val context: Context, private val listFiles: ArrayList<File>, private val onClickInterface: OnClickInterface, private val fileType: String) :
    RecyclerView.Adapter<SecuredFilesAdapter.ViewHolder>() {
    var isLongEnable = false
    /**
     * Glide options: center crop, corners of radius 15, Glide's automatic disk caching, and high
     * load priority.
     */
    private val reqOpt: RequestOptions = RequestOptions().centerCrop().
        transform(RoundedCorners(15)).diskCacheStrategy(
        DiskCacheStrategy.AUTOMATIC).priority(Priority.HIGH)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.ivFile)
        val tv: TextView = itemView.findViewById(R.id.tv_file_name)
    }

    private var pathsList = ArrayList<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.itemview_file, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        Log.e("TAG", "getItemCount: ${listFiles.size}")
        return listFiles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Because fileType is fixed for the adapter, every row takes the same branch; the
        // 100-pixel padding with CENTER scaling keeps the document icon at its own size in the
        // middle of the cell.
        if (fileType == "Others") {
            holder.iv.setImageResource(R.drawable.ic_doc)
            holder.iv.setPadding(100, 100, 100, 100)
            holder.iv.scaleType = ImageView.ScaleType.CENTER
            holder.tv.visibility = View.VISIBLE
            holder.tv.text = listFiles[position].name
        } else {
            Glide.with(context).load(listFiles[position].path).apply(reqOpt).into(holder.iv)
        }
        holder.itemView.setOnClickListener {
            onClickInterface.onItemClick(position)
        }
    }

    /**
     * Takes the holder and file at construction and ignores the arguments passed to execute.
     * doInBackground returns null when the file does not exist, otherwise the result of
     * Crypto.decryptAsBitmap. onPostExecute then runs on the main thread: a non-null bitmap is
     * scaled to 50 by 50 without filtering and shown, and a null result shows app_icon instead.
     */
    @SuppressLint("StaticFieldLeak")
    inner class BindEncryptedThumbnail(viewHolder: ViewHolder, file: File) : AsyncTask<Any, Void, Bitmap?>() {
        private val mHolder = viewHolder
        private val mFile = file
        override fun onPostExecute(thumbnail: Bitmap?) {
            if (null != thumbnail) {
                Log.e("TAG", "onPostExecute: ")
                mHolder.iv.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, 50, 50, false))
            } else {
                mHolder.iv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.app_icon))
            }
        }

        override fun doInBackground(vararg params: Any?): Bitmap? {
            return if (mFile.exists()) {
                Crypto.decryptAsBitmap(mFile)
            } else {
                null
            }
        }
    }
}
