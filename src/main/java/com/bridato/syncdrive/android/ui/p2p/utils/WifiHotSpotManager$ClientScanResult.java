package com.bridato.syncdrive.android.ui.p2p.utils;

public class WifiHotSpotManager$ClientScanResult
{
}
