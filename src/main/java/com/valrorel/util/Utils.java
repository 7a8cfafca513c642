/*
 * Static helpers for the downloader: URL joining, classification and extraction, download file
 * naming, MIME lookup for view and share intents, storage volume discovery, network checks and
 * slide animations. The intent builders take either raw URIs, guessing the type from the path's
 * file name, or StorageFile objects, which supply their own URI and MIME type. No state is shared
 * apart from the compiled URL_PATTERN.
 */
package com.valrorel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.valrorel.downloaderlib.MyApplication;
import com.valrorel.storage.StorageFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Leaves one slash between the parts when url2 has at most one leading slash: "a/" with "/b"
     * gives "a/b", "a" with "b" gives "a/b". Neither argument may be null.
     */
    public static String joinUrl(String url, String url2) {
        if (url2.startsWith("/"))
            url2 = url2.substring(1);
        return url.endsWith("/") ? url + url2 : url + "/" + url2;
    }

    private static final Pattern URL_PATTERN = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Prefers the Content-Disposition header, taking the text between its first and second '=' and
     * then one surrounding quote on each side, e.g. attachment; filename="a.mp4" gives a.mp4.
     * Without the header the URL's last segment is used; with a null connection the result is "".
     */
    public static String getFileName(Uri url, HttpURLConnection connection) {
        String name = "";
        if (connection != null) {
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.indexOf("=") != -1)
                name = disposition.split("=")[1];
            else
                name = url.getLastPathSegment();

            if (name != null && name.endsWith("\""))
                name = name.substring(0, name.length() - 1);
            if (name != null && name.startsWith("\""))
                name = name.substring(1, name.length());

            // For googlevideo URLs without the header, the name is the URL-decoded title query
            // value with .mp4 added if missing; with no title parameter, a millisecond timestamp
            // and .mp4 are appended to the segment name.
            if (TextUtils.isEmpty(disposition) && url.toString().contains("googlevideo.com")) {
                final String urlStr = url.toString();
                final int index = urlStr.indexOf("title=");
                if (index > 0) {
                    final int end = urlStr.indexOf('&', index);
                    name = urlStr.substring(index + 6, end == -1 ? urlStr.length() : end);
                    try {
                        name = URLDecoder.decode(name, "UTF-8");
                        if (!name.endsWith(".mp4"))
                            name = name + ".mp4";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else {
                    name += System.currentTimeMillis() + ".mp4";
                }
            }
        }
        return stripPathComponents(name);
    }

    /**
     * Keeps only what follows the last slash or backslash, so "../x.mp4" yields "x.mp4", and turns
     * "." or ".." into "".
     */
    private static String stripPathComponents(String name) {
        if (name == null)
            return null;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(name) || "..".equals(name))
            return "";
        return name;
    }


    public static Intent createViewIntent(Context context, Uri uri, String dialogTitle) {
        File file = new File(uri.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = getMimeType(file.getName());
        if (!TextUtils.isEmpty(type)) {
            intent.setDataAndType(uri, type);
        } else if (file != null && file.isDirectory()) {
            intent.setDataAndType(uri, "resource/folder");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, dialogTitle);
    }

    /**
     * Type comes from the StorageFile's name extension and may be null; the URI is resolved by
     * StorageFile and is null when the entry cannot be found.
     */
    public static Intent createViewIntentForFile(final StorageFile storageFile,
                                                 final String dialogTitle) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(storageFile.getUri(), storageFile.getMimeType());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, dialogTitle);
    }

    /**
     * Distinct types give the any-type wildcard, as a MIME type names one type. When no type is
     * known, each URI in turn sets the type, so the last one decides.
     */
    public static Intent createShareIntent(Context context, ArrayList<Uri> uris, String dialogTitle) {
        String mimeType = "";
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        int counter = 0;
        for (Uri uri : uris) {
            File file = new File(uri.getPath());
            String type = getMimeType(file.getName());
            if (!TextUtils.isEmpty(type)) {
                // counter counts only URIs with a known type, so the first typed URI seeds
                // mimeType even when untyped ones come before it.
                if (counter == 0) {
                    mimeType = mimeType.concat(type);
                } else {
                    // Files of different types are shared as any type.
                    if (!mimeType.equals(type)) {
                        mimeType = "*/*";
                    }
                }
                counter++;
            }
        }
        if (!mimeType.isEmpty()) {
            shareIntent.setType(mimeType);
        } else {
            for (Uri file : uris) {
                File fileToCheck = new File(file.getPath());
                if (fileToCheck != null && fileToCheck.isDirectory()) {
                    shareIntent.setType("resource/folder");
                } else {
                    shareIntent.setType("*/*");
                }
            }
        }

        return Intent.createChooser(shareIntent, dialogTitle);
    }

    /**
     * Same type rule as createShareIntent, but types come from each StorageFile's name and URIs
     * from getUri; in the fallback loop a file whose isDirectory throws sets no type, so the last
     * file that resolves decides.
     */
    public static Intent createShareIntentForFiles(ArrayList<StorageFile> storageFiles,
                                                   String dialogTitle) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimeType = "";
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        int counter = 0;
        for (StorageFile file : storageFiles) {
            uris.add(file.getUri());
            String type = file.getMimeType();
            if (!TextUtils.isEmpty(type)) {
                if (counter == 0) {
                    mimeType = mimeType.concat(type);
                } else {
                    // Files of different types are shared as any type.
                    if (!mimeType.equals(type)) {
                        mimeType = "*/*";
                    }
                }
                counter++;
            }
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (!mimeType.isEmpty()) {
            shareIntent.setType(mimeType);
        } else {
            for (StorageFile file : storageFiles) {
                try {
                    if (file != null && file.isDirectory()) {
                        shareIntent.setType("resource/folder");
                    } else {
                        shareIntent.setType("*/*");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return Intent.createChooser(shareIntent, dialogTitle);
    }

    /**
     * When MimeTypeMap finds no extension, the text after the last dot is used instead. Returns ""
     * when no extension is found and null when the extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(url) && url.lastIndexOf(".") != -1) {
            extension = url.substring(url.lastIndexOf(".") + 1);
        }
        if (!TextUtils.isEmpty(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String getAppVersion(Context context) {
        // The literal is returned only if the package manager cannot find this package.
        String version = "1.1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Collects removable storage roots. On KitKat and later each app-specific external dir, e.g.
     * /storage/ABCD-1234/Android/data/pkg/files, is cut before /Android to get the volume root. On
     * Lollipop and later a removable volume counts as mounted and a non-removable one is dropped;
     * before that its reported storage state decides.
     */
    public static String[] getStorageVolumes(Context context) {
        final List<String> volumes = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final File files[] = context.getExternalFilesDirs(null);
            for (final File file : files) {
                if (file != null && file.getPath() != null) {
                    final String path = file.getPath().split("/Android")[0];
                    final String state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? Environment.isExternalStorageRemovable(file)
                            ? Environment.MEDIA_MOUNTED
                            : "unmounted" : EnvironmentCompat.getStorageState(file);
                    if (Environment.MEDIA_MOUNTED.equals(state))
                        volumes.add(path);
                }
            }
        }

        // Only when that finds nothing, the output of mount filtered to vold block devices is
        // read, taking the third space-separated field of each line as the mount point.
        if (volumes.isEmpty()) {
            String output = "";
            try {
                final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true).start();
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!output.trim().isEmpty()) {
                String devicePoints[] = output.split("\n");
                for (String voldPoint : devicePoints) {
                    volumes.add(voldPoint.split(" ")[2]);
                }
            }
        }

        // Final filter: on Marshmallow and later only paths ending in a hex id of the form
        // xxxx-xxxx are kept, e.g. /storage/1a2b-3c4d; earlier, only paths containing "ext" or
        // "sdcard". Stepping i back after each remove keeps the next element from being skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < volumes.size(); i++) {
                if (!volumes.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    volumes.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < volumes.size(); i++) {
                if (!volumes.get(i).toLowerCase().contains("ext") &&
                        !volumes.get(i).toLowerCase().contains("sdcard")) {
                    volumes.remove(i);
                    i--;
                }
            }
        }

        String result[] = new String[volumes.size()];
        for (int i = 0; i < volumes.size(); i++) {
            result[i] = volumes.get(i);
        }
        return result;
    }

    /**
     * Puts a millisecond timestamp before the extension, e.g. a.mp4 becomes a-<millis>.mp4; with
     * no dot, or only a leading one as in ".cfg", it appends _<millis> at the end.
     */
    public static String uniqueName(String name) {
        String newName = "";
        int index = name.lastIndexOf('.');
        if (index > 0)
            newName = name.substring(0, index) + "-" + System.currentTimeMillis() + name.substring(index);
        else
            newName = name + "_" + System.currentTimeMillis();

        return newName;

    }


    /**
     * Returns the last match in the text, not the first, or "" when there is none; the match may
     * begin with the character just before the URL.
     */
    public static String extractUrl(final String text) {
        String url = "";
        final Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            url = matcher.group();
        }
        return url;
    }

    // -1: invalid URL, 2: YouTube, 3: Vimeo, 4: M3U8 playlist, 1: anything else
    public static int classifyStreamUrl(String url) {
        if (url == null || !URLUtil.isValidUrl(url))
            return -1;
        final Uri uri = Uri.parse(url);
        // Host checks run first, so a YouTube or Vimeo ".m3u8" URL is classed as 2 or 3, not 4.
        // A valid URL may have no host, such as a file or about URL.
        if (uri.getHost() != null && uri.getHost().contains("youtu"))
            return 2;
        else if ("www.vimeo.com".equals(uri.getHost()))
            return 3;
        else if(uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".m3u8"))
            return 4;
        return 1;
    }

    /**
     * Slides the view right by twice its width over 500 ms; fillAfter keeps it there until
     * onAnimationEnd sets GONE. Does nothing unless the view is VISIBLE.
     */
    public static void slideOut(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    0,
                    view.getWidth() * 2,
                    0,
                    0);
            animate.setDuration(500);
            animate.setFillAfter(true);
            view.startAnimation(animate);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Starts 1000 pixels to the right and slides into place over 500 ms; setting the animation
     * before making the view VISIBLE lets it run on the next draw.
     */
    public static void slideIn(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            TranslateAnimation animate = new TranslateAnimation(
                    1000,
                    0,
                    0,
                    0);
            animate.setDuration(500);
            view.setAnimation(animate);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the text after the last dot of the whole string, e.g. "a.b.mp4" gives "mp4"; a leading
     * or trailing dot, or none, gives "".
     */
    public static String getFileExtension(String url) {
        final String extension;
        int index = url.lastIndexOf(".");
        if (index > 0 && index < url.length() - 1)
            extension = url.substring(index + 1);
        else
            extension = "";
        return extension;
    }

    /**
     * Any failure, such as a missing service, is reported as no network.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isValidWebUrl(final String url) {
        return Patterns.WEB_URL.matcher(url).matches() || Patterns.WEB_URL.matcher("http://" + url).matches() || URLUtil.isValidUrl(url);
    }


    /**
     * Looks only at the Wi-Fi network type, whichever network is active.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without Wi-Fi has no such network.
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }
}
