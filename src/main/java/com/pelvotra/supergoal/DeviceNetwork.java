/*
 * Static helpers that turn Wi-Fi and cellular signal readings into 0–4 bars, using Unity's current
 * activity to reach system services. Wi-Fi reads the connected network's RSSI. Cellular walks
 * every reported cell and keeps the level of the last GSM, CDMA, LTE or WCDMA entry.
 */
package com.pelvotra.supergoal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class DeviceNetwork {
    /**
     * 获取Wifi信号强度
     * @return 0~4,返回值越大信号越强
     */
    public static int GetWifiSignalStrength() {
        // UnityPlayer.currentActivity must already be set; the Wi-Fi service is taken from its
        // application context.
        Activity activity = UnityPlayer.currentActivity;
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int numberOfLevels = 5;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // calculateSignalLevel splits RSSI into numberOfLevels buckets, so 5 gives 0 through 4.
        // For example, -50 dBm maps to 4 and -100 dBm or weaker maps to 0.
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        return level;
    }

    /**
     * 获取移动网络信号强度
     * @return 0~4,返回值越大信号越强,0也表示捕捉不到信号
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static int GetTeleSignalStrength() {
        Activity activity = UnityPlayer.currentActivity;
        final Context context = activity.getApplicationContext();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int level = 0;
        List<CellInfo> cellInfos = tm.getAllCellInfo();
        // A null cell list returns 0, the same value as no signal.
        if (cellInfos == null) {
            return level;
        }
        // Each recognized cell overwrites level, so the result comes from the last recognized cell
        // in list order. Other cell types leave it unchanged, and an empty list yields 0.
        for (CellInfo info : cellInfos) {
            if (info instanceof CellInfoGsm) {
                CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                level = gsm.getLevel();
            }else if(info instanceof CellInfoCdma) {
                CellSignalStrengthCdma cdma = ((CellInfoCdma)info).getCellSignalStrength();
                level = cdma.getLevel();
            }else if(info instanceof CellInfoLte){
                CellSignalStrengthLte lte = ((CellInfoLte)info).getCellSignalStrength();
                level = lte.getLevel();
            }else if(info instanceof CellInfoWcdma){
                CellSignalStrengthWcdma wcdma = ((CellInfoWcdma)info).getCellSignalStrength();
                level = wcdma.getLevel();
            }
        }
        return level;
    }


}
