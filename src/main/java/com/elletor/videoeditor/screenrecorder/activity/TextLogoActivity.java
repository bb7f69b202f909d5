/*
 * Screen for editing a floating text watermark and a logo image that FloatingTextLogoService
 * draws. Each setting is stored through WatermarkPrefs, shown in this screen's views and passed to
 * the service whenever it is bound. onCreate restores the stored values, wires the listeners,
 * starts a background HandlerThread and then starts and binds the service. A logo passes from the
 * media picker (request 1001) to EditPhotoActivity (request 1002), then Glide decodes it and
 * LogoSaveTask writes it on the background thread. The font list is scanned lazily on that same
 * thread. onDestroy hides both overlays, stops the service and quits the thread.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.WeakAlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;
import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.services.FloatingTextLogoService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.DimensionUtils;
import unnamed.FontFileHelper;
import unnamed.FontListAdapter;
import unnamed.FontSpec;
import unnamed.IoUtils;
import unnamed.KeyboardUtils;
import unnamed.ParseUtils;
import unnamed.StringUtils;
import unnamed.WatermarkPrefs;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The activity itself receives clicks from seven buttons, changes from both switches and results
 * from both color dialogs, and tells them apart by view or dialog id.
 */
public class TextLogoActivity extends PermissionActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ColorPickerDialogListener {

    /**
     * Sends the toolbar arrow through onBackPressed, so it behaves the same as the system back
     * key.
     */
    private final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private Switch textSwitch;
    private ViewGroup textScreenButton, textFontButton, textColorButton, backgroundColorButton,textSizeButton;
    private TextView screenText, fontText, textSizeText;
    private ColorPanelView textColorPanel, backgroundColorPanel;

    private Switch logoSwitch;
    private ViewGroup logoScreenButton, logoSizeButton;
    private ImageView logoImage;
    private TextView logoSizeText;

    /**
     * Posts work to backgroundThread. It is created in onCreate and used for the font scan and for
     * writing the logo file.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every use below checks
     * for null first.
     */
    private FloatingTextLogoService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatingTextLogoService.LocalBinder localBinder = (FloatingTextLogoService.LocalBinder) service;

            TextLogoActivity.this.service = localBinder.getService();
            // Replays the current switch states so the service shows or hides text and logo to
            // match. This also gives the controls their first enabled state through
            // updateControlStates.
            TextLogoActivity.this.onCheckedChanged(textSwitch, textSwitch.isChecked());
            TextLogoActivity.this.onCheckedChanged(logoSwitch, logoSwitch.isChecked());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TextLogoActivity.this.service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.text_title_logo);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        toolbar.setNavigationOnClickListener(navigationClickListener);

        textSwitch = this.findViewById(R.id.switch_text);
        screenText = this.findViewById(R.id.text_screen);
        fontText = this.findViewById(R.id.text_font);
        textColorPanel = this.findViewById(R.id.cpv_text_color);
        backgroundColorPanel = this.findViewById(R.id.cpv_background_color);
        textSizeText = this.findViewById(R.id.text_size);

        logoSwitch = this.findViewById(R.id.switch_logo);
        logoImage = this.findViewById(R.id.img_logo);
        logoSizeText = this.findViewById(R.id.logo_size);

        textScreenButton = this.findViewById(R.id.btn_text_screen);
        textFontButton = this.findViewById(R.id.btn_text_font);
        textColorButton = this.findViewById(R.id.btn_text_color);
        backgroundColorButton = this.findViewById(R.id.btn_background_color);
        textSizeButton = this.findViewById(R.id.btn_text_size);

        logoScreenButton = this.findViewById(R.id.btn_logo_screen);
        logoSizeButton = this.findViewById(R.id.btn_logo_size);

        // Runs before the switch listeners are attached below, so the setChecked calls inside it
        // do not fire onCheckedChanged and do not write prefs back.
        this.initSettings();

        textSwitch.setOnCheckedChangeListener(this);
        logoSwitch.setOnCheckedChangeListener(this);

        textScreenButton.setOnClickListener(this);
        textFontButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        backgroundColorButton.setOnClickListener(this);
        textSizeButton.setOnClickListener(this);

        logoScreenButton.setOnClickListener(this);
        logoSizeButton.setOnClickListener(this);

        // The background thread must exist before any font or logo work is posted, and it is
        // started before the service binds because onServiceConnected can trigger work at once.
        this.startBackgroundThread();
        this.startAndBindService();
    }

    @Override
    protected void onDestroy() {
        // Font resources are freed first. The overlays are then hidden and the service stopped
        // while the connection is still bound, and the thread quits last.
        this.releaseFontItems();
        this.stopAndUnbindService();
        this.stopBackgroundThread();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so a cancelled pick or edit leaves the current logo
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 1001 is the request code given to the media picker in onClick. The first path in
                // the "output" list goes to EditPhotoActivity, whose result returns here as 1002.
                case 1001:
                    ArrayList<String> mediaResult = null;
                    if (data != null) mediaResult = data.getStringArrayListExtra("output");
                    if (mediaResult != null && !mediaResult.isEmpty()) {
                        final String fileName = mediaResult.get(0);
                        final Intent intent = new Intent(this, EditPhotoActivity.class)
                                .putExtra("extra_data_result", fileName)
                                .putExtra("extra_output", true);
                        this.startActivityForResult(intent, 1002);
                    }
                    break;
                // The edited image arrives as data.getData(). It is decoded to fit a 99 dp box
                // with fitCenter, which keeps its aspect ratio. Memory and disk caches are off, so
                // every load decodes the file again.
                case 1002:
                    if (data != null) {
                        final int imageSize = DimensionUtils.dpToPx(this, 99.0F);
                        final Uri fileUri = data.getData();
                        androidx.appsupport.mediapicker.glide.GlideApp.with(this)
                                .asBitmap()
                                .load(fileUri)
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .encodeQuality(100)
                                .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .override(imageSize)
                                .fitCenter()
                                .into(new LogoBitmapTarget(logoImage));
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Text buttons act only when text is enabled in prefs, and logo buttons only when the logo
        // is enabled. Otherwise the click does nothing, which matches the disabled look set by
        // updateControlStates.
        switch (v.getId()) {
            case R.id.btn_text_screen:
                if (WatermarkPrefs.isTextEnabled(this)) {
                    showTextInputDialog();
                }
                break;
            case R.id.btn_text_font:
                if (WatermarkPrefs.isTextEnabled(this)) {
                    // The first font click scans on the background thread and then opens the
                    // dialog on the UI thread. Later clicks reuse fontItems, which always holds at
                    // least the default entry after a scan, so the scan does not run again until
                    // releaseFontItems.
                    if (fontItems.isEmpty()) {
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextLogoActivity.this.loadSystemFonts();
                                TextLogoActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextLogoActivity.this.showFontPickerDialog();
                                    }
                                });
                            }
                        });
                    } else {
                        showFontPickerDialog();
                    }
                }
                break;
            case R.id.btn_text_color:
                if (WatermarkPrefs.isTextEnabled(this)) {
                    // The button id passed here is the value that onColorSelected compares dialogId
                    // against to tell text color from background color. The default must match the
                    // one in initSettings.
                    ColorPickerDialog.newBuilder()
                            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                            .setAllowPresets(false)
                            .setColor(WatermarkPrefs.getTextColor(this, 0xFFFF7F2A))
                            .setShowAlphaSlider(true)
                            .setDialogId(R.id.btn_text_color)
                            .show(TextLogoActivity.this);
                }
                break;
            case R.id.btn_background_color:
                // The initial color is the stored background, or transparent if none is stored.
                // The alpha slider allows partly transparent backgrounds.
                if (WatermarkPrefs.isTextEnabled(this)) {
                    ColorPickerDialog.newBuilder()
                            .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                            .setAllowPresets(false)
                            .setColor(WatermarkPrefs.getTextBackground(this, Color.TRANSPARENT))
                            .setShowAlphaSlider(true)
                            .setDialogId(R.id.btn_background_color)
                            .show(TextLogoActivity.this);
                }
                break;
            case R.id.btn_text_size:
                if (WatermarkPrefs.isTextEnabled(this)) {
                    showTextSizeDialog();
                }
                break;
            case R.id.btn_logo_screen:
                if (WatermarkPrefs.isLogoEnabled(this)) {
                    // setLimit(1) caps the pick at one image, and onActivityResult reads only the
                    // first path in any case.
                    new androidx.appsupport.mediapicker.activity.MediaPicker.PhotoBuilder()
                            .setLimit(1)
                            .setMultiSelect(true)
                            .setExcludeGif(true)
                            .setOptionActivity(CustomOptionPickerActivity.class)
                            .setPickerActivity(CustomMediaPickerActivity.class)
                            .start(this, 1001);
                }
                break;
            case R.id.btn_logo_size:
                if (WatermarkPrefs.isLogoEnabled(this)) {
                    showLogoSizeDialog();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Prefs are written only while the service is bound. Before that, a toggle changes only
        // the switch, and updateControlStates still reads the stored values.
        if (service != null) {
            switch (buttonView.getId()) {
                case R.id.switch_text:
                    WatermarkPrefs.setTextEnabled(this, isChecked);
                    if (isChecked)
                        service.showText();
                    else
                        service.hideText();
                    break;
                case R.id.switch_logo:
                    WatermarkPrefs.setLogoEnabled(this, isChecked);
                    if (isChecked)
                        service.showLogo();
                    else
                        service.hideLogo();
                    break;
            }
        }

        // Runs on every toggle, bound or not, and from onServiceConnected.
        updateControlStates();
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // An unknown dialog id changes nothing locally, but the service is still told to refresh
        // its colors.
        if (dialogId == R.id.btn_text_color) {
            textColorPanel.setColor(color);
            WatermarkPrefs.setTextColor(this, color);
        } else if (dialogId == R.id.btn_background_color) {
            backgroundColorPanel.setColor(color);
            WatermarkPrefs.setTextBackground(this, color);
        }
        if (service != null) service.updateTextColors();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        //This method intentionally left blank.
    }

    /**
     * Glide target for the edited logo. A failed load keeps the previous image, and a successful
     * one shows the bitmap and queues it for saving.
     */
    private class LogoBitmapTarget extends CustomViewTarget<ImageView, Bitmap> {
        LogoBitmapTarget(ImageView view) {
            super(view);
        }

        @Override
        public void onLoadFailed(Drawable placeholder) {
            //This method intentionally left blank.
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            logoImage.setImageBitmap(resource);
            // Writing the PNG happens off the UI thread. The task holds the bitmap until it runs.
            backgroundHandler.post(new LogoSaveTask(resource));
        }

        @Override
        protected void onResourceCleared(Drawable placeholder) {
            // do nothing
        }
    }

    private class LogoSaveTask implements Runnable {
        Bitmap bitmap;

        LogoSaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            // Always the same name in the cache directory, so each new logo overwrites the last
            // one. initSettings reads this path on the next start.
            final File destFile = new File(getCacheDir(), "logo.png");
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(destFile);
                // PNG is lossless, so the quality argument of 100 has no effect for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();

                // The path is stored only after compress and flush complete. Any failure is
                // swallowed and leaves the stored path as it was.
                WatermarkPrefs.setLogoPath(getApplicationContext(), destFile.getPath());
            } catch (Throwable e) {
                // ignored
            } finally {
                IoUtils.closeQuietly(outputStream);
            }

            // Posted to the UI thread whether or not the save succeeded. It uses the same service
            // call as the logo size dialog.
            TextLogoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (service != null) service.updateLogoSize();
                }
            });
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("handler-thread");
        backgroundThread.start();
        // getLooper is valid here because start() has already been called.
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) backgroundThread.quit();
    }

    private void startAndBindService() {
        final Intent intent = new Intent(this, FloatingTextLogoService.class);
        // The service is both started and bound, so it stays alive beyond the binding until
        // stopService is called. BIND_AUTO_CREATE creates it if it is not running.
        this.startService(intent);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopAndUnbindService() {
        // Both overlays are hidden while the binder is still usable, before the service is
        // stopped.
        if (service != null) {
            service.hideText();
            service.hideLogo();
        }

        final Intent intent = new Intent(this, FloatingTextLogoService.class);
        this.stopService(intent);
        this.unbindService(serviceConnection);
    }

    /**
     * Each button toggles only its first one or two children. If a button has fewer children,
     * getChildAt returns null, and the resulting exception is swallowed so the rest of the
     * controls are still updated.
     */
    private void updateControlStates() {
        try {
            final boolean textEnabled = WatermarkPrefs.isTextEnabled(this);

            textScreenButton.getChildAt(0).setEnabled(textEnabled);
            textScreenButton.getChildAt(1).setEnabled(textEnabled);
            textFontButton.getChildAt(0).setEnabled(textEnabled);
            textFontButton.getChildAt(1).setEnabled(textEnabled);
            textColorButton.getChildAt(0).setEnabled(textEnabled);
            backgroundColorButton.getChildAt(0).setEnabled(textEnabled);
            textSizeButton.getChildAt(0).setEnabled(textEnabled);
            textSizeButton.getChildAt(1).setEnabled(textEnabled);

            final boolean logoEnabled = WatermarkPrefs.isLogoEnabled(this);
            logoScreenButton.getChildAt(0).setEnabled(logoEnabled);
            logoSizeButton.getChildAt(0).setEnabled(logoEnabled);
            logoSizeButton.getChildAt(1).setEnabled(logoEnabled);
        } catch (Throwable ignored) {}
    }

    private void initSettings() {
        textSwitch.setChecked(WatermarkPrefs.isTextEnabled(this));
        // If no screen text is stored, the app name is shown.
        screenText.setText(WatermarkPrefs.getTextScreen(this, getString(R.string.app_name)));
        // loadCustomTypeface returns null when no usable font file is stored.
        screenText.setTypeface(loadCustomTypeface());
        fontText.setText(WatermarkPrefs.getTextFontName(this, getString(R.string.text_text_default)));
        textSizeText.setText(String.valueOf(WatermarkPrefs.getTextSize(this, 24)));  // Text size default is 24.
        textColorPanel.setColor(WatermarkPrefs.getTextColor(this, 0xFFFF7F2A));      // Text color default is #FFFF7F2A.
        backgroundColorPanel.setColor(WatermarkPrefs.getTextBackground(this, Color.TRANSPARENT)); // Background color default is transparent.

        logoSwitch.setChecked(WatermarkPrefs.isLogoEnabled(this));
        logoSizeText.setText(String.valueOf(WatermarkPrefs.getLogoSize(this, 40))); // Logo size default is 40.

        // This path is written by LogoSaveTask. The image loads only if the file still exists, and
        // the application context is used so the load does not depend on this activity.
        final String fileName = WatermarkPrefs.getLogoPath(this);
        if (!TextUtils.isEmpty(fileName)) {
            final File destFile = new File(fileName);
            if (destFile.exists()) {
                final RequestOptions imageOptions = new RequestOptions().dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter();
                androidx.appsupport.mediapicker.glide.GlideApp.with(getApplicationContext())
                        .load(fileName)
                        .apply(imageOptions)
                        .into(logoImage);
            }
        }
    }

    /**
     * Returns null when no path is stored, when the file is missing or when createFromFile throws.
     */
    private Typeface loadCustomTypeface() {
        Typeface typeface = null;
        try {
            String fontPath = WatermarkPrefs.getTextFontPath(this);
            if (fontPath != null) {
                File fontFile = new File(fontPath);
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontFile);
                }
            }
        } catch (Throwable ignored) {
        }
        return typeface;
    }

    private void showTextInputDialog() {
        // The text and both size dialogs share this layout and differ only in hint, line count,
        // input type and what they save.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_layout_confirm_editor, null);
        final TextInputLayout inputLayout = contentView.findViewById(R.id.text_input_layout);
        final EditText editText = contentView.findViewById(R.id.edit_text);
        inputLayout.setHint(getString(R.string.text_input_text));
        editText.setHint(getString(R.string.app_name));
        editText.setSingleLine(false);
        editText.setMaxLines(2);
        editText.setText(screenText.getText());
        // Runs 200 ms later, after dialog.show() at the end of this method has put editText on
        // screen. It then selects the old text so typing replaces it.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Selection.selectAll(editText.getText());
                KeyboardUtils.showKeyboard(TextLogoActivity.this, editText);
            }
        }, 200);

        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        KeyboardUtils.hideKeyboard(TextLogoActivity.this, editText);
                    }
                })
                .create();
        // One listener serves both buttons. The dialog closes in every case, and only btn_process
        // saves.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeakAlertDialog.dismiss(dialog);
                if (v.getId() == R.id.btn_process) {
                    String newText = editText.getText().toString();
                    // Blank input is ignored and the previous text kept. Up to two lines are
                    // accepted.
                    if (!StringUtils.isBlank(newText)) {
                        WatermarkPrefs.setTextScreen(TextLogoActivity.this, newText);

                        screenText.setText(newText);
                        if (service != null) service.setText(newText);
                    }
                }
            }
        };
        contentView.findViewById(R.id.btn_exit).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_process).setOnClickListener(listener);
        dialog.show();
    }

    private void releaseFontItems() {
        // Each FontSpec is cleared before the list is emptied, so the next font click scans again.
        if (fontItems.size() > 0) {
            for (FontSpec font : fontItems) {
                font.clear();
            }
            fontItems.clear();
        }
    }

    /**
     * Filled lazily on the background thread. Entry 0 is the default label, added before any file.
     */
    private final List<FontSpec> fontItems = new ArrayList<FontSpec>();

    /**
     * Scans three fixed font directories and keeps only files whose size is above 0 and below
     * 409600 bytes, which is 400 KiB. For example, a 500 KB file is skipped. A file is also
     * skipped if it has no font name, if its typeface equals Typeface.DEFAULT, or if loading it
     * throws.
     */
    private void loadSystemFonts() {
        final String systemFonts[] = {"/system/fonts", "/system/font", "/data/fonts"};
        final FontFileHelper fontHelper = new FontFileHelper();
        fontItems.add(new FontSpec(getString(R.string.text_text_default)));

        for (String systemFont : systemFonts) {
            final File systemFolder = new File(systemFont);
            if (systemFolder.exists()) {
                File[] files = systemFolder.listFiles();
                if (files != null && files.length != 0) {
                    final long minFontSize = 0L;
                    final long maxFontSize = 400 * 1024L;

                    for (File f : files) {
                        long fontSize = fontHelper.getFileSize(f);
                        if (fontSize > minFontSize && fontSize < maxFontSize) {
                            final String fontName = fontHelper.getFontName(f.getAbsolutePath());
                            if (fontName != null) {
                                try {
                                    Typeface typeface = Typeface.createFromFile(f);
                                    // A reference comparison, so only a typeface that is the very
                                    // Typeface.DEFAULT object is dropped.
                                    if (typeface != Typeface.DEFAULT) {
                                        fontItems.add(new FontSpec(fontName, typeface, f.getAbsolutePath()));
                                    }
                                } catch (Throwable e) {
                                    // ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void showFontPickerDialog() {
        // Nothing is shown if the scan has not produced any entries.
        if (fontItems.size() <= 0) return;
        final FontListAdapter adapter = new FontListAdapter(this, R.layout.select_dialog_singlechoice_material, fontItems);

        // Stays -1, so no row is checked, when the stored font name matches no entry. Otherwise
        // the first entry whose name is equal wins.
        int selectedItem = -1;
        final String selectedFont = WatermarkPrefs.getTextFontName(this, getString(R.string.text_text_default));
        for (int i = 0; i < fontItems.size(); i++) {
            final FontSpec font = adapter.getItem(i);
            if (font != null && selectedFont.equals(font.getName())) {
                selectedItem = i;
                break;
            }
        }

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final FontSpec font = adapter.getItem(which);
                if (font != null) {
                    // Path and name are stored together, so initSettings can restore both the
                    // typeface and the label on the next start.
                    WatermarkPrefs.setTextFontPath(TextLogoActivity.this, font.getPath());
                    WatermarkPrefs.setTextFontName(TextLogoActivity.this, font.getName());

                    fontText.setText(font.getName());
                    screenText.setTypeface(font.getTypeface());
                    if (service != null) service.setTypeface(font.getTypeface());
                }
            }
        };

        // The only button is an exit button with no listener.
        new WeakAlertDialog.Builder(this).setTitle(R.string.dialog_title_select_font).setSingleChoiceItems(adapter, selectedItem, listener).setPositiveButton(R.string.dialog_button_exit, null).show();
    }

    /**
     * LengthFilter(2) with numeric input allows at most two digits. Values that parse to 0 or less
     * are dropped, so a stored size lies between 1 and 99. For example, "07" becomes 7, and "0" is
     * ignored.
     */
    private void showTextSizeDialog() {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_layout_confirm_editor, null);
        final TextInputLayout inputLayout = contentView.findViewById(R.id.text_input_layout);
        final EditText editText = contentView.findViewById(R.id.edit_text);
        inputLayout.setHint(getString(R.string.text_text_size));
        editText.setHint("");
        editText.setSingleLine(false);
        editText.setMaxLines(1);
        editText.setText(String.valueOf(WatermarkPrefs.getTextSize(this, 24)));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Selection.selectAll(editText.getText());
                KeyboardUtils.showKeyboard(TextLogoActivity.this, editText);
            }
        }, 200);

        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        KeyboardUtils.hideKeyboard(TextLogoActivity.this, editText);
                    }
                })
                .create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeakAlertDialog.dismiss(dialog);
                if (v.getId() == R.id.btn_process) {
                    String textSize = editText.getText().toString();
                    if (!StringUtils.isBlank(textSize)) {
                        int newTextSize = ParseUtils.parseIntOr(textSize, 0);
                        if (newTextSize > 0) {
                            WatermarkPrefs.setTextSize(TextLogoActivity.this, newTextSize);

                            textSizeText.setText(String.valueOf(newTextSize));
                            if (service != null) service.setTextSize(newTextSize);
                        }
                    }
                }
            }
        };
        contentView.findViewById(R.id.btn_exit).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_process).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Same flow as the text size dialog, with a default of 40 and the same range of 1 to 99.
     * Instead of passing the value, it asks the service to refresh the logo size.
     */
    private void showLogoSizeDialog() {
        final View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_layout_confirm_editor, null);
        final TextInputLayout inputLayout = contentView.findViewById(R.id.text_input_layout);
        final EditText editText = contentView.findViewById(R.id.edit_text);
        inputLayout.setHint(getString(R.string.text_logo_size));
        editText.setHint("");
        editText.setSingleLine(false);
        editText.setMaxLines(1);
        editText.setText(String.valueOf(WatermarkPrefs.getLogoSize(this, 40)));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                Selection.selectAll(editText.getText());
                KeyboardUtils.showKeyboard(TextLogoActivity.this, editText);
            }
        }, 200);

        final WeakAlertDialog dialog = new WeakAlertDialog.Builder(this)
                .setView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        KeyboardUtils.hideKeyboard(TextLogoActivity.this, editText);
                    }
                })
                .create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeakAlertDialog.dismiss(dialog);
                if (v.getId() == R.id.btn_process) {
                    String logoSize = editText.getText().toString();
                    if (!StringUtils.isBlank(logoSize)) {
                        int newLogoSize = ParseUtils.parseIntOr(logoSize, 0);
                        // The size is saved and shown only if the parsed value is positive. An
                        // entry of "00" therefore keeps the previous size.
                        if (newLogoSize > 0) {
                            WatermarkPrefs.setLogoSize(TextLogoActivity.this, newLogoSize);

                            logoSizeText.setText(String.valueOf(newLogoSize));
                            if (service != null) service.updateLogoSize();
                        }
                    }
                }
            }
        };
        contentView.findViewById(R.id.btn_exit).setOnClickListener(listener);
        contentView.findViewById(R.id.btn_process).setOnClickListener(listener);
        dialog.show();
    }
}
