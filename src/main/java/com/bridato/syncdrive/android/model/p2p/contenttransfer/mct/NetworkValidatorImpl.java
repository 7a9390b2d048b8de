/*
 * Checks the current mobile network against whitelists of MCC and MNC codes read from two
 * string-array resources on every call. If either array is empty, no restriction applies and
 * isValid returns true. Otherwise it takes the operator code from the network, falling back to the
 * SIM, and splits it into a three-character MCC and a two- or three-character MNC. Each part must
 * appear in its own list. The source argument only labels log lines.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;
import com.minonia.util.Log;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkValidatorImpl implements NetworkValidator
{
    private final Log log;
    private final Resources resources;
    private final TelephonyManager telephonyManager;

    @Inject
    public NetworkValidatorImpl(Log log, Resources resources, TelephonyManager telephonyManager)
    {
        this.log = log;
        this.resources = resources;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public final boolean isValid(String source)
    {
        String[] mccL = resources.getStringArray(R.array.a);
        String[] mncL = resources.getStringArray(R.array.b);
        boolean fromMccMnc;
        if (mccL.length > 0 && mncL.length > 0)
        {
            log.d("NetworkValidator", "isValid(%s): valid configuration found",
                    source);
            // binarySearch below gives correct results only on sorted arrays, so both lists are
            // sorted first in natural String order.
            Arrays.sort(mncL);
            Arrays.sort(mccL);
            String currentMccMnc = telephonyManager.getNetworkOperator();
            if (TextUtils.isEmpty(currentMccMnc))
            {
                // The SIM operator is used only when the network operator code is empty.
                currentMccMnc = telephonyManager.getSimOperator();
            }
            log.d("NetworkValidator", "isValid(%s): currentMccMnc=%s",
                    source, currentMccMnc);
            // Codes shorter than 5 characters are rejected; for example, "3102" returns false.
            if (!TextUtils.isEmpty(currentMccMnc) && currentMccMnc.length() >= 5)
            {
                String mcc = currentMccMnc.substring(0, 3);
                String mnc;
                // Examples: "310260" gives MCC "310" and MNC "260"; "31026" gives MNC "26";
                // "3102601" gives MNC "260" and ignores the extra character.
                if (currentMccMnc.length() >= 6)
                {
                    mnc = currentMccMnc.substring(3, 6);
                }
                else
                {
                    mnc = currentMccMnc.substring(3);
                }
                log.d("NetworkValidator", "isValid(%s): mcc=%s, mnc=%s",
                        source, mcc, mnc);
                // The two lists are searched independently, so any listed MCC combined with any
                // listed MNC passes. With MCCs {310, 311} and MNCs {260, 480}, "311260" is
                // accepted.
                if (Arrays.binarySearch(mccL, mcc) >= 0
                        && Arrays.binarySearch(mncL, mnc) >= 0)
                {
                    fromMccMnc = true;
                }
                else
                {
                    log.d(
                            "NetworkValidator",
                            "isValid(%s): The MCC does not match or the MNC could not be found in the whitelist",
                            source);
                    fromMccMnc = false;
                }
            }
            else
            {
                log.d(
                        "NetworkValidator",
                        "isValid(%s): currentMccMnc=%s is too short (<5 chars)",
                        source, currentMccMnc);
                fromMccMnc = false;
            }
        }
        else
        {
            log.d("NetworkValidator",
                    "isValid(%s): no valid configuration found, no restriction applied", source);
            // An empty list lets every network through, even when no operator code is available.
            fromMccMnc = true;
        }
        log.d("NetworkValidator", "isValid(%s): %b", source, fromMccMnc);
        return fromMccMnc;
    }
}
