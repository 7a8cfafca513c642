package com.valrorel.util;

import android.net.Uri;
import android.webkit.URLUtil;

public class UrlClassifier {

    // -1: invalid URL, 2: YouTube, 3: Vimeo, 1: anything else
    public static int classifyUrl(String url) {
        if (url == null || !URLUtil.isValidUrl(url))
            return -1;
        final Uri uri = Uri.parse(url);
        // A valid URL may have no host, such as about:blank or a file URL.
        if (uri.getHost() != null && uri.getHost().contains("youtu"))
            return 2;
        else if ("www.vimeo.com".equals(uri.getHost()))
            return 3;
        return 1;
    }
}
