package com.bririrex.app.ui.activity;

/**
 * The connection guide as one picture. Its picture comes with the camera SDK's guide issue.
 */
public class CameraGuideActivityOneImg extends AbsActionbarActivity {
}
