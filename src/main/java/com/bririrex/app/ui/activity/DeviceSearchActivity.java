package com.bririrex.app.ui.activity;

/**
 * The list of camera access points to pick from. Its list comes with the camera SDK's device issue.
 */
public class DeviceSearchActivity extends AbsActionbarActivity {
}
