/*
 * Lists paired Bluetooth devices that qualify as pinpads, connects to the one chosen, and loads
 * reader firmware and application images from bundled assets. onCreate builds the list right away,
 * or first asks the user to enable Bluetooth and then builds it in onActivityResult; it also
 * installs AssetFirmwareSource as SessionHolder.instance. Each onResume with Bluetooth on rebuilds
 * the list from the bonded devices, so pairing changes made elsewhere show up on return. The
 * progressDialog field is shared by connect, showError and the update starters, and each of them
 * replaces or dismisses whatever dialog it holds. Static helpers that take the activity expose its
 * fields and actions to code outside the class.
 */
package com.veldenia.mpos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.mtbank.mpos.R;

import app.card.reader.util.CardReaderUtils;

import app.emv.flow.BluetoothLink;
import app.emv.flow.PinpadManager;
import app.emv.flow.ReaderController;
import app.payment.flow.ReaderProgressTask;
import app.settings.AppSettings;
import app.state.Session;
import app.state.SessionHolder;
import app.ui.BaseActivity;
import app.ui.ConnectRunnable;
import app.ui.DeviceItemClickListener;
import app.ui.DialogCloseListener;
import app.mpos.ui.ItemListAdapter;
import app.mpos.ui.ListEntry;

import app.flags.AppFlags;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class DeviceActivity extends BaseActivity 
{
	/**
	 * Null until onCreate, and stays null when the device has no Bluetooth; in that case the
	 * activity finishes at once.
	 */
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Set in onResume to a bonded device named "SERIAL"; if several match, the last one iterated
	 * wins, and the field is not cleared when none is found.
	 */
	public BluetoothDevice selectedDevice;
	/**
	 * Created only by initDeviceList, so it exists only once Bluetooth was on at start or the
	 * enable request returned RESULT_OK.
	 */
	public ItemListAdapter deviceListAdapter;
	public ListView deviceList;
	/**
	 * Same object as BluetoothLink.instance, which is created once and reused by later instances
	 * of this activity.
	 */
	public BluetoothLink connectionManager;
	/**
	 * Static, so it survives the activity being recreated; when true, the next onResume with
	 * Bluetooth on shows a connection-lost alert instead of the reconnect step and resets the flag
	 * to false.
	 */
	public static boolean connectionLost = false;

	// ================================================================================================================
	
	public DeviceActivity() 
	{
		
	}

	// ================================================================================================================

	class AssetFirmwareSource implements Session 
	{
		/**
		 * The enclosing activity, used only for its AssetManager.
		 */
		public Activity activity;

		public AssetFirmwareSource() 
		{
			this.activity = DeviceActivity.this;
		}

		@Override
		public byte[] loadFirmwareImage(int deviceType)
		{
			// deviceType 1 picks firmwareFile (v1), any other value firmwareFileAlt (v2). The name
			// is appended straight to "firmware", so it must supply its own separator: "/a.bin"
			// gives "firmware/a.bin".
			return readAsset("firmware" + (deviceType == 1 ? AppSettings.getInstance().firmwareFile : AppSettings.getInstance().firmwareFileAlt));
		}

		/**
		 * Picks applicationFile for deviceType 1 and applicationFileAlt otherwise, with the same
		 * "firmware" prefix and separator rule as loadFirmwareImage.
		 */
		@Override
		public byte[] loadApplicationImage(int deviceType) 
		{
			return readAsset("firmware" + (deviceType == 1 ? AppSettings.getInstance().applicationFile : AppSettings.getInstance().applicationFileAlt));
		}

		/**
		 * Returns null when the asset cannot be opened or read in full.
		 */
		public final byte[] readAsset(String path) 
		{
			InputStream is = null;
			byte[] data = null;
			try
			{
				try 
				{
					is = this.activity.getAssets().open(path);
					// The buffer is sized from available() before reading; readFully then needs
					// exactly that many bytes and throws EOFException, an IOException, if the
					// stream ends early, which sends control to the catch.
					data = new byte[is.available()];
					new DataInputStream(is).readFully(data);
				}
				catch (IOException ioe) 
				{
					ioe.printStackTrace();
					// Drops any partly filled buffer so the caller gets null for every failure.
					data = null;
				} 
			} 
			finally 
			{
				// Runs whether the read succeeded or not, including when open threw before is was
				// assigned.
				CardReaderUtils.closeQuietly(is);
			}
			return data;
		}
	}

	// ================================================================================================================
	
	public class BluetoothDeviceItem extends ListEntry
	{
		public BluetoothDevice device;
		public boolean lowEnergy;
		
		/**
		 * The label becomes "PP" plus the name from its fourth character on: name "PP0123456789"
		 * gives "PP123456789". With a null name, the label passed to super is kept.
		 */
		public BluetoothDeviceItem(BluetoothDevice device)
		{
			super(R.drawable.icon_bt, device.getName());
			this.device = device;
			this.lowEnergy = false;
			if (device.getName() != null)
				setLabel("PP" + device.getName().substring(3, device.getName().length()));
		}
		/**
		 * Two items are equal when their devices share a Bluetooth address, which lets indexOf in
		 * onResume find an earlier entry for the same device.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o == null)
				return false;
			return (this.device.getAddress().equals(((BluetoothDeviceItem) o).device.getAddress())); 
		}
		public String toString()
		{
			return 
			(
				"BluetoothDeviceItem ["
			+ 	("Name=" + this.device.getName())
			+   (",Address=" + this.device.getAddress())
			+   (",Paired=" + 
				(device.getBondState() == BluetoothDevice.BOND_BONDED))
			+   (",isLowEnergy=" + this.lowEnergy)
			+   "]"
			);
		}
	}

	// ================================================================================================================

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		// The default result is cancelled, so a caller that started this for a result sees
		// RESULT_CANCELED unless a result is set later.
		setResult(RESULT_CANCELED);
		
		// Getting local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
		    if (bluetoothAdapter.isEnabled())
		    	initDeviceList();
		    else
		    {
		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // Request code 0 is the one onActivityResult checks to finish setup or close the
		        // screen.
		        startActivityForResult(enableBtIntent, 0);
		    }
		    // Installed whether or not Bluetooth was already on, so the update starters can load
		    // images through SessionHolder.
		    SessionHolder.instance = new AssetFirmwareSource();
		}
		else
		{
			Toast.makeText(this, R.string.msg_bluetooth_is_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		System.out.println("onPause");
        bluetoothAdapter.cancelDiscovery();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		boolean result = false;
		if (bluetoothAdapter != null)
			result = bluetoothAdapter.isEnabled();
		
		// Everything below needs Bluetooth on; with it off, nothing is rebuilt.
		if (result)
		{
			if (connectionLost)
			{
				connectionLost = false;
				Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.layout_dialog_alert);
				Button btn = (Button)dialog.findViewById(R.id.progressButton);
				btn.setOnClickListener(new DialogCloseListener(this, dialog));
				TextView progressText = (TextView)dialog.findViewById(R.id.progressText);
				TextView progressTextDetails = (TextView)dialog.findViewById(R.id.progressTextDetails);
				View progressImage = dialog.findViewById(R.id.imageViewProgress);
				progressImage.setVisibility(View.INVISIBLE);
				progressText.setText("Утеряна связь с терминалом.");
				progressTextDetails.setText("");
				
				dialog.show();
			}
			else
			{
				PinpadManager pinpadMan = PinpadManager.getInstance();
				// The reconnectPending flag is set before the shared link is disconnected, so
				// later resumes skip this step while the flag stays set.
				if (pinpadMan != null && !PinpadManager.reconnectPending)
				{
					PinpadManager.reconnectPending = true;
					BluetoothLink link = BluetoothLink.instance;
					if (link != null)
						link.disconnect();
				}
			}
			
			System.out.println("onResume");
	        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

	        // The list is emptied and refilled on each resume, and printing stays off unless a
	        // "SERIAL" device is found again.
	        deviceListAdapter.items.clear();

	        AppSettings.getInstance().setPrintEnabled(false);
	        
	        for (BluetoothDevice device: pairedDevices)
	        {
	        	String nm = device.getName();
	        	if ("SERIAL".equals(nm))
	        	{
	                selectedDevice = device;
	                AppSettings.getInstance().setPrintEnabled(true);
	        	}
	        	// Only names that start with "PP0" and are exactly 12 characters long are listed,
	        	// such as "PP0123456789"; the length check also keeps the constructor's
	        	// substring(3) in range.
	        	if (nm != null && nm.length() > 3 && nm.substring(0, 3).equals("PP0") && nm.length() == 12) 
	            {
					BluetoothDeviceItem item = new BluetoothDeviceItem(device);
					// replace an already listed device with the same address, otherwise append
					int index = deviceListAdapter.items.indexOf(item);
					if (index < 0)
						deviceListAdapter.items.add(item);
					else
						deviceListAdapter.items.set(index, item);
	            } 
	        }
	        deviceListAdapter.notifyDataSetChanged();
	        
	        // Only listed pinpads are counted, so a "SERIAL" device on its own still gives zero
	        // and opens NoDeviceActivity.
	        int numPaired = deviceListAdapter.items.size();
	        if (numPaired == 0)
	        {
	        	startActivity(new Intent(getApplicationContext(), NoDeviceActivity.class));
	        }
	        else if (numPaired == 1 && hasArgument("AUTOCONNECT"))
	        {
	        	// With exactly one pinpad and the AUTOCONNECT argument, the connection starts
	        	// without waiting for a tap.
	        	connect((BluetoothDeviceItem)deviceListAdapter.getItem(0));
	        }
	        
	        clearState();
		}
	}
	
	@SuppressLint("NewApi")
	public final void initDeviceList()
	{
		// Called from onCreate or onActivityResult; the adapter is replaced on each call, and taps
		// on items go to DeviceItemClickListener.
		deviceListAdapter = new ItemListAdapter(this);

        deviceList = (ListView) findViewById(R.id.lvDevices);
        deviceList.setOnItemClickListener
        (
        	new DeviceItemClickListener(this)
        );
        deviceList.setAdapter(deviceListAdapter);
        AppFlags.deviceListReady = true;
		// The shared link is created the first time any instance reaches this point.
		if (BluetoothLink.instance == null)
			BluetoothLink.instance = new BluetoothLink(this);
		connectionManager = BluetoothLink.instance;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.out.println("onActivityResult");
	    // Matches the enable-Bluetooth request from onCreate: RESULT_OK builds the list, and any
	    // other result finishes the activity.
	    if (requestCode == 0) 
	    {
	        // Bluetooth
	        if (resultCode == Activity.RESULT_OK) 
	        	initDeviceList();
	        else
	        	finish();
	    }
	    else super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Synchronized on the DeviceActivity class, so concurrent callers set the flag one at a time.
	 */
	synchronized
	public static void setConnectionLost(boolean connectionLost) 
	{
		DeviceActivity.connectionLost = connectionLost;
	}

	public final void connect(BluetoothDeviceItem item)
	{
		// A new progress dialog replaces the field on each call, and ConnectRunnable is handed
		// this same dialog.
		progressDialog = createProgressDialog();

		Dialog dialog = progressDialog;
		setProgressMessage(getString(R.string.msg_please_wait));
		setProgressDetails(getString(R.string.msg_pp_connection_in_progress));
		dialog.show();
		// Discovery is stopped first because an active scan slows Bluetooth connections; the
		// connection then runs on a new thread so the UI thread stays free.
		bluetoothAdapter.cancelDiscovery();
		new Thread(new ConnectRunnable(this, item, dialog)).start();
	}

	public static void connectDevice(DeviceActivity self, BluetoothDeviceItem item)
	{
		self.connect(item);
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	public static ItemListAdapter getDeviceListAdapter(DeviceActivity self) 
	{
		return self.deviceListAdapter;
	}

	public static BluetoothAdapter getBluetoothAdapter(DeviceActivity self) 
	{
		return self.bluetoothAdapter;
	}

	public static BluetoothLink getConnectionManager(DeviceActivity self) 
	{
		return self.connectionManager;
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	
	public static 
	void showError(DeviceActivity self, String message)
	{
		// Any open progress dialog is closed first; the error dialog then takes its place in
		// progressDialog, so the next dismiss of progressDialog closes the error.
		Dialog dialog = self.progressDialog;
		if (dialog != null)
			dialog.dismiss();
		
		dialog = self.createMessageDialog("Ошибка", message);
		self.progressDialog = dialog;
		self.progressDialog.show();
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	public static
	void startFirmwareUpdate(DeviceActivity self)
	{
		// The dialog is dismissed and the field cleared before loading, so showError on a failed
		// load does not dismiss it a second time.
		Dialog dialog = self.progressDialog;
		if (dialog != null)
		{
			dialog.dismiss();
			self.progressDialog = null;
		}
		// The reader type is the deviceType passed to AssetFirmwareSource, where 1 selects
		// the primary file.
		byte[] firmware = SessionHolder.getInstance().loadFirmwareImage(ReaderController.getInstance().getReaderType());
		// Null means the asset could not be read; the user sees an error and no update task
		// starts.
		if (firmware == null)
		{
			showError(self, "Не удалось прочитать файл обновления терминала.");
			return;
		}
		new ReaderProgressTask(self, firmware, self.getString(R.string.msg_pp_firmware_update_in_progress)).execute();
	}
	
	public static
	void startApplicationUpdate(DeviceActivity self)
	{
		Dialog dialog = self.progressDialog;
		if (dialog != null)
		{
			dialog.dismiss();
			self.progressDialog = null;
		}
		// Same flow as startFirmwareUpdate, but with the application image and its own progress
		// message.
		byte[] app = SessionHolder.getInstance().loadApplicationImage(ReaderController.getInstance().getReaderType());
		if (app == null)
		{
			showError(self, "Не удалось прочитать файл обновления терминала.");
			return;
		}
		new ReaderProgressTask(self, app, self.getString(R.string.msg_pp_application_update_in_progress)).execute();
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	
	@SuppressLint("NewApi")
	public final void clearState()
	{
	}

	/**
	 * Delegates to ReaderController.needsFirmwareFix; an IOException is printed and treated as no
	 * update needed.
	 */
	public final boolean needsFirmwareUpdate()
	{
		try 
		{
			return ReaderController.getInstance().needsFirmwareFix();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Delegates to ReaderController.needsFirmwareUpdate, not needsFirmwareFix; an IOException
	 * likewise gives false.
	 */
	public final boolean needsApplicationUpdate()
	{
		try 
		{
			return ReaderController.getInstance().needsFirmwareUpdate();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	// ----------------------------------------------------------------------------------------------------------------
	
	public static
	boolean needsFirmwareUpdate(DeviceActivity activity)
	{
		return activity.needsFirmwareUpdate();
	}
	
	public static
	boolean needsApplicationUpdate(DeviceActivity activity)
	{
		return activity.needsApplicationUpdate();
	}
	
	public static
	void refreshDeviceStatus(DeviceActivity activity)
	{
		activity.clearState();
	}
}
