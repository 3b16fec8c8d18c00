/*
 * Lets the user paste or auto-fill an Instagram post link, fetch its data in the background and
 * open the preview screen with the result. Text written by the program and text typed by the user
 * are told apart through the edit field's tag. setText marks the field while it writes, so
 * afterTextChanged starts a silent fetch; typing only resets the status. linkRequestStatus and
 * mInstaObject are the state shared between the fetch callbacks and the Preview button. The button
 * either reuses a successful result or starts a new fetch behind a progress dialog. onResume
 * copies the clipboard's first text item into the field whenever there is one.
 */
package com.daltaria.repostgram;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends ActivityBase {

    private EditText edtLink;
    private View clearTextView;
    /**
     * Banner that slides open briefly when a copied Instagram link is put into the field.
     */
    private LinearLayout layoutCopied;

    /**
     * Shown only by Preview-triggered fetches, and dismissed by the same request's callbacks.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Last parsed post, reused by Preview only while linkRequestStatus is REQUEST_SUCCESS.
     */
    private InstaObjectData mInstaObject;

    //Link request status values

    int REQUEST_INPROGRESS = 1;
    int REQUEST_ERROR = 2;
    int REQUEST_SUCCESS = 3;
    /**
     * 0 means there is no usable result for the current text: the field was cleared or typed in,
     * or a response came back for a different link.
     */
    private int linkRequestStatus;
    /**
     * elapsedRealtime of the last accepted Preview tap, used to ignore taps that come less than a
     * second apart.
     */
    private long lastPreviewClick;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutCopied = findViewById(R.id.layout_error);

        TextView tvBackIntoGram = findViewById(R.id.back_to_instagram);
        // ORs the underline flag into the existing paint flags so the other flags stay set.
        tvBackIntoGram.setPaintFlags(tvBackIntoGram.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvBackIntoGram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIntaApp();
            }
        });
        edtLink = findViewById(R.id.edt_link);

        clearTextView = findViewById(R.id.clear_text);
        clearTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtLink.setText("");
                // Resetting the status makes the next Preview tap fetch again instead of reusing
                // the old result.
                linkRequestStatus = 0;
            }
        });
        edtLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button appears only while the field holds text.
                clearTextView.setVisibility(TextUtils.isEmpty(editable.toString()) ? View.GONE : View.VISIBLE);
                // A null tag means the change came from the keyboard. The old result no longer
                // matches the text, so the status goes back to 0.
                if (edtLink.getTag() == null) {
                    Log.e("test", "user is typing");
                    linkRequestStatus = 0;
                } else {

                    // Programmatic text longer than 12 characters starts a fetch without a dialog.
                    // Shorter text is ignored here.
                    if (!TextUtils.isEmpty(editable.toString()) && editable.toString().length() > 12) {
                        //Request data link
                        requestDataDetail(false);
                    }
                }

            }
        });

        findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Check Time double click
                if (SystemClock.elapsedRealtime() - lastPreviewClick < 1000L) {
                    return;
                }
                if (!TextUtils.isEmpty(edtLink.getText().toString())) {
                    // The timestamp is taken only for non-empty text, so taps on an empty field
                    // never start the one-second block.
                    lastPreviewClick = SystemClock.elapsedRealtime();
                    //Check connected
                    if (!NetworkUtils.isConnected(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Any state other than success, including a silent fetch still running,
                        // starts a fresh fetch with a dialog. That fetch opens the preview itself
                        // when it returns.
                        if (linkRequestStatus == REQUEST_INPROGRESS || linkRequestStatus == 0 || linkRequestStatus == REQUEST_ERROR) {
                            Log.e("test", "before request is not complete, start new reqest");
                            mProgressDialog = ProgressDialog.show(MainActivity.this, "", "Loading...");
                            requestDataDetail(true);
                        } else if (linkRequestStatus == REQUEST_SUCCESS) {
                            // A finished silent fetch for the same link lets Preview open at once
                            // with the stored object, without another network call.
                            Intent intent = new Intent(MainActivity.this, ActivityPreview.class);
                            intent.putExtra("content", mInstaObject);
                            startActivity(intent);
                        }

                    }
                }
            }
        });


        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, IntroActivity.class);
                startActivity(intent);
            }
        });
    }

    private void requestDataDetail(final boolean hasProgress) {
        // Set before the call, so a Preview tap during the fetch sees it as in progress.
        linkRequestStatus = REQUEST_INPROGRESS;
        Log.e("test", "Link: " + edtLink.getText().toString());
        NetworkUtils.request(getApplicationContext(), edtLink.getText().toString(), new IOnInstaResponse() {

            @Override
            public void onResponse(InstaObjectData instaObjectData) {
                Log.e("Test", "Response " + instaObjectData.getCustomerName() + " profile: " + instaObjectData.getCustomerProfileImageUrl() + " " + instaObjectData.getCustomerProfileImageUrl());
                //dimiss dialog, open next screen
                if (hasProgress) {
                    mProgressDialog.dismiss();
                }

                // Only a fetch started from Preview opens the next screen. A silent fetch just
                // stores its result for a later tap.
                if (hasProgress) {
                    Intent intent = new Intent(MainActivity.this, ActivityPreview.class);
                    intent.putExtra("content", instaObjectData);
                    startActivity(intent);
                }

                //Request Success, unless the link was changed meanwhile
                linkRequestStatus = instaObjectData.getLink().equals(edtLink.getText().toString()) ? REQUEST_SUCCESS : 0;
                mInstaObject = instaObjectData;
            }

            @Override
            public void onError() {
                // After an error the next Preview tap fetches again. The dialog is closed only if
                // this request opened it.
                linkRequestStatus = REQUEST_ERROR;
                //dimiss dialog
                if (hasProgress) {
                    mProgressDialog.dismiss();
                }
                Log.e("Test", "Error");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip. An empty or missing clip leaves the field
        // alone.
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            if (clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (!TextUtils.isEmpty(text)) {
                    String copiedText = text.toString();
                    // Goes through setText so the field is tagged as program-written, and so the
                    // banner can show for Instagram links.
                    setText(copiedText);
                    //keep the cursor at the end after setText
                    edtLink.setSelection(copiedText.length());

                    //Auto request data for the copied text
                    requestDataDetail(false);
                }
            }
        }

    }


    private void showIntaApp() {
        // A null launch intent means the package is not installed, and then the tap does nothing.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "Please install Instagram app before!", Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        }
    }

    private void setText(String text) {
        // Equal text is skipped, so returning to the screen with the same clipboard does not
        // rewrite the field or replay the banner.
        if (!edtLink.getText().toString().equals(text)) {
            // The tag must stay set until setText returns, because afterTextChanged runs inside
            // that call and reads it there. Clearing it afterwards makes later keyboard edits
            // count as typing again.
            edtLink.setTag("program_set_text");

            edtLink.setText(text);

            edtLink.setTag(null);

            // The banner appears only for text beginning with the Instagram web address. Other
            // clipboard text is still placed in the field.
            if (!TextUtils.isEmpty(text) && text.startsWith("https://www.instagram.com")) {
                showAnimationLinkCopied();
            }
        }
    }


    private void showAnimationLinkCopied() {
        // The banner opens over 300 ms to the logo-margin height.
        int minHeightErrorView =  getResources().getDimensionPixelOffset(R.dimen.margin_top_logo);
        AnimationUtils.expand(layoutCopied, 300, minHeightErrorView);

        // A Handler created on the main thread posts the hide step back to that thread 2000 ms
        // later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimationCopied();
            }
        }, 2000);
    }

    private void hideAnimationCopied() {
        // Collapse runs only if the banner is still visible, shrinking it from its current height
        // over 300 ms.
        if (layoutCopied.getVisibility() == View.VISIBLE) {
            AnimationUtils.collapse(layoutCopied, 300, layoutCopied.getHeight());
        }
    }
}
