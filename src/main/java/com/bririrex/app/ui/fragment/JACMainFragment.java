/*
 * Drives the main device tab. It shows the first active device and sets the connect text to local
 * entry, remote preview or camera setup, and each tap follows the flow that matches that text. A
 * WeakRefHandler message re-sends itself every 30 seconds to run pollDevices, which scans wifi and
 * then runs updateStatus. updateStatus marks the device online when its bssid or altBssid appears
 * in the scan. Local entry runs intoDevice, then doActivateNetwork with a DeviceConfirmCallBack,
 * while connectDevice and addCurrentWifiDevice replace the stored device from a wifi entry. Remote
 * preview runs doRemoteLive, a network check, an optional mobile-data prompt and a background
 * request, and message-center events finish it by opening the player or an error dialog.
 */
package com.bririrex.app.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cam.selvonia_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.DeviceModeConfig;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalConfig.AppPlatform;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.alarm.manager.JacAlarmManager;
import com.bririrex.app.sdk.bz.device.AlarmListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.state.BindState;
import com.bririrex.app.sdk.bz.b.download.DeviceDownloadManager;
import com.bririrex.app.sdk.bz.network.NetworkConnectListener;
import com.bririrex.app.sdk.network.wifi.NetworkManager;
import com.bririrex.app.sdk.wifi.WifiHandler.WifiEntry;
import com.bririrex.app.sdk.bz.vod.service.RemotePlayCall;
import com.bririrex.app.sdk.bz.vod.service.RemoteVodInfo;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.handler.WeakRefHandler;
import com.bririrex.app.sdk.invoke.Callback;
import com.bririrex.app.sdk.invoke.InvokeCallback;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.ColorUtils;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.OSUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.ConfirmCallBack;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.bririrex.app.ui.widget.dialog.MessageDialog;
import com.bririrex.app.ui.widget.dialog.ProgressDialog2;
import com.bririrex.app.ui.widget.dialog.TipDialog;

import java.util.List;

import org.b.a.a.a.q;

/**
 * Implements AlarmListener through onConnected and onDisconnected, and Listener through
 * msgArrival. The listener ids are registered in onCreateView and unregistered in onDestroy.
 */
public class JACMainFragment extends AbsTabFragment implements AlarmListener, Listener {

  /**
   * Bound in inflateView. The string connectText currently shows decides what a tap on it does.
   */
  private TextView connectText, nearbyText, deviceNameText;
  private View buyView;
  private View adLayout;
  public MenuItem msgMenuItem;
  private View startButton;
  /**
   * Set from the first active device in updateDeviceViews, and set to null by deleteCurrentDevice
   * and by the replace branch of searchDevice.
   */
  private CameraDevice currentDevice;
  /**
   * Failed activations whose result had completed true. When it reaches 2, the connect tap opens
   * the guide instead. A success, a direct entry, a guide launch or a connect-camera tap resets
   * it.
   */
  private int retryCount;
  /**
   * Link dialog of the latest remote preview request. It is dismissed on the -100 and -1 codes, or
   * when the 2162690 event opens the player.
   */
  private ProgressDialog2 remoteLinkDialog;

  /**
   * Does nothing while a device is stored. Otherwise it needs a current wifi that
   * DeviceUpgradeChecker recognizes, posts a connect for it, and handles the result code in the
   * callback.
   */
  private void addCurrentWifiDevice() {
    if (currentDevice != null) return;
    WifiEntry currentWifi = networkManager.wifiHelper.getCurrentWifi();
    String errMsg = null;
    if (currentWifi == null) {
      errMsg = "没有找到当前连接的wifi info";
    } else if (!isWifiSupported(currentWifi)) {
      errMsg = "不支持连接这个设备 wifiInfo:" + currentWifi;
    } else {
      // The result comes back through the callback, and the method returns right after posting. So
      // the log line at the end runs only for the two cases that post nothing.
      NetworkUtils.postDevConnect(activity, currentWifi, new Callback() {
        @Override
        public Object invoke(Object... args) {
          // args[0] is the result code and args[1] the added device.
          if (args != null && args.length > 0) {
            int rstCode = (Integer) args[0];
            CameraDevice device = (CameraDevice) args[1];
            if (rstCode == 0) {
              // The player opens only while the fragment is visible to the user. A success while
              // hidden shows nothing.
              if (getUserVisibleHint()) {
                ToastUtils.showLong(R.string.device_add_success);
                Intent intent = new Intent(activity, LivePlayerActivity.class);
                intent.putExtra("extra_uuid", device.getMainDevice().uuid);
                intent.putExtra("extra_bssid", device.getMainDevice().bssid);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("is_from_device_search", true);
                activity.startActivity(intent);
                SdkContext.getInstance().syncService.setAutoSync(false);
              }
              return null;
            }
            // Four known codes map to specific messages, and any other nonzero code keeps the
            // generic failure text. In debug mode the hex code is appended, so 65794 shows as
            // (0x10102).
            String tip = activity.getString(R.string.device_add_fail);
            if (rstCode == 131842) {
              tip = activity.getString(R.string.device_add_unsupport);
            } else if (rstCode == 65794) {
              tip = activity.getString(R.string.wifi_pwd_error);
            } else if (rstCode == 131332) {
              tip = activity.getString(R.string.device_msg_login_rejectee);
            } else if (rstCode == 131841) {
              tip = activity.getString(R.string.device_msg_login_illegal);
            }
            ToastUtils.showLong(
                GlobalConfig.debugMode ? tip + "(0x" + Integer.toHexString(rstCode) + ")" : tip);
          }
          return null;
        }
      });
      return;
    }
    VLog.v("JACMainFragment", errMsg);
  }

  /**
   * Returns early when there is no active device. Otherwise it zeroes the remote-preview counters,
   * resets a nonzero unread count so the message icon redraws, then releases the device. Next it
   * removes the device from the in-memory list, deletes its DAO row by bssid and clears sync data.
   */
  private void deleteCurrentDevice() {
    if (SdkContext.getInstance().deviceService.getActiveDevices().isEmpty()) return;
    RemoteVodInfo.usedCount = 0;
    RemoteVodInfo.usedTime = 0;
    if (SdkContext.getInstance().msgService.unreadCount > 0) {
      SdkContext.getInstance().msgService.unreadCount = 0;
      updateMsgIcon();
    }
    // The zeroed counters are persisted under the keys doRemoteLive reloads on the same day, so
    // the limits restart at zero.
    PreferenceStore.put("remote_last_time_tagint", RemoteVodInfo.usedTime);
    PreferenceStore.put("remote_last_num_tagint", RemoteVodInfo.usedCount);
    SdkContext.getInstance().deviceService.releaseDevice(currentDevice);
    SdkContext.getInstance().deviceService.getDevices().remove(currentDevice);
    SdkContext.getInstance().deviceService.deviceDao.deleteByBssid(currentDevice.bssid);
    SdkContext.getInstance().syncService.clearData();
    // Set to null before updateDeviceViews so that method either picks the next active device or
    // shows the setup state.
    currentDevice = null;
    updateDeviceViews();
  }

  /**
   * what value of the refresh message. Any other what reaching the handler is ignored.
   */
  private final int refreshWhat = 102;
  protected WeakRefHandler<JACMainFragment> refreshHandler;

  /**
   * The handler is built in the constructor so it exists before onResume or setUserVisible start
   * the refresh chain.
   */
  public JACMainFragment() {
    refreshHandler = new WeakRefHandler<JACMainFragment>(this) {

      @Override
      public void handleMessage(Message msg) {
        // Each refresh message schedules the next one 30 seconds later before polling. A single
        // message therefore keeps a poll running every 30 seconds until the pending messages are
        // removed or cancelled.
        if (msg.what != refreshWhat) return;
        if (refreshHandler != null) {
          refreshHandler.sendEmptyMessageDelayed(refreshWhat, 30 * 1000);
          pollDevices();
        }
      }
    };
  }

  /**
   * Starts from offline and sets online only when a scanned entry's bssid equals the device's
   * non-empty bssid or altBssid. With wifi disabled the list is cleared first, so the device reads
   * offline. With no device it just redraws the empty state.
   */
  public void updateStatus() {
    List<WifiEntry> wifiList = networkManager.wifiHelper.getWifiList();
    if (currentDevice == null) {
      updateDeviceViews();
      return;
    }
    currentDevice.isOnline = false;
    if (!networkManager.wifiHelper.isWifiEnabled()) {
      wifiList.clear();
    }
    for (WifiEntry wifiEntry : wifiList) {
      if ((!StringUtils.isEmpty(currentDevice.bssid) && currentDevice.bssid.equals(wifiEntry.bssid))
          || (!StringUtils.isEmpty(currentDevice.altBssid) && currentDevice.altBssid.equals(wifiEntry.bssid))) {
        currentDevice.isOnline = true;
        break;
      }
    }
    VLog.v("JACMainFragment",
        "updateStatus isOnLine:" + currentDevice.isOnline + " isConnected:"
            + currentDevice.isConnected + " " + wifiList);
    updateConnectButton();
  }

  /**
   * Confirming deletes the stored device first. addCurrentWifiDevice returns at once while a
   * device exists, so only after the delete can it add the device behind the current wifi.
   */
  public void showAutoConnectDeleteTip() {
    MessageDialog messageDialog =
        ConfirmDialog.create(activity, getStr(R.string.tips_delete_device_auto_connect));
    messageDialog.dismissible = true;
    messageDialog.setConfirmListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        messageDialog.dismiss();
        deleteCurrentDevice();
        addCurrentWifiDevice();
      }
    });
    messageDialog.show();
  }

  /**
   * Connects the phone to the entry's AP, finds the camera on it and replaces the stored device.
   * The background step returns the device's connectResult, 65801 on cancel, or 131585 on an
   * exception. Any nonzero code shows the same failure toast.
   */
  private void connectDevice(final WifiEntry wifiEntry) {
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Integer, Integer>() {

      private ProgressDialog2 progress;
      private CameraDevice device;

      @Override
      protected void onPreExecute() {
        // Created in onPreExecute so that doInBackground can poll its cancel flag from the start.
        // A 35-second timeout is set on it.
        progress = new ProgressDialog2(getContext(), getString(R.string.device_con_network_init));
        progress.setTimeout(35);
      }

      @Override
      protected Integer doInBackground(Object... arg0) {
        try {
          SdkContext.getInstance().networkDelegate.switchWifi(wifiEntry.bssid, wifiEntry.ssid);
          networkManager.wifiHelper.connectToWifi(wifiEntry.ssid, wifiEntry.password, 3);

          // 等待连接网络
          boolean connected = false;
          long start = System.currentTimeMillis();
          // Polls every 300 ms for at most 20 seconds. It stops early on cancel, or once
          // waitForConnection returns true for the ssid and GlobalConfig.cameraHost.
          while (true) {
            if (System.currentTimeMillis() - start >= 20 * 1000) {
              connected = false;
              break;
            }
            if (progress.isCancelled()) return 65801;
            if (networkManager.wifiHelper.waitForConnection(wifiEntry.ssid, 0L, GlobalConfig.cameraHost)) {
              connected = true;
              VLog.v("JACMainFragment", "connect to ap " + wifiEntry.ssid + " success.");
              break;
            }
            TimeUtils.sleep(300);
          }
          if (progress.isCancelled()) return 65801;// 取消
          // On timeout the code depends on where the join stalled. It returns 65793 while
          // authenticating and 65795 while obtaining an address. Otherwise it returns 65797 if the
          // ssid never showed up in a scan and 65796 if it did.
          if (!connected) {
            DetailedState state = networkManager.getDetailedState();
            if (state == DetailedState.AUTHENTICATING) return 65793;
            if (state == DetailedState.OBTAINING_IPADDR)
              return 65795;
            if (!networkManager.wifiHelper.hasScannedSsid(wifiEntry.ssid)) return 65797;
            else return 65796;
          }

          TimeUtils.sleep(300);
          progress.setMessage(getString(R.string.device_con_connect_device));
          List<CameraDevice> devices = networkManager.searchDevices(false, wifiEntry);
          if (progress.isCancelled()) return 65801;// 取消
          if (devices.isEmpty()) return 65797;
          // From here the stored device is being replaced, so the user can no longer cancel the
          // dialog.
          progress.setUserCancelable(false);

          // Only the first found device is used, even if the search returned more.
          device = devices.get(0);
          // 清空旧设备数据，使用新设备数据
          SdkContext.getInstance().deviceService.releaseDevice(
              SdkContext.getInstance().deviceService.getCurrentDevice());
          // bssid and connectedBssid both take the AP's bssid. updateStatus matching and deletion by
          // bssid depend on this.
          device.bssid = wifiEntry.bssid;
          device.connectedBssid = wifiEntry.bssid;
          device.password = wifiEntry.password;
          device.ssid = wifiEntry.ssid;
          IOVWifiUtils.getThirdPartyWifi(device, true);
          SdkContext.getInstance().deviceService.addDevice(device);
          // The device is already added when a nonzero connectResult comes back. The code only
          // changes the toast in onPostExecute.
          return device.connectResult;
        } catch (Exception e) {
          VLog.e("JACMainFragment", e);
          return 131585;
        }
      }

      // Results are dropped when the user cancelled or the fragment is no longer visible.
      private boolean isCancel() {
        if (progress.isCancelled()) return true;// 取消
        if (!JACMainFragment.this.isVisible()) return true;
        return false;
      }

      @Override
      protected void onPostExecute(Integer rstCode) {
        VLog.v("JACMainFragment", "rstCode: " + rstCode + "   isCancel: " + progress.isCancelled());
        if (isCancel()) return;
        progress.dismiss();
        if (rstCode == 0) {
          ToastUtils.showLong(R.string.device_add_success);
          Intent intent = new Intent(getContext(), LivePlayerActivity.class);
          intent.putExtra("extra_uuid", device.getMainDevice().uuid);
          intent.putExtra("extra_bssid", device.getMainDevice().bssid);
          intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          intent.putExtra("is_from_device_search", true);
          startActivity(intent);
          SdkContext.getInstance().syncService.setAutoSync(false);
          refreshPage();
          return;
        } else {
          ToastUtils.showLong(getString(R.string.device_conncet_failed));
        }
      }
    });
  }

  /**
   * Receives the doActivateNetwork result. 0 resets retryCount and enters the device. A nonzero
   * code raises retryCount only when completed is true.
   */
  private class DeviceConfirmCallBack implements ConfirmCallBack {

    private CameraDevice device;
    private boolean wasConnected;

    public DeviceConfirmCallBack(CameraDevice device) {
      this.device = device;
      wasConnected = device.isConnected;
    }

    /**
     * Hands the device to the hosting activity under android.R.id.checkbox. intoDevice uses the
     * same route when the device is already reachable. The completed flag is not used here.
     */
    void enterDevice(boolean completed) {
      ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, device);
    }

    @Override
    public boolean onResult(Object result, boolean completed) {
      // result is cast to Integer. Any exception is logged and true is still returned.
      int rstCode = (Integer) result;
      try {
        VLog.v("JACMainFragment",
            "CamerasFragment.ConfirmCallBack.numCallBack " + Integer.toHexString(rstCode) + " "
                + completed);
        // Success resets the count whether or not completed is true.
        if (rstCode == 0) {
          retryCount = 0;
          enterDevice(completed);
        } else {
          if (completed) retryCount++;
          onConnNetFailed(rstCode, completed);
        }
        return true;
      } catch (Exception e) {
        VLog.e("JACMainFragment", e);
      }
      return true;
    }

    /**
     * Toasts only for a completed attempt, so failures reported with completed false stay silent.
     */
    boolean onConnNetFailed(int rstCode, boolean completed) {
      VLog.v("JACMainFragment", "onConnNetFailed:" + rstCode + " " + completed);
      if (completed) {
        ToastUtils.showLong(R.string.camera_connect_fail);
      }
      return true;
    }
  }

  /**
   * bssid must be non-null. The static PreferenceStore key fields are overwritten for this bssid.
   * When a saved entry matches, its saved password replaces the default one. Returns null when the
   * bssid is not in the list.
   */
  private WifiEntry findWifiInfo(String bssid) {
    List<WifiEntry> wifiList = networkManager.wifiHelper.getWifiList();
    for (WifiEntry entry : wifiList) {
      if (entry != null && bssid.equals(entry.bssid)) {
        PreferenceStore.bssidKey = bssid + PreferenceStore.bssidKeySuffix;
        PreferenceStore.passwordKey = bssid + PreferenceStore.passwordKeySuffix;
        if (bssid.equals(PreferenceStore.get(PreferenceStore.bssidKey, "")))
          entry.password =
              (String) PreferenceStore.get(PreferenceStore.passwordKey, GlobalConfig.defaultPassword);
        return entry;
      }
    }
    return null;
  }

  /**
   * True when DeviceUpgradeChecker finds an entry for the ssid. The null second argument is passed
   * as given.
   */
  private boolean isWifiSupported(WifiEntry entry) {
    Object supported = DeviceUpgradeChecker.findSupportedWifi(entry.ssid, null);
    return supported != null;
  }

  /**
   * Waits for a scanned entry whose bssid equals the given string, then enters, replaces or
   * connects the device. An empty string returns before any dialog is created.
   */
  private void searchDevice(final String ssid) {
    if (StringUtils.isEmpty(ssid)) return;
    final String text = getContext().getString(R.string.device_con_devcice_searching);
    final ProgressDialog2 progress = new ProgressDialog2(getContext(), text);
    progress.setUserCancelable(true);
    progress.setTimeout(20);
    new VTask() {

      @Override
      protected Object doBackground(Object params) {
        // 每2秒搜索一次
        WifiEntry entry = null;
        // i counts seconds in steps of 2, so there are at most 10 lookups, about 20 seconds, which
        // matches the dialog timeout. The 2-second sleep also runs after the lookup that finds the
        // entry.
        for (int i = 0; i < 20 && entry == null; i += 2) {
          entry = findWifiInfo(ssid);
          VThreadUtil.sleep(2 * 1000L);
        }
        return entry;
      }

      @Override
      protected void doPost(Object result) {
        WifiEntry found = (WifiEntry) result;
        // A hidden fragment drops the result.
        if (!isVisible()) return;
        progress.dismiss();
        if (null == found) {
          ToastUtils.showLong(getContext().getString(R.string.camera_no_found_tip_text));
          return;
        }
        List<CameraDevice> devices = SdkContext.getInstance().deviceService.getDevices();
        // If the first stored device has the found bssid, the tab enters it. Otherwise it clears
        // the stored device the same way deleteCurrentDevice does and connects to the found AP.
        // With no stored device it connects at once.
        if (!devices.isEmpty()) {
          if (devices.get(0).bssid.equals(found.bssid)) {
            intoDevice();
            return;
          }

          RemoteVodInfo.usedCount = 0;
          RemoteVodInfo.usedTime = 0;
          if (SdkContext.getInstance().msgService.unreadCount > 0) {
            SdkContext.getInstance().msgService.unreadCount = 0;
            updateMsgIcon();
          }
          PreferenceStore.put("remote_last_time_tagint", RemoteVodInfo.usedTime);
          PreferenceStore.put("remote_last_num_tagint", RemoteVodInfo.usedCount);
          SdkContext.getInstance().deviceService.releaseDevice(currentDevice);
          SdkContext.getInstance().deviceService.getDevices().remove(currentDevice);
          SdkContext.getInstance().deviceService.deviceDao.deleteByBssid(currentDevice.bssid);
          SdkContext.getInstance().syncService.clearData();
          currentDevice = null;
          updateDeviceViews();
        }
        connectDevice(found);
      }
    };
  }

  /**
   * Shows a toast instead of a dialog when there is no active device. Otherwise it deletes only
   * after the user confirms.
   */
  public void confirmDeleteDevice() {
    if (SdkContext.getInstance().deviceService.getActiveDevices().isEmpty()) {
      ToastUtils.showLong(R.string.camera_delete_null);
      return;
    }

    final MessageDialog messageDialog =
        ConfirmDialog.create(activity, getStr(R.string.setting_con_confirm_delete_device));
    messageDialog.dismissible = true;
    messageDialog.setConfirmListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        messageDialog.dismiss();
        deleteCurrentDevice();
      }
    });
    messageDialog.show();

  }

  /**
   * Offers local entry when the phone is on the camera's wifi or a scan saw the device. Offers
   * remote entry with the nearby hint only when remote is supported. Otherwise the current text
   * stays.
   */
  private void updateConnectButton() {
    if (networkManager.isCameraWifiConnected(currentDevice) || currentDevice.isOnline) {
        connectText.setText(getStr(R.string.jac_into_device));
        nearbyText.setVisibility(View.GONE);
    } else if(DeviceModeConfig.supportRemote == true){
      connectText.setText(getStr(R.string.jac_into_remote_device));
      nearbyText.setVisibility(View.VISIBLE);
    } else {
      return;
    }
  }

  /**
   * The prompt is filled with the first platform prefix in upper case. Confirming opens the system
   * wifi settings.
   */
  private void showWifiSettingTip() {
    // 系统WiFi设置页
    String tip = String.format(
        getStr(R.string.device_connect_go_to_wifi_setting),
        GlobalConfig.platform.prefixes[0].toUpperCase());
    final MessageDialog messageDialog = ConfirmDialog.create(activity, tip);
    messageDialog.dismissible = true;
    messageDialog.setConfirmListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        messageDialog.dismiss();
        OSUtils.openWifiSettings();
      }
    });
    messageDialog.show();
  }

  /**
   * An active VPN blocks entry and offers VPN settings. A device or parent that is connected while
   * the phone is on its wifi opens directly. On the two custom platforms the current wifi must
   * exist, be recognized and match the device's bssid, ssid and ip address, and each failure
   * offers wifi settings or replacement. Every other case activates the network through
   * doActivateNetwork.
   */
  private void intoDevice() {
    VLog.v("JACMainFragment", "intoDevice");
    if (NetworkManager.isVpnUsed()) {
      final MessageDialog dialog =
          ConfirmDialog.create(getContext(), getStr(R.string.device_connect_vpn_tip));
      dialog.setConfirmText(getStr(R.string.h265_warn_setting));
      dialog.setConfirmListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_VPN_SETTINGS);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            activity.startActivity(intent);
          } catch (ActivityNotFoundException e) {
            VLog.e("JACMainFragment", e.toString());
            // When no activity handles the VPN settings action, the same intent falls back to the
            // general settings screen.
            intent.setAction(Settings.ACTION_SETTINGS);
            try {
              activity.startActivity(intent);
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          } finally {
            // The dialog closes whether or not either launch succeeded.
            dialog.dismiss();
          }
        }
      });
      dialog.show();
      return;
    }
    // Both checks must pass. A device that is connected while the phone is not on its wifi falls
    // through to the checks below.
    if (currentDevice.isConnected
        || (currentDevice.getParentDevice() != null && currentDevice.getParentDevice().isConnected)) {
      if (networkManager.isCameraWifiConnected(currentDevice)) {
        retryCount = 0;
        ((AbsActionbarActivity) activity).onMsg(android.R.id.checkbox, currentDevice);
        return;
      }
    }

    if (GlobalConfig.platform == AppPlatform.Custom_selvonia_app
        || GlobalConfig.platform == AppPlatform.Custom_gacgroup_app) {
      // 需要再验证一次，判断当前连接的热点wifi是否是这个
      WifiEntry currentWifi = networkManager.wifiHelper.getCurrentWifi();
      String errMsg = null;
      if (currentWifi == null) {
        errMsg = "没有找到当前连接的wifi info";
        showWifiSettingTip();
        VLog.v("JACMainFragment", errMsg);
        return;
      } else if (!isWifiSupported(currentWifi)) {
        errMsg = "不支持连接这个设备 wifiInfo:" + currentWifi;
        showWifiSettingTip();
        VLog.v("JACMainFragment", errMsg);
        return;
      } else if (!networkManager.wifiHelper.checkCameraWifiMatch(currentDevice.bssid,
          currentDevice.ssid, currentDevice.ipAddress)) {
        errMsg = "当前连接的设备不是" + currentDevice.name;
        showAutoConnectDeleteTip();
        VLog.v("JACMainFragment", errMsg);
        return;
      }
    }
    NetworkUtils.doActivateNetwork(activity, currentDevice, new DeviceConfirmCallBack(currentDevice),
        false, true);
  }

  /**
   * Applies daily limits. If the saved timestamp is not today, the counters reset, otherwise they
   * are reloaded from preferences. The preview goes on only while both counters are below
   * RemoteVodInfo's maxima.
   */
  private void doRemoteLive() {
    VLog.v("JACMainFragment", "doRemoteLive");
    if (SdkContext.getInstance().deviceService.getDevices().isEmpty()) {
      ToastUtils.showLong(R.string.text_no_device);
      return;
    }
    long lastRemoteTime =
        (Long) PreferenceStore.get("remote_last_time_taglong", 0L);
    if (!CommonUtil.IsToday(lastRemoteTime)) {
      RemoteVodInfo.usedCount = 0;
      RemoteVodInfo.usedTime = 0;
      // Only the reset branch writes the timestamp, so it holds the first attempt of each day, not
      // the latest.
      PreferenceStore.put("remote_last_time_taglong", System.currentTimeMillis());
      PreferenceStore.put("remote_last_time_tagint", RemoteVodInfo.usedTime);
      PreferenceStore.put("remote_last_num_tagint", RemoteVodInfo.usedCount);
    } else {
      RemoteVodInfo.usedTime =
          (Integer) PreferenceStore.get("remote_last_time_tagint", 0);
      RemoteVodInfo.usedCount =
          (Integer) PreferenceStore.get("remote_last_num_tagint", 0);
    }
    VLog.v("JACMainFragment", "doRemoteLive Limit:" + RemoteVodInfo.usedCount + " "
        + RemoteVodInfo.usedTime);
    // Count is checked before time, so when both limits are reached only the count message shows.
    if (RemoteVodInfo.usedCount >= RemoteVodInfo.maxCount) {
      ToastUtils.showLong("您今天的远程预览次数已达上限（20次），长时间预览易导致整车亏电，请明天再试。");
    } else if (RemoteVodInfo.usedTime >= RemoteVodInfo.maxTime) {
      ToastUtils.showLong("您今天的远程预览时长已达上限（40分钟），长时间预览易导致整车亏电，请明天再试。");
    } else {
      checkNetworkThenPreview();
    }
  }

  /**
   * Limits the mobile-data prompt to one per fragment instance, because nothing sets it back to
   * true.
   */
  private boolean mobileDataTipPending = true;

  /**
   * When the prompt appears, its confirm button starts the preview instead of this method.
   */
  private void checkMobileNetwork() {
    if (!promptMobileData()) {
      startRemotePreview();
    }
  }

  /**
   * 显示移动流量提醒
   */
  private boolean promptMobileData() {
    if (mobileDataTipPending && networkManager.isMobileNetworkConnected()) {
      mobileDataTipPending = false;
      final MessageDialog dlg = ConfirmDialog.create(activity, "您当前正在使用移动网络，请确认是否继续？");
      dlg.dismissible = true;
      dlg.setConfirmListener(new OnClickListener() {
        public void onClick(View v) {
          dlg.dismiss();
          startRemotePreview();
        }
      });
      dlg.show();
      return true;
    }
    return false;
  }

  /**
   * Clears the cancel flag and shows a cancellable 180-second link dialog, then requests the
   * preview in the background. A -100 or -1 result closes the dialog and posts 2162691, with the
   * code attached only for -100. Any other result leaves the dialog open until the 2162690 event
   * in msgArrival opens the player.
   */
  private void startRemotePreview() {
    // 执行远程功能
    SdkContext.getInstance().vodService.isCancelRemotePreview = false;
    SystemUtils.asyncTaskExec(new AsyncTask<Object, Integer, Integer>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        remoteLinkDialog = new ProgressDialog2(activity, getStr(R.string.remote_camera_link_tip));
        remoteLinkDialog.setUserCancelable(true);
        remoteLinkDialog.setTimeout(180);
      }

      @Override
      protected Integer doInBackground(Object... arg0) {
        return SdkContext.getInstance().vodService.requestRemotePreview();
      }

      @Override
      protected void onPostExecute(Integer code) {
        VLog.v("JACMainFragment", "remotePriview:" + code);
        super.onPostExecute(code);
        if (code == -100) { // 需要重新绑定
          if (null != remoteLinkDialog) remoteLinkDialog.dismiss();
          SdkContext
              .getInstance()
              .msgCenter
              .notifyMsg(2162691, code);
        } else if (code == -1) {
          if (null != remoteLinkDialog) remoteLinkDialog.dismiss();
          SdkContext
              .getInstance()
              .msgCenter
              .notifyMsg(2162691, null);
        } else {
          if (null != remoteLinkDialog) {
            // Dismissing the dialog without cancelling, while no preview runs, posts the error
            // event with no code.
            remoteLinkDialog.setOnDismissListener(new OnDismissListener() {

              @Override
              public void onDismiss(DialogInterface dialog) {
                if (!SdkContext.getInstance().vodService.isCancelRemotePreview
                    && !SdkContext.getInstance().vodService.isPreviewing())
                  SdkContext
                      .getInstance()
                      .msgCenter
                      .notifyMsg(2162691, null);
              }
            });
            // 取消连接时关闭远程直播和回放
            remoteLinkDialog.setCancelListener(new InvokeCallback() {

              @Override
              public Object onInvoke(Object arg) {
                // Set first so that msgArrival ignores any 2162690 event that arrives later.
                SdkContext.getInstance().vodService.isCancelRemotePreview = true;
                // Server cleanup and playback stop run only when a device is stored and a preview
                // is active. A q thrown by the http client is only printed.
                if (currentDevice != null && SdkContext.getInstance().vodService.isPreviewing()) {
                  try {
                    SdkContext.getInstance().vodService.httpClient.doDelete("device/zhibo/playUrl/"
                        + currentDevice.uuid);
                    SdkContext.getInstance().vodService.httpClient.doDelete("device/awaken/"
                        + currentDevice.uuid);
                  } catch (q e) {
                    e.printStackTrace();
                  }
                  SdkContext.getInstance().vodService.closePlayback(currentDevice.playbackInfo);
                  SdkContext.getInstance().vodService.stopRemote();
                }
                return null;
              }
            });
          }
        }
      }
    });
  }

  /**
   * The Comparable serves as a callback that receives whether the internet probe succeeded. When
   * it did not, checkInternetConnection tries again. onPreConn continues when a connection is
   * possible and shows a 30-second wait tip otherwise. onConnectResult continues on success and
   * toasts on failure.
   */
  private void checkNetworkThenPreview() {
    networkManager.probeInternet(new Comparable<Boolean>() {

      @Override
      public int compareTo(Boolean online) {
        if (online) {
          checkMobileNetwork();
        } else {
          networkManager.checkInternetConnection(new NetworkConnectListener() {

            @Override
            public void onConnectResult(boolean isSuccess, boolean wifiAp) {
              LoadingDialog.dismissAll();
              if (isSuccess) {
                checkMobileNetwork();
              } else {
                ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
              }
            }

            @Override
            public boolean onPreConn(boolean connEnabled, boolean wifiAp) {
              if (connEnabled) {
                checkMobileNetwork();
              } else {
                LoadingDialog.dismissAll();
                String tip = getString(R.string.comm_con_wait_internet_switch);
                TipDialog.create(activity, tip).setTimeout(30);
              }
              return connEnabled;
            }
          });
        }
        return 0;
      }
    });
  }


  /**
   * Scans wifi in the background with a 15-second argument, then runs updateStatus to refresh the
   * online state. The refresh chain, onResume, setUserVisible and message 327681 all call it.
   */
  public void pollDevices() {
    new VTask() {

      @Override
      protected Object doBackground(Object params) {
        if (networkManager != null && networkManager.wifiHelper != null)
          networkManager.wifiHelper.scanWifiAvailable(15 * 1000);
        return null;
      }

      @Override
      protected void doPost(Object rstCode) {
        updateStatus();
      }
    };
  }

  /**
   * Stops the handshake service and disables it on the global UI handler. Nothing happens once the
   * fragment has no activity.
   */
  @Override
  public void onDisconnected(CameraDevice device) {
    // 断开wifi连接
    VLog.v("JACMainFragment", "disconnected:" + device);
    if (null == activity) {
      return;
    }
    VApplication.getApplication().globalUiHanlder.post(new Runnable() {

      @Override
      public void run() {
        Intent intent = new Intent(activity, ShakeHandsService.class);
        activity.stopService(intent);
        ShakeHandsService.setEnabled(false);
      }
    });
  }

  @Override
  public void onConnected(CameraDevice device) {
    // 连接wifi连接，开启服务，手机和设备握手用
    VLog.v("JACMainFragment", "connected:" + device);
    if (null == activity) {
      return;
    }
    VApplication.getApplication().globalUiHanlder.post(new Runnable() {

      @Override
      public void run() {
        // The service is enabled, then stopped and started again, so it restarts even if it is
        // already running.
        Intent intent = new Intent(activity, ShakeHandsService.class);
        ShakeHandsService.setEnabled(true);
        activity.stopService(intent);
        activity.startService(intent);
      }
    });
  }

  @Override
  public void setUserVisible(boolean userVisible) {
    this.userVisible = userVisible;
    NetworkUtils.isConnecting = false;
    BindState.isBinding = false;

    activity.invalidateOptionsMenu();
    if (null != refreshHandler) {
      refreshHandler.removeMessages(refreshWhat);
      refreshHandler.sendEmptyMessage(refreshWhat);
    }
    if (!userVisible) pollDevices();
  }

  @Override
  protected boolean isFixedTitle() {
    return false;
  }

  @Override
  public String getTitleText() {
    return null;
  }

  /**
   * Shows the highlighted icon when the count is above zero. On one custom platform
   * JacAlarmManager.totalAlarms replaces the unread count.
   */
  public void updateMsgIcon() {
    if (msgMenuItem == null) return;
    long msgNum = SdkContext.getInstance().msgService.unreadCount;
    if (GlobalConfig.platform == AppPlatform.Custom_ami_app){
      msgNum = JacAlarmManager.totalAlarms;
    }
    VLog.v("JACMainFragment", "msgNum:" + msgNum);
    msgMenuItem.setIcon(getResources().getDrawable(
        msgNum > 0 ? R.drawable.actionbar_msg_pre : R.drawable.actionbar_msg_nomal));
  }

  @Override
  public boolean msgArrival(int what, Object arg1) {
    switch (what) {
      case 131587:
      case 265218:
      case 327682:
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
          @Override
          public void run() {
            updateStatus();
          }
        });
        break;
      case 201731:// 消息数量
        updateMsgIcon();
        break;
      case 327681:
        pollDevices();
        break;
      case 393473:
        VLog.v("JACMainFragment", "GlobalMsgID.CONFIG_WIFI_AUTO_DOWN_FILE");
        if (SdkContext.getInstance().deviceService.getDevices() != null
            && SdkContext.getInstance().deviceService.getDevices().size() > 0) {
          // arg1 must be a Boolean. It is copied to each device and to that device's first
          // sub-device.
          for (CameraDevice device : SdkContext.getInstance().deviceService.getDevices()) {
            device.autoDownload = (Boolean) arg1;
            if (device.hasSubDevices()) {
              device.subDevices.get(0).autoDownload = (Boolean) arg1;
            }
          }
        }
        break;
      case 459013:
        deleteCurrentDevice();
        break;
      case 2162690:
        // Three guards stop the launch: a cancelled preview, an offline vod service, or the player
        // already in front. When online, a GET for the first device's play url runs first, and a q
        // failure from it is only logged.
        if (SdkContext.getInstance().vodService.isCancelRemotePreview) {
          VLog.i("JACMainFragment", "vodService isCancelRemotePrivew ture");
          return false;
        }
        if (SdkContext.getInstance().vodService.onlineStatus) {
          try {
            SdkContext
                .getInstance()
                .vodService.httpClient
                .doGet("device/zhibo/playUrl/"
                    + SdkContext.getInstance().deviceService.getDevices().get(0).uuid);
          } catch (q e) {
            VLog.e("JACMainFragment", e.getMessage());
          }
        } else {
          VLog.i("JACMainFragment", "vodService onlineStatus false");
          return false;
        }
        if (VApplication.getApplication().curActivity != null
            && VApplication.getApplication().curActivity instanceof RemoteLiveQiniuPlayerActivity) {
          VLog.v("JACMainFragment", "retryView,un intent");
          return false;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

          @Override
          public void run() {
            if (remoteLinkDialog != null) remoteLinkDialog.dismiss();
            Intent intent = new Intent(activity, RemoteLiveQiniuPlayerActivity.class);
            intent.putExtra("extra_uuid", currentDevice.uuid);
            intent.putExtra("extra_bssid", currentDevice.bssid);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
          }
        });
        break;
      case 2162691:
        // A null argument becomes 0, which selects the generic failure text.
        showRemoteErrorDialog(arg1 != null ? (Integer) arg1 : 0);
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Runs on the global UI handler and closes other loading dialogs first. -100 gets the rebinding
   * text and sets the button-type flag, and every other code gets the generic failure text.
   */
  private void showRemoteErrorDialog(final int code) {
    VApplication.getApplication().globalUiHanlder.post(new Runnable() {

      @Override
      public void run() {
        LoadingDialog.dismissAll();
        String text = "";
        if (code == -100)
          text = "途记宝已绑定其他车辆，您无法使用远程功能。请您在途记宝附近，通过WiFi连接途记宝后，会重新绑定途记宝。";
        else text = "途记宝远程连接失败，请稍后再试";
        final LoadingDialog dialog =
            new LoadingDialog(VApplication.getApplication().curActivity,
                "general_single_button_dlg");
        dialog.setButtonType(LoadingDialog.ButtonType.ONE_BUTTON_VIEW,
            code == -100);
        dialog.setContent(text);
        dialog.dismissible = true;
        dialog.setSingleButtonListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        dialog.show();
      }
    });
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_action_mine_msg, menu);
    msgMenuItem = menu.findItem(R.id.action_mine_msg);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View root = inflateView(inflater);
    registerMsgListeners();
    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    msgCenter.unregister(this);
    SdkContext.getInstance().syncService.unregister(this);
    SdkContext.getInstance().configService.unregister(this);
    SdkContext.getInstance().deviceService.unregister((Listener) this);
    SdkContext.getInstance().deviceService.connectListener = null;
    if (refreshHandler != null) refreshHandler.cancelAll();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (msgMenuItem == null) return;
    // The message item shows only while the tab is user-visible.
    msgMenuItem.setVisible(this.userVisible ? true : false);
    updateMsgIcon();
  }

  /**
   * Restarts the poll chain and polls at once. On the two custom platforms it
   * tries to add the device behind the current wifi, which does nothing while a device is stored.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (null != refreshHandler) {
      refreshHandler.removeMessages(refreshWhat);
      refreshHandler.sendEmptyMessage(refreshWhat);
    }
    updateDeviceViews();
    DeviceDownloadManager.isPaused = false;
    RemotePlayCall.getInstance().actionEventCallBack(256, null);
    pollDevices();

    if (GlobalConfig.platform == AppPlatform.Custom_selvonia_app
        || GlobalConfig.platform == AppPlatform.Custom_gacgroup_app) {
      addCurrentWifiDevice();
    }
  }

  /**
   * Inflates without a parent and turns on the options menu so onCreateOptionsMenu runs.
   */
  private View inflateView(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.fragment_jac_device, null);
    this.setHasOptionsMenu(true);
    connectText = root.findViewById(R.id.tv_jac_device_connect);
    deviceNameText = root.findViewById(R.id.tv_jac_device_name);
    nearbyText = root.findViewById(R.id.tv_jac_device_is_nearby);
    buyView = root.findViewById(R.id.tv_jac_device_is_gobuy);
    adLayout = root.findViewById(R.id.ad_layout);
    startButton = root.findViewById(R.id.start_button);
    ColorUtils.setColoredText(nearbyText, getStr(R.string.jac_device_is_nearby),
        getRes().getColor(R.color.color_b58a66), 8, 12);
    // The buy view and the start button send the same action event, 2.
    buyView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        RemotePlayCall.getInstance().actionEventCallBack(2, null);
      }
    });
    startButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        RemotePlayCall.getInstance().actionEventCallBack(2, null);
      }
    });
    nearbyText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        intoDevice();
      }
    });
    connectText.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // 立即使用
        if (connectText.getText().equals(getStr(R.string.jac_into_device))) {
          // retryCount grows on each failed activation result with completed true. From the third
          // tap after two failures the guide opens instead, and the count starts over.
          if(retryCount<2){
            intoDevice();
          }else{
            retryCount = 0;
            Intent intent = GlobalConfig.platform == AppPlatform.Custom_ami_app|| GlobalConfig.platform == AppPlatform.Custom_cre_app
                    ? new Intent(activity, CameraGuideActivityOneImg.class)
                    : new Intent(activity, CameraGuideActivity.class);
            startActivity(intent);
          }
        }
        if (connectText.getText().equals(getStr(R.string.jac_into_remote_device))) {// 远程连接
          doRemoteLive();
        }
        if (connectText.getText().equals(getStr(R.string.update_lable_status_connect_camera))) {// 连接相机
          // A setup tap resets the failure count. The two custom platforms go to the system wifi
          // settings. On the others, the guide opens when no car number is saved, with
          // guide_isunbind except on two platforms, and device search opens otherwise.
          retryCount = 0;
          if (GlobalConfig.platform == AppPlatform.Custom_selvonia_app
              || GlobalConfig.platform == AppPlatform.Custom_gacgroup_app) {
            showWifiSettingTip();
          } else {
            if (StringUtils.isEmpty((String) PreferenceStore.get(
                "carnumber_save_tagstring", ""))) {
              Intent intent;
              if (GlobalConfig.platform == AppPlatform.Custom_ami_app || GlobalConfig.platform == AppPlatform.Custom_cre_app) {
                intent = new Intent(activity, CameraGuideActivityOneImg.class);
              } else {
                intent = new Intent(activity, CameraGuideActivity.class);
                intent.putExtra("guide_isunbind", true);
              }
              startActivity(intent);
            } else {
              Intent intent = new Intent(getActivity(), DeviceSearchActivity.class);
              startActivity(intent);
            }
          }
        }
      }
    });
    // Routes onConnected and onDisconnected from the device service to this fragment, and
    // onDestroy clears it again.
    SdkContext.getInstance().deviceService.connectListener = this;
    VLog.v("JACMainFragment", "carNumber:" + RemoteVodInfo.carNumber);
    // This second remote button shows only when remote is supported and runs the same doRemoteLive
    // path.
    boolean remoteEnabled = DeviceModeConfig.supportRemote;
    root.findViewById(R.id.tv_jac_device_connect2).setVisibility(remoteEnabled ? View.VISIBLE : View.GONE);
    root.findViewById(R.id.tv_jac_device_connect2).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        doRemoteLive();
      }
    });

    // On one custom platform the search for the bssid held by JacAlarmManager starts as soon as
    // the view is built.
    if (GlobalConfig.platform == AppPlatform.Custom_suning_app) {
      searchDevice(JacAlarmManager.deviceBssid);
    }
    return root;
  }

  /**
   * With an active device it hides the ad layout, shows the name and runs updateStatus. Without
   * one it shows the setup text, hides the nearby hint and name, and shows the ad layout on one
   * platform. The empty branch leaves currentDevice as it was.
   */
  private void updateDeviceViews() {
    List<CameraDevice> devs = SdkContext.getInstance().deviceService.getActiveDevices();
    VLog.v("JACMainFragment", "devs:" + devs);
    if (devs.size() > 0) {
      currentDevice = devs.get(0);
      adLayout.setVisibility(View.GONE);
      deviceNameText.setVisibility(View.VISIBLE);
      deviceNameText.setText(currentDevice.name);
      updateStatus();
    } else {
      if (GlobalConfig.platform == AppPlatform.Custom_ami_app){
        adLayout.setVisibility(View.VISIBLE);
      }
      nearbyText.setVisibility(View.GONE);
      deviceNameText.setVisibility(View.INVISIBLE);
      connectText.setText(getStr(R.string.update_lable_status_connect_camera));
    }
  }

  /**
   * Six ids go to the message center and one each to the device, config and sync services.
   * msgArrival handles all of them.
   */
  private void registerMsgListeners() {
    msgCenter.register(131587, this);
    msgCenter.register(327681, this);
    msgCenter.register(327682, this);
    msgCenter.register(2162690, this);
    msgCenter.register(2162691, this);
    msgCenter.register(201731, this);
    SdkContext.getInstance().deviceService.register(265218, this);
    SdkContext.getInstance().configService.register(393473, this);//注册自动下载事件
    SdkContext.getInstance().syncService.register(459013, this);
  }

}
