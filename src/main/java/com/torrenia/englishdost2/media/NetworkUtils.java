/*
 * Reports whether a network is connected and reads a signal value for a given connection type.
 * getSignalStrength picks the source by connection type and, for mobile, by radio technology:
 * GPRS, EDGE and HSPA read the first cell through readCellSignal, CDMA reads a CDMA cell directly,
 * and Wi-Fi returns the RSSI. Unhandled types, a missing cell list and a first cell of the wrong
 * kind give 0. The cell readers also store their last reading in the signalLevel field.
 */
package com.torrenia.englishdost2.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * Provides utility functions for network connectivity and signal strength
 */
public class NetworkUtils {

    private Context context;
    private int signalLevel;

    public NetworkUtils(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int readCellSignal(TelephonyManager telephonyManager)
    {
        // Only the first entry is inspected; for example a first cell that is neither GSM nor
        // WCDMA, such as LTE, gives 0 even if a later entry would match.
        List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
        if (cellInfoList != null && cellInfoList.size() > 0) {
            if (cellInfoList.get(0) != null) {
                int cellSignal = 0;
                if (cellInfoList.get(0) instanceof CellInfoGsm) { //checking for GSM signal
                    cellSignal = gsmSignalLevel((CellInfoGsm) cellInfoList.get(0));
                } else if (cellInfoList.get(0) instanceof CellInfoWcdma) {
                    cellSignal = wcdmaSignalLevel((CellInfoWcdma) cellInfoList.get(0));
                }
                return cellSignal;
            }
            else
                return 0;
        }
        else
            return 0;

    }

    /**
     * connectionType is expected to be a ConnectivityManager TYPE_ constant; any other value gives
     * 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getSignalStrength(int connectionType) {
        // Units differ by path: cell paths return an ASU level, a non-negative integer scale,
        // while Wi-Fi returns RSSI in dBm, usually negative, such as -60.
        switch (connectionType) {
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Every branch of this inner switch returns, so control never falls through into
                // the Wi-Fi case.
                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return readCellSignal(telephonyManager);
                    // Only a CDMA first cell is read; any other first cell reports 0.
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        List<CellInfo> cdmaCellInfoList = telephonyManager.getAllCellInfo();
                        if (cdmaCellInfoList != null && cdmaCellInfoList.size() > 0 && cdmaCellInfoList.get(0) instanceof CellInfoCdma) {
                            CellInfoCdma cdmaCellInfo = (CellInfoCdma) cdmaCellInfoList.get(0);
                            if (cdmaCellInfo != null) {
                                signalLevel = cdmaCellInfo.getCellSignalStrength().getAsuLevel();
                                return signalLevel;
                            }
                        }
                        return 0;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        // readCellSignal may call wcdmaSignalLevel, which needs API 18, so below
                        // that HSPA reports 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            return readCellSignal(telephonyManager);
                        }
                        return 0;
                    default:
                        return 0;
                }
            case ConnectivityManager.TYPE_WIFI:
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                return wifiInfo.getRssi();
            default:
                return 0;
        }
    }

    /**
     * Read the GSM signal level
     * @param gsm - GSM info
     * @return the signal level
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private int gsmSignalLevel(CellInfoGsm gsm) {
        // A null cell gives 0, the same value used for every missing reading.
        if (gsm != null) {
            signalLevel = gsm.getCellSignalStrength().getAsuLevel();
            return signalLevel;
        } else {
            return 0;
        }
    }

    /**
     * Read the WCDMA signal level
     * @param wcdma - WCDMA info
     * @return the signal level
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int wcdmaSignalLevel(CellInfoWcdma wcdma) {
        if (wcdma != null){
            signalLevel  = wcdma.getCellSignalStrength().getAsuLevel();
            return signalLevel;
        } else {
            return 0;
        }
    }

    /**
     * Checks whether the active network is connected.
     * @param context any context
     * @return true if there is a connected active network
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as not connected;
        // a network that is still connecting also gives false.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
