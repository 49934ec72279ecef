/*
 * Holds the content URI for the feedback message rows, kept apart from the feedback rows.
 */
package com.bririrex.app.sdk.bz.feedback.dao;

import android.net.Uri;

/**
 * VYProvider's address of the messages of the user's feedback.
 */
public class FeedbackMsgDao {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/feedbackmsg");
}
