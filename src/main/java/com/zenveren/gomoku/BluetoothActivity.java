/*
 * Lists nearby devices that offer the game's Bluetooth service and lets the player join one, host
 * a new game, or rename the local adapter. Pressing scan runs checkBluetooth, which checks that an
 * adapter exists, that Bluetooth is enabled and that coarse location is granted before startScan
 * begins discovery; the enable and permission callbacks re-enter that chain. DeviceFoundReceiver
 * collects discovered devices, then after discovery ends asks them for their service UUIDs one
 * device at a time and adds matches to deviceList, which the list adapter shares by reference. The
 * discovering flag in discoveryState, changed under its own lock, keeps the scan button, progress
 * bar, back key and receiver in step.
 */
package com.zenveren.gomoku;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BluetoothActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy, so it only receives
     * broadcasts while the activity exists.
     */
    private DeviceFoundReceiver deviceFoundReceiver;
    private ImageView backgroundImageView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * A DeviceListAdapter built over the same deviceList object, so every change to the list must
     * be followed by one of its notify calls for the RecyclerView to show it.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Holds at most one entry per device address: the receiver updates an existing entry instead
     * of appending a second one. startScan empties it at the start of each scan.
     */
    ArrayList<DeviceInfo> deviceList;
    Button scanButton;
    /**
     * Used both as the lock object and as the holder of the discovering flag. The flag is true
     * from a successful startDiscovery until the UUID queries finish or the scan is cancelled.
     */
    private final DiscoveryState discoveryState = new DiscoveryState();
    TextView bluetoothNameText;
    /**
     * Runs in two phases. During discovery it only queues devices. Once discovery finishes, it
     * checks each device's cached UUIDs, then sends one SDP query at a time and continues from
     * each ACTION_UUID result until the queue is empty.
     */
    private class DeviceFoundReceiver extends BroadcastReceiver {

        /**
         * Works as a FIFO queue: ACTION_FOUND appends, and each step of the SDP chain removes from
         * index 0.
         */
        private List<BluetoothDevice> foundDevices = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // No duplicate check here, so a device reported twice is queued and queried twice.
                // Duplicates in deviceList are still avoided by the address match below.
                foundDevices.add(device);
                return;
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Only reads the cached UUIDs and removes nothing, so the whole queue is still
                // there for the SDP loop that follows.
                for (int i = foundDevices.size() - 1; i >= 0; i--) {
                    BluetoothDevice device = foundDevices.get(i);
                    // getUuids returns the UUIDs the system has cached for the device, which can
                    // be null if none are known yet. Those devices get their only chance to match
                    // in the ACTION_UUID branch.
                    ParcelUuid[] uuids = device.getUuids();
                    if (uuids != null) {
                        for (int j = 0; j < uuids.length; j++) {
                            // the game's service UUID, in either byte order
                            if (uuids[j].toString().equals("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563") ||
                                    uuids[j].toString().equals("63b5971f-a2d6-1ab6-c14c-a3f5c9dffa14")) {
                                // Adds or updates by address. With two entries in the list, a new
                                // address is appended at index 2 and notifyItemInserted(2) is
                                // sent. An address already at index 0 only has its name and device
                                // refreshed, with notifyItemChanged(0). A device listing both
                                // accepted UUIDs therefore still shows once.
                                boolean isNew = true;
                                for(int k=0;k<deviceList.size();k++) {
                                    if(deviceList.get(k).address.equals(device.getAddress())) {
                                        DeviceInfo info = deviceList.get(k);
                                        info.name = device.getName();
                                        info.device = device;
                                        adapter.notifyItemChanged(k);
                                        isNew = false;
                                        break;
                                    }
                                }
                                if(isNew) {
                                    DeviceInfo info = new DeviceInfo();
                                    info.address = device.getAddress();
                                    info.name = device.getName();
                                    info.device = device;
                                    deviceList.add(info);
                                    adapter.notifyItemInserted(deviceList.size()-1);
                                }
                            }
                        }
                    }
                }
                // query the next device's UUIDs; its ACTION_UUID result continues the chain
                while (!foundDevices.isEmpty()) {
                    BluetoothDevice device = foundDevices.remove(0);
                    // A false return means no query was started and no ACTION_UUID will follow, so
                    // the loop moves on to the next device rather than waiting.
                    if (device.fetchUuidsWithSdp()) {
                        return;
                    }
                }
                // Reached only when no query could be started. The flag check skips the reset if
                // cancelScan or the make-game button has already restored the UI.
                synchronized (discoveryState) {
                    if (discoveryState.discovering) {
                        progressBar.setVisibility(View.GONE);
                        scanButton.setClickable(true);
                        scanButton.setAlpha(1.f);
                        discoveryState.discovering = false;
                    }
                }
                return;
            }
            // One step of the chain started above: the result for the device just queried is
            // matched, then the next queued device is queried.
            if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The extras are Parcelable, so they are compared through toString, which for
                // ParcelUuid yields the plain UUID string.
                Parcelable[] parcels =
                        intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // A null array means the query returned no UUIDs. The device is skipped, but the
                // chain still advances.
                if (parcels != null) {
                    for (int i = 0; i < parcels.length; i++) {
                        if (parcels[i].toString().equals("14fadfc9-f5a3-4cc1-b61a-d6a21f97b563") ||
                                parcels[i].toString().equals("63b5971f-a2d6-1ab6-c14c-a3f5c9dffa14")) {
                            // The same add-or-update by address as in the discovery-finished
                            // branch, so a device already added from its cached UUIDs is only
                            // refreshed.
                            boolean isNew = true;
                            for(int k=0;k<deviceList.size();k++) {
                                if(deviceList.get(k).address.equals(device.getAddress())) {
                                    DeviceInfo info = deviceList.get(k);
                                    info.name = device.getName();
                                    info.device = device;
                                    adapter.notifyItemChanged(k);
                                    isNew = false;
                                    break;
                                }
                            }
                            if(isNew) {
                                DeviceInfo info = new DeviceInfo();
                                info.address = device.getAddress();
                                info.name = device.getName();
                                info.device = device;
                                deviceList.add(info);
                                adapter.notifyItemInserted(deviceList.size()-1);
                            }
                        }
                    }
                }
                while(!foundDevices.isEmpty()) {
                    // Reuses the device variable for the next device to query. Its result comes
                    // back through this same branch.
                    device = foundDevices.remove(0);
                    if(device.fetchUuidsWithSdp()) {
                        return;
                    }
                }
                // Ends the scan once the queue is empty or no remaining device accepts a query,
                // restoring the scan button and hiding the progress bar.
                synchronized (discoveryState) {
                    if (discoveryState.discovering) {
                        progressBar.setVisibility(View.GONE);
                        scanButton.setClickable(true);
                        scanButton.setAlpha(1.f);
                        discoveryState.discovering = false;
                    }
                    return;
                }
            }
        }
    }
    /**
     * Each precondition failure either shows a dialog or starts a request whose callback calls
     * back into this method or into startScan. Only when every check passes does it start the scan
     * directly.
     */
    private void checkBluetooth() {
        android.support.v7.app.AlertDialog.Builder builder;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
            builder.setMessage(R.string.no_bluetooth_adapter);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1. onActivityResult calls this method again on success and closes the
            // activity on refusal.
            startActivityForResult(intent, 1);
            return;
        } else {
            bluetoothNameText.setText(adapter.getName());
            // Runtime location permission exists only from Android M onward. On older versions the
            // enabled branch goes straight to startScan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is false on the first request and after the user chooses
                // never to be asked again. Either way the system request is made directly, and the
                // answer arrives in onRequestPermissionsResult with code 0.
                if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    android.support.v4.app.ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    return;
                } else {
                    builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
                    builder.setTitle(R.string.about_permission_coarse_location);
                    builder.setMessage(R.string.coarse_location_is_needed);
                    builder.setPositiveButton(R.string.ok, null);
                    // Requesting on dismiss instead of on the OK button means that closing the
                    // rationale in any way still leads to the permission request.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            android.support.v4.app.ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    });
                }
            } else {
                startScan();
                return;
            }
        }
        // Only the no-adapter and rationale branches reach here. Every other branch has already
        // returned, so builder is always assigned at this point.
        builder.create().show();
    }
    /**
     * Binds each DeviceInfo's name into a card. A tap on a card joins that device's game.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter {

        private ArrayList<DeviceInfo> devices;

        DeviceListAdapter(ArrayList<DeviceInfo> devices) {
            this.devices = devices;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDeviceViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDeviceViewHolder((DeviceViewHolder) holder, position);
        }

        public void bindDeviceViewHolder(DeviceViewHolder holder, int position) {
            holder.hostNameText.setText(devices.get(position).name);
        }

        public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
            CardView itemView = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_bluetooth_room, parent, false);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Stops discovery or the UUID chain before leaving, so the scan does not keep
                    // running behind the room screen.
                    cancelScan();
                    // The position is looked up at click time rather than captured at bind time,
                    // so it stays correct after items are inserted above it.
                    int position = recyclerView.getChildAdapterPosition(view);
                    Intent intent = new Intent(BluetoothActivity.this, BluetoothRoomActivity.class);
                    // The room activity receives the chosen BluetoothDevice under the "device"
                    // key. The make-game button starts the same activity without this extra.
                    intent.putExtra("device", devices.get(position).device);
                    startActivity(intent);
                }
            });
            return new DeviceViewHolder(itemView);
        }

        class DeviceViewHolder extends RecyclerView.ViewHolder {
            private TextView hostNameText;

            DeviceViewHolder(CardView view) {
                super(view);
                hostNameText = (TextView) view.findViewById(R.id.host_name);
            }
        }
    }

    /**
     * Does nothing while a scan is already flagged. On success it marks the UI busy and clears old
     * results, so the list only shows devices from this scan.
     */
    private void startScan() {
        synchronized (discoveryState) {
            if (!discoveryState.discovering) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Short-circuit order matters: startDiscovery is only called when an adapter
                // exists, and a false return is treated the same as having no adapter.
                if (adapter==null||!adapter.startDiscovery()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(R.string.scan_failed);
                    // Yes reruns the full check, so a disabled adapter or missing permission is
                    // handled again rather than just retrying discovery.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkBluetooth();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null).create().show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundImageView.setImageResource(R.drawable.bluetooth_background_blur);
                    scanButton.setClickable(false);
                    scanButton.setAlpha(0.5f);
                    discoveryState.discovering = true;
                    deviceList.clear();
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true when a scan was flagged, so the caller treats that event as used up, and false
     * when nothing was running. If the adapter is no longer discovering, for example during the
     * UUID phase, only the flag and UI are reset.
     */
    private boolean cancelScan() {
        synchronized (discoveryState) {
            if (discoveryState.discovering) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter!=null&&adapter.isDiscovering()) {
                    if (adapter.cancelDiscovery()) {
                        discoveryState.discovering = false;
                        progressBar.setVisibility(View.GONE);
                        scanButton.setClickable(true);
                        scanButton.setAlpha(1.f);
                    } else {
                        // When cancelDiscovery fails, the flag and UI are left unchanged, but true
                        // is still returned.
                        return true;
                    }
                } else {
                    discoveryState.discovering = false;
                    progressBar.setVisibility(View.GONE);
                    scanButton.setClickable(true);
                    scanButton.setAlpha(1.f);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Its lock guards the flag in startScan, cancelScan, the receiver and the make-game handler.
     */
    private class DiscoveryState {
        private boolean discovering = false;
    }
    /**
     * address is the key for matching entries. name and device are replaced each time the same
     * address matches again.
     */
    private class DeviceInfo {
        private String name;
        private String address;
        private BluetoothDevice device;
    }

    /**
     * Validates in order: no adapter closes the activity, and a disabled adapter triggers an
     * enable request before any rename. The name is applied only when it is not empty.
     */
    private void showRenameDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_new_nickname_content, null);
        final EditText nameInput = (EditText) view.findViewById(R.id.edit_text);

       AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.write_new_bluetooth_name);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if(adapter == null) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
                    builder.setMessage(R.string.no_bluetooth_adapter);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return;
                }
                if(!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 2. On success, onActivityResult reopens this dialog empty, so
                    // the text already typed is not kept.
                    startActivityForResult(intent, 2);
                    return;
                }
                if(name.length() > 0) {
                    // The label is updated from the typed text right away rather than read back
                    // from the adapter.
                    bluetoothNameText.setText(name);
                    adapter.setName(name);
                } else {
                    Toast.makeText(BluetoothActivity.this, R.string.bluetooth_name_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Code 1 comes from checkBluetooth and code 2 from showRenameDialog. Refusing to enable
     * Bluetooth in either case leads to closing the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.support.v7.app.AlertDialog.Builder builder;
        switch(requestCode) {
            case 1:
                if(resultCode==RESULT_OK) {
                    checkBluetooth();
                } else {
                    builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(R.string.bluetooth_activity_without_bluetooth);
                    builder.setPositiveButton(R.string.ok, null);
                    // Closing happens on dismiss, so OK, back or tapping outside all end the
                    // activity.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
                }
                break;
            case 2:
                if(resultCode==RESULT_OK) {
                    showRenameDialog();
                } else {
                    builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setMessage(R.string.bluetooth_activity_without_bluetooth);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).create().show();
                }
                break;
        }
    }

    /**
     * The first back press during a scan only cancels it. A back press with no scan flagged leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if(!cancelScan()) {
            super.onBackPressed();
        }
    }

    /**
     * Wires the views and buttons, registers the receiver for ACTION_FOUND,
     * ACTION_DISCOVERY_FINISHED and ACTION_UUID, then starts the Bluetooth checks at once, so a
     * scan can begin without pressing the button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        deviceList = new ArrayList<>();
        adapter = new DeviceListAdapter(deviceList);
        recyclerView.setAdapter(adapter);
        bluetoothNameText = (TextView) findViewById(R.id.bluetooth_name_text_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        ImageButton helpButton = (ImageButton) findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.bluetooth_activity_help,null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
                builder.setTitle(R.string.help);
                builder.setView(view);
                builder.setPositiveButton(R.string.close, null);
                builder.create().show();
            }
        });
        scanButton = (Button) findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBluetooth();
            }
        });
        Button editNameButton = (Button) findViewById(R.id.edit_name_button);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        Button makeGameButton = (Button) findViewById(R.id.make_game_button);
        makeGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cancel steps as cancelScan, except that when cancelDiscovery fails the flag
                // stays set and the room is opened anyway.
                synchronized (discoveryState) {
                    if(discoveryState.discovering) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter!=null&&adapter.isDiscovering()) {
                            if (adapter.cancelDiscovery()) {
                                discoveryState.discovering = false;
                                scanButton.setClickable(true);
                                scanButton.setAlpha(1.f);
                                progressBar.setVisibility(View.GONE);
                            }
                        } else {
                            discoveryState.discovering = false;
                            scanButton.setClickable(true);
                            scanButton.setAlpha(1.f);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
                // Opens the room with no device extra, which distinguishes hosting from joining a
                // listed device.
                Intent intent = new Intent(BluetoothActivity.this,BluetoothRoomActivity.class);
                startActivity(intent);
            }
        });
        deviceFoundReceiver = new DeviceFoundReceiver();
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intent.addAction(BluetoothDevice.ACTION_UUID);
        // Registered before checkBluetooth, because that call can start discovery right away and
        // its broadcasts must not be missed.
        registerReceiver(deviceFoundReceiver, intent);
        checkBluetooth();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // The "show" preference defaults to true, so the help dialog appears on every launch until
        // never-see-again stores false.
        if(pref.getBoolean("show",true)) {
            View view = getLayoutInflater().inflate(R.layout.bluetooth_activity_help, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
            builder.setTitle(R.string.help);
            builder.setView(view);
            builder.setPositiveButton(R.string.close, null);
            builder.setNegativeButton(R.string.never_see_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("show", false).apply();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. The receiver is created once per
        // activity instance.
        unregisterReceiver(deviceFoundReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                // An empty grantResults array, which can occur when the request is interrupted, is
                // treated as a denial, so the scan is only started on an explicit grant.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder;
                    builder = new android.support.v7.app.AlertDialog.Builder(BluetoothActivity.this);
                    builder.setMessage(R.string.scan_without_coarse_location);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
                return;
            }
        }
    }
}
