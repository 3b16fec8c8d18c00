/*
 * Preview screen for one fetched post, received as a serialized InstaObjectData under the
 * "content" extra. It shows the owner's avatar and name, then adds one view per content link: a
 * square VideoView that starts playing for .mp4 paths, or an ImageView loaded through Picasso.
 * Save downloads every link. Repost downloads only the links missing from FileCache, then shares
 * the cached files and may ask for a rating.
 */
package com.daltaria.repostgram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ActivityPreview extends ActivityBase {

    private InstaObjectData mInstaObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        mInstaObject = (InstaObjectData) getIntent().getSerializableExtra("content");

        Picasso.with(this).load(mInstaObject.getCustomerProfileImageUrl()).into((ImageView) findViewById(R.id.avatar));
        ((TextView) findViewById(R.id.name)).setText(mInstaObject.getCustomerName());

        LinearLayout content = findViewById(R.id.content);
        // Videos get a height equal to the screen width, so each one is square across the full
        // width.
        int height = getResources().getDisplayMetrics().widthPixels;
        for (String link : mInstaObject.getContentLinks()) {
            // Only the path is tested, so a query does not hide the type: a link ending
            // "/s2.mp4?s=1" has the path "/s2.mp4" and gets a video view.
            if (Uri.parse(link).getPath().endsWith(".mp4")) {
                VideoView videoView = new VideoView(this);
                content.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, height);
                videoView.setVideoURI(Uri.parse(link));
                videoView.start();
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                content.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                Picasso.with(this).load(link).into(imageView);
            }
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(mInstaObject.getContentLinks(), false);
            }
        });

        findViewById(R.id.repost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Links already in FileCache are not fetched again; when all of them are cached,
                // the share happens at once.
                ArrayList<String> missing = new ArrayList<>();
                for (String link : mInstaObject.getContentLinks()) {
                    if (FileCache.getInstance().getFile(link) == null) {
                        missing.add(link);
                    }
                }
                if (missing.isEmpty()) {
                    repost();
                } else {
                    download(missing, true);
                }
            }
        });
    }

    // Once every link has arrived, reposts or tells the user that the post is saved; tells of an error
    private void download(final ArrayList<String> links, final boolean repost) {
        NetworkUtils.download(getApplicationContext(), links, new IOnDownloadListener() {
            // Counter shared by this listener's callbacks for this one call; it counts only
            // successes.
            private int downloaded;

            @Override
            public void onSuccess(File file) {
                // Acts only when successes reach the number of links asked for. With two links,
                // the first success makes 1, which is below 2, so it returns; the second makes 2
                // and goes on.
                if (++downloaded < links.size()) {
                    return;
                }
                if (repost) {
                    repost();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError() {
                // The toast shows on each error; the count above then falls short, so no save
                // message or share follows for this call.
                Toast.makeText(getApplicationContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void repost() {
        ArrayList<File> files = new ArrayList<>();
        // Every link is looked up, not only the ones just downloaded, so all of them are expected
        // in FileCache by now.
        for (String link : mInstaObject.getContentLinks()) {
            files.add(FileCache.getInstance().getFile(link));
        }
        // One file is shared with an image or video type taken from the post's video flag; several
        // files go through the multiple-media share.
        if (files.size() == 1) {
            ShareHelper.shareMedia(this, files.get(0), mInstaObject.isVideo() ? ShareHelper.TYPE_VIDEO : ShareHelper.TYPE_IMAGE);
        } else {
            ShareHelper.shareMultipleMedia(this, files);
        }

        // The count is raised before the check, so the check includes this repost.
        SharePreferenceUtils.updateCount(this);
        if (SharePreferenceUtils.enableRate(this) && !SharePreferenceUtils.isRated(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the rating time before opening the store page; isRated then
                            // reports true.
                            SharePreferenceUtils.saveCountDown(ActivityPreview.this);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
