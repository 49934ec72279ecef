package com.bririrex.app.ui.activity;

/**
 * How to connect the phone to the camera (extra guide_isunbind). Its pages come with the camera SDK's guide issue.
 */
public class CameraGuideActivity extends AbsActionbarActivity {
}
