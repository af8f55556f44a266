package com.bf.cabcontrol.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one Volley request queue of the process, made on the application context. It is
 * built from its parts over HttpURLConnection, as Volley.newRequestQueue would on current
 * Android, since that helper also refers to the legacy Apache HTTP client, which the platform no
 * longer ships.
 */
public class VolleyManager {

    private static VolleyManager current;
    private final RequestQueue requestQueue;

    private VolleyManager(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized VolleyManager getInstance(Context context) {
        if (current == null) {
            current = new VolleyManager(context);
        }
        return current;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
