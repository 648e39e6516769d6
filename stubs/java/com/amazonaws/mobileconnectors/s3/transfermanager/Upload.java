// Stand-in for S3's upload: PUTs the file's bytes to the backend stand-in and reports completion or failure to its listeners.
package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Upload {
    private final String url;
    private final File file;
    private final List<ProgressListener> listeners = new ArrayList<>();
    private int result;

    Upload(String url, File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * Sends only one final event, completed on a 2xx reply and failed otherwise; the SDK also
     * reports transferred bytes.
     */
    void run() {
        int code = ProgressEvent.FAILED_EVENT_CODE;
        try {
            if (url != null) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("PUT");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
                if (c.getResponseCode() / 100 == 2) code = ProgressEvent.COMPLETED_EVENT_CODE;
                c.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<ProgressListener> toCall;
        synchronized (this) {
            result = code;
            toCall = new ArrayList<>(listeners);
            notifyAll();
        }
        for (ProgressListener l : toCall) l.progressChanged(new ProgressEvent(code));
    }

    public void addProgressListener(ProgressListener listener) {
        int done;
        synchronized (this) {
            listeners.add(listener);
            done = result;
        }
        if (done != 0) listener.progressChanged(new ProgressEvent(done));
    }

    public void addProgressListener(com.amazonaws.services.s3.model.ProgressListener listener) {
        addProgressListener((ProgressListener) e -> listener.progressChanged(new com.amazonaws.services.s3.model.ProgressEvent(e.getEventCode())));
    }

    /**
     * Returns after a failure too, where the SDK throws.
     */
    public synchronized void waitForCompletion() throws InterruptedException {
        while (result == 0) wait();
    }
}
