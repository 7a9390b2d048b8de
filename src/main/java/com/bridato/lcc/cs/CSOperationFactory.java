package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.rest.RESTDispatcher;

public class CSOperationFactory {
    /**
     * Only the first entry is ever read, by getShareContentType, and every operation sends it.
     */
    private static final String shareContentTypes[] = {"application/vnd.bridato.cloud.share-1.0+xml"};

    Configuration configuration;
    RESTDispatcher dispatcher;
    HttpUtils httpUtils;

    DateFormatter dateFormatter;
    static String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Operations read this when they run, not when they are built, so a later token applies to
     * them.
     */
    String accessToken;
    String userUid;


    static String getShareContentType()   { return shareContentTypes[0];  }


    public final String getAccessToken()                   { return this.accessToken;  }
}
