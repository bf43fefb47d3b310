/*
 * Binds paged Records rows into list items that show name, creation date, duration, receipt state,
 * photo marker and sent-versus-total chunk counts. PagedListAdapter feeds items through
 * DIFF_CALLBACK, onCreateViewHolder inflates item_record, and onBindViewHolder fills each
 * MyCheckViewHolder. Row taps and the options menu's send item are forwarded to
 * OnRecordCheckClickListener with the position. getTime and getDate turn the stored second counts
 * into display text.
 */
package com.evnelio.ai.views.main.recycler

import android.content.Context
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.evnelio.ai.R
import com.evnelio.ai.data.db.records.Records

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

class DeviceRecAdapter(
    var onItemClickListener: OnRecordCheckClickListener? = null,
    ctx: Context
) : PagedListAdapter<Records, DeviceRecAdapter.MyCheckViewHolder>(DIFF_CALLBACK) {

    /**
     * Holds -1 until a row is tapped, then the adapter position of the last tapped row.
     */
    var index: Int = -1

    var mCtx: Context = ctx

    /**
     * Callbacks for the hosting screen; only onItemCheckClick and onItemSendToServer are invoked
     * here.
     */
    interface OnRecordCheckClickListener {
        fun onItemCheckClick(pos: Int)
        fun onItemDelete(pos: Int, item: Records)
        fun onItemSendToServer(pos: Int, item: Records)
    }

    companion object {
        /**
         * Rows count as the same item when their names match, so renaming a record is diffed as a
         * removal plus an insertion rather than a content change.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Records>() {

            override fun areItemsTheSame(
                item1: Records,
                item2: Records
            ): Boolean {
                Log.e("qwerty9","position.toString()")
                return item1.name == item2.name
            }

            override fun areContentsTheSame(
                item1: Records,
                item2: Records
            ): Boolean{
                Log.e("qwerty9","position.toString()")

                // Compares with Records' equals; any differing field that equals checks makes
                // DiffUtil rebind the row.
                return item1 == item2
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyCheckViewHolder {
        Log.e("q111111","000")
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false)
        return MyCheckViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MyCheckViewHolder,
        position: Int
    ) {
        // getItem can return null for a paged placeholder that has not loaded yet; such rows are
        // left as they are.
        val item = getItem(position)  ?: return;

        holder.nameText.text="Запись "+item.name
        holder.dateText.text=getDate(item.date_create)
        // Status 0 selects the first label; every other status value gets the second.
        holder.statusText.text= if (item.status==0) "На устройстве" else "Отправлено"



        holder.recordTime.text=getTime(item.rec_length)


        // A receipt value wins over a QR value; only when both are blank is the receipt line
        // hidden and the missing-receipt text shown.
        if(item.receipt.isNotBlank()) {
            holder.receiptVal.text=item.receipt
            holder.receiptVal.visibility=View.VISIBLE
            holder.statusReceipt.text="Чек отсканирован"
        }
        else if(item.qr.isNotBlank()) {
            holder.receiptVal.text=item.qr
            holder.receiptVal.visibility=View.VISIBLE
            holder.statusReceipt.text="Чек отсканирован"
        }
        else {
            holder.receiptVal.text=""
            holder.receiptVal.visibility=View.GONE
            holder.statusReceipt.text="Чек ОТСУТСТВУЕТ"
        }


        if(item.status==1) {
            // INVISIBLE rather than GONE keeps the options button's space, so rows stay aligned
            // whatever their status.
            holder.btnOptions.visibility= View.INVISIBLE
        }
        else   {
            holder.btnOptions.visibility= View.VISIBLE
        }




        // The photo icon shows if either photo field is non-blank.
        if((item.sendPhoto.isNotBlank()) || (item.photo.isNotBlank())) {
            holder.photoReceipt.visibility=View.VISIBLE
        }
        else {
            holder.photoReceipt.visibility=View.INVISIBLE
        }

        val popup = PopupMenu(mCtx, holder.btnOptions)


        // With no chunks, the sent count is forced to 0 and the total is hidden, whatever
        // sendChunks holds.
        if(item.cntChunks>0){
            holder.totalCountText.text="из "+(item.cntChunks)
            holder.countSendText.text=(item.sendChunks).toString()
            holder.totalCountText.visibility=View.VISIBLE
        }
        else {
            holder.countSendText.text="0"
            holder.totalCountText.visibility=View.GONE
        }

        //MENU
        popup.inflate(R.menu.item_menu)
        holder.btnOptions.setOnClickListener {
            Log.e("tag1","click")

            // Returning false from this handler reports the menu click as not consumed.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.send_to_server -> {

                        Log.e("tag1","1")
                        // Sends the position from this bind call together with the bound item.
                        onItemClickListener?.onItemSendToServer(position,item)

                    }
                }
                false
            }
            popup.show()
        }
    }



    /**
     * Treats time as seconds and splits it into hours, minutes and seconds; 3725 gives 1 hour, 125
     * left, 2 minutes, 5 seconds, so 01:02:05. Both early returns produce the same text the last
     * line would.
     */
    public fun getTime(time:Long):String{
        var mTime=time.toInt()
        val hours=mTime/3600
        mTime-=hours*3600
        if(mTime==0) return timeFormat(hours,0,0)

        val minutes=mTime/60
        mTime-=minutes*60
        if(mTime==0) return timeFormat(hours,minutes,0)
        else return timeFormat(hours,minutes,mTime)
    }

    fun timeFormat(hours:Int,minutes:Int,seconds:Int):String{
        // Each part is padded to at least two digits; hours of 100 or more print in full.
        return String.format("%02d:%02d:%02d", hours,minutes,seconds)
    }



    /**
     * Treats timestamp as epoch seconds, hence the multiplication by 1000, and formats it in the
     * device's default time zone as day, full month name and 24-hour time.
     */
    fun getDate(timestamp: Long): String {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            val date = Instant.ofEpochMilli(timestamp*1000).atZone(ZoneId.systemDefault()).toLocalDateTime()

            val formatter = DateTimeFormatter.ofPattern("dd MMMM HH:mm")
            return date.format(formatter)
        }
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            val sdf = SimpleDateFormat("dd MMMM HH:mm")
            sdf.timeZone = TimeZone.getDefault()
            val date = Date(timestamp*1000)
            return sdf.format(date)
        }
        else   {
            // Below API 24 no date text is produced.
            return ""
        }
    }



    /**
     * An inner class so its click handler can reach the adapter's listener and index.
     */
    inner class MyCheckViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateText: TextView = itemView.findViewById(R.id.dateText)
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val recordTime: TextView = itemView.findViewById(R.id.recordTime)
        val statusText: TextView = itemView.findViewById(R.id.statusText)
        val btnOptions: TextView= itemView.findViewById(R.id.textViewOptions)
        val receiptVal: TextView= itemView.findViewById(R.id.receiptVal)
        val statusReceipt: TextView= itemView.findViewById(R.id.statusReceipt)
        val photoReceipt: ImageView= itemView.findViewById(R.id.photoReceipt)
        val countSendText: TextView= itemView.findViewById(R.id.countSendText)
        val totalCountText: TextView= itemView.findViewById(R.id.totalCountText)
        private val myCheckItemView: RelativeLayout = itemView.findViewById(R.id.itemRecord)



        init {

            // Clicking a row reports its position and remembers it as the selected index
            myCheckItemView.setOnClickListener{
                onItemClickListener?.onItemCheckClick(adapterPosition)
                index=adapterPosition
                Log.e("q111111",adapterPosition.toString())
            }
        }

    }

}
