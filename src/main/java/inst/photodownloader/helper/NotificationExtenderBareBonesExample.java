/*
 * OneSignal extender that copies four additionalData fields (update, link, version, msg) into the
 * shared preferences under update_type, package_name, version and msg as each notification
 * arrives.
 */
package inst.photodownloader.helper;

import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONException;

public class NotificationExtenderBareBonesExample extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        try{
            // getString throws JSONException on a missing key, so fields are saved in order up to
            // the first missing one and the rest are skipped; e.g. with no version key, update and
            // link are saved but version and msg keep their old values.
            String update = receivedResult.payload.additionalData.getString("update");
            Extra.setStringPreference(getApplicationContext(),update,"update_type");
            Log.e("insta","update_type"+update);


            String link = receivedResult.payload.additionalData.getString("link");
            Extra.setStringPreference(getApplicationContext(),link,"package_name");
            Log.e("insta","package_name"+link);


            String version = receivedResult.payload.additionalData.getString("version");
            Extra.setStringPreference(getApplicationContext(),version,"version");
            Log.e("insta","version"+version);


            String msg = receivedResult.payload.additionalData.getString("msg");
            Extra.setStringPreference(getApplicationContext(),msg,"msg");

        }catch (JSONException e){
            e.printStackTrace();
            return false;
        }
        return true ;
    }
}
