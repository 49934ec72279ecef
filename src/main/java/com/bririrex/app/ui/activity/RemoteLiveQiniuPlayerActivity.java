package com.bririrex.app.ui.activity;

/**
 * The camera's live view through the cloud (extras extra_uuid, extra_bssid). Its player comes with the camera SDK's remote issue.
 */
public class RemoteLiveQiniuPlayerActivity extends AbsActionbarActivity {
}
