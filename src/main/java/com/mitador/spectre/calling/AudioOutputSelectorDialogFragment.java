/*
 * Shows a bottom sheet listing audio output devices, which arrive as parallel arrays of names and
 * type names, and highlights the active one. Tapping a row posts a RequestAudioDeviceChangeEvent
 * carrying that row's name on the default EventBus and closes the sheet, so the device switch
 * itself happens in whatever subscribes to that event. newInstance stores the arrays in the
 * fragment arguments. onViewCreated rebuilds them into Device rows, sorts them and gives them to
 * AudioDeviceAdapter, which picks each row's icon and colour.
 */
package com.mitador.spectre.calling;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mitador.spectre.companion.R;
import com.mitador.spectre.events.RequestAudioDeviceChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AudioOutputSelectorDialogFragment extends BottomSheetDialogFragment
{
	private static final String ARG_NAMES = "device_names";
	private static final String ARG_TYPES = "device_types";
	private static final String ARG_ACTIVE = "active_device";

	/**
	 * Index i of deviceNames and deviceTypes describes the same device. Each type string must be
	 * the exact name of an RTCAudioManager.AudioDevice constant. active is compared against names,
	 * not types.
	 */
	static AudioOutputSelectorDialogFragment newInstance( String[] deviceNames, String[] deviceTypes, String active )
	{
		final AudioOutputSelectorDialogFragment fragment = new AudioOutputSelectorDialogFragment();
		final Bundle args = new Bundle();
		args.putStringArray( ARG_NAMES, deviceNames );
		args.putStringArray( ARG_TYPES, deviceTypes );
		args.putString( ARG_ACTIVE, active );
		fragment.setArguments( args );
		return fragment;
	}


	@Nullable
	@Override
	public View onCreateView( final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_audio_device_list_dialog, container, false );
	}


	@Override
	public void onViewCreated( @NonNull final View view, @Nullable final Bundle savedInstanceState )
	{
		final List<Device> devices = new ArrayList<>();
		// With no arguments, a null array or arrays of different lengths, the list stays empty and
		// the sheet shows no rows.
		if ( getArguments() != null )
		{
			final String[] names = getArguments().getStringArray( ARG_NAMES );
			final String[] types = getArguments().getStringArray( ARG_TYPES );
			final String active = getArguments().getString( ARG_ACTIVE );

			if ( names != null && types != null && names.length == types.length )
			{
				for ( int i = 0; i < names.length; i++ )
				{
					// valueOf throws IllegalArgumentException for a type string that is not a
					// constant name. The active flag is a case-insensitive name match, so rows
					// sharing the active name are all highlighted.
					devices.add( new Device( names[i], RTCAudioManager.AudioDevice.valueOf( types[i] ), names[i].equalsIgnoreCase( active ) ) );
				}
			}
		}

		// Earpiece first, then wired headset, speaker phone, and bluetooth devices by name
		Collections.sort( devices, ( o1, o2 ) -> {
			// Ranks are EARPIECE, WIRED_HEADSET, SPEAKER_PHONE, then BLUETOOTH ordered by name,
			// mostly decided from o1's type. Example: o1 WIRED_HEADSET against o2 SPEAKER_PHONE
			// returns -1, so wired comes first. o1 BLUETOOTH against any non-bluetooth o2 returns
			// 1, so bluetooth sinks to the end. Types outside these four compare as 0.
			if ( o1.getType().name().equalsIgnoreCase( "EARPIECE" ) )
			{
				return -1;
			}
			else if ( o1.getType().name().equalsIgnoreCase( "WIRED_HEADSET" ) )
			{
				if ( o2.getType().name().equalsIgnoreCase( "EARPIECE" ) )
				{
					return 1;
				}

				return -1;
			}
			else if ( o1.getType().name().equalsIgnoreCase( "SPEAKER_PHONE" ) )
			{
				if ( o2.getType().name().equalsIgnoreCase( "EARPIECE" ) || o2.getType().name().equalsIgnoreCase( "WIRED_HEADSET" ) )
				{
					return 1;
				}

				return -1;
			}
			else if ( o1.getType().name().equalsIgnoreCase( "BLUETOOTH" ) )
			{
				if ( o2.getType().name().equalsIgnoreCase( "BLUETOOTH" ) )
				{
					return o1.getName().compareToIgnoreCase( o2.getName() );
				}

				return 1;
			}

			return 0;
		} );

		// The inflated layout's root must itself be a RecyclerView, otherwise this cast throws
		// ClassCastException.
		RecyclerView recyclerView = (RecyclerView) view;
		recyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
		recyclerView.setAdapter( new AudioDeviceAdapter( devices ) );

		// Night mode gets a dark grey background and light mode gets white, matching the row text
		// colours the adapter picks.
		final boolean darkMode = ( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES;
		recyclerView.setBackgroundColor( darkMode ? Color.parseColor( "#424242" ) : Color.WHITE );
	}


	/**
	 * Immutable row model: display name, device type and whether it is the current output.
	 */
	private class Device
	{
		private final String name;
		private final RTCAudioManager.AudioDevice type;
		private final boolean active;

		Device( final String name, final RTCAudioManager.AudioDevice type, final boolean active )
		{
			this.name = name;
			this.type = type;
			this.active = active;
		}


		public String getName()
		{
			return name;
		}


		public RTCAudioManager.AudioDevice getType()
		{
			return type;
		}


		public boolean isActive()
		{
			return active;
		}
	}


	private class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView icon;
		final TextView text;

		ViewHolder( final LayoutInflater inflater, final ViewGroup parent )
		{
			super( inflater.inflate( R.layout.fragment_audio_device_list_dialog_item, parent, false ) );
			icon = itemView.findViewById( R.id.icon );
			text = itemView.findViewById( R.id.text );
			// Only the text view is clickable, not the icon. The posted name is read back from the
			// displayed text, which onBindViewHolder sets to the device name.
			text.setOnClickListener( v -> {
				if ( v instanceof TextView )
				{
					final String deviceName = String.valueOf( ( (TextView) v ).getText() );
					EventBus.getDefault().post( new RequestAudioDeviceChangeEvent( deviceName ) );
					// The sheet closes right after posting, so only one change request is sent per
					// opening.
					AudioOutputSelectorDialogFragment.this.dismiss();
				}
			} );
		}
	}


	private class AudioDeviceAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		private final List<Device> devices;
		/**
		 * Read once when the adapter is built, so every row uses the theme that was active at
		 * creation.
		 */
		private final boolean darkModeActive;

		AudioDeviceAdapter( final List<Device> devices )
		{
			this.devices = devices;
			darkModeActive = ( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES;
		}


		@NonNull
		@Override
		public ViewHolder onCreateViewHolder( @NonNull final ViewGroup parent, final int viewType )
		{
			return new ViewHolder( LayoutInflater.from( parent.getContext() ), parent );
		}


		@Override
		public void onBindViewHolder( @NonNull final ViewHolder holder, final int position )
		{
			// Guards against a position past the list end, leaving such a holder unbound.
			if ( devices != null && position < devices.size() )
			{
				final Device device = devices.get( position );

				// SPEAKER_PHONE and any type not listed here get the volume icon.
				switch ( device.getType() )
				{
					case BLUETOOTH:
						holder.icon.setImageResource( R.drawable.ic_bluetooth_audio_black_24dp );
						break;
					case EARPIECE:
						holder.icon.setImageResource( R.drawable.ic_phone_android_black_24dp );
						break;
					case WIRED_HEADSET:
						holder.icon.setImageResource( R.drawable.ic_headset_mic_black_24dp );
						break;
					default:
						holder.icon.setImageResource( R.drawable.ic_volume_up_black_24dp );
				}

				// The active device is blue in both themes. Other rows are white in dark mode and
				// black otherwise. The same colour tints both the icon and the text.
				final int fg;
				if ( device.isActive() )
				{
					fg = Color.BLUE;
				}
				else if ( darkModeActive )
				{
					fg = Color.WHITE;
				}
				else
				{
					fg = Color.BLACK;
				}

				ImageViewCompat.setImageTintList( holder.icon, ColorStateList.valueOf( fg ) );
				holder.text.setText( device.getName() );
				holder.text.setTextColor( fg );
			}
		}


		@Override
		public int getItemCount()
		{
			// A null list counts as zero rows.
			return devices != null ? devices.size() : 0;
		}
	}
}
