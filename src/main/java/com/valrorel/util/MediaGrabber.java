/*
 * Fetches an M3U8 playlist on a background thread and turns it into a list of segment URLs for a
 * DownloadListener2. A master playlist either recurses straight into the variant whose resolution
 * height equals selectedQuality, or has its variants posted to the handler so the quality dialog
 * can be shown; picking one sets selectedQuality and recurses through fetchPlaylist. A media
 * playlist has each track URI resolved against the playlist URL and handed to onStart. Results,
 * errors and the dialog all reach the main side through handler, which belongs to the thread that
 * built the object, so that thread needs a looper, such as the UI thread.
 */
package com.valrorel.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;
import com.valrorel.callback.DownloadListener2;
import com.valrorel.idm.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaGrabber {

    private final Context context;
    private final String url;
    private final Handler handler;
    private QualityAdapter qualityAdapter;
    private final DownloadListener2 listener;
    /**
     * Resolution height in pixels to pick without asking; 0 unless the four-argument constructor
     * sets it, and the dialog later overwrites it with the user's choice.
     */
    private int selectedQuality;

    public MediaGrabber(Context context, String url, DownloadListener2 listener) {
        this.context = context;
        this.listener = listener;
        // Resource id 0 is never inflated, since getView builds its own rows from
        // simple_list_item_1.
        qualityAdapter = new QualityAdapter(context, 0);
        this.url = url;
        // Binds to the constructing thread's looper; every listener call and the dialog are posted
        // here from the worker thread.
        handler = new Handler();
    }

    public MediaGrabber(Context context, String url, DownloadListener2 listener, int selectedQuality) {
        this(context, url, listener);
        this.selectedQuality = selectedQuality;
    }

    /**
     * Must run on the handler's thread since it builds views; it reads qualityAdapter, which the
     * posted runnable refills just before calling it.
     */
    private void showQualityDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View content = LayoutInflater.from(context).inflate(R.layout.custom_grab_layout, null);
        ListView qualityList = content.findViewById(R.id.grab_list);
        qualityList.setAdapter(qualityAdapter);
        builder.setView(content);
        builder.setTitle("Choose quality");
        final AlertDialog dialog = builder.create();
        dialog.show();

        qualityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                final PlaylistData item = qualityAdapter.getItem(position);
                Log.e("url", Utils.joinUrl(resolveBaseUrl(url, item.getUri().startsWith("/")), item.getUri()));
                // Storing the chosen height before fetching lets it travel into the onStart call
                // made for the media playlist.
                selectedQuality = item.getStreamInfo().getResolution().height;

                fetchPlaylist(Utils.joinUrl(resolveBaseUrl(url, item.getUri().startsWith("/")), item.getUri()));
            }
        });
    }

    public String getUrl(){
        return url;
    }

    private String resolveBaseUrl(String url, boolean isRelative) {
        final Uri uri = Uri.parse(url);
        if (isRelative)
            return uri.getScheme() + "://" + uri.getHost();
        else
            return uri.getLastPathSegment() != null ? url.substring(0, url.indexOf(uri.getLastPathSegment())) : url;
    }

    public void grab() {
        this.fetchPlaylist(getUrl());
    }

    /**
     * Each call starts a new thread; a match in a master playlist starts yet another thread and
     * the current one returns.
     */
    public void fetchPlaylist(final String url) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    // The stream is closed only after a successful parse; any exception goes to
                    // the catch below, so parse errors and network errors alike report "Connection
                    // failed".
                    InputStream is = new URL(url).openStream();
                    Playlist playlist = new PlaylistParser(is, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse();
                    is.close();
                    if (playlist.hasMasterPlaylist()) {
                        final List<PlaylistData> filtered = new ArrayList<PlaylistData>();

                        List<PlaylistData> tracks = playlist.getMasterPlaylist().getPlaylists();
                        for (PlaylistData track : tracks) {
                            // Only entries with stream info are offered. The first whose value equals
                            // selectedQuality is fetched at once, and the rest are dropped.
                            if (track.hasStreamInfo()) {
                                int height = track.getStreamInfo().getResolution().height;
                                if (height == selectedQuality) {
                                    // Relative paths resolve against the playlist being read.
                                    fetchPlaylist(Utils.joinUrl(resolveBaseUrl(url, track.getUri().startsWith("/")), track.getUri()));
                                    return;
                                }
                                filtered.add(track);
                            }
                        }

                        // With no matching height, the variants go to the dialog; if none had
                        // stream info, nothing is posted and the listener is not called.
                        if (filtered.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    qualityAdapter.clear();
                                    qualityAdapter.addAll(filtered);
                                    showQualityDialog();
                                }
                            });
                        }
                    } else if (playlist.hasMediaPlaylist()) {
                        MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
                        final List<String> urls = new ArrayList<String>();
                        // Without tracks, the listener is never called.
                        if (mediaPlaylist.hasTracks()) {
                            List<TrackData> mediaList = mediaPlaylist.getTracks();
                            for (TrackData track : mediaList) {
                                Log.e("url", Utils.joinUrl(resolveBaseUrl(url, track.getUri().startsWith("/")), track.getUri()));
                                urls.add(Utils.joinUrl(resolveBaseUrl(url, track.getUri().startsWith("/")), track.getUri()));
                            }
                            // Posting from the worker keeps listener callbacks on the handler's
                            // thread.
                            if (listener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (urls.size() > 0) {
                                            // Uses the field url, the playlist first given to this
                                            // object, not the variant URL this thread parsed.
                                            final String lastPathSegment = Uri.parse(MediaGrabber.this.url).getLastPathSegment();
                                            // The output name is that playlist's last segment
                                            // minus its extension plus the first segment URL's
                                            // extension, e.g. video.m3u8 with seg0.ts gives
                                            // video.ts.
                                            final String baseName = lastPathSegment.substring(0, lastPathSegment.lastIndexOf("."));
                                            listener.onStart(baseName + "." + Utils.getFileExtension(urls.get(0)), MediaGrabber.this.url, urls, selectedQuality, false);
                                        } else {
                                            listener.onError(-1, "No media available");
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(-1, "No media available");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception, from URL building to playlist parsing, ends as the same code
                    // -1 and message.
                    e.printStackTrace();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(-1, "Connection failed");
                            }
                        });
                    }
                }
            }
        };
        thread.start();

    }

    /**
     * Rows show each variant's resolution height with a "p" suffix, e.g. 720 becomes "720p"; the
     * TextView is kept in the row's tag so a recycled row skips findViewById.
     */
    private class QualityAdapter extends ArrayAdapter<PlaylistData> {

        public QualityAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView name;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                name = convertView.findViewById(android.R.id.text1);
                convertView.setTag(name);
            } else {
                name = (TextView) convertView.getTag();
            }
            PlaylistData item = getItem(position);
            name.setText(item.getStreamInfo().getResolution().height + "p");
            return convertView;
        }
    }
}
