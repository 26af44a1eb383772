/*
 * Lists non-image files as rows of a type icon and the file name, with the same long-press
 * selection mode as the thumbnail adapter. longEnable starts the mode, later taps toggle each
 * MyFileModel's isFileSelected, and the upperImage2 overlay follows that flag. Unselecting an item
 * calls checkDelete on OnClickInterface, while selecting one makes no callback, so the owner
 * learns of new selections only by reading the list.
 */
package com.example.recyclebinapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.recyclebinapp.R
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants

import java.util.ArrayList

class FileAdapter2(private val context: Context, private val arrayList: ArrayList<MyFileModel>, private val onClickInterface: OnClickInterface, private val fileType: String) : RecyclerView.Adapter<FileAdapter2.ViewHolder>() {
    /**
     * Becomes true on the first long press that Constants.longClickEnable permits; nothing in this
     * class sets it back to false.
     */
    var longEnable = false
    private val reqOpt: RequestOptions = RequestOptions().centerCrop().
        transform(RoundedCorners(18)).diskCacheStrategy(DiskCacheStrategy.ALL)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.ivFile2)
        val name: TextView = itemView.findViewById(R.id.tvFileName2)
        val upperImage: ImageView = itemView.findViewById(R.id.upperImage2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.itemview_file2, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = arrayList[position].fileName

        // Example: fileType "Music" or "Audio" gives ic_audio; any other string, the empty one
        // included, gives ic_doc.
        if (fileType == "Audio" || fileType == "Music"){
            holder.iv.setImageResource(R.drawable.ic_audio)
        } else{
            holder.iv.setImageResource(R.drawable.ic_doc)
        }
        // Visibility is set both ways on every bind because a recycled holder keeps the overlay
        // state of the item it showed before.
        if (arrayList[position].isFileSelected) {
            holder.upperImage.visibility = View.VISIBLE
        } else {
            holder.upperImage.visibility = View.GONE
        }
        holder.itemView.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            if (Constants.longClickEnable && !longEnable) {
                longEnable = true
                arrayList[position].isFileSelected = true
                holder.upperImage.visibility = View.VISIBLE
                onClickInterface.onLongClick(position)
            }
            true
        }
        // Outside selection mode a tap opens the item through onItemClick; inside it, the tap
        // flips the item's flag and overlay directly, with no rebind.
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (!longEnable) {
                onClickInterface.onItemClick(position)
            } else {
                if (arrayList[position].isFileSelected) {
                    arrayList[position].isFileSelected = false
                    holder.upperImage.visibility = View.GONE
                    onClickInterface.checkDelete()
                } else {
                    arrayList[position].isFileSelected = true
                    holder.upperImage.visibility = View.VISIBLE
                }
            }
        }
    }
}
