package com.bririrex.app.sdk.bz.transfer.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.util.ArrayList;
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

        /** Keeps a running transfer of the camera, so it can be cancelled. */
        public synchronized void addTask(CameraDevice device, Future<?> task) {
            List<Future<?>> list = tasks.get(device);
            if (list == null) {
                list = new ArrayList<>();
                tasks.put(device, list);
            }
            list.add(task);
        }

        /** Cancels every transfer of the camera, as when its card is gone. */
        public synchronized void cancelTasks(CameraDevice device) {
            List<Future<?>> list = tasks.remove(device);
            if (list != null) {
                for (Future<?> task : list) {
                    task.cancel(true);
                }
            }
        }
    }
}
