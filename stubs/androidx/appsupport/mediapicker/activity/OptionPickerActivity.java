// Stand-in for the media picker library's first screen (library not served): the folders that hold media
// of the asked type, each with its first item's thumbnail and its count. A folder opens the picker grid
// (the request's picker activity) for it; the grid's pick is passed back to the caller.
package androidx.appsupport.mediapicker.activity;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OptionPickerActivity extends MediaPickerActivity {
    private static final int REQUEST_PICK = 7001;

    /** true: the list starts with one cell holding every item of the type. */
    protected boolean C() {
        return false;
    }

    @Override
    protected void loadCells(ArrayList<Object> models, ArrayList<String> texts, ArrayList<String> cellKeys) {
        ArrayList<Object> all = queryMedia(this, type, excludeGif);
        LinkedHashMap<String, ArrayList<Object>> byFolder = new LinkedHashMap<>();
        for (Object item : all) {
            String folder = new File(pathOf(item)).getParent();
            if (!byFolder.containsKey(folder)) {
                byFolder.put(folder, new ArrayList<>());
            }
            byFolder.get(folder).add(item);
        }
        if (C() && !all.isEmpty()) {
            models.add(all.get(0));
            texts.add(getTitleText() + " (" + all.size() + ")");
            cellKeys.add(null);
        }
        for (Map.Entry<String, ArrayList<Object>> entry : byFolder.entrySet()) {
            models.add(entry.getValue().get(0));
            texts.add(new File(String.valueOf(entry.getKey())).getName() + " (" + entry.getValue().size() + ")");
            cellKeys.add(entry.getKey());
        }
    }

    @Override
    protected void onCellClick(int position) {
        Intent intent = new Intent(getIntent())
                .setClassName(this, getIntent().getStringExtra(MediaPicker.EXTRA_PICKER))
                .putExtra(MediaPicker.EXTRA_FOLDER, keys.get(position));
        if (intent.hasExtra(MediaPicker.EXTRA_TARGET)) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
