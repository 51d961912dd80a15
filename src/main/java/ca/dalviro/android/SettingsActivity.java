/*
 * Reading-settings screen: it loads the current user's saved Settings from the database, shows
 * them on a sample text preview, and lets the user change colour style, font size, page layout and
 * the rotation lock. The preview view itself holds the chosen colours and size, so saveSettings
 * reads them back from it instead of from separate fields. Saving writes the database row, stores
 * colours, size and layout as JSON in shared preferences, starts a background sync and closes the
 * screen. Cancel, Up and Back close without saving. Instance-state callbacks carry the unsaved
 * preview across recreation.
 */
package ca.dalviro.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.service.SyncProvider;

import com.google.gson.JsonObject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private TextView textPreview;
    private SeekBar seekBar;
    private RadioButton continuousLayout;
    private RadioButton singleLayout;
    private Button defaultStyle;
    private Button blackWhiteStyle;
    private Button arabianNightsStyle;
    private Button sandsStyle;
    private Button ballardStyle;
    private Button vancouverStyle;
    private TextView zoom;
    private TextView zoomOut;
    private String pageViewOld = "";
    private String jsonString;
    private Settings settings;
    /**
     * Restored by the default style button.
     */
    private ColorStateList oldColors;
    private CompositeDisposable compositeDisposable;
    public ImageView lockBtn;
    public TextView screenLock;
    /**
     * Whether rotation lock is on in the editor; changeLayouts toggles it and saveSettings turns
     * it into the stored code.
     */
    public boolean lockScreen = false;
    /**
     * Bounds in the unscaled units saved to the database: a loaded size at or below 5 shows
     * progress 0, one at or above 50 shows 50, and progress under 5 previews as 5.
     */
    public static final int MIN_SEEK_BAR = 5;
    public static final int MAX_SEEK_BAR = 50;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.setLocalization();
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(getResources().getString(R.string.settings));
        TextView backText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text);
        TextView saveText = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.save_text);
        saveText.setVisibility(View.VISIBLE);
        backText.setText(getResources().getString(R.string.cancel));
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textPreview = findViewById(R.id.text_preview);
        seekBar = findViewById(R.id.seekBar);
        continuousLayout = findViewById(R.id.continuous);
        singleLayout = findViewById(R.id.single);
        defaultStyle = findViewById(R.id.default_style);
        blackWhiteStyle = findViewById(R.id.black_white_style);
        arabianNightsStyle = findViewById(R.id.arabian_style);
        sandsStyle = findViewById(R.id.sands_style);
        ballardStyle = findViewById(R.id.ballard_style);
        vancouverStyle = findViewById(R.id.vancouver_style);
        screenLock = findViewById(R.id.screen_lock);
        lockBtn = findViewById(R.id.screen_loch_btn);
        zoom = findViewById(R.id.text_zoom);
        zoomOut = findViewById(R.id.text_zoom_out);


        // Captured before any saved style is applied, so it holds the layout's own text colours.
        oldColors = textPreview.getTextColors();

        defaultStyle.setOnClickListener(this);
        blackWhiteStyle.setOnClickListener(this);
        arabianNightsStyle.setOnClickListener(this);
        sandsStyle.setOnClickListener(this);
        ballardStyle.setOnClickListener(this);
        vancouverStyle.setOnClickListener(this);
        zoom.setOnClickListener(this);
        zoomOut.setOnClickListener(this);
        textPreview.setText("Lorem ipsum dolor sit er elit lamet, consectetaur cillium adipisicing pecu, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum. Nam liber te conscient to factor tum poen legum odioque civiuda.");

        // May be null when the user has no saved row; the load block is then skipped and the views
        // keep their layout defaults.
        settings = DatabaseHelper.getInstance(getApplicationContext()).getSetting(CSA.getInstance().mSessionManager.getUserId());

        String backgroundColor = settings != null ? settings.getBackgroundColor() : null;
        String fontColor = settings != null ? settings.getFontColor() : null;
        if (settings != null) {
            // Colours, size, layout and bar position are applied only when a background colour was
            // saved; the rotation lock below is applied whenever a row exists.
            if (backgroundColor != null) {
                textPreview.setBackgroundColor(Color.parseColor(backgroundColor));
                textPreview.setTextColor(Color.parseColor(fontColor));
                // Phones store a third of the pixel size, so the stored value is tripled here; a
                // saved 20 shows as 60 px on a phone and 20 px on a tablet.
                if (!isTablet(this))
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, (settings.getFontSize() * 3));
                else
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.getFontSize());

                if (settings.getPageView() == 2)
                    continuousLayout.setChecked(true);
                else singleLayout.setChecked(true);

                // The listener is not attached yet, so these setProgress calls move the bar
                // without resizing the preview set above; a saved 3 puts the bar at 0 while the
                // phone preview keeps 9 px.
                if (settings.getFontSize() <= MIN_SEEK_BAR)
                    seekBar.setProgress(0);
                else if (settings.getFontSize() >= MAX_SEEK_BAR)
                    seekBar.setProgress(MAX_SEEK_BAR);
                else
                    seekBar.setProgress(settings.getFontSize());
            } else {
                Log.d("COLOR", "not saved");
            }

            // Only 0 means unlocked; any other stored code, such as the rotation codes 10 to 13,
            // shows the lock as on.
            if (settings.getLockScreen()==0) {
                lockScreen = false;
                lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_off));
                screenLock.setText(getResources().getString(R.string.rotation_off));
            } else {
                lockScreen = true;
                lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_on));
                screenLock.setText(getResources().getString(R.string.rotation_on));
            }

        } else {
            Log.d("Settings", "not saved");
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress below 5 is previewed at the minimum, 5 px on a tablet and 15 px on a phone;
            // progress 20 gives 20 or 60 px.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sizes are set in px, scaled as on load (×3 on phones), so saveSettings reads
                // the chosen size back.
                if (progress < MIN_SEEK_BAR)
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, isTablet(SettingsActivity.this) ? MIN_SEEK_BAR : MIN_SEEK_BAR * 3);
                else textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, isTablet(SettingsActivity.this) ? progress : progress * 3);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        continuousLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    pageViewOld = "Continuous";
                }
            }
        });

        singleLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    pageViewOld = "Single";
                }
            }
        });

        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLayouts();
            }
        });
    }

    /**
     * Flips lockScreen and swaps the icon and label to match; nothing is stored until
     * saveSettings.
     */
    public void changeLayouts() {
        if (!lockScreen) {
            lockScreen = true;
            lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_on));
            screenLock.setText(getResources().getString(R.string.rotation_on));
        } else {
            lockScreen = false;
            lockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_rotation_off));
            screenLock.setText(getResources().getString(R.string.rotation_off));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each style sets both colours on the preview, which saveSettings reads back; default
            // restores the layout's original text colours on white.
            case R.id.default_style:
                textPreview.setTextColor(oldColors);
                textPreview.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case R.id.black_white_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case R.id.arabian_style:
                textPreview.setTextColor(getResources().getColor(R.color.white));
                textPreview.setBackgroundColor(getResources().getColor(R.color.black));
                break;
            case R.id.sands_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(R.color.sands));
                break;
            case R.id.ballard_style:
                textPreview.setBackgroundColor(getResources().getColor(R.color.ballard_blues));
                textPreview.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.vancouver_style:
                textPreview.setTextColor(getResources().getColor(R.color.black));
                textPreview.setBackgroundColor(getResources().getColor(R.color.vancouver));
                break;
            // Zoom steps move the bar by one. SeekBar clamps the value to its range and, when it
            // changes, onProgressChanged resizes the preview.
            case R.id.text_zoom:
                int progress = seekBar.getProgress();
                seekBar.setProgress(progress + 1);
                break;
            case R.id.text_zoom_out:
                progress = seekBar.getProgress();
                seekBar.setProgress(progress - 1);
                break;
            default:
                break;
        }
    }

    public void saveSettings() {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        // Relies on the background being a ColorDrawable, which setBackgroundColor installs. The
        // mask drops alpha before formatting, so 0xFF1A2B3C becomes "#1A2B3C".
        String backgroundColor = String.format("#%06X", 0xFFFFFF & ((ColorDrawable) textPreview.getBackground()).getColor());
        String fontColor = String.format("#%06X", 0xFFFFFF & textPreview.getCurrentTextColor());
        int fontSize;
        // The cast binds before the division, so the pixel size is truncated first: 61.5 px on a
        // phone gives 61 / 3 = 20, the progress that produced it.
        if (!isTablet(this))
            fontSize = (int) textPreview.getTextSize() / 3;
        else
            fontSize = (int) textPreview.getTextSize();
        // 2 is continuous and 1 single, the same codes the load step reads.
        int pageView = 2;
        if (continuousLayout.isChecked())
            pageView = 2;
        else pageView = 1;

        // Stored lock value encodes the current display rotation (10-13), 0 when unlocked
        int lockScreen = 0;
        if (!this.lockScreen)
            lockScreen = 0;
        else {
            // Locking records the rotation the display has at save time; an unrecognised value is
            // stored as -1.
            final int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    lockScreen = 10;
                    break;
                case Surface.ROTATION_90:
                    lockScreen = 11;
                    break;
                case Surface.ROTATION_180:
                    lockScreen = 12;
                    break;
                case Surface.ROTATION_270:
                    lockScreen = 13;
                    break;
                default:
                    lockScreen = -1;
                    break;
            }
        }

        // The database row is written first, with the lock code; the JSON kept in shared
        // preferences under pageSettings carries only colours, size and layout.
        DatabaseHelper.getInstance(getApplicationContext()).updateUserSettings(userId, fontColor, fontSize, backgroundColor, pageView, lockScreen);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("BackgroundColor", backgroundColor);
        jsonObject.addProperty("FontColor", fontColor);
        jsonObject.addProperty("FontSize", fontSize);
        jsonObject.addProperty("PageView", pageView);
        jsonString = jsonObject.toString();

        new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "pageSettings").set(jsonString);
        // The sync runs on the io scheduler, and its result is ignored apart from logging a
        // failure. The screen finishes right away, and onDestroy clears the disposable, which
        // disposes the sync if it is still running.
        SyncProvider syncProvider = new SyncProvider();
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(syncProvider.sync()
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e("Sync failed");
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_saved), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up behaves like Back and closes without saving.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The font size is kept in raw pixels here, not divided by three as in saveSettings, since
        // onRestoreInstanceState applies it back in pixels.
        String backgroundColor = String.format("#%06X", 0xFFFFFF & ((ColorDrawable) textPreview.getBackground()).getColor());
        String fontColor = String.format("#%06X", 0xFFFFFF & textPreview.getCurrentTextColor());
        int fontSize = (int) textPreview.getTextSize();
        int pageView = 2;
        if (continuousLayout.isChecked())
            pageView = 2;
        else pageView = 1;

        outState.putString("backgroundColor", backgroundColor);
        outState.putString("fontColor", fontColor);
        outState.putInt("fontSize", fontSize);
        outState.putInt("pageView", pageView);
        // Progress is kept separately because it can differ from the size; for example, a bar at 0
        // previews at the minimum size.
        outState.putInt("seekBarProgress", seekBar.getProgress());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so these values replace the ones just loaded from the database.
        textPreview.setBackgroundColor(Color.parseColor(savedInstanceState.getString("backgroundColor")));
        textPreview.setTextColor(Color.parseColor(savedInstanceState.getString("fontColor")));
        textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedInstanceState.getInt("fontSize"));
        if (savedInstanceState.getInt("pageView") == 2)
            continuousLayout.setChecked(true);
        else singleLayout.setChecked(true);
        // If this changes the progress, onProgressChanged fires and resizes the preview from the
        // progress.
        seekBar.setProgress(savedInstanceState.getInt("seekBarProgress"));
    }

    public static boolean isTablet(Context context) {
        // Masks the screen-size bucket out of screenLayout; large and xlarge buckets count as
        // tablet, small and normal do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onDestroy() {
        // Null when nothing was saved, since the disposable is only created in saveSettings.
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        super.onDestroy();
    }
}
