/*
 * Listens for Firebase instance ID token refreshes: when the service reports a new token, the code
 * fetches it, logs it at debug level under the app tag and passes it to sendRegistrationToServer.
 */
package gian.volontariato.VolontariaMente;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class VolontariaMenteFirebaseInstanceId extends FirebaseInstanceIdService
{
    final String TAG = "Volontari@Mente";
    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    void sendRegistrationToServer(String token)
    {
        // Add custom implementation, as needed.
    }
}
