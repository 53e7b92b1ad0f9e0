/*
 * Fetches show releases numbered from a given start out of the Firebase Realtime Database and
 * stores them through the content provider. execute checks connectivity, registers a one-shot
 * listener on a query ordered by release number, then blocks on a semaphore until the listener
 * reports data or cancellation, or a minute passes. The listener either fills a shared list or
 * records the error in a shared one-element array. After the wait, the list is bulk-inserted and
 * the highest show number is saved in preferences. The report carries either the count of releases
 * received or a network error.
 */
package ru.welsavia.aerostat.api.processor;

import android.content.ContentValues;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import solletia.hunky.core.BaseProcessor;
import solletia.hunky.core.ProcessError;
import solletia.hunky.core.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.welsavia.aerostat.api.model.ShowRelease;
import ru.welsavia.aerostat.storage.AerostatPrefs;
import ru.welsavia.aerostat.storage.provider.ContentHelper;
import ru.welsavia.aerostat.storage.provider.Contract;
import ru.welsavia.aerostat.util.Logger;
import ru.welsavia.aerostat.util.NetworkUtilsKt;

public class GetNewShowReleasesProcessor extends BaseProcessor {

    private static final int GET_SHOW_RELEASE_TIME_OUT_MILLIS = 60 * 1000; // 1 minute timeout
    private static final String TAG = "GetNewShowReleasesProcessor";

    /**
     * First release number to fetch. It is the lower bound of the query and the base for the saved
     * maximum show number. The -1 default is always replaced by the constructor.
     */
    private int startReleaseNumber = -1;

    public GetNewShowReleasesProcessor(int startReleaseNumber) {
        Logger.v(TAG, "GetNewShowReleasesProcessor: startReleaseNumber = " + startReleaseNumber);
        this.startReleaseNumber = startReleaseNumber;
    }

    @Override
    public String getSubTag() {
        // Identifies this processor by its start number; for example, a start of 120 gives "120".
        return startReleaseNumber + "";
    }

    @Override
    public Report execute(final Context context, ProgressListener progressListener) {
        Logger.logToCrashlytics(TAG + " started");

        // Returns early without registering a listener, so no wait happens when there is no
        // connection.
        if (!NetworkUtilsKt.isNetworkAvailable(context)) {
            Logger.logToCrashlytics(TAG + ": Network is not available");
            return Report.newErrorReport(ProcessError.newNetworkError("Network is not available", -1));
        }

        final List<ShowRelease> releaseModelList = new ArrayList<>();
        // A one-element array lets the anonymous listener store the cancel error, because a
        // captured local must stay effectively final.
        final DatabaseError[] cancelError = new DatabaseError[1];
        // startAt on the number child keeps only releases whose number is at least
        // startReleaseNumber. The snapshot lists them in ascending order of that number.
        Query query = FirebaseDatabase.getInstance().getReference().child(FirebaseUtils.TABLE_NAME)
                .orderByChild(FirebaseUtils.NUMBER).startAt(startReleaseNumber);
        // The single permit is taken before the listener is registered, so the second tryAcquire
        // below waits until one of the callbacks releases it.
        final Semaphore semaphore = new Semaphore(1);
        try {
            semaphore.tryAcquire(GET_SHOW_RELEASE_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    List<ShowRelease> newReleasesList = new ArrayList<>();

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        ShowRelease.FromFirebase value = snapshot.getValue(ShowRelease.FromFirebase.class);
                        if (value != null) {
                            newReleasesList.add(FirebaseUtils.convertFromFirebase(value));
                        }
                    }

                    // Children arrive in ascending number order, so reversing puts the highest
                    // number first: 5, 6, 7 becomes 7, 6, 5.
                    Collections.reverse(newReleasesList);
                    // The list is filled before the permit is released, so the waiting code sees
                    // every release once it acquires the permit.
                    releaseModelList.addAll(newReleasesList);
                    semaphore.release();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Logger.logToCrashlytics("Firebase error" + databaseError);
                    // The error is stored before the release, so the waiting code can find it
                    // after it acquires the permit.
                    cancelError[0] = databaseError;
                    semaphore.release();
                }
            });
        } catch (InterruptedException e) {
            // Reached if the thread is interrupted during the first wait; no data has been read at
            // this point.
            Logger.logToCrashlytics(TAG + " timeout 1", e);
            semaphore.release();
            return Report.newErrorReport(ProcessError.newNetworkError("Timeout", -1));
        }

        try {
            // Reports a timeout if neither callback released the permit within the minute.
            if (!semaphore.tryAcquire(GET_SHOW_RELEASE_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS)) {
                return Report.newErrorReport(ProcessError.newNetworkError("Timeout", -1));
            }
            // A cancelled query takes priority, and the error's text becomes the report message.
            if (cancelError[0] != null) {
                return Report.newErrorReport(ProcessError.newNetworkError(cancelError[0].toString(), -1));
            }
            // When no release came back, nothing is written and the stored maximum stays as it
            // was.
            if (releaseModelList.size() > 0) {
                Logger.v(TAG, "Inserting new ShowRelease to provider: " + releaseModelList.size());
                ContentValues[] cv = new ContentValues[releaseModelList.size()];
                for (int i = 0; i < releaseModelList.size(); i++) {
                    cv[i] = ContentHelper.createShowReleaseContentValues(releaseModelList.get(i));
                }
                int inserted = context.getContentResolver().bulkInsert(Contract.ShowReleaseTable.CONTENT_URI, cv);
                Logger.v(TAG, "Inserting new tasks to provider DONE, count = " + inserted);
                Logger.v(TAG, "New last show number = : " + (startReleaseNumber + (releaseModelList.size() - 1)));
                // The value is derived from the start and the count, not from the numbers
                // received: a start of 120 with 3 releases saves 122.
                AerostatPrefs.putMaxShowNumber(context, startReleaseNumber + (releaseModelList.size() - 1));
            }
            // The report's value is the number of releases received, and zero counts as success.
            semaphore.release();
            return Report.newSuccessReport(releaseModelList.size());
        } catch (InterruptedException e) {
            Logger.logToCrashlytics(TAG + " timeout 2", e);
            semaphore.release();
            return Report.newErrorReport(ProcessError.newNetworkError("Timeout", -1));
        }
    }
}
