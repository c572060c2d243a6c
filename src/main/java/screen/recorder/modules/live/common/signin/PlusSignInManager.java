/*
 * Wraps a Google Play services API client as an app-wide singleton for Google+ sign-in and profile
 * access. connect builds the client with the Plus API and the profile and login scopes. The
 * client's callbacks come back through the inner handlers, which record a connection state and
 * forward to the latest registered listener. The account and person lookups read from that client,
 * and disconnect tears it down so the next connect builds a new one.
 */
package screen.recorder.modules.live.common.signin;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class PlusSignInManager {
    private static PlusSignInManager instance;

    private GoogleApiClient apiClient;
    private Context context;
    private SignInListener listener;
    private PersonLoadListener personListener;

    private int connectionState = 0; // 0:initial 1:suspended 2:connected 3:connect failed
    private ConnectionHandler connectionHandler = new ConnectionHandler();
    private ConnectionFailedHandler connectionFailedHandler = new ConnectionFailedHandler();
    private ResultHandler resultHandler = new ResultHandler();

    public interface SignInListener {
        void onConnectionSuspended(int cause);

        void onConnected(Bundle bundle);

        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public interface PersonLoadListener {
        void onPersonLoaded(Person person);
    }

    private PlusSignInManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context supplies the application context kept for every later call.
     * getInstance takes no lock.
     */
    public static PlusSignInManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlusSignInManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the most recent caller's listener receives callbacks. The client is built once and
     * reused until disconnect sets it to null, and connect() is called only while isConnected() returns false.
     */
    public void connect(SignInListener listener) {
        this.listener = listener;

        if(apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addConnectionCallbacks(connectionHandler)
                    .addOnConnectionFailedListener(connectionFailedHandler)
                    .build();
        }

        if(apiClient != null) {
            if(!apiClient.isConnected()) {
                apiClient.connect();
            }
        }
    }

    public boolean isConnected() {
        if(apiClient != null) {
            return apiClient.isConnected();
        }
        return false;
    }

    /**
     * Being signed in is treated as the same thing as being connected.
     */
    public boolean isSignedIn() {
        return isConnected();
    }

    /**
     * Unlike getCurrentPerson, this checks only that a client exists, not that it is connected.
     */
    public String getAccountName() {
        if(apiClient != null) {
            return Plus.AccountApi.getAccountName(apiClient);
        }

        return null;
    }

    /**
     * Returns null when there is no client, when isConnected() is false, or when the lookup yields nothing.
     * The lookup runs twice, once to test and once to return.
     */
    public Person getCurrentPerson() {
        if(apiClient != null && apiClient.isConnected()) {
            if(Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
                return Plus.PeopleApi.getCurrentPerson(apiClient);
            }
        }

        return null;
    }

    /**
     * Callbacks are unregistered first, so neither the reconnect requested by
     * clearDefaultAccountAndReconnect nor the disconnect reaches the listener. The client is then
     * dropped so connect builds a new one.
     */
    public void disconnect() {
        if(apiClient != null) {
            apiClient.unregisterConnectionCallbacks(connectionHandler);
            apiClient.unregisterConnectionFailedListener(connectionFailedHandler);
            apiClient.clearDefaultAccountAndReconnect();
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * Drops both listeners but leaves the client and its connection as they are.
     */
    public void release() {
        clearListener();
        clearPersonListener();
    }

    public void clearListener() {
        listener = null;
    }

    public void clearPersonListener() {
        personListener = null;
    }

    /**
     * Each callback records the state before forwarding, so the state updates even when no
     * listener is set.
     */
    class ConnectionHandler implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnectionSuspended(int cause) {
            connectionState = 1;
            if(listener != null) {
                listener.onConnectionSuspended(cause);
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            connectionState = 2;
            if(listener != null) {
                listener.onConnected(bundle);
            }
        }
    }

    class ConnectionFailedHandler implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            connectionState = 3;
            if(listener != null) {
                listener.onConnectionFailed(connectionResult);
            }
        }
    }

    /**
     * Ignores the loaded buffer and reads the current person from the client. It reports that
     * person only when a person listener is set and the lookup is non-null.
     */
    class ResultHandler implements ResultCallback {
        public void handleResult(People.LoadPeopleResult personBuffer) {
            if(personListener != null) {
                if(Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
                    Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
                    if(person != null) {
                        personListener.onPersonLoaded(person);
                    }
                }
            }
        }

        @Override
        public void onResult(Result result) {
            handleResult((People.LoadPeopleResult) result);
        }
    }
}
