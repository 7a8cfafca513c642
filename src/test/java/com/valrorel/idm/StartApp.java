package com.valrorel.idm;

import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorel.database.DownloadDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, from its own manifest, MyApplication and
 * MainActivity, and prints what the first screen shows. Not in the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.prepare();
        TestHost.registerDocumentsProvider();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestHost.idle(3000);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        View banner = activity.findViewById(R.id.purchase_LL);
        System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? ((TextView) activity.findViewById(R.id.purchase_TV)).getText() : "(hidden)"));
        ListView list = activity.findViewById(R.id.download_list);
        System.out.println("Downloads: " + list.getCount());
        Cursor rows = new DownloadDatabase(activity).queryAllDownloads();
        while (rows.moveToNext()) {
            System.out.println("  " + rows.getString(rows.getColumnIndex("title")) + "  state " + rows.getInt(rows.getColumnIndex("state"))
                    + "  " + rows.getInt(rows.getColumnIndex("progress")) + "%");
        }
        rows.close();
    }
}
