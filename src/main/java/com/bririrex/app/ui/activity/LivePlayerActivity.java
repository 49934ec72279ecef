package com.bririrex.app.ui.activity;

/**
 * The camera's live view (extras extra_uuid, extra_bssid, is_from_device_search). Its player comes with the camera SDK's player issue.
 */
public class LivePlayerActivity extends AbsActionbarActivity {
}
