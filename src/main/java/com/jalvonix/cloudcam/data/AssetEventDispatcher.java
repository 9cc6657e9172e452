/*
 * Fans asset events out to registered listeners through a process-wide instance. Listeners are
 * held by weak references and pruned once collected. dispatch posts each event to the main looper,
 * then logs photo and video captures through RestClient.
 */
package com.jalvonix.cloudcam.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.io.RestClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AssetEventDispatcher {
	/**
	 * Weak references, so registering does not keep a listener alive; cleared entries are dropped
	 * during dispatch and removal.
	 */
	private final ArrayList<WeakReference<AssetEventListener>> listeners = new ArrayList<WeakReference<AssetEventListener>>();
    private Context context;

    private static AssetEventDispatcher instance;
    /**
     * Lazily created; the context passed on the first call is kept for every later call.
     */
    public static synchronized AssetEventDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AssetEventDispatcher(context);
        }
        return instance;
    }

    public AssetEventDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Skips a listener that is already registered, compared by identity; cleared references are
     * not pruned here.
     */
    public void addListener(AssetEventListener listener) {
        for (WeakReference<AssetEventListener> ref: listeners) {
            AssetEventListener li = ref.get();
            if (li == listener)
                return;
        }
        WeakReference<AssetEventListener> ref = new WeakReference<AssetEventListener>(listener);
        listeners.add(ref);
        
    }

    public void removeListener(AssetEventListener listener) {
        // Walks backwards so removals do not shift entries still to visit; cleared references
        // found before the match are dropped too.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<AssetEventListener> ref = listeners.get(i);
            AssetEventListener li = ref.get();
            if (li == null)
            	listeners.remove(i);
            else if (li == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    private void cleanListeners() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<AssetEventListener> ref = listeners.get(i);
            if (ref.get() == null)
                listeners.remove(i);
        }
    }
    
    /**
     * The lock covers only posting the Runnable; the listener loop runs later on the main thread,
     * from the newest registration to the oldest.
     */
    public synchronized void dispatch(final AssetEvent event)  {
        // listeners are notified on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast t = null;
                {
                	int i;
                    for (i = listeners.size() - 1; i >= 0; i--)
                    {
                    	WeakReference<AssetEventListener> ref = listeners.get(i);
                        AssetEventListener li = ref.get();
						if (li == null)
							listeners.remove(i);
						else {
							li.onAssetEvent(event);
						}
                    }
                }
                {
                    // After every listener has run, each created event with an asset is logged as
                    // a photo or video capture, with camera direction.
                    if (event.type == AssetEvent.Type.created) {
                        Asset asset = event.asset;
                        if (asset != null) {
                            RestClient.getInstance(context).postLog(null, asset.isVideo ? "capture/video" : "capture/photo", "direction", asset.frontFacing ? "front" : "back");
                        }
                    }
                }
                if (t != null && !"uitest".equals("prod")) {
                	t.setGravity(Gravity.BOTTOM, 0, Formatting.getInstance(context).pixels(130));
                	t.show();
                }
            }
        });
    }

 
}
