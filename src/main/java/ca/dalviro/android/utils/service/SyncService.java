/*
 * Android started service that, while a user is logged in and no sync is flagged as in progress,
 * runs SyncProvider.sync() right away and then every three minutes on the IO scheduler. The timer
 * and every sync subscription are held in one CompositeDisposable, which onDestroy clears to
 * cancel them. If the start conditions don't hold, the service stops itself at once.
 */
package ca.dalviro.android.utils.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import ca.dalviro.android.CSA;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SyncService extends Service {
    /**
     * Collects the interval timer and every per-tick sync subscription so onDestroy can cancel
     * them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate() {
        super.onCreate();
        // The in-progress flag is checked only here, at creation; later ticks do not consult it.
        if (CSA.getInstance().mSessionManager.isLoggedIn() && !SyncPref.INSTANCE.isSyncInProgress()) {
            final SyncProvider syncProvider = new SyncProvider();
            // An initial delay of 0 fires the first sync immediately; each tick starts a new sync
            // without waiting for the previous one to finish.
            Disposable d = Observable.interval(0, 3, TimeUnit.MINUTES)
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(new DisposableObserver<Long>() {

                        @Override
                        public void onNext(Long aLong) {
                            compositeDisposable.add(syncProvider.sync()
                                    .subscribeOn(Schedulers.io()).subscribeWith(new DisposableObserver<Boolean>() {
                                        @Override
                                        public void onNext(Boolean isCompleted) {
                                            Timber.d("Sync completed successfully");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // Sync errors are only logged; the timer keeps running
                                            // and the next tick tries again.
                                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "error onSync");
                                        }

                                        @Override
                                        public void onComplete() {

                                        }
                                    }));
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "error onInterval");
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            compositeDisposable.add(d);
        } else {
            stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }
}
