/*
 * Turns file commands into request bodies and file-list replies into DownloadFile2 objects.
 * buildReply gives the JSON body for a delete and an empty body for the other commands. onResponse
 * parses a list reply and gives each file its local download path. It stores the list on the
 * message and hands it to the camera's download manager, when one exists.
 */
package com.bririrex.app.sdk.bz.b.download;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.model.CropParam;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.ImageFile;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.command.CommandHandler;
import com.bririrex.app.sdk.net.message.DeviceMessage;
import com.bririrex.app.sdk.net.message.DeviceRequest;
import com.bririrex.app.sdk.net.message.JsonMessage;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cameras' file commands (handler type "file"): the file list of the camera or of its rear
 * camera, and deleting files. A list's reply carries its files under "event", each with name (what
 * the camera serves it under), path (on its card), size, video, type and crop (DownloadFile2's
 * cropState); they go to the camera's download manager. A delete names the files under "name".
 */
public class FileCommandHandler implements CommandHandler {
    private static final String TAG = "FileCommandHandler";
    private final DeviceManager manager;

    public FileCommandHandler(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public String getRequestKey(CommandType cmdType) {
        return cmdType.requestKey;
    }

    /** A delete's param is one file or a list of them; the lists take none. */
    @Override
    public String buildReply(CommandType cmdType, DeviceRequest request) {
        // Every command except the delete sends an empty body.
        if (cmdType != CommandType.RES_EVENT_DEL) {
            return "";
        }
        JSONArray names = new JSONArray();
        // Any other param type fails with a ClassCastException, as does a collection element that
        // is not a DownloadFile2.
        if (request.param instanceof DownloadFile2) {
            names.put(((DownloadFile2) request.param).name);
        } else {
            for (Object f : (Collection<?>) request.param) {
                names.put(((DownloadFile2) f).name);
            }
        }
        try {
            // The body is {"name":[...]} with the names in the param's order. The catch exists
            // only because put declares JSONException.
            return new JSONObject().put("name", names).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onResponse(CommandType cmdType, DeviceMessage msg) {
        // Delete replies and failed replies (non-zero faultNo) leave the files unchanged.
        if (cmdType == CommandType.RES_EVENT_DEL || msg.faultNo != 0) {
            return;
        }
        CameraDevice device = (CameraDevice) msg.device;
        int devId = WifiFilter.getDevId(device);
        List<DownloadFile2> files = new ArrayList<DownloadFile2>();
        try {
            JSONArray list = ((JsonMessage) msg).json.getJSONArray("event");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // A missing or false video field gives an ImageFile; only true gives a CropParam.
                DownloadFile2 f = o.optBoolean("video") ? new CropParam() : new ImageFile();
                // getString throws when the name is missing, which drops the whole reply.
                f.name = o.getString("name");
                f.devId = devId;
                // A missing path stays null instead of becoming an empty string; a missing size,
                // type or crop defaults to 0.
                f.devicePath = o.optString("path", null);
                f.fileSize = o.optLong("size");
                f.type = o.optInt("type");
                f.cropState = o.optInt("crop");
                // The path is PathConfig's download path, then the trimmed folder name, a slash
                // and the file part of the name. No separator is added after the path constant, so
                // that constant must end with one.
                f.localPath = PathConfig.DOWNLOAD_COMPLETE_PATH + FileUtils.forceTrimFileName(device.folderName) + "/"
                        + FileUtils.getFileName(f.name);
                files.add(f);
            }
        } catch (JSONException e) {
            // One bad entry drops the whole reply: nothing is stored on the message or passed on.
            VLog.e(TAG, "file list of " + device.name, e);
            return;
        }
        msg.cusObj = files;
        // This is null when the camera never connected through DeviceManager; the list then exists
        // only on the message.
        DeviceDownloadManager downloads = manager.downloadRegistry.managers.get(devId);
        if (downloads != null) {
            downloads.updateFiles(files, true, true);
        }
    }

    @Override
    public void handleEvent(CameraDevice device, Object msgType, JSONObject event) {
    }
}
