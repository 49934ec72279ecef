package com.bririrex.app.ui.activity;

/**
 * Crops videos before sharing them to the square (extras all_res_list, all_duration_list,
 * extra_video_share). Offered only where GlobalConfig.supportsOnroad(); its cropping player comes
 * with the camera SDK's square-share issue.
 */
public class ShareVideoCropActivity extends AbsActionbarActivity {
}
