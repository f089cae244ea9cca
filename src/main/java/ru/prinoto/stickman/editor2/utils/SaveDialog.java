/*
 * Shows a single-line text prompt titled with dir's absolute path and prefilled with the suggested
 * name, if one is given. On OK it passes the trimmed name to the listener. dir only supplies the
 * title: no file is created or checked here. Cancel closes the dialog with no callback.
 */
package ru.prinoto.stickman.editor2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Asks a name to save under in dir. An empty name is refused with a message.
 */
public class SaveDialog {

    public interface OnNameSelected {
        void onNameSelected(String name);
    }

    /**
     * dir must be non-null because its path is read for the title; suggestedName may be null.
     */
    public static void show(final Context ctx, File dir, final OnNameSelected listener, String suggestedName) {
        final EditText input = new EditText(ctx);
        input.setSingleLine();
        if (suggestedName != null) {
            input.setText(suggestedName);
        }
        new AlertDialog.Builder(ctx)
                .setTitle(dir.getAbsolutePath())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // Trimming first makes a name of spaces count as empty: "   " shows the
                        // toast, the listener is not called, and the dialog still closes.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(ctx, "Enter a name", Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onNameSelected(name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
