/*
 * Shows file thumbnails and runs a simple selection mode over the shared MyFileModel list. A long
 * press, when Constants.longClickEnable allows it, switches on selection mode through longEnable,
 * marks that item and calls onLongClick. After that, taps toggle isFileSelected instead of opening
 * the file, and unselecting an item calls checkDelete. The upperImage overlay mirrors
 * isFileSelected both at bind time and right away on each tap.
 */
package com.example.recyclebinapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.example.recyclebinapp.R
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.MyFileModel
import com.example.recyclebinapp.utils.Constants

import java.util.ArrayList

class FileAdapter(private val context: Context, private val arrayList: ArrayList<MyFileModel>, private val onClickInterface: OnClickInterface, private val fileType: String) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

    /**
     * Turned on by the first permitted long press; nothing in this class sets it back, but it is
     * public so the owner can.
     */
    var longEnable = false
    /**
     * Shared Glide options: center crop, corners rounded with radius 18, and every cache variant
     * kept on disk.
     */
    private val reqOpt: RequestOptions = RequestOptions().centerCrop().
        transform(RoundedCorners(18)).diskCacheStrategy(
        DiskCacheStrategy.ALL)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.ivFile)
        val upperImage: ImageView = itemView.findViewById(R.id.upperImage)
        val ivPlay: ImageView = itemView.findViewById(R.id.ivFilePlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.itemview_file, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(context).load(arrayList[position].filePath).apply(reqOpt)
            .placeholder(R.drawable.dot_filled).into(holder.iv)
        // fileType is matched against the exact string "Video"; only then is the play badge shown.
        if (fileType == "Video") {
            holder.ivPlay.visibility = View.VISIBLE
        }
        if (arrayList[position].isFileSelected) {
            holder.upperImage.visibility = View.VISIBLE
        } else {
            holder.upperImage.visibility = View.GONE
        }
        // Both listeners read bindingAdapterPosition when the click happens, not the bound
        // position, so they act on the item the holder shows at that moment. A long press while
        // selection mode is already on changes nothing but still returns true, which consumes the
        // event so no ordinary click follows.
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
