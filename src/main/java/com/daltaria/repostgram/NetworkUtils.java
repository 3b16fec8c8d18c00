/*
 * Static network and media helpers. request fetches a post's web page on an AsyncTask and then, on
 * the main thread, cuts the embedded shared-data JSON out of the HTML and maps it to an
 * InstaObjectData for the listener. The download methods save each media URL to a folder named
 * after the app under the public Pictures directory, then add it to the file cache and register it
 * with the gallery. isConnected reports whether an active network is connected.
 */
package com.daltaria.repostgram;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    /**
     * The page is read off the main thread, while parsing and every listener callback happen in
     * onPostExecute on the main thread.
     */
    public static void request(final Context context, final String link, final IOnInstaResponse listener) {
        AsyncTask asyntask = new AsyncTask() {

            @Override
            protected String doInBackground(Object[] objects) {
                // An IOException leaves the empty string, which has no start marker, so parseData
                // reports onError.
                String result = "";
                try {
                    result = requestExcute(context, link, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                parseData((String) o, listener, link);
            }
        };
        asyntask.execute();
    }

    private static String requestExcute(Context context, final String url, IOnInstaResponse listener) throws IOException {
        URL u = new URL(url);
        URLConnection con = u.openConnection();
        // Connect and read timeouts are 5000 ms each, and a timeout surfaces as an IOException to
        // the caller.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.connect();

        InputStream in = con.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder html = new StringBuilder();
        String line;
        try {
            // readLine drops line breaks, so the page becomes one string. This lets the start and
            // end markers be matched across what were separate lines.
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String request = html.toString();
        Log.e("test", "request " + request);
        return request;
    }

    /**
     * Cuts the JSON between the shared-data marker and the next script tag, then reads the post
     * from entry_data.PostPage[0].graphql.shortcode_media. A missing marker or any missing key
     * ends in exactly one onError call; success ends in exactly one onResponse call.
     */
    private static void parseData(String readed, IOnInstaResponse listener, String url) {

        //Check wrong link
        String startText = "window._sharedData =";
        String endText = "<script type=\"text/javascript\"";

        // Only the first occurrence of the marker is used.
        int start = readed.indexOf(startText);
        if (start == -1) {
            listener.onError();
        } else {
            String fromStart = readed.substring(start);
            int end = fromStart.indexOf(endText);
            if (end == -1) {
                listener.onError();

            } else {
                // For a page holding the marker, a space, the JSON, then ";</script>" and the next
                // script tag, the 20-character marker is removed from the front and the 10
                // characters of ";</script>" from the back. The JSON remains with one leading
                // space, which JSONObject accepts.
                String beforeEnd = fromStart.substring(0, end);
                int lengthStartText = startText.length();
                String result = beforeEnd.substring(lengthStartText);
                int endpos = result.length() - ";</script>".length();
                result = result.substring(0, endpos);

                Log.e("test", result);

                try {

                    JSONObject json = new JSONObject(result);
                    JSONObject jsonObject = json.getJSONObject("entry_data").getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
                    String displayUrl = jsonObject.getString("display_url");
                    JSONObject userJson = jsonObject.getJSONObject("owner");
                    InstaObjectData instaData = new InstaObjectData();
                    instaData.setCustomerProfileImageUrl(userJson.getString("profile_pic_url"));
                    instaData.setCustomerName(userJson.getString("username"));
                    // The link is the exact string that was requested. MainActivity compares it
                    // with the field to decide whether the result is still current.
                    instaData.setLink(url);

                    //Content link
                    ArrayList<String> contentLink = new ArrayList<>();

                    // A multi-item post lists its items as edges. Each item contributes its video
                    // URL when it has one and its image URL otherwise, in the post's order.
                    if (jsonObject.has("edge_sidecar_to_children")) {
                        JSONObject content = jsonObject.getJSONObject("edge_sidecar_to_children");
                        JSONArray listChildren = content.getJSONArray("edges");
                        for (int i = 0; i < listChildren.length(); i++) {
                            JSONObject jsonChild = listChildren.getJSONObject(i);

                            if (jsonChild.getJSONObject("node").has("video_url")) {
                                //Add video url
                                contentLink.add(jsonChild.getJSONObject("node").getString("video_url"));
                            } else {
                                String displayUrlNote = jsonChild.getJSONObject("node").getString("display_url");
                                contentLink.add(displayUrlNote);
                            }

                        }
                    } else {
                        //SingleImage
                        contentLink.add(displayUrl);
                    }
                    //set sub images
                    instaData.setContentLinks(contentLink);

                    // For a post marked as a video, the list built above is replaced by that
                    // single video URL, so contentLinks always ends up holding what should be
                    // downloaded.
                    instaData.setVideo(jsonObject.getBoolean("is_video"));
                    //Add single link to content link
                    if (instaData.isVideo()) {
                        //Where single video
                        instaData.setVideoUrl(jsonObject.getString("video_url"));

                        //Remove all, add again just only video url
                        instaData.getContentLinks().clear();
                        instaData.getContentLinks().add(jsonObject.getString("video_url"));
                    }
                    listener.onResponse(instaData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }

            }
        }

    }


    /**
     * Starts one independent background download per link, so listener.onSuccess or onError is
     * called once per link, in whatever order the downloads finish. An empty list calls neither.
     */
    public static void download(Context context, ArrayList<String> links, final IOnDownloadListener listener) {
        for (int i = 0; i < links.size(); i++) {
            int type;
            // A link counts as video only when its URL path ends in "mp4". Query strings are not
            // part of the path, so a link whose path ends in ".mp4" followed by "?x=1" is still
            // typed 1.
            if (Uri.parse(links.get(i)).getPath().endsWith("mp4")) {
                //Is video
                type = 1;
            } else {
                //Is image
                type = 0;
            }
            NetworkUtils.download(context, links.get(i), type, new IOnDownloadListener() {
                @Override
                public void onSuccess(File file) {
                    listener.onSuccess(file);
                }

                @Override
                public void onError() {
                    listener.onError();
                }
            });
        }

    }


    public static void download(final Context context, final String url, final int type, final IOnDownloadListener listener) {
        AsyncTask<Void, Void, File> asyncTask = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                // The file name is the last segment of the URL path. For example, the path
                // "/a/b/photo.jpg" gives "photo.jpg", and a second download with the same name
                // writes to the same file.
                String[] fileNames = Uri.parse(url).getPath().split("/");
                String fileName = fileNames[fileNames.length - 1];
                String appDirectoryName = context.getString(R.string.app_name);
                File imageRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appDirectoryName);
                // mkdir's result is not checked, since the folder may already exist. Any real
                // failure shows up when the file is opened.
                imageRoot.mkdir();
                final File file = new File(imageRoot, fileName);
                try {
                    downloadFile(context, url, file, fileName, type);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning null is how failure reaches onPostExecute, which turns it into
                    // onError on the main thread.
                    return null;
                }
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (file != null) {
                    listener.onSuccess(file);
                } else {
                    listener.onError();
                }
            }
        };
        asyncTask.execute();
    }


    private static void downloadFile(Context context, String url, File outputFile, String fileName, int type) throws IOException {
        URL u = new URL(url);
        URLConnection conn = u.openConnection();
        // ask for uncompressed content so the content length is known
        conn.setRequestProperty("Accept-Encoding", "identity");
        // getContentLength is -1 when the server sends no length, for example with a chunked
        // response.
        int contentLength = conn.getContentLength();
        try (DataInputStream stream = new DataInputStream(u.openStream());
             DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile))) {

            byte[] buffer = new byte[8192];
            // no length (chunked): read to the end
            long remaining = contentLength >= 0 ? contentLength : Long.MAX_VALUE;
            while (remaining > 0) {
                int read = stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // An unknown length stops cleanly at end of stream. A stream that ends before the
                // declared length deletes the partial file and throws EOFException, so download
                // reports onError.
                if (read == -1 && contentLength < 0) {
                    break;
                }
                if (read == -1) {
                    stream.close();
                    fos.close();
                    outputFile.delete();
                    throw new EOFException();
                }
                fos.write(buffer, 0, read);
                remaining -= read;
            }
            stream.close();

            fos.flush();
            fos.close();

            //Add to cache
            FileCache.getInstance().addFileToCache(url, outputFile);

            // Show in folder gallery
            if (type == 0) {
                showImageInGallery(context, outputFile, fileName);
            } else {
                showVideoInGallery(context, outputFile, fileName);
            }
            Log.e("test", "download success");
        }

    }

    /**
     * Inserts a MediaStore image row pointing at the file's absolute path through the "_data"
     * column. BUCKET_ID is the hash code of the lower-cased full path.
     */
    private static void showImageInGallery(Context context, File outputFile, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, outputFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, outputFile.getName().toLowerCase(Locale.US));
        values.put("_data", outputFile.getAbsolutePath());

        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void showVideoInGallery(Context context, File outputFile, String fileName) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(outputFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as well as when the active one is
        // not connected.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
