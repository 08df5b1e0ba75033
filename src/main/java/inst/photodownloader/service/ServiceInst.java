/*
 * Foreground service that turns a copied Instagram link into a system download. onCreate posts an
 * ongoing notification and registers a clipboard listener. Each plain-text clip starts a worker
 * thread that holds the service's monitor while it fetches the page, picks the og:image or
 * og:video URL by the medium meta tag, reads the owner's name from embedded page JSON, and
 * enqueues the file with DownloadManager. The userName and sourceUrl fields carry results between
 * parseWebSite, getUserName and downloadFromUrl. Failures surface as a toast posted to the main
 * looper.
 */
package inst.photodownloader.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import inst.photodownloader.HomeActivity;
import inst.photodownloader.R;
import inst.photodownloader.helper.Extra;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ServiceInst extends IntentService {

    /**
     * Set in onCreate before the listener is registered, so the listener can read the current clip
     * from it.
     */
    ClipboardManager clipBoard ;
    /**
     * Written by getUserName and read by downloadFromUrl for the title and file name. It is never
     * cleared, so a page whose name is not found reuses the previous post's name.
     */
    String userName;
    /**
     * Reset to null at the start of each parseWebSite call, so a failed parse never returns the
     * previous post's URL.
     */
    String sourceUrl;
    int enabled;


    public ServiceInst() {
        super("ServiceInst");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so the service is in the foreground with its notification before the
        // listener is active.
        showNotification();

        clipBoard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The callback does only cheap checks and hands the network work to a new thread.
        clipBoard.addPrimaryClipChangedListener(new ClipboardListener());

        Log.e("ServiceInst","onCreate");

    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.e("ServiceInst","onBind");
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("ServiceInst","onHandleIntent");

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e("ServiceInst","onStartCommand");
        // START_STICKY: the system recreates the service after killing it. super is not called, so
        // onHandleIntent never runs.
        return START_STICKY;
    }


    /**
     * Blocking network call, so it must run off the main thread. Returns the og:image or og:video
     * URL, chosen by the medium meta tag. On failure or an unknown medium, it returns null.
     */
    public String parseWebSite(String url) {
        Document doc = null;
        sourceUrl = null;
        // UnknownHostException and HttpStatusException are IOException subclasses, so their
        // catches must come before the IOException one; both return null without logging.
        try{

            OkHttpClient client = new OkHttpClient();
            final String INSTAGRAM_AGENT = "Mozilla/5.0 (Windows NT 6.1 Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0";
            // Sets the JVM-wide http.agent property, so it also changes the default agent for
            // other HTTP code in this process, not just for this request.
            System.setProperty("http.agent", INSTAGRAM_AGENT);
            // Only the first URL found in the text is fetched. If none is found, get(0) throws
            // IndexOutOfBoundsException, which is not caught here and reaches the caller's
            // catch-all.
            Request request = new Request.Builder().url(Extra.extractUrls(url).get(0)).header("User-Agent", INSTAGRAM_AGENT).build();
            okhttp3.Response response = client.newCall(request).execute();
            doc = Jsoup.parse(response.body().string());

            // Only the first meta tag named medium counts; without one, no name is read and null
            // is returned.
            Element metaTag = doc.select("meta[name=medium]").first();

            if (metaTag != null ){

                if(doc!=null)
                    userName = getUserName(doc);

                if (metaTag.attr("content").equals("image")) {
                    Element metaOgImage = doc.select("meta[property=og:image]").first();
                    if (metaOgImage != null) {
                        this.sourceUrl = metaOgImage.attr("content");
                    }
                } else if (metaTag.attr("content").equals("video")) {
                    Element metaOgVideo = doc.select("meta[property=og:video]").first();
                    if (metaOgVideo != null) {
                        this.sourceUrl = metaOgVideo.attr("content");
                    }
                }

            }
        }catch (UnknownHostException e){

        } catch (HttpStatusException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null result makes Uri.parse throw inside downloadFromUrl, so the caller shows the
        // error toast.
        return sourceUrl;
    }


    /**
     * Looks for a script of the form window._sharedData = {...}; and strips the trailing semicolon
     * and the prefix. It then walks entry_data.PostPage[0].graphql.shortcode_media.owner.username.
     * Each matching script overwrites the name, so the last one wins.
     */
    public String getUserName(Document doc){
        Elements scripts = doc.select("script[type=text/javascript]");
        for (int i=0;i<scripts.size();i++){
            String script = scripts.get(i).html();
            // The script must contain the marker and end with ;, and after that last character is
            // dropped it must also start with the exact prefix, including the spaces around =.
            if (script.contains("window._sharedData") && script.endsWith(";")) {
                script = script.substring(0, script.length() - 1);
                if (script.startsWith("window._sharedData = ")) {
                    try {
                        JSONObject jsonObject = new JSONObject(script.replaceFirst("window._sharedData = ", ""));
                        JSONObject entryDataObject = jsonObject.getJSONObject("entry_data");
                        JSONArray postPageArray = entryDataObject.getJSONArray("PostPage");
                        // A missing key or an empty PostPage array throws JSONException, which is
                        // logged and leaves userName unchanged.
                        JSONObject postPageObject = (JSONObject) postPageArray.get(0);
                        JSONObject graphQLObject = postPageObject.getJSONObject("graphql");
                        JSONObject shortcodeMediaObject = graphQLObject.getJSONObject("shortcode_media");
                        JSONObject ownerObject = shortcodeMediaObject.getJSONObject("owner");
                        userName = ownerObject.get("username").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return userName;
    }

    @Override
    public void onDestroy() {
        Log.e("ServiceInst","onDestroy");
        // Ends the whole app process, not only this service.
        android.os.Process.killProcess(android.os.Process.myPid());
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    public void downloadFromUrl(String mediaUrl) throws IOException {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(mediaUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // Above API 13 the notification stays after the download completes; on older versions it
        // shows only while the download runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        // Default title, replaced below when the URL looks like a video or a photo.
        request.setTitle(userName);

        String fileName = "";
        if(mediaUrl.contains(".mp4")){
            fileName = fileNameOf(userName)+".mp4";
            // Saved in a folder named after the app inside the public Downloads folder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name)+"/"+fileName);
            request.setTitle(userName+"'s video");
            request.setDescription(getString(R.string.app_name)+"/"+fileName);
        }else if(mediaUrl.contains(".jpg")){
            fileName = fileNameOf(userName)+".jpg";
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name)+"/"+fileName);
            request.setTitle(userName+"'s photo");
            request.setDescription(getString(R.string.app_name)+"/"+fileName);

        }
        // Lets the media scanner index the finished file so that galleries can list it.
        request.allowScanningByMediaScanner();
        // The returned download id is not kept; progress and completion are reported only by the
        // system notification.
        downloadManager.enqueue(request);


    }

    /**
     * String.valueOf turns a null name into "null", and every slash or backslash becomes an
     * underscore so the name cannot add folder levels; e.g. "a/b" gives "a_b".
     */
    private static String fileNameOf(String name) {
        return String.valueOf(name).replaceAll("[/\\\\]", "_");
    }

    public void showNotification(){
        Log.e("ServiceInst","showNotification");
        // Before Android O the id stays empty, which works because channels do not exist there.
        String NOTIFICATION_CHANNEL_ID = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NOTIFICATION_CHANNEL_ID = startMyOwnForeground();

        }

        String contentTitle = getString(R.string.app_name);

        Intent intentDownload = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the system's list of downloads.
        PendingIntent pDownload = PendingIntent.getActivity(this, 0,intentDownload, 0);

        Intent intentHome = new Intent(this, HomeActivity.class);
        intentHome.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces flags instead of adding them, so intentHome ends up with only
        // CLEAR_TOP and SINGLE_TOP.
        intentHome.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent intentCloseService = new Intent(this, HomeActivity.class);
        intentCloseService.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intentCloseService.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentCloseService.putExtra("close",true);
        // Again only the last setFlags counts: this intent keeps just CLEAR_TOP, plus the close
        // extra for HomeActivity.
        intentCloseService.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Both use request code 0, but PendingIntent matching ignores extras and compares
        // categories, so the LAUNCHER category keeps the two distinct. FLAG_UPDATE_CURRENT
        // refreshes the close extra on an existing one.
        PendingIntent ps = PendingIntent.getActivity(this, 0,intentCloseService, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pi = PendingIntent.getActivity(this, 0,intentHome, PendingIntent.FLAG_UPDATE_CURRENT);


        // On Android O and later the channel's importance, not setPriority, decides how the
        // notification is shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(contentTitle)
                .setContentText("Click copy link to download photo/video")
                .setSmallIcon(R.mipmap.ic_launcher)
                .addAction(R.drawable.gallery,"Downloads",pDownload)
                .addAction(R.drawable.power,"Close",ps)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pi);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

        Log.e("ServiceInst","showNotification_end");

        // startForeground needs a non-zero id.
        startForeground(7524583, notification);

    }

    /**
     * Creates or refreshes the channel and returns its id for the builder; calling it again with
     * the same id does not change an importance the user may have set.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "inst.photodownloader";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

    public class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

        @Override
        public void onPrimaryClipChanged() {

            // Each check guards the next: a clip must exist and have at least one item, that item
            // must have text, and the clip must be described as text/plain.
            final ClipData clipData = clipBoard.getPrimaryClip();
            if(clipData!=null) {
                if (clipData.getItemCount() > 0) {
                    if (clipData.getItemAt(0).getText() != null) {
                        if (clipBoard.hasPrimaryClip()) {
                            ClipData clip = clipBoard.getPrimaryClip();
                            if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                if (clip != null) {
                                    // A fresh thread per change keeps the network request off the
                                    // listener's thread; threads from quick successive copies wait
                                    // their turn on the service monitor.
                                    new Thread(new downloadRun(clipBoard.getPrimaryClip())).start();

                                }
                            }
                        }
                    }
                }
            }
        }

        class downloadRun implements Runnable {
            ClipData clipData;

            downloadRun(ClipData clipData) {
                this.clipData = clipData;
            }

            @Override
            public void run() {
                String instagramUrl = clipData.getItemAt(0).getText().toString();
                Log.e("ServiceInst","instagramUrl:"+instagramUrl);
                if(instagramUrl.contains("instagram.") && instagramUrl.contains("http")){
                    // One post at a time, so userName and sourceUrl belong to the same post.
                    synchronized (ServiceInst.this) {
                        try {
                            String mediaUrl = parseWebSite(instagramUrl);
                            // Any state but default or enabled means the download provider is
                            // disabled, so an error is shown.
                            enabled = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
                            if(enabled==PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabled==PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
                                downloadFromUrl(mediaUrl);
                            }else{
                                showErrorToast();
                            }

                        }catch (Exception e){
                            // Catches everything from parsing and downloading, including text with
                            // no URL or a null media URL, and reports it all as one error toast.
                            e.printStackTrace();
                            showErrorToast();
                        }
                    }
                }
            }
        }


    }

    public void showErrorToast(){
        // Toasts need a thread with a Looper, so the worker threads post to the main one.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ErrorRun());
    }

    class ErrorRun implements Runnable {
        @Override
        public void run() {
            Toast.makeText(ServiceInst.this,R.string.problem, Toast.LENGTH_SHORT).show();

        }
    }


}
