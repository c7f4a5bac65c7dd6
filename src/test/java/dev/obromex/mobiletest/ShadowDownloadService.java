/*
 * Extends Robolectric's DownloadManager shadow so each enqueued job stays pending and a query
 * reports, for each job, the reason a test has put in REASONS, letting code that polls a download
 * see it unfinished.
 */
package dev.obromex.mobiletest;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's download service as the tests play it: Robolectric's, with each job pending once
 * enqueued and reporting the reason that a test sets for it.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {
    /**
     * Keyed by download id; ids missing from the map report reason 0.
     */
    static final Map<Long, Integer> REASONS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // Set after the parent enqueue has recorded the request, so later queries read it as
        // pending.
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                // Only the reason column is replaced, looked up by that row's id column; every
                // other int column passes through.
                return column == getColumnIndex(DownloadManager.COLUMN_REASON)
                        ? REASONS.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0)
                        : super.getInt(column);
            }
        };
    }
}
