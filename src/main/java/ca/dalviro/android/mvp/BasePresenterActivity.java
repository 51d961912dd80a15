package ca.dalviro.android.mvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ca.dalviro.android.BaseActivity;

import timber.log.Timber;

/**
 * Activity that owns a presenter. The presenter is made once by the factory, kept across
 * configuration changes, attached to the activity (as its view) while the activity is started,
 * and destroyed only when the activity finishes.
 */
public abstract class BasePresenterActivity<P extends BasePresenter<V>, V> extends BaseActivity {

    private P presenter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = (P) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = getPresenterFactory().create();
            Timber.tag(tag()).d("presenter created");
        } else {
            Timber.tag(tag()).d("presenter restored");
        }
        onPresenterCreatedOrRestored(presenter);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onStart() {
        super.onStart();
        presenter.registerView((V) this);
    }

    @Override
    protected void onStop() {
        presenter.unregisterView();
        super.onStop();
    }

    /**
     * Hands the presenter to the next instance when the activity is recreated for a configuration
     * change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) {
            presenter.onDestroyed();
        }
        super.onDestroy();
    }

    /**
     * Name of the screen, used in the log.
     */
    @NonNull
    protected abstract String tag();

    @NonNull
    protected abstract PresenterFactory<P> getPresenterFactory();

    /**
     * Called from onCreate with the new or the kept presenter.
     */
    protected abstract void onPresenterCreatedOrRestored(@NonNull P presenter);
}
