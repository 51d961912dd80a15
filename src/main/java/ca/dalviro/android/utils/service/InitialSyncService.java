/*
 * Runs a one-off sync as a foreground service that is started and stopped through the action
 * strings in Constants. A start request builds a new SyncProvider, marks the sync as in progress
 * in SyncPref, posts an ongoing notification that opens BooksActivity, and subscribes to the sync
 * on an IO thread with retries. The first value the sync emits marks the sync completed, starts
 * SyncService and stops this service, whose onDestroy then clears the subscription. A stop request
 * removes the notification and stops the service without waiting for the sync.
 */
package ca.dalviro.android.utils.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import ca.dalviro.android.BooksActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import timber.log.Timber;

public class InitialSyncService extends Service {
    /**
     * Holds the running sync subscription. It is replaced on each start request and cleared on a
     * repeat start and in onDestroy, so its callbacks do not outlive the service.
     */
    CompositeDisposable compositeDisposable;

    public InitialSyncService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through
        // startService intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent after killing
        // it; that case does nothing here.
        if (intent != null) {
            if (Objects.equals(intent.getAction(), Constants.ACTION.STARTFOREGROUND_ACTION)) {

                // A repeated start ends the previous sync before this one replaces it.
                if (compositeDisposable != null) {
                    compositeDisposable.clear();
                }
                compositeDisposable = new CompositeDisposable();

                final SyncProvider syncProvider = new SyncProvider();

                // This is set before the notification and subscription and is changed to completed
                // only in onNext, so a sync that is still retrying or was stopped stays marked in
                // progress.
                SyncPref.INSTANCE.setSyncInProgress();

                Intent notificationIntent = new Intent(this, BooksActivity.class);
                notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, 0);

                // The indeterminate progress bar and the ongoing flag keep the notification
                // visible and undismissable until stopForeground removes it.
                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                        new NotificationCompat.Builder(this)
                                .setContentTitle("Synchronization")
                                .setTicker("Synchronization")
                                .setContentText("Sync is in progress...")
                                .setSmallIcon(ca.dalviro.android.R.drawable.csa_main_logo)
                                .setProgress(0, 0, true)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true).build());

                // Retry the sync every 5 seconds until it succeeds
                Disposable disposable = syncProvider.sync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                                // Each error is re-emitted after a five-second delay, which makes
                                // retryWhen resubscribe to the sync. A sync that fails twice
                                // therefore runs three times, with five seconds between each
                                // failure and the next attempt.
                                return throwableObservable.delay(5, java.util.concurrent.TimeUnit.SECONDS);
                            }
                        })
                        .subscribeWith(new DisposableObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean value) {

                                // Runs on the main thread because of observeOn. Only the first
                                // value matters, since stopSelf ends the service and onDestroy
                                // disposes the subscription.
                                Timber.d("onNext");
                                SyncPref.INSTANCE.setSyncCompleted();

                                Intent syncServiceIntent = new Intent(getApplicationContext(), SyncService.class);
                                startService(syncServiceIntent);

                                stopForeground(true);
                                stopSelf();

                            }

                            @Override
                            public void onError(Throwable e) {
                                // The error is only logged; the service stays in the foreground
                                // with its notification.
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() :"error InitialSync");
                            }

                            @Override
                            public void onComplete() {
                            }
                        });


                compositeDisposable.add(disposable);

            } else if (Objects.equals(intent.getAction(), Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Timber.i("Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        super.onDestroy();
    }
}
