// Stand-in for the media picker library's picker screen (library not served): a grid of the device's
// videos, photos or audio (MediaStore, newest first, optionally of one folder) with thumbnails. A tap picks
// an item, or ticks it when several may be picked ("Done" then picks the ticked ones, at most the limit).
// The picked paths go back as the "output" extra, or to the target activity the request named. It runs on
// the ad base; a(FrameAdLayout) and B() are the hooks an app overrides to fill the ad container and to
// leave through an ad.
package androidx.appsupport.mediapicker.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AdActivity;
import androidx.appcompat.mad.widget.FrameAdLayout;
import androidx.appcompat.mediapicker.widget.AutoFitGridLayoutManager;
import androidx.appsupport.mediapicker.glide.AudioItem;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.appsupport.mediapicker.glide.c;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;

/**
 * onCreate reads the request extras and registers the screen in MediaPicker.openScreens, which
 * onDestroy leaves again. It loads only once storage reading is granted, and finishes if that is
 * refused. startLoading fills fresh lists on a pool thread through loadCells, then swaps them into
 * items, captions and keys together on the UI thread, so the three stay index-aligned for the
 * adapter. Taps reach onCellClick, which subclasses override. Ticked paths live in selected and
 * drive each cell's checkbox and the Done button. deliver either starts the target activity and
 * stays open, or sets the result and finishes.
 */
public class MediaPickerActivity extends AdActivity implements View.OnClickListener {
    /** Thumbnail model of each cell: a file path, or an AudioItem for audio. */
    protected final ArrayList<Object> items = new ArrayList<>();
    protected final ArrayList<String> captions = new ArrayList<>();
    /** What a tap on the cell picks: the item's path here, a folder in OptionPickerActivity. */
    protected final ArrayList<String> keys = new ArrayList<>();
    protected int type;
    private final ArrayList<String> selected = new ArrayList<>();
    private int limit;
    private boolean multiSelect;
    protected boolean excludeGif;
    private View doneButton;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaPicker.openScreens.add(this);
        Intent intent = getIntent();
        type = intent.getIntExtra(MediaPicker.EXTRA_TYPE, MediaPicker.TYPE_PHOTO);
        limit = intent.getIntExtra(MediaPicker.EXTRA_LIMIT, 1);
        multiSelect = intent.getBooleanExtra(MediaPicker.EXTRA_MULTI_SELECT, false);
        excludeGif = intent.getBooleanExtra(MediaPicker.EXTRA_EXCLUDE_GIF, false);

        setContentView(R.layout.mp_activity_picker);
        String folder = intent.getStringExtra(MediaPicker.EXTRA_FOLDER);
        ((TextView) findViewById(R.id.mp_title)).setText(folder != null ? new File(folder).getName() : getTitleText());
        findViewById(R.id.mp_back).setOnClickListener(this);
        doneButton = findViewById(R.id.mp_done);
        doneButton.setOnClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.mp_recycler);
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this,
                (int) (110 * getResources().getDisplayMetrics().density)));
        adapter = new CellAdapter();
        recyclerView.setAdapter(adapter);
        a((FrameAdLayout) findViewById(R.id.mp_ad_container));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startLoading();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLoading();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        MediaPicker.openScreens.remove(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        B();
    }

    /** Ad container of the screen: the app overrides this to fill it. */
    protected void a(FrameAdLayout frameAdLayout) {
    }

    /** Back: overridden by the app to leave through an ad. */
    protected void B() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mp_back) {
            onBackPressed();
        } else if (view.getId() == R.id.mp_done) {
            deliver(new ArrayList<>(selected));
        }
    }

    protected String getTitleText() {
        return getString(type == MediaPicker.TYPE_VIDEO ? R.string.mp_title_video
                : type == MediaPicker.TYPE_AUDIO ? R.string.mp_title_audio : R.string.mp_title_photo);
    }

    private void startLoading() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> models = new ArrayList<>();
                final ArrayList<String> texts = new ArrayList<>();
                final ArrayList<String> cellKeys = new ArrayList<>();
                loadCells(models, texts, cellKeys);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(models);
                        captions.clear();
                        captions.addAll(texts);
                        keys.clear();
                        keys.addAll(cellKeys);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /** Runs off the main thread: the cells of this screen, one item of the asked folder each. */
    protected void loadCells(ArrayList<Object> models, ArrayList<String> texts, ArrayList<String> cellKeys) {
        String folder = getIntent().getStringExtra(MediaPicker.EXTRA_FOLDER);
        for (Object item : queryMedia(this, type, excludeGif)) {
            File file = new File(pathOf(item));
            if (folder == null || folder.equals(file.getParent())) {
                models.add(item);
                texts.add(file.getName());
                cellKeys.add(file.getPath());
            }
        }
    }

    /** The MediaStore items of the type, newest first; empty when the store cannot be read. */
    static ArrayList<Object> queryMedia(Context context, int type, boolean excludeGif) {
        Uri uri = type == MediaPicker.TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == MediaPicker.TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = excludeGif ? MediaStore.MediaColumns.MIME_TYPE + "!=?" : null;
        String[] selectionArgs = excludeGif ? new String[]{"image/gif"} : null;
        ArrayList<Object> result = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                selection, selectionArgs, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null) {
                    result.add(type == MediaPicker.TYPE_AUDIO ? new AudioItem(cursor.getLong(0), path) : path);
                }
            }
        } catch (RuntimeException e) {
            // no media provider or no access: nothing to list
        }
        return result;
    }

    static String pathOf(Object item) {
        return item instanceof AudioItem ? ((AudioItem) item).getPath() : (String) item;
    }

    protected void onCellClick(int position) {
        String path = keys.get(position);
        if (!multiSelect) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            deliver(paths);
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < limit) {
            selected.add(path);
        } else {
            Toast.makeText(this, getString(R.string.mp_toast_limit, limit), Toast.LENGTH_SHORT).show();
        }
        doneButton.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyItemChanged(position);
    }

    private void deliver(ArrayList<String> paths) {
        Intent output = new Intent().putStringArrayListExtra(MediaPicker.EXTRA_OUTPUT, paths);
        String target = getIntent().getStringExtra(MediaPicker.EXTRA_TARGET);
        if (target != null) {
            startActivity(output.setClassName(this, target));
        } else {
            setResult(RESULT_OK, output);
            finish();
        }
    }

    private class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp_item_media, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            ImageView thumb = holder.itemView.findViewById(R.id.mp_thumb);
            GlideApp.with(thumb).load(item).placeholder(R.drawable.mp_ic_placeholder_photo)
                    .error(R.drawable.mp_ic_placeholder_photo).centerCrop()
                    .signature(new c(pathOf(item))).into(thumb);
            ((TextView) holder.itemView.findViewById(R.id.mp_caption)).setText(captions.get(position));
            holder.itemView.findViewById(R.id.mp_checkbox)
                    .setVisibility(selected.contains(keys.get(position)) ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onCellClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
