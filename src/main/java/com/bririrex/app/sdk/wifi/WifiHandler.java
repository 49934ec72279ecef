/*
 * Wraps the platform WifiManager and ConnectivityManager to scan for, join, check and clean up the
 * Wi-Fi networks of camera devices. Scans turn raw ScanResults into WifiEntry objects merged by
 * BSSID, store them in the shared wifiList field, and return only entries whose SSID
 * DeviceUpgradeChecker.parseDeviceName recognizes. connectToWifi first drops device profiles
 * through removeDeviceWifis and any saved profile for the target SSID. It then builds a profile
 * with createConfig, adds it (retrying once with the opposite SSID quoting) and enables it.
 * waitForConnection, isCameraWifiOk and checkCameraWifiMatch then read the connection state,
 * falling back to networkManager's host reachability check. The scan and wait methods block with
 * sleeps, and a few methods use reflection on WifiConfiguration fields, logging and ignoring any
 * failure.
 */
package com.bririrex.app.sdk.wifi;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.network.model.CameraWifiInfo;
import com.bririrex.app.sdk.network.wifi.NetworkManager;
import com.bririrex.app.sdk.upgrade.DeviceUpgradeChecker;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * wifi操作器
 */
public class WifiHandler {
    protected static final String mmtag = "WifiHandler";
    private NetworkManager networkManager;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Read only by checkCameraWifiMatch, which accepts a connection whose BSSID still equals the
     * earlier oldBssid or lastBssid held here.
     */
    private CameraWifiInfo cameraWifi;
    /**
     * Whole list replaced, never merged, by scanWifis, scanWifiAvailable and getScanResultList
     * (including through hasScannedSsid), and returned as the same object by getWifiList.
     */
    private List<WifiEntry> wifiList;

    /**
     * One access point keyed by BSSID. Because Comparable is used raw, compareTo casts its
     * argument, so comparing against anything but a WifiEntry throws ClassCastException.
     */
    public static class WifiEntry implements Comparable {

        public String ssid = "";
        public String bssid = "";
        public String password = GlobalConfig.defaultPassword;
        /** 一个界面上不同ssid编号代表的设备id可能相同 */
        public ArrayList<String> ssidHistory;

        /**
         * Each side uses its parsed device name, or its raw ssid when parseDeviceName returns
         * null, so device and non-device SSIDs can still be ordered against each other. A null
         * argument sorts this entry after it. Example with both names unparsed: "abc" against
         * "ABD" gives a negative compareToIgnoreCase value, clamped to -1.
         */
        public int compareSsid(WifiEntry another) {
            if (another == null)
                return 1;
            String name = DeviceUpgradeChecker.parseDeviceName(ssid, null);
            String anotherName = DeviceUpgradeChecker.parseDeviceName(another.ssid, null);
            int r = (name == null ? ssid : name).compareToIgnoreCase(anotherName == null ? another.ssid : anotherName);
            if (r > 0)
                r = 1; //消除不一致
            else if (r < 0)
                r = -1;
            return r;
        }

        @Override
        public int compareTo(Object another) {
            return compareSsid((WifiEntry)another);
        }

        @Override
        public String toString() {
            return "VWifi{" +
                    "SSID='" + ssid + '\'' +
                    ", BSSID='" + bssid + '\'' +
                    '}';
        }
    }

    /**
     * The managers are stored without null checks, and only isWifiEnabled guards against a null
     * wifiManager. wifiList starts empty, so getWifiList never returns null before the first scan.
     */
    public WifiHandler (NetworkManager networkManager, WifiManager wm, ConnectivityManager cm, CameraWifiInfo cameraWifi) {

        this.networkManager = networkManager;
        this.wifiManager = wm;
        this.connectivityManager = cm;
        this.cameraWifi = cameraWifi;
        this.wifiList = new ArrayList<WifiEntry>();
    }

    /**
     * Builds a profile but does not add it. type 1 is open, 2 is WEP and 3 is WPA/WPA2-PSK; any
     * other value leaves every key-management set empty. As a side effect, a saved profile with
     * the same unquoted SSID is removed here when autoWifiCtrl is on.
     */
    public WifiConfiguration createConfig(String ssID, String password, int type, boolean invertQuoting) {
        VLog.v(mmtag, "createConfig isTryAgain = " + invertQuoting);
        WifiConfiguration configNet = new WifiConfiguration();
        configNet.allowedAuthAlgorithms.clear();
        configNet.allowedGroupCiphers.clear();
        configNet.allowedKeyManagement.clear();
        configNet.allowedPairwiseCiphers.clear();
        configNet.allowedProtocols.clear();
        // By default the SSID is quoted below API 21 or for one specific manufacturer string;
        // otherwise StringUtils.removeDoubleQue is applied.
        boolean needQuotedSSID = (Build.VERSION.SDK_INT < 21
                || Build.MANUFACTURER.toLowerCase().contains("meizu"));

        // A true invertQuoting inverts the default. connectToWifi passes true only on its retry, so
        // the second addNetwork tries the opposite quoting.
        needQuotedSSID = invertQuoting ? !needQuotedSSID : needQuotedSSID;

        configNet.SSID = needQuotedSSID ? "\"" + ssID + "\""
                : StringUtils.removeDoubleQue(ssID);
        // From API 26 on, the SSID is forced into quotes unless it already starts or ends with
        // one. So when the unquoted branch yields Cam1, it becomes "Cam1" in quotes, and inverting
        // the quoting changes nothing for such names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(configNet.SSID.startsWith("\"") || configNet.SSID.endsWith("\"")) {

            } else {
                configNet.SSID = "\"" + ssID + "\"";
            }
            VLog.v(mmtag, "createConfig android 8.0 or newer, config.SSID = " + configNet.SSID);
        }

        boolean isExsitsConfig = false;

        // The lookup compares unquoted saved SSIDs with the raw ssID argument, so passing an SSID
        // that is already quoted finds nothing.
        WifiConfiguration tempConfig = findExistingConfig(ssID);

        if (tempConfig != null) {
            isExsitsConfig = true;
        }

        if (isExsitsConfig
                && SdkContext.getInstance().configService.settings.autoWifiCtrl) {
            wifiManager.removeNetwork(tempConfig.networkId);
            VLog.v(mmtag, "createConfig wifiMgr.removeNetwork(tempConfig.networkId) tempConfig.networkId = "+tempConfig.networkId);
        }

        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null && !configList.isEmpty()) {
            for (WifiConfiguration c : configList) {
            }
        }

        // Open network: no WEP key, and key management NONE.
        if (type == 1) {// 无密码
            configNet.wepKeys[0] = null;
            configNet.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configNet.wepTxKeyIndex = 0;
        }
        // The password is wrapped in quotes so the platform reads it as an ASCII WEP key.
        // hiddenSSID makes the platform probe for the SSID directly.
        if (type == 2) {// WEP
            configNet.hiddenSSID = true;
            configNet.wepKeys[0] = "\"" + password + "\"";
            configNet.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            configNet.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configNet.wepTxKeyIndex = 0;
        }
        if (type == 3) {// WPA
            VLog.v(mmtag, "--------SSID:" + ssID + ", config.ssid : "+configNet.SSID);
            // A quoted preSharedKey is read by the platform as an ASCII passphrase rather than a
            // raw hex key.
            configNet.preSharedKey = "\"" + password + "\"";
            configNet.hiddenSSID = true;
            configNet.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configNet.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configNet.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configNet.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configNet.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configNet.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            configNet.status = WifiConfiguration.Status.ENABLED;
            // removeDeviceWifis checks this same priority value together with isDeviceSsid to spot
            // profiles made here, and updateConfigOwner stamps it as well. Only type 3 profiles
            // get it from this method.
            configNet.priority = 49577;
        }
        return configNet;
    }

    /**
     * Returns the first saved profile whose unquoted SSID equals ssID exactly (case-sensitive).
     * Returns null when the list is null or empty or nothing matches.
     */
    private WifiConfiguration findExistingConfig(String ssID) {
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null && !configList.isEmpty()) {
            for (WifiConfiguration c : configList) {
                String removeQuotedSSID = unquote(c.SSID);
                if (removeQuotedSSID.equals(ssID)) {
                    VLog.v(mmtag, "isExsitsConfig return existingConfig = " + c);
                    return c;
                }
            }
            VLog.v(mmtag, "isExsitsConfig 222 return null.");
        }else {
            VLog.v(mmtag, "isExsitsConfig 111 return null.");
        }
        return null;
    }

    /**
     * Stops at the first match. Returns that profile only when removeNetwork refused to delete it,
     * and returns null when nothing matched or the removal succeeded. connectToWifi relies on
     * this: a non-null result is a profile that still exists and can be reused.
     */
    private WifiConfiguration removeConfigIfExist(String ssID) {
        WifiConfiguration existingConfig = null;
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null && !configList.isEmpty()) {
            for (WifiConfiguration c : configList) {
                String removeQuotedSSID = unquote(c.SSID);

                if (removeQuotedSSID.equals(ssID)) {
                    existingConfig = c;
                    if (!wifiManager.removeNetwork(existingConfig.networkId)) {
                        VLog.i(mmtag, "[removeConfigIfExist] remove failed: " + c);
                        return existingConfig;
                    }
                    break;
                }
            }
        } else {
            VLog.v(mmtag, "[removeConfigIfExist] 111 return null.");
        }
        return null;
    }

    /**
     * Turns Wi-Fi on and waits for it, then polls scan results every 3 s. i runs 0, 3, … 21, so
     * the loop makes at most 8 polls, about 24 s. It returns only device entries and pads the
     * whole call to at least one second.
     */
    public List<WifiEntry> scanWifis(int timeout) {
    	long begin = System.currentTimeMillis();
    	enableWifi();
    	int waitTime = 0;
    	// waitTime grows by 300 ms after each sleep, and the loop breaks once it passes 10000.
    	// That happens after the 34th sleep (10200 ms), about 10 s in all.
    	while (!wifiManager.isWifiEnabled()) {
    		try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
    		
    		waitTime += 300;
    		if(waitTime > 10000) {
    			break;
    		}
    	}
    	List<WifiEntry> result = new ArrayList<WifiHandler.WifiEntry>();
    	// If Wi-Fi is still off, wifiList is cleared and the empty list is returned.
    	if(!wifiManager.isWifiEnabled()) {
    		wifiList = result;
    		return result;
    	}

        startScanWithRetry();
    	List<ScanResult> scanResults = null;
    	int i = 0;
    	while (i < 22) {
    		try{
    			scanResults = wifiManager.getScanResults();
    		}catch(Exception e){
    			VLog.e(mmtag, e);
    		}
    		// scanResults only tells whether any results exist; getScanResultList reads them again
    		// itself. An empty filtered list means no device SSID was seen yet, so a new scan is
    		// started, using the retrying variant if a plain startScan is refused.
    		if (null != scanResults && scanResults.size() > 0) {
    			result = getScanResultList();
    			if(!result.isEmpty()) {
    				break;
    			}

                if(!wifiManager.startScan()) {
                    startScanWithRetry();
                }
    		}
    		// An interrupt or other failure in the sleep ends polling early, keeping whatever
    		// result was last found.
    		try {
    			Thread.sleep(3000);
    		} catch (Exception ie) {
    			break;
    		}
    		i += 3;
    		VLog.v(mmtag, "Scanning network not found wifi, wait one second. time: " + i);
    	}
    	long elapse = System.currentTimeMillis() - begin;
    	if(elapse < 1000) {
    		try {
				Thread.sleep(1000-elapse);
			} catch (InterruptedException e) {
			}
    	}
        // result already comes filtered from getScanResultList, or is still the initial empty
        // list. So wifiList ends up holding device entries only, replacing the unfiltered list
        // getScanResultList stored.
        wifiList = result;
        List<WifiEntry> adapterList = new ArrayList<>();
        for (WifiEntry entry : wifiList) {
            if(DeviceUpgradeChecker.parseDeviceName(entry.ssid, null) == null) {
                continue;
            }
            adapterList.add(entry);
        }
    	return adapterList;
    }
    
	/**
	 * Only asks for Wi-Fi to be enabled and returns at once; callers such as scanWifis poll
	 * isWifiEnabled themselves.
	 */
	public void enableWifi() {
		if (!wifiManager.isWifiEnabled()) {
			VLog.v(mmtag, "[wifi]setWifiEnabled - true");
			wifiManager.setWifiEnabled(true);
		}
	}
    
    /**
     * Checks isCameraWifiOk about once a second until timeout ms have passed, then once more. For
     * example, a timeout of 5000 gives about five checks plus the final one. An empty SSID or any
     * exception returns false.
     */
    public boolean waitForConnection(final String cameraWifiSSID, long timeout, String ip){
    	if(StringUtils.isEmpty(cameraWifiSSID)) {
    		return false;
    	}
    	
    	// On the main thread the reachability check is given a null ip instead of the caller's
    	// address.
    	if(SystemUtils.isInMainThread()) {
    		ip = null;
    	}
    	try {
    		long begin = System.currentTimeMillis();
    		while (System.currentTimeMillis() - begin < timeout) {
            	if (isCameraWifiOk(cameraWifiSSID, ip)) {
    				return true;
    			}
    			TimeUtils.sleep(1000);
    		}
    		
    		if (isCameraWifiOk(cameraWifiSSID, ip)) {
            	return true;
			}
    		return false;
		} catch (Exception e) {
			VLog.e(mmtag, e);
			return false;
		}
    }

	public boolean isWifiEnabled () {
		if(wifiManager == null){
			return false;
		}
		return wifiManager.isWifiEnabled();
	}
    
    /**
     * The unquoted SSID must equal cameraWifiSSID. With an all-zero BSSID, a reachable host is
     * enough. Otherwise, a connected TYPE_WIFI network or a reachable host decides the result. A
     * mismatch, or a null SSID or BSSID, gives false.
     */
    public boolean isCameraWifiOk(String cameraWifiSSID, String ip) {
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null){
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
    		if(ssid != null && bssid != null && unquote(ssid).equals(cameraWifiSSID)) {
    			if(unquote(bssid).equals("00:00:00:00:00:00") && networkManager.isHostReachable(ip)) {
    				VLog.v(mmtag, "isCameraWifiOk true:" + ssid + " " + unquote(ssid));
    				return true;
    			}else {
    				return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || networkManager.isHostReachable(ip);
    			}
    		}
    		VLog.v(mmtag, "isCameraWifiOk false:" + ssid + " " + unquote(ssid));
    	}
    	return false;
    }

    /**
     * Stricter than isCurrentSsid: a connected TYPE_WIFI network is also required.
     */
    public boolean isConnectedToSsid(String ssid) {
        if(ssid == null) {
            return false;
        }
        if(!isWifiConnected()) {
            return false;
        }
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        return currentWifi != null && ssid.equals(unquote(currentWifi.getSSID()));
    }

    /**
     * Returns true without doing anything when autoWifiCtrl is off or the SSID is already
     * connected. Otherwise the result is enableNetwork's return value, which reports that the
     * request was accepted, not that the device has joined the network.
     */
    public boolean connectToWifi(String ssid, String password, int type) {
        VLog.i(mmtag, "[connectToWifi] start - " + ssid);
        if(!SdkContext.getInstance().configService.settings.autoWifiCtrl) {
            VLog.i(mmtag, "[connectToWifi] un autoWifiCtrl");
            return true;
        }

        if(isConnectedToSsid(ssid)) {
            return true;
        }

        // Runs first so that stale camera profiles, and the current network when it sits on a
        // device BSSID, are gone before the new profile is added.
        removeDeviceWifis();

        // 1.如果配置存在, 先清空原有配置
        WifiConfiguration existingConfig = removeConfigIfExist(ssid);

        // 2. 新建一个配置: configNet
        WifiConfiguration configNet = createConfig(ssid, password, type, false);
        // 3. 使用configNet, 建立一个新的连接
        int addNetWorkId = wifiManager.addNetwork(configNet);

        VLog.i(mmtag, "[connectToWifi] addNetwork 1 netId = " + addNetWorkId);
        // A negative id means the platform rejected the profile, so it is rebuilt once with the
        // opposite SSID quoting.
        if(addNetWorkId < 0){
        	configNet = createConfig(ssid, password, type, true);
            addNetWorkId = wifiManager.addNetwork(configNet);
            VLog.i(mmtag, "[connectToWifi] addNetwork 2 netId = " + addNetWorkId);
        }
        // Only -1 triggers the fallback: the saved profile whose removal failed is updated and its
        // id reused. If no such profile exists, enableNetwork is still called with -1.
        if(addNetWorkId == -1){
        	if(existingConfig != null){
        		updateConfigOwner(existingConfig);
        		addNetWorkId = existingConfig.networkId;
                VLog.i(mmtag, "[connectToWifi] addNetwork 3 netId = " + addNetWorkId);
        	}
        }

        boolean isSuccess = wifiManager.saveConfiguration();//保存
        if (!isSuccess) {
            VLog.i(mmtag, "[connectToWifi] saveConfiguration failed.");
        }
        WifiInfo curwifiInfo = wifiManager.getConnectionInfo();
        VLog.v(mmtag, "[connectToWifi] wifiMgr.getConnectionInfo = " + curwifiInfo);
        // When a different network is current, it is disabled so it does not stay active instead
        // of the new one. disconnect is used only if disableNetwork is refused.
        if (curwifiInfo != null && curwifiInfo.getNetworkId() != -1 && curwifiInfo.getNetworkId() != addNetWorkId){
        	boolean isDisConn = wifiManager.disableNetwork(curwifiInfo.getNetworkId());
			VLog.i(mmtag, "[connectToWifi] disableNetwork 1, " + " getNetworkId = "+ curwifiInfo.getNetworkId()+" result = "+ isDisConn);
			if(!isDisConn){
				isDisConn = wifiManager.disconnect();
				VLog.i(mmtag, "[connectToWifi] disconnect 2 result = "+ isDisConn);
			}
        }
        
        // Passing true asks the platform to disable all other saved networks while this one
        // connects.
        boolean enabled =  wifiManager.enableNetwork(addNetWorkId, true);
        
        VLog.i(mmtag, "[connectToWifi] - " + configNet.SSID + "  netID: " + addNetWorkId +",isEnable:"+ enabled);
        return enabled;
    }

    
    /**
     * Reports a match on an exact BSSID match, or on an earlier BSSID still in use. That second
     * case needs the same SSID, a raw SSID different from cameraWifi.lastSsid, and a BSSID equal
     * to oldBssid or lastBssid. Both cases then also need a connected TYPE_WIFI network or a
     * reachable host. Otherwise only an all-zero BSSID with a reachable host counts.
     */
    public boolean checkCameraWifiMatch(final String cameraWifiBSSID,
    		final String cameraWifiSSID, String ip) {
    	boolean result = true;
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	result = false;
    	String tip = cameraWifiSSID + " @@@camera wifi not match.";
        if(wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            if(ssid != null && bssid != null) {
            	boolean isOldBssidRemain = false;
            	if(SystemUtils.isInMainThread()) {
        			ip = null;
        		}
            	if(unquote(bssid).equals(cameraWifiBSSID)) {
            		result = true;
            		isOldBssidRemain = false;
            	}else {
                	// The SSID is unquoted for the cameraWifiSSID comparison but compared raw
                	// against lastSsid, and the BSSID may match oldBssid after unquoting or
                	// lastBssid as-is.
                	isOldBssidRemain = unquote(ssid).equals(cameraWifiSSID)
    						&& !ssid.equals(cameraWifi.lastSsid)
    						&& (unquote(bssid).equals(unquote(cameraWifi.oldBssid))
    						|| bssid.equals(cameraWifi.lastBssid));
            		if(isOldBssidRemain) {
        				result = true;
        			}else {
        				//针对bssid总是0的设备
        				if(unquote(bssid).equals("00:00:00:00:00:00") && networkManager.isHostReachable(ip)) {
        					result = true;
        					VLog.v(mmtag, tip + " bssid-:" + bssid + " isOldBssidRemain:" + isOldBssidRemain + " and isConnected:" + result);
        					return result;
        				}else {
        					VLog.v(mmtag, tip + " bssid-:" + bssid + " ssid:" + ssid);
        					return result;
        				}
        			}
            	}
            	// Both matching paths end here, so a matching BSSID still gives false when Wi-Fi
            	// is not connected and the host is not reachable.
            	boolean isConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() 
            			|| networkManager.isHostReachable(ip);
            	if(isConnected) {
            		result = true;
            	}else {
            		result = false;
            	}
            	tip = cameraWifiSSID + " @@@camera wifi match.";
            	tip += " isConnected:" + result + " isOldBssidRemain:" + isOldBssidRemain;
            	VLog.v(mmtag, tip);
            }else {
            	VLog.v(mmtag, tip + " bssid:-" + bssid + " ssid:-" + ssid);
            }
        } else {
        	VLog.v(mmtag, "@@@camera wifi not match.");
        }
    	return result;
    }

	public void disableWifi() {
		if(wifiManager.isWifiEnabled()){
			VLog.v(mmtag, "[wifi]setWifiEnabled - false");
			wifiManager.setWifiEnabled(false);
		}
	}
    
    /**
     * Same polling as scanWifis, but it does not enable Wi-Fi and returns nothing. Here i counts
     * milliseconds: with timeOut 10000 the loop polls at i = 0, 3000, 6000 and 9000, so four
     * times.
     */
    public void scanWifiAvailable(final int timeOut) {
    	if(!isWifiEnabled()) {
    		return ;
    	}
    	List<WifiEntry> result = new ArrayList<WifiEntry>();

        startScanWithRetry();
    	List<ScanResult> scanResults = null;
    	int i = 0;
    	while (i < timeOut) {
    		try{
    			scanResults = wifiManager.getScanResults();
    		}catch(Exception e){
    			VLog.e(mmtag, e);
    		}
    		if (null != scanResults && scanResults.size() > 0) {
    			result = getScanResultList();
    			if(!result.isEmpty()) {
    				break;
    			}

                if(!wifiManager.startScan()) {
                    startScanWithRetry();
                }
    		}
    		try {
    			Thread.sleep(3000);
    			i += 3000;
    		} catch (Exception ie) {
    			break;
    		}
    	}
    	// Overwrites the unfiltered list getScanResultList just stored with the filtered, possibly
    	// empty, result.
    	wifiList = result;
    }

    /**
     * If the current connection already has this SSID and a valid id, that network is enabled
     * again. Otherwise the first saved profile with the SSID is enabled. Nothing happens when no
     * profile matches.
     */
    public void connectSavedWifi(final String ssid) {
        if(ssid == null)
            return;

        WifiInfo info = wifiManager.getConnectionInfo();
        if(info != null && info.getSSID() != null && ssid.equals(unquote(info.getSSID()))
                && info.getNetworkId() > -1) {
            wifiManager.enableNetwork(info.getNetworkId(), true);
            return;
        }

        List<WifiConfiguration> conf = wifiManager.getConfiguredNetworks();
        if (conf != null && !conf.isEmpty()) {
            for (WifiConfiguration c : conf) {
                if (ssid.equals(unquote(c.SSID))) {
                    wifiManager.enableNetwork(c.networkId, true);
                    return;
                }
            }
        }
    }

    /**
     * Looks only at the SSID the platform reports, with no connectivity check. A null ssid gives
     * false, because unquote never returns null.
     */
    public boolean isCurrentSsid(final String ssid) {
        WifiInfo curInfo = wifiManager.getConnectionInfo();
        if(curInfo != null) {
            String curSsid = curInfo.getSSID();
            if(curSsid != null) {
                if(unquote(curSsid).equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Reads the non-public disableReason field, through reflection, from the first saved profile
	 * that matches the SSID and is DISABLED. Looking up the class by its own name yields
	 * WifiConfiguration itself. Returns 0 for an empty SSID, no match, or a reflection failure.
	 */
	public int getDisableReason(String ssid) {
		if(StringUtils.isEmpty(ssid)) {
			return 0;
		}

		int reason = 0;
		List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
		if (configList != null && !configList.isEmpty()) {
			for (WifiConfiguration c : configList) {
				if(c == null) {
					continue;
				}
				String removeQuotedSSID = unquote(c.SSID);
				if (removeQuotedSSID.equals(ssid)) {
					if(c.status == WifiConfiguration.Status.DISABLED) {
						try {
							Class<?> cls = Class.forName(WifiConfiguration.class.getName());
							Field f = cls.getDeclaredField("disableReason");
							f.setAccessible(true);
							reason = f.getInt(c);
						}catch(Exception e){
							VLog.e(mmtag, e);
						}
						break;
					}
				}
			}
			VLog.i(mmtag, "WI-FI Connect failed detail code: " + reason);
			return reason;
		}
		return reason;
	}

    /**
     * Makes at most four startScan calls, 500 ms apart, so it waits 1.5 s at most. Exceptions are
     * logged and swallowed, and the caller gets no result.
     */
    public void startScanWithRetry() {
        VLog.v(mmtag, "startScan : " + 0);
        boolean startScan;
        try {
            startScan = wifiManager.startScan();
            int try_num = 0;
            while (!startScan && try_num < 3) {
                try_num++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                VLog.v(mmtag, "startScan : " + try_num);
                startScan = wifiManager.startScan();
            }
        } catch (Exception e) {
            VLog.e(mmtag, e.toString());
        }
    }

    /**
     * Enables every saved profile that has a pre-shared key and a valid id, without disabling the
     * others, so the platform picks which one to join.
     */
    public void reconnectSavedNetworks() {

        List<WifiConfiguration> configuredWifis = wifiManager.getConfiguredNetworks();
        if (configuredWifis != null) {
            for (WifiConfiguration w : configuredWifis) {
                if(w.preSharedKey != null && w.networkId > -1) {
                    wifiManager.enableNetwork(w.networkId, false);
                    VLog.i(mmtag, "random connect wifi, try to connect: " + w.SSID);
                }
            }
        }

    }

    /**
     * Returns null when Wi-Fi is off, there is no connection info, or the SSID or BSSID is empty.
     * Otherwise the returned entry holds the unquoted values.
     */
    public WifiEntry getCurrentWifi() {
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();

        if(wifiInfo == null) {
            return null;
        }
        String onConnectSsid = wifiInfo.getSSID();
        String onConnectBssid = wifiInfo.getBSSID();
        if(StringUtils.isEmpty(onConnectBssid) || StringUtils.isEmpty(onConnectSsid)) {
            return null;
        }
        WifiEntry wifi = new WifiEntry();
        wifi.ssid = unquote(onConnectSsid);
        wifi.bssid = unquote(onConnectBssid);
        return wifi;
    }

    /**
     * Searches the filtered list, so only SSIDs that parseDeviceName accepts can match. As a side
     * effect it also replaces wifiList.
     */
    public boolean hasScannedSsid(String findSsid) {
        List<WifiEntry> scanResults = getScanResultList();
        if(findSsid != null && scanResults != null) {
            for (WifiEntry scanResult : scanResults) {
                if(findSsid.equals(scanResult.ssid)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isWifiConnected()
    {
        NetworkInfo nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nwInfo != null) {
            return nwInfo.isConnected();
        }
        return false;
    }

	/**
	 * Returns a new ArrayList copy, or an empty list on null or on any exception.
	 * removeDeviceWifis can therefore remove networks while looping over this copy.
	 */
	public List<WifiConfiguration> getConfiguredNetworks() {
		try {
			List<WifiConfiguration> confList = wifiManager.getConfiguredNetworks();
			if(confList != null){
				return new ArrayList<WifiConfiguration>(confList);
			}
		}catch (Exception e){

		}
		return new ArrayList<>();
	}

    /**
     * First removes the current network when WifiFilter says its BSSID belongs to a device. A
     * saved profile is then removed in any of three cases: it carries the marker priority and a
     * device SSID; its creator or last updater is this app's package; or its SSID equals the ssid
     * of a known device. A null device list keeps profiles that fail the first two tests. The
     * changes are saved at the end.
     */
    public void removeDeviceWifis() {
        LogcatUtils.printStack(mmtag, "removeDeviceWifis");
        networkManager.notifyNetworkChange(ConnectivityManager.TYPE_WIFI, true);
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        if(currentWifi != null) {
            if(WifiFilter.isDeviceBssid(unquote(currentWifi.getBSSID()))) {
                wifiManager.removeNetwork(currentWifi.getNetworkId());
            }
        }

        String pkgName = SdkContext.getInstance().appContext.getPackageName();

        List<WifiConfiguration> confList = getConfiguredNetworks();

        for (WifiConfiguration conf : confList) {

			// Profiles that carry the marker priority and a device SSID skip the ownership checks
			// and go straight to removal.
			if(conf.priority != 49577
                    || !DeviceUpgradeChecker.isDeviceSsid(unquote(conf.SSID))) {
				Object creatorName = null;
				Object lastUpdateName = null;
				// creatorName and lastUpdateName are read through reflection. If the lookup
				// throws, they stay null, so the profile is removed only through the device SSID
				// match below.
				try {
					Class<?> cls = conf.getClass();
					Field f = cls.getDeclaredField("creatorName");
					f.setAccessible(true);
					creatorName = f.get(conf);
					f = cls.getDeclaredField("lastUpdateName");
					f.setAccessible(true);
					lastUpdateName = f.get(conf);
				}catch(Exception e) {
					VLog.e(mmtag, e);
				}

				if(!pkgName.equals(creatorName)
						&& !pkgName.equals(lastUpdateName)) {
					if(SdkContext.getInstance().deviceService.devices == null) {
						continue;
					}
					boolean isSdkWifi = false;
					for (CameraDevice device : SdkContext.getInstance().deviceService.devices) {
						if(!StringUtils.isEmpty(device.ssid) && device.ssid.equals(unquote(conf.SSID))) {
							isSdkWifi = true;
							break;
						}
					}
					if(!isSdkWifi) {
						continue;
					}
				}
			}
            wifiManager.removeNetwork(conf.networkId);
        }
        wifiManager.saveConfiguration();
    }

	/**
	 * Like getConfiguredNetworks, it copies the list, but an exception from the platform call is
	 * passed on to the caller.
	 */
	public List<WifiConfiguration> getConfiguredWifiList(){
		List<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
		if (configList != null) {
			for (WifiConfiguration c : configList) {
				list.add(c);
			}
		}
		return list;
	}

    /**
     * Merges results by BSSID: a later SSID for a known BSSID replaces ssid and is added to
     * ssidHistory, which begins with the first SSID seen. For example, BSSID X seen as Cam_1 and
     * then Cam_2 ends with ssid Cam_2 and history [Cam_1, Cam_2]. The full list goes to wifiList,
     * and only parsable device entries are returned. An exception keeps whatever had been merged
     * so far.
     */
    public List<WifiEntry> getScanResultList() {
        List<WifiEntry> scanResults = new ArrayList<WifiEntry>();
        try{
            List<ScanResult> scanList = wifiManager.getScanResults();
            if(null != scanList){

                for (ScanResult s : scanList) {
                    if (s.BSSID != null && s.SSID != null) {

                        boolean isIn = false;
                        for (WifiEntry entry : scanResults) {
                            if (entry.bssid.equals(s.BSSID)) {
                                isIn = true;
                                if (entry.ssidHistory == null) {
                                    entry.ssidHistory = new ArrayList<>();
                                    entry.ssidHistory.add(entry.ssid);
                                }

                                entry.ssidHistory.add(s.SSID);
                                entry.ssid = s.SSID;
                                break;
                            }
                        }
                        if(!isIn) {
                            WifiEntry wifi = new WifiEntry();
                            wifi.ssid = s.SSID;
                            wifi.bssid = s.BSSID;
                            scanResults.add(wifi);
                        }
                    }
                }
            }else {
                VLog.e(mmtag, "null == scanList");
            }
        }catch(Exception e){
            VLog.e(mmtag,e);
        }

        wifiList = scanResults;
        List<WifiEntry> adapterList = new ArrayList<>();
        for (WifiEntry entry : wifiList) {
            if(DeviceUpgradeChecker.parseDeviceName(entry.ssid, null) == null) {
                continue;
            }
            adapterList.add(entry);
        }
        return adapterList;
    }

    /**
     * True only when Wi-Fi is connected and networkManager reports that the connection is not a
     * device Wi-Fi.
     */
    public boolean isWifiConnectedSafely() {
        NetworkInfo nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return nwInfo != null && !networkManager.isDeviceWifiConnected() && nwInfo.isConnected();
    }

    public boolean isWifiConnectedNow() {
        NetworkInfo nwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return nwInfo != null && nwInfo.isConnected();
    }

    /**
     * Does nothing, not even updateNetwork, when there is no current device. It sets the
     * non-public didSelfAdd and selfAdd fields and the marker priority through reflection, then
     * pushes the profile with updateNetwork. If reflection throws partway, the remaining fields
     * are skipped but updateNetwork still runs.
     */
    private void updateConfigOwner(WifiConfiguration existingConfig) {
        if(existingConfig == null) {
            return;
        }

        try {
            if (SdkContext.getInstance().deviceService.getCurrentDevice() == null) {
                return;
            }
            Class<?> cls = existingConfig.getClass();
            Field f = cls.getDeclaredField("didSelfAdd");
            f.setAccessible(true);
            f.set(existingConfig, true);

            f = cls.getDeclaredField("selfAdd");
            f.setAccessible(true);
            f.set(existingConfig, true);

            f = cls.getDeclaredField("priority");
            f.setAccessible(true);
            f.set(existingConfig, 49577);
        }catch (Exception e){
            VLog.e(mmtag, e);
        }

        int netId = wifiManager.updateNetwork(existingConfig);
        VLog.i(mmtag, "[updateConfigOwner] updateConfigOwner:"+existingConfig.SSID+" netid=" + netId);
    }

    /**
     * Null or empty input gives an empty string. A value that starts with a quote and is longer
     * than two characters loses its first and last character, so the quoted form of Cam becomes
     * Cam, while two bare quote marks come back unchanged.
     */
    public static String unquote(String SSID) {
        if (StringUtils.isEmpty(SSID)) {
            return "";
        }
        return SSID.startsWith("\"") && SSID.length() > 2 ? SSID.substring(1, SSID.length() - 1) : SSID;
    }

	/**
	 * Returns the field itself, not a copy, and the next scan replaces it.
	 */
	public List<WifiEntry> getWifiList() {
		return wifiList;
	}


}
