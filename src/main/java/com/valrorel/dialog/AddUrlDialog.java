/*
 * Shows an alert with one text field typed for URIs. OK passes the link that Utils.extractUrl
 * finds in the typed text, trimmed, to the registered listener. Cancel only closes the dialog. The
 * listener field is read when OK is pressed, so it can be set after show.
 */
package com.valrorel.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.valrorel.util.Utils;

/**
 * Asks for a link; OK hands the link found in the field to the listener.
 */
public class AddUrlDialog {

    public interface Listener {
        void onUrlAdded(String url);
    }

    /**
     * Stays null until setListener is called; OK then does nothing.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        final EditText input = new EditText(context);
        input.setHint("http://");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(context)
                .setTitle("Add URL")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The match may start with the character before the link.
                        if (listener != null) {
                            listener.onUrlAdded(Utils.extractUrl(input.getText().toString()).trim());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
