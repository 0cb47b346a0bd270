package com.mitador.spectre.widgets

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mitador.spectre.companion.R
import com.mitador.spectre.companion.databinding.RowRelayDeviceBinding
import com.mitador.spectre.database.RelayDevice
import com.mitador.spectre.util.DeviceUtils

class SelectDeviceAdapter(
    private val onItemClicked: (RelayDevice) -> Unit,
) : ListAdapter<RelayDevice, SelectDeviceAdapter.SelectDeviceViewHolder>(DiffCallback) {

    class SelectDeviceViewHolder(private var binding: RowRelayDeviceBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(device: RelayDevice) {

            // A null color falls back to "slate", and the else branch also maps any unknown name
            // to slate, so every row gets a tint.
            val color = device.color ?: "slate"
            val context: Context = binding.imageView.context
            val tint = when (color) {
                "slate" -> R.color.slate
                "mint" -> R.color.mint
                "blueberry" -> R.color.blueberry
                "charcoal" -> R.color.charcoal
                "brick" -> R.color.brick
                else -> R.color.slate
            }

            // The drawable must be set first, because the color filter below goes on whichever
            // drawable the view holds at that moment. mutate() gives it a state of its own, so the
            // filter doesn't reach the other rows sharing R.drawable.relay.
            binding.imageView.setImageResource(R.drawable.relay)
            binding.imageView.drawable.mutate()
            // BlendModeColorFilter exists only from API 29. Older versions use the deprecated
            // PorterDuff overload. Both use SRC_ATOP, so only the icon's opaque pixels take the
            // tint.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val filter = BlendModeColorFilter(ContextCompat.getColor(context, tint), BlendMode.SRC_ATOP)
                binding.imageView.drawable.colorFilter = filter
            }else {
                @Suppress("DEPRECATION")
                binding.imageView.drawable.setColorFilter(ContextCompat.getColor(context, tint), PorterDuff.Mode.SRC_ATOP)
            }

            binding.textView.text = DeviceUtils.getDeviceName(device)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectDeviceViewHolder {
        val binding = RowRelayDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SelectDeviceViewHolder(binding).apply {
            itemView.setOnClickListener {
                // The position is read when the click happens, not when the holder is created,
                // because a holder is reused for other rows.
                // A row being updated or removed has no position, and the tap is dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val relayDevice = getItem(adapterPosition)
                    onItemClicked(relayDevice)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: SelectDeviceViewHolder, position: Int) {
        val device = getItem(position)
        holder.bind(device)
    }

    companion object {
        private val DiffCallback = object: DiffUtil.ItemCallback<RelayDevice>() {
            override fun areItemsTheSame(oldItem: RelayDevice, newItem: RelayDevice): Boolean {
                // Rows with the same rowId count as one item, so an edit to a device updates its
                // row instead of removing and reinserting it.
                return oldItem.rowId == newItem.rowId
            }

            override fun areContentsTheSame(oldItem: RelayDevice, newItem: RelayDevice): Boolean {
                // Any difference seen by equals rebinds the row.
                return oldItem == newItem
            }
        }
    }
}
