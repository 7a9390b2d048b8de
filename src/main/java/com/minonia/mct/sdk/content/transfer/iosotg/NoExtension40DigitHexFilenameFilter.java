/*
 * Accepts any file name exactly 40 characters long, such as the output of OTGiosUtil.sha1Hex, and
 * rejects every other length, whatever the directory.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import java.io.File;
import java.io.FilenameFilter;

public class NoExtension40DigitHexFilenameFilter implements FilenameFilter {
	
    @Override
    public boolean accept(File dir, String filename) {
    	if((filename.length()==40)){
    		return true;
    	}else{
    		return false;
    	}
    }
}
