package screen.recorder.modules.live.common.signin;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.h;
import com.google.android.gms.common.api.i;

/**
 * Process-wide singleton that holds one Google API client. Each connect call replaces the
 * listener, and release clears the listeners without touching the client.
 */
public class PlusSignInManager {
    private static PlusSignInManager instance;

    private com.google.android.gms.common.api.d apiClient;
    private Context context;
    private SignInListener listener;
    private PersonLoadListener personListener;

    private int connectionState = 0; // 0:initial 1:suspended 2:connected 3:connect failed
    private ConnectionHandler connectionHandler = new ConnectionHandler();
    private ConnectionFailedHandler connectionFailedHandler = new ConnectionFailedHandler();
    private ResultHandler resultHandler = new ResultHandler();

    public interface SignInListener {
        void onConnectionSuspended(int i);

        void onConnected(Bundle bundle);

        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public interface PersonLoadListener {
        void onPersonLoaded(com.google.android.gms.plus.a.a.a person);
    }

    private PlusSignInManager(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized, so two threads racing here could each build an instance. Only the
     * application context is stored, so the singleton never holds on to an Activity.
     */
    public static PlusSignInManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlusSignInManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the most recent caller's listener receives callbacks. The client is built once and
     * reused until disconnect sets it to null, and e() is called only while j() returns false.
     */
    public void connect(SignInListener listener) {
        this.listener = listener;

        if(apiClient == null) {
            apiClient = new com.google.android.gms.common.api.d.a(context)
                    .a(com.google.android.gms.plus.c.b)
                    .a(com.google.android.gms.plus.c.d)
                    .a(com.google.android.gms.plus.c.c)
                    .a(connectionHandler)
                    .a(connectionFailedHandler)
                    .b();
        }

        if(apiClient != null) {
            if(!apiClient.j()) {
                apiClient.e();
            }
        }
    }

    public boolean isConnected() {
        if(apiClient != null) {
            return apiClient.j();
        }
        return false;
    }

    public boolean isSignedIn() {
        return isConnected();
    }

    public String getAccountName() {
        if(apiClient != null) {
            return com.google.android.gms.plus.c.f.a(apiClient);
        }

        return null;
    }

    /**
     * Returns null when there is no client, when j() is false, or when the lookup yields nothing.
     * The lookup runs twice, once to test and once to return.
     */
    public com.google.android.gms.plus.a.a.a getCurrentPerson() {
        if(apiClient != null && apiClient.j()) {
            if(com.google.android.gms.plus.c.e.a(apiClient) != null) {
                return com.google.android.gms.plus.c.e.a(apiClient);
            }
        }

        return null;
    }

    /**
     * The client is dropped afterwards, so the next connect builds a new one and registers both
     * handlers on it again.
     */
    public void disconnect() {
        if(apiClient != null) {
            apiClient.a(connectionHandler);
            apiClient.b(connectionFailedHandler);
            apiClient.i();
            apiClient.g();
            apiClient = null;
        }
    }

    /**
     * Drops both listeners but keeps the client. Use disconnect to tear the client down.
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
     * Callbacks update connectionState even while no listener is set. They are forwarded only when
     * one is present.
     */
    class ConnectionHandler implements com.google.android.gms.common.api.d.b {
        @Override
        public void a(int i) {
            connectionState = 1;
            if(listener != null) {
                listener.onConnectionSuspended(i);
            }
        }

        @Override
        public void a(Bundle bundle) {
            connectionState = 2;
            if(listener != null) {
                listener.onConnected(bundle);
            }
        }
    }

    class ConnectionFailedHandler implements com.google.android.gms.common.api.d.c {
        @Override
        public void a(ConnectionResult connectionResult) {
            connectionState = 3;
            if(listener != null) {
                listener.onConnectionFailed(connectionResult);
            }
        }
    }

    /**
     * Every result is cast to the person buffer type, so any other result type throws
     * ClassCastException. The person comes from the client, not from the buffer.
     */
    class ResultHandler implements i {
        public void handleResult(com.google.android.gms.plus.b.a personBuffer) {
            if(personListener != null) {
                if(com.google.android.gms.plus.c.e.a(apiClient) != null) {
                    com.google.android.gms.plus.a.a.a person = com.google.android.gms.plus.c.e.a(apiClient);
                    if(person != null) {
                        personListener.onPersonLoaded(person);
                    }
                }
            }
        }

        @Override
        public void onResult(h result) {
            handleResult((com.google.android.gms.plus.b.a) result);
        }
    }
}
