package com.seldenix.geekbench;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Browser {
    static {
        // Ensure that the geekbench shared library is loaded.
        System.loadLibrary("geekbench");
    }

    protected long handle_ = create();

    // Creates the native browser to be associated with the java class.
    protected native long create();

    // Uploads a document to the Geekbench Browser.
    public native boolean upload(Document document);

    // Returns the default hostname.
    public static native String defaultHostname();

    // Retrieves the last error message written by the native browser associated with the Browser.
    public native String error();

    // Retrieves the last URL created.
    public native String url();

    /**
     * Class to perform the network check to verify that the browser is reachable.
     */
    public static abstract class NetworkCheckTask implements Runnable {

        private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
        private final Handler handler_ = new Handler(Looper.getMainLooper());

        protected Context context_;

        public NetworkCheckTask(Context context) {
            context_ = context;
        }

        // Runs the check once; the executor's thread ends when it is done.
        public void execute() {
            executor_.execute(this);
            executor_.shutdown();
        }

        protected void postCheckFailed(Handler pHandler) {
            pHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkFailed();
                }
            });
        }

        protected void postCheckPassed(Handler pHandler) {
            pHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkPassed();
                }
            });
        }

        @Override
        public void run() {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                postCheckFailed(handler_);
                return;
            }
            try {
                String host = Browser.defaultHostname();
                InetAddress address = InetAddress.getByName(host);
                if (address.getHostAddress().isEmpty()) {
                    postCheckFailed(handler_);
                    return;
                }
            } catch (UnknownHostException e) {
                postCheckFailed(handler_);
                return;
            }
            postCheckPassed(handler_);
        }

        protected abstract void checkFailed();
        protected abstract void checkPassed();
    }
}
