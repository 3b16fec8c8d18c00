/*
 * Robolectric tests that drive the app's screens and network code against a local HTTP server
 * started for each test. The server answers from a map of byte arrays keyed by path and records
 * every requested path, so a test can wait until a given page has been fetched. Helpers build post
 * pages in the shape the parser reads, launch MainActivity through Launcher with a link on the
 * clipboard, and advance background work and the main looper until a condition holds. The tests
 * then check views, dialogs, toasts, started intents, stored files and preferences.
 */
package com.daltaria.repostgram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Paint;
import android.net.*;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** The jobs through the app as its manifest joins it, against a site on 127.0.0.1 (files by path, 404 otherwise). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Response bodies by request path; tests add or remove entries to change what the server
     * answers.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every path asked for, including paths answered with 404.
     */
    private final Set<String> served = ConcurrentHashMap.newKeySet();
    private HttpServer site;
    /**
     * URLs of the two post pages built in setUp: one with several items and one with a single
     * image.
     */
    private String several;
    private String single;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // The path is recorded before answering, so waits on served hold even for missing
            // pages.
            served.add(path);
            // A 404 sends no body (length -1). Paths ending in "4", such as "/s2.mp4", are sent
            // with length 0, which makes the server stream them chunked with no Content-Length.
            // Other paths give their exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : path.endsWith("4") ? 0 : body.length);
            exchange.getResponseBody().write(body == null ? new byte[0] : body);
            exchange.close();
        });
        site.start();
        // Sidecar post whose second child has a video_url with a query. Both media paths are
        // served, because getPath drops the query from the request.
        several = post("s", "'is_video':false,'display_url':'@s1.png','edge_sidecar_to_children':{'edges':["
                + "{'node':{'display_url':'@s1.png'}},{'node':{'display_url':'@s2.png','video_url':'@s2.mp4?s=1'}}]}", "/s1.png", "/s2.mp4");
        single = post("i", "'is_video':false,'display_url':'@i.png'", "/i.png");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + site.getAddress().getPort() + path;
    }

    // Post <code>: shortcode_media with these fields (' for ", @ for the site) and owner ana; images at the paths
    private String post(String code, String fields, String... media) throws Exception {
        // Every media path, videos included, serves the same PNG from the project's drawables; the
        // owner's avatar serves a second one.
        for (String path : media) {
            files.put(path, Files.readAllBytes(Paths.get("src/main/res/drawable/step1.png")));
        }
        files.put("/ana.png", Files.readAllBytes(Paths.get("src/main/res/drawable/step2.png")));
        // The shared-data JSON is followed by a closing tag and the opening of another script, and
        // page() wraps the whole in one more script tag.
        return page(code, ("window._sharedData = {'entry_data':{'PostPage':[{'graphql':{'shortcode_media':{" + fields
                + ",'owner':{'username':'ana','profile_pic_url':'@ana.png'}}}}]}};</script><script type='text/javascript'>")
                .replace('\'', '"').replace("@", url("/")));
    }

    private String page(String code, String script) {
        files.put("/p/" + code + "/", ("<script type=\"text/javascript\">" + script + "</script>").getBytes());
        return url("/p/" + code + "/");
    }

    private ActivityController<MainActivity> launch(String copied) {
        return Launcher.launch(app, copied);
    }

    // Lets background work and timers run until done holds, then a little longer
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds and ends early once done has been true in 20 rounds, which need
        // not be in a row. Each round gives background threads 20 ms of real time and gives the
        // main looper 100 ms for posted tasks and delays.
        for (int i = 0, after = 0; i < 300 && after < 20; i++) {
            after += done.getAsBoolean() ? 1 : 0;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tapPreview(Activity main) {
        // Preview ignores a tap within a second of the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.preview).performClick();
    }

    // The preview screen as MainActivity opens it for the copied link, once fetched
    private ActivityPreview preview(String link) throws Exception {
        // Sets up the other app, storage and FileProvider before launching, so the preview's save
        // and share steps have what they need.
        Launcher.preparePhone(app);
        MainActivity main = launch(link).get();
        // Waits until the post page is requested, plus the extra rounds waitFor adds, so the fetch
        // can finish before the tap.
        waitFor(() -> served.contains(Uri.parse(link).getPath()));
        tapPreview(main);
        // Built from the intent MainActivity started, so the preview gets the same "content"
        // extra.
        return Robolectric.buildActivity(ActivityPreview.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private Intent repost(ActivityPreview preview) throws Exception {
        preview.findViewById(R.id.repost).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The share intent is read from the EXTRA_INTENT extra of the started intent, where a
        // chooser carries its target.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Set by request()'s callback: the parsed post, or the string "error" as a marker for onError.
     */
    private Object fetched;

    private InstaObjectData request(String link) throws Exception {
        fetched = null;
        NetworkUtils.request(app, link, new IOnInstaResponse() {
            @Override
            public void onResponse(InstaObjectData instaObjectData) {
                fetched = instaObjectData;
            }

            @Override
            public void onError() {
                fetched = "error";
            }
        });
        waitFor(() -> fetched != null);
        // Returns null for any failure, so tests can assert null for bad input.
        return fetched instanceof InstaObjectData ? (InstaObjectData) fetched : null;
    }

    @Test
    public void launchShowsMainScreen() {
        MainActivity main = launch(null).get();
        // The package's launcher intent must resolve to MainActivity, which checks the manifest
        // entry.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertTrue((((TextView) main.findViewById(R.id.back_to_instagram)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertTrue(main.findViewById(R.id.edt_link).isShown() && main.findViewById(R.id.preview).isShown());
        assertFalse(main.findViewById(R.id.clear_text).isShown() || main.findViewById(R.id.layout_error).isShown());
    }

    @Test
    public void copiedLinkFillsFieldAndShowsBannerForTwoSeconds() {
        // a share link in form, whose request goes to this machine and not to the site
        String link = "https://www.instagram.com@127.0.0.1:9/p/Bx1/";
        MainActivity main = launch(link).get();
        EditText field = main.findViewById(R.id.edt_link);
        assertEquals(link, field.getText().toString());
        assertEquals(link.length(), field.getSelectionStart());
        // The banner shows at start and is hidden after 2.5 s of looper time.
        assertTrue(main.findViewById(R.id.layout_error).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(main.findViewById(R.id.layout_error).isShown());
    }

    @Test
    public void clearShowsWithTextAndEmptiesField() {
        MainActivity main = launch(null).get();
        ((EditText) main.findViewById(R.id.edt_link)).setText("typed");
        main.findViewById(R.id.clear_text).performClick();
        assertEquals("", ((EditText) main.findViewById(R.id.edt_link)).getText().toString());
        assertFalse(main.findViewById(R.id.clear_text).isShown());
    }

    @Test
    public void previewOpensFetchedPostAtOnceOrAfterLoading() throws Exception {
        // First round: the post was fetched at launch, so a tap opens the preview at once with no
        // dialog.
        MainActivity main = launch(single).get();
        waitFor(() -> served.contains("/p/i/"));
        tapPreview(main);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("ana", ((InstaObjectData) opened.getSerializableExtra("content")).getCustomerName());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) main.findViewById(R.id.edt_link)).setText(single);
        // Second round: setting the link text again leads to a new fetch behind a dialog, and the
        // preview opens once that dialog hides.
        tapPreview(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(new ComponentName(app, ActivityPreview.class), shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void previewOpensNothingWithoutPost() throws Exception {
        MainActivity main = launch(null).get();
        // With no link, nothing is fetched and no dialog appears.
        tapPreview(main);
        assertNull(ShadowDialog.getLatestDialog());

        main = launch(single).get();
        ((EditText) main.findViewById(R.id.edt_link)).setText(url("/p/gone/"));
        waitFor(() -> served.contains("/p/i/"));
        // A link to a missing page shows a dialog that closes with no screen opened.
        tapPreview(main);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With no active network, the tap gives a network-error toast and no new dialog: the count
        // stays at the one dialog shown above.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapPreview(main);
        assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void readsImageVideoAndSeveralItems() throws Exception {
        // A single image: its content link is its display URL.
        InstaObjectData post = request(single);
        assertEquals(url("/ana.png"), post.getCustomerProfileImageUrl());
        assertEquals(Arrays.asList(url("/i.png")), post.getContentLinks());
        assertFalse(post.isVideo());

        // A video post lists its video URL instead of its display URL.
        post = request(post("v", "'is_video':true,'display_url':'@v.png','video_url':'@v.mp4'"));
        assertTrue(post.isVideo());
        assertEquals(Arrays.asList(url("/v.mp4")), post.getContentLinks());

        // A sidecar lists its children in order: each child's video URL when present, with the
        // query kept, or else its display URL.
        assertEquals(Arrays.asList(url("/s1.png"), url("/s2.mp4?s=1")), request(several).getContentLinks());
    }

    @Test
    public void failsOnBadLinkOrMissingOrBrokenData() throws Exception {
        // Four failures: text that is not a URL, a 404, a page with no entry data, and shared data
        // cut off mid-JSON.
        for (String link : new String[]{"not a link", url("/p/gone/"), page("open", "window._sharedData = {};"),
                page("bad", "window._sharedData = {'entry_data':;</script><script type=\"text/javascript\">")}) {
            assertNull(link, request(link));
        }
    }

    @Test
    public void previewShowsOwnerAndEveryItem() throws Exception {
        ActivityPreview preview = preview(several);
        LinearLayout content = preview.findViewById(R.id.content);
        // Waits for Picasso to load the avatar and the first image.
        waitFor(() -> ((ImageView) preview.findViewById(R.id.avatar)).getDrawable() != null
                && ((ImageView) content.getChildAt(0)).getDrawable() != null);
        assertEquals("ana", ((TextView) preview.findViewById(R.id.name)).getText().toString());
        // The second child is a video view holding the mp4 link with its query.
        assertEquals(url("/s2.mp4?s=1"), shadowOf((VideoView) content.getChildAt(1)).getVideoURIString());
        assertTrue(preview.findViewById(R.id.save).isShown() && preview.findViewById(R.id.repost).isShown());
    }

    @Test
    public void saveStoresEveryItemInGalleryOrTellsOfError() throws Exception {
        ActivityPreview preview = preview(several);
        preview.findViewById(R.id.save).performClick();
        waitFor(() -> preview.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // Files land in a Repostgram folder under public Pictures, each named by the last path
        // segment without the query.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Repostgram");
        assertTrue(new File(folder, "s1.png").length() > 0 && new File(folder, "s2.mp4").length() > 0);
        // The image is added to the images media store by its file path.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(new File(folder, "s1.png").getPath(), insert.getContentValues().get("_data"));
        // The video is handed to the media scanner with a broadcast.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(folder, "s2.mp4"))).toUri(0), scan.toUri(0));

        // With the mp4 gone, the server answers 404, so a second save ends with the error toast
        // even though both files are cached.
        files.remove("/s2.mp4");
        preview.findViewById(R.id.save).performClick();
        waitFor(() -> preview.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void repostSharesOneOrSeveralFiles() throws Exception {
        // One image is shared with the image type and a FileProvider URI for its file under
        // Pictures.
        Intent send = repost(preview(single));
        assertEquals(ShareHelper.TYPE_IMAGE, send.getType());
        assertEquals(Uri.parse("content://com.daltaria.repostgram.provider/external/Pictures/Repostgram/i.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        send = repost(preview(several));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString().matches("\\[content://.*, content://.*]"));
        // Both reposts in this test raised the count, from 0 to 2.
        assertEquals(2, SharePreferenceUtils.getInt(app, "repost_count"));
    }

    @Test
    public void ratingAskedAtTwelfthRepostNotAgainWithinSevenDays() throws Exception {
        ActivityPreview preview = preview(single);
        // A count of 11 makes this repost the 12th, which asks for a rating.
        SharePreferenceUtils.saveInt(app, "repost_count", 11);
        repost(preview);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.daltaria.repostgram"), shadowOf(app).getNextStartedActivity().getData());

        // The count is set back to 11, but the rating time saved by the earlier tap holds the
        // prompt back, so only one dialog was ever shown.
        SharePreferenceUtils.saveInt(app, "repost_count", 11);
        repost(preview);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void helpShowsFourSlidesAndCloses() {
        MainActivity main = launch(null).get();
        main.findViewById(R.id.help).performClick();
        Activity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ArrayList<View> views = new ArrayList<>();
        // Each step looks up the views showing that text and taps the first one found; Close on
        // the last slide finishes the screen.
        for (String text : new String[]{"Step 1", "Next", "Step 2", "Next", "Step 3", "Next", "Step 4", "Close"}) {
            intro.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            views.remove(0).performClick();
        }
        assertTrue(intro.isFinishing());
    }

    @Test
    public void backToInstagramOpensInstalledApp() throws Exception {
        MainActivity main = launch(null).get();
        // With the other app not installed, the tap starts nothing; once preparePhone installs it,
        // the tap starts its launcher activity.
        main.findViewById(R.id.back_to_instagram).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        Launcher.preparePhone(app);
        main.findViewById(R.id.back_to_instagram).performClick();
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void pushMessageShowsDialogWhileStarted() {
        ActivityController<MainActivity> main = launch(null);
        Bundle bundle = new Bundle();
        // A notification payload with a title and a body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Hello");
        bundle.putString("gcm.n.body", "New posts");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(bundle));
        // A message without those fields is also sent; the count below shows that it adds no
        // dialog.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();
        // Once stopped, the screen is unregistered from EventBus, so the third message adds no
        // dialog to it.
        main.pause().stop();
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
        // other tests' screens are registered too: keep this one's dialogs
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        shown.removeIf(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() != main.get());
        assertEquals(1, shown.size());
        assertEquals("Hello", shadowOf(shown.get(0)).getTitle().toString());
        assertEquals("New posts", ((TextView) shown.get(0).findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void countersAndDates() {
        // Thirteen reposts: rating is enabled only at exactly the 12th, and ads from the 5th
        // onward.
        for (int reposts = 1; reposts <= 13; reposts++) {
            SharePreferenceUtils.updateCount(app);
            assertEquals(reposts == 12, SharePreferenceUtils.enableRate(app));
            assertEquals(reposts >= 5, SharePreferenceUtils.enableAds(app));
        }
        SharedPreferences prefs = app.getSharedPreferences("Repostgram", Context.MODE_PRIVATE);
        assertEquals(13, prefs.getInt("repost_count", 0));
        assertFalse(SharePreferenceUtils.isRated(app));
        SharePreferenceUtils.saveCountDown(app);
        assertTrue(SharePreferenceUtils.isRated(app));
        // Seven days is 604,800,000 ms; the stored rating time is moved a minute inside that span
        // and then a minute outside it.
        long sevenDays = 7 * 24 * 3600 * 1000L;
        prefs.edit().putLong(SharePreferenceUtils.COUNT_DOWN_RATE, System.currentTimeMillis() - sevenDays + 60000).commit();
        assertTrue(SharePreferenceUtils.isRated(app));
        prefs.edit().putLong(SharePreferenceUtils.COUNT_DOWN_RATE, System.currentTimeMillis() - sevenDays - 60000).commit();
        assertFalse(SharePreferenceUtils.isRated(app));
    }

    @Test
    public void connectedOnlyWithConnectedActiveNetwork() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        assertTrue(NetworkUtils.isConnected(app));
        // Robolectric's default network starts connected; marking it disconnected makes
        // isConnected false.
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(NetworkUtils.isConnected(app));
    }
}
