/*
 * Opens a local file in a viewer app through a FileProvider content Uri. It prefers the package in
 * WPS_PACKAGE when that is installed, and otherwise lets any app that handles the file's MIME type
 * take it.
 */
package com.mivelix.anbao.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Opens a received document in WPS Office when it is installed, otherwise in any app that views
 * the file type.
 */
public class WpsModel {

    private static final String WPS_PACKAGE = "cn.wps.moffice_eng";

    public static void openFile(Context context, File file) {
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, Util.getMediaType(file.getName()));
        // NEW_TASK allows starting from a context that is not an activity, and the read grant lets
        // the viewer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Util.isAvilible(context, WPS_PACKAGE)) {
            // Restricting the intent to one package skips the chooser; when that package is
            // absent, any matching app may handle the intent.
            intent.setPackage(WPS_PACKAGE);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
