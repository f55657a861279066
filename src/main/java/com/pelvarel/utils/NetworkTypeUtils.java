/*
 * Maps a TelephonyManager network type constant to a generation class with a single switch. Any
 * type not listed, NETWORK_TYPE_UNKNOWN included, falls to 0.
 */
package com.pelvarel.utils;

import android.telephony.TelephonyManager;

/**
 * Groups the telephony network types into classes: 1 = 2G, 2 = 3G, 3 = 4G and newer, 0 = unknown (the platform's numbering).
 */
public final class NetworkTypeUtils
{
    private NetworkTypeUtils()
    {
    }

    public static int getNetworkClass(int networkType)
    {
        switch (networkType)
        {
            // The cases only group constants, so a network type with no case here reads as class
            // 0.
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            // NR shares class 3 with LTE and IWLAN, so callers cannot tell these apart.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            default:
                return 0;
        }
    }
}
