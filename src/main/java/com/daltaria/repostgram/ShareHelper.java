/*
 * Opens the system share chooser for downloaded media. It turns each file into a content URI
 * through the app's FileProvider authority and grants the receiving app read access to those URIs.
 * One file goes out as ACTION_SEND with a caller-chosen MIME type; several go out as
 * ACTION_SEND_MULTIPLE.
 */
package com.daltaria.repostgram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * MIME wildcards that callers pass to shareMedia to match the file kind.
     */
    public static final String TYPE_VIDEO = "video/*";
    public static final String TYPE_IMAGE = "image/*";

    public static void shareMedia(Activity activity, File file, String type){

        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType(type);

        // The authority string has to match the provider declared for the app, or getUriForFile
        // rejects the file.
        Uri uri = FileProvider.getUriForFile(
                activity,
                "com.daltaria.repostgram.provider", file);
        share.putExtra(Intent.EXTRA_SUBJECT, "Sharing from " + activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(share, "Share to"));
    }

    public static void shareMultipleMedia(Activity activity, List<File> files){
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The wildcard type lets images and videos be mixed in one share.
        share.setType("*/*");

        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            Uri uri = FileProvider.getUriForFile(activity, "com.daltaria.repostgram.provider", file);
            uris.add(uri);
        }
        // The cast succeeds because uris was created as an ArrayList.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);
        activity.startActivity(Intent.createChooser(share, "Share to"));

    }

}
