/*
 * Otto event bus shared through a lazy singleton. postToMain queues the post on the main looper,
 * so subscribers receive the event on the main thread whichever thread calls it.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {

    private static MainThreadBus instance;

    private Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadBus getInstance() {
        if (instance == null) {
            instance = new MainThreadBus();
        }
        return instance;
    }

    public void postToMain(final Object object) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadBus.getInstance().post(object);
            }
        });
    }
}
