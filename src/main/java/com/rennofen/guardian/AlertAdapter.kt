package com.rennofen.guardian

import android.graphics.BitmapFactory
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Alert feed rows: title, message, time and the photo thumbnail. */
class AlertAdapter(private var items: List<AlertItem>) : RecyclerView.Adapter<AlertAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.rowTitle)
        val message: TextView = v.findViewById(R.id.rowMessage)
        val time: TextView = v.findViewById(R.id.rowTime)
        val photo: ImageView = v.findViewById(R.id.rowPhoto)
    }

    fun submit(list: List<AlertItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_alert, parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = items[position]
        val ctx = h.itemView.context
        h.title.text = item.title
        h.message.text = item.message
        h.time.text = "${DateFormat.getDateFormat(ctx).format(item.time)} ${DateFormat.getTimeFormat(ctx).format(item.time)}"
        val bmp = item.photoPath?.let { BitmapFactory.decodeFile(it) }
        h.photo.setImageBitmap(bmp)
        h.photo.visibility = if (bmp != null) View.VISIBLE else View.GONE
    }
}
