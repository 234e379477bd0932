package com.dorvavo.magclonerreader.downloaders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorvavo.magclonerreader.util.Logger;

/**
 * Abstracts the logic of binding to the IssueDownloadService2
 */
public class DownloadServiceTool {
    private final static String LOG_TAG = "DownloadServiceTool";
    private IssueDownloadService2 service;
    private boolean bound;
    private DownloadCallback callback;

    /**
     * Callback through which the DownloadServiceTool supplies handlers and reports
     *  that the service is ready
     */
    public interface DownloadCallback {
        void onServiceReady();
        android.os.Handler getCustomIssueHandler();
        android.os.Handler getIssueHandler();
    }

    public DownloadServiceTool(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * The connection is held in a field so the same object can later be passed to unbindService.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service is bound explicitly, so its IBinder can be cast
            // to the concrete binder class to access the service directly.
            DownloadServiceTool.this.service = ((IssueDownloadService2.ServiceBinder)service).getService();

            //Ensure that the progress handlers are set to this activity
            DownloadServiceTool.this.service.getIssueDownloader().setProgressHandler(callback.getIssueHandler());
            // The completion handlers are taken from getCustomIssueHandler for both downloaders,
            // while both progress handlers come from getIssueHandler.
            DownloadServiceTool.this.service.getIssueDownloader().setCompletionHandler(callback.getCustomIssueHandler());
            DownloadServiceTool.this.service.getCustomIssueDownloader().setProgressHandler(callback.getIssueHandler());
            DownloadServiceTool.this.service.getCustomIssueDownloader().setCompletionHandler(callback.getCustomIssueHandler());

            // The null check only guards onServiceReady; the handler calls above already
            // dereference the callback.
            if (callback != null) {
                callback.onServiceReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            DownloadServiceTool.this.service = null;
        }
    };

    /**
     * Bind to the service. This will trigger the onServiceReady in callback.
     */
    public void bind(Context ctx) {
        // The bound flag stops a second bind. On later calls only the progress handlers are
        // pointed back at this callback, and only once the service has connected.
        if (!bound) {
            Intent intent = new Intent(ctx, IssueDownloadService2.class);
            ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            // Starting the service as well as binding keeps it running after every client unbinds,
            // so downloads can go on.
            ctx.startService(intent);
            bound = true;
            Logger.verbose(LOG_TAG, "BindService");
        } else {
            if (service != null) {
                //Set the progress handler to this activity
                service.getIssueDownloader().setProgressHandler(callback.getIssueHandler());
                service.getCustomIssueDownloader().setProgressHandler(callback.getIssueHandler());
            }
        }
    }

    /**
     * Unbind from the service.
     */
    public void unbind(Context ctx) {
        try {
            if (bound) {
                Logger.verbose(LOG_TAG, "UnbindService");
                // Detach our existing connection.
                if (service != null) {
                    service.getIssueDownloader().setProgressHandler(null);
                    service.getCustomIssueDownloader().setProgressHandler(null);
                }
                // Progress handlers are cleared first so the service does not post to a client
                // that is going away. Any exception from unbinding is printed and ignored.
                ctx.unbindService(connection);
                bound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until the connection is made and again after the service disconnects.
     */
    public IssueDownloadService2 getDownloadService() {
            return this.service;
    }
}
