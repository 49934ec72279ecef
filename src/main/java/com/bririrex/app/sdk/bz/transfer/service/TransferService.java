/*
 * Holds each camera's transfer futures in a map guarded by the task manager's lock.
 */
package com.bririrex.app.sdk.bz.transfer.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * File transfers with the cameras: the running tasks of each camera.
 */
public class TransferService {
    public final TaskManager taskManager = new TaskManager();

    public static class TaskManager {
        private final Map<CameraDevice, List<Future<?>>> tasks = new HashMap<>();

        /** Cancels every transfer of the camera, as when its card is gone. */
        public synchronized void cancelTasks(CameraDevice device) {
            // Removing the list first means a second call for the same camera, or one for an
            // unknown camera, does nothing.
            List<Future<?>> list = tasks.remove(device);
            if (list != null) {
                for (Future<?> task : list) {
                    // true lets a running task be interrupted.
                    task.cancel(true);
                }
            }
        }
    }
}
