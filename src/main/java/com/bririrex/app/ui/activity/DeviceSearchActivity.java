/*
 * Scans for Wi-Fi on a background VTask, lists the camera access points not yet stored, and on a
 * tap adds and connects the picked one before handing over to the live view. The entries list and
 * the adapter are filled together, so a row's position indexes both; the adapter shows only SSIDs,
 * while the entry keeps what connect needs.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.invoke.Callback;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.wifi.WifiHandler.WifiEntry;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.cam.selvonia_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of camera access points to pick from: the camera Wi-Fis of a scan, less the stored
 * cameras' (WifiFilter). A pick adds and connects the camera as the camera tab does
 * (NetworkUtils.postDevConnect) and opens its live view.
 */
public class DeviceSearchActivity extends AbsActionbarActivity {
    /**
     * Scan entries shown in the list, in row order, and filled only in doPost on the main thread.
     */
    private final List<WifiEntry> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_search);
        final ListView list = findViewById(R.id.device_search_list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(entries.get(position));
            }
        });
        // VTask starts itself once built, so constructing it here begins the scan; the result
        // arrives in doPost on the main thread.
        new VTask<Object, List<WifiEntry>>() {
            @Override
            protected List<WifiEntry> doBackground(Object params) {
                return SdkContext.getInstance().networkDelegate.networkManager.wifiHelper.scanWifis(15000);
            }

            @Override
            protected void doPost(List<WifiEntry> found) {
                for (WifiEntry entry : found) {
                    if (!WifiFilter.isDeviceBssid(entry.bssid)) {
                        entries.add(entry);
                        adapter.add(entry.ssid);
                    }
                }
                // The empty message appears only after the scan finishes with nothing left after
                // the filter, including when the scan found no Wi-Fi at all.
                findViewById(R.id.device_search_empty).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
    }

    private void connect(WifiEntry entry) {
        NetworkUtils.postDevConnect(this, entry, new Callback() {
            @Override
            public Object invoke(Object... args) {
                // The callback gets a result code first and the device second; any code but 0
                // counts as failure and leaves the screen open.
                int rstCode = (Integer) args[0];
                CameraDevice device = (CameraDevice) args[1];
                if (rstCode != 0) {
                    ToastUtils.showLong(R.string.device_add_fail);
                    return null;
                }
                ToastUtils.showLong(R.string.device_add_success);
                Intent intent = new Intent(DeviceSearchActivity.this, LivePlayerActivity.class);
                // The live view looks the camera up by extra_bssid, so it is given the main
                // device's BSSID, not the picked entry's.
                intent.putExtra("extra_uuid", device.getMainDevice().uuid);
                intent.putExtra("extra_bssid", device.getMainDevice().bssid);
                intent.putExtra("is_from_device_search", true);
                startActivity(intent);
                // Finishing takes the search list off the back stack, so pressing back in the live
                // view skips it.
                finish();
                return null;
            }
        });
    }
}
