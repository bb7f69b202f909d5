/*
 * Loads one photo from a path passed in the launching intent, shows it scaled to the screen, and
 * lets the user draw strokes over it, crop it to a rectangle or oval, and save the result.
 * onCreate resolves the path, wires the views and starts a worker thread. onPermissionGranted
 * loads the photo through Glide into PhotoTarget, which records sourceBitmap and its size and
 * sizes the drawing and crop overlays to the photo's fitted size. Crop and save run as tasks on
 * the worker thread and post their results back to the UI thread. The photo bitmap, its
 * dimensions, the fitted sizes per orientation and the cropping flag are shared by all these
 * steps.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.WeakAlertDialog;
import androidx.appsupport.cropimage.CropImageOptions;
import androidx.appsupport.cropimage.CropImageView;
import androidx.appsupport.cropimage.CropOverlayView;
import androidx.appsupport.drawview.DrawView;
import androidx.appsupport.drawview.e;
import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.appsupport.mediatimeline.CircleBrushSeekBar;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elletor.videoeditor.screenrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.BitmapRecycler;
import unnamed.ColorAdapter;
import unnamed.DimensionUtils;
import unnamed.GestureColorAdapter;
import unnamed.IoUtils;
import unnamed.ItemListAdapter;
import unnamed.MaskSpec;
import unnamed.ParseUtils;
import unnamed.StorageDirs;
import unnamed.StringUtils;
import unnamed.ToastHelper;
import unnamed.WindowUtils;

/**
 * Activity composited media drawer (Drawing on imageX)
 */
public class EditPhotoActivity extends PermissionActivity
		implements View.OnClickListener, View.OnTouchListener, e, CircleBrushSeekBar.OnChangeListener {

    /**
     * Fixed palette handed to ColorAdapter in onCreate; every entry is an opaque ARGB value,
     * offered in this order.
     */
    private static final ArrayList<Integer> colorPalette = new ArrayList<Integer>();
    static {
        colorPalette.addAll(Arrays.asList(
				Color.WHITE,
				Color.BLACK,
                0xFFFFAA00,
				Color.RED,
				0xFFAA00FF,
				0xFF8D6E63,
				0xFF2196F3,
				0xFF51AA22,
				0xFF2AFF2A,
				0xFF66CC66,
				0xFF33CCCC,
				0xFF009999,
				0xFF6666FF,
				0xFF3333FF,
				Color.BLUE,
				0xFF5500FF,
				0xFFFF55D4,
                0xFFFFD47F,
                0xFFFFD42A,
                0xFF66FFFF
        ));
    }

	/**
	 * Toolbars that onTouch fades and that crop_request and exitCropMode slide in and out.
	 */
	private View mainView, topView, cropTopView, bottomView, cropBottomView, undoButton;

	private DrawView drawView;

	private CropOverlayView cropOverlay;

	private CircleBrushSeekBar brushSeekBar;

	private ImageView imageView;

	/**
	 * Cached corner radius for rounded backgrounds; zero means it is not yet computed, and
	 * createRoundedBackground fills it in on first use.
	 */
	private float cornerRadius;

	private GestureColorAdapter gestureAdapter;

	private ColorAdapter colorAdapter;

	private ImageView handWritingView;

	/**
	 * Background thread and its handler; cropTask and saveTask are posted here so bitmap work
	 * stays off the UI thread.
	 */
	private HandlerThread workerThread;
	private Handler workerHandler;

	private RecyclerView gestureRecycler;

	/**
	 * Receives both the Glide-loaded photo and, through cropTask, each cropped replacement.
	 */
	private PhotoTarget photoTarget;

	/**
	 * Size the photo takes when fitted to the screen in each orientation, set by
	 * computeLayoutSizes; both stay null until a photo has loaded.
	 */
	private Size landscapeSize, portraitSize;

	/**
	 * Photo currently being edited, replaced after each successful crop and recycled in onDestroy;
	 * crop and save return early while it is null or recycled.
	 */
	private Bitmap sourceBitmap;

	/**
	 * Pixel size of sourceBitmap, used to map the crop rectangle onto the photo and to size the
	 * saved image.
	 */
	private int sourceWidth, sourceHeight;

	/**
	 * True from the crop_request click until exitCropMode; it changes what Back does and how a
	 * rotation rescales mainView.
	 */
	private boolean cropping;

	/**
	 * Taken from the extra_output flag: when set, the image is saved to a temp file and returned
	 * to the caller instead of opening ExportVideoActivity.
	 */
	private boolean returnResult;

	private String sourcePath;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an intent there is nothing to edit, so the activity closes before any layout is
		// inflated.
		Intent intent = getIntent();
		if (intent == null) {
			ToastHelper.showToast(this, R.string.toast_codec_not_supported);
			finish();
			return;
		}

		returnResult = intent.getBooleanExtra("extra_output", false);

		// The path is looked up in order: the extra_data_result string, then the first entry of
		// the output list, then getPathFromIntent.
		sourcePath = intent.getStringExtra("extra_data_result");
		if (StringUtils.isBlank(sourcePath) && TextUtils.isEmpty(sourcePath)) {
			ArrayList<String> files = intent.getStringArrayListExtra("output");
			if (files != null && !files.isEmpty()) {
			    sourcePath = files.get(0);
            } else {
			    sourcePath = null;
            }
		}

		if (StringUtils.anyBlank(new String[]{sourcePath})) {
            sourcePath = getPathFromIntent(intent);
        }

		// When every lookup came up blank the activity closes with a toast, again before inflating
		// the layout.
		if (StringUtils.isBlank(sourcePath)) {
			ToastHelper.showToast(this, R.string.toast_codec_not_supported);
			finish();
			return;
		}

		// Immersive mode is turned off here and turned back on in onResume.
		WindowUtils.setImmersiveMode(this, false);

		setContentView(R.layout.activity_edit_photo);

		// Layout views
        mainView = findViewById(R.id.main_view);
        topView = findViewById(R.id.top_view);
        cropTopView = findViewById(R.id.crop_top_view);
        bottomView = findViewById(R.id.bottom_view);
        cropBottomView = findViewById(R.id.crop_bottom_view);
        undoButton = findViewById(R.id.btn_undo);
		drawView = findViewById(R.id.draw_view);

		cropOverlay = findViewById(R.id.crop_overlay_view);

		brushSeekBar = findViewById(R.id.brush_bar);
		gestureRecycler = findViewById(R.id.recycler_gesture);
		handWritingView = findViewById(R.id.hand_writing);
		imageView = findViewById(R.id.image_view);
		// Touches on the photo fade the toolbars in and out; see onTouch.
		imageView.setOnTouchListener(this);


		// Color picker

        colorAdapter = new ColorAdapter(this, 3, colorPalette);
        // colorListener pushes each pick to the brush, the gesture list and the handwriting
        // button.
        colorAdapter.setOnItemClickListener(colorListener);

		RecyclerView recyclerView = findViewById(R.id.recycler_color);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(colorAdapter);

		// Current color and size
		final int selectedColor = colorAdapter.getSelectedColor();
		drawView.setColor(selectedColor);
		// Stroke width is twice the seek bar's brush size, the same rule onProgressChanged applies
		// later; a brush size of 12 gives a 24 pixel stroke.
		drawView.setStrokeWidth(brushSeekBar.getCurrentBrushSize() * 2);
		drawView.setOnDrawTouchListener(this);

		// Brush size
		brushSeekBar.setOnSeekBarChangeListener(this);

		// Buttons
		handWritingView.setOnClickListener(this);
		undoButton.setOnClickListener(this);
        findViewById(R.id.crop_request).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.crop).setOnClickListener(this);
		findViewById(R.id.crop_oval).setOnClickListener(this);
		findViewById(R.id.crop_square).setOnClickListener(this);

		// Crop view settings
        CropImageOptions opts = new CropImageOptions();
		opts.h = false;
		opts.k = 0;
		opts.d = CropImageView.c.ON_TOUCH;

		// The overlay is configured now but stays invisible until crop_request shows it.
		cropOverlay.setInitialAttributeValues(opts);
		cropOverlay.setVisibility(View.INVISIBLE);

        // Two of the three icons come from the same drawable with different tints;
        // drawableToBitmap returns null on failure, so the gesture list is built only when all
        // three exist.
        Bitmap blackBitmap = drawableToBitmap(
                ContextCompat.getDrawable(this, R.drawable.ic_gesture_black_24dp),
                Color.BLACK);
        Bitmap blackBold = drawableToBitmap(
                ContextCompat.getDrawable(this, R.drawable.ic_gesture_bold_black_24dp),
                0xFF969696);
        Bitmap colorBitmap = drawableToBitmap(
                ContextCompat.getDrawable(this, R.drawable.ic_gesture_black_24dp),
                selectedColor);

		if (blackBitmap != null && blackBold != null && colorBitmap != null) {
            ArrayList<MaskSpec> gestureList = new ArrayList<MaskSpec>();

            // The list order fixes the positions that gestureListener tests: 0 is the outer blur,
            // 1 is translucent and 2 is solid. createShadowBitmap recycles blackBitmap, so
            // blackBitmap must not be used after this call.
            gestureList.add(new MaskSpec(createShadowBitmap(
                    blackBitmap,
                    Color.BLACK),
                    MaskSpec.MaskMode.OUTER));

            gestureList.add(new MaskSpec(blackBold, MaskSpec.MaskMode.ALPHA));

            gestureList.add(new MaskSpec(colorBitmap, MaskSpec.MaskMode.SOLID));

            // If the list was not built, gestureAdapter stays null, which colorListener checks
            // before using it.
            gestureAdapter = new GestureColorAdapter(
                    this,
                    gestureList,
                    2,
                    Color.WHITE);
            gestureAdapter.setColors(selectedColor, 0xFF969696);
            gestureAdapter.setOnItemClickListener(gestureListener);

            RecyclerView recyclerViewGesture = findViewById(R.id.recycler_gesture);
            recyclerViewGesture.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewGesture.setAdapter(gestureAdapter);

            recyclerViewGesture.setBackground(createRoundedBackground(Color.WHITE));
            // gestureExpanded starts true, so this delayed run collapses the gesture bar one
            // second after start-up.
            recyclerViewGesture.postDelayed(hideGestureRunnable, 1000);
        }

		handWritingView.setBackground(createRoundedBackground(Color.WHITE));
		handWritingView.setImageTintList(ColorStateList.valueOf(colorAdapter.getSelectedColor()));

		// The worker exists before any click can post to it; the photo itself is loaded later, in
		// onPermissionGranted.
		startWorkerThread();
		checkStoragePermissions();
	}

	@Override
	public void onBackPressed() {
		// Back during crop mode only leaves crop mode and keeps all edits; otherwise a dialog asks
		// before discarding them.
		if (cropping) {
			exitCropMode();
			return;
		}

		new WeakAlertDialog.Builder(this)
				.setIcon(R.drawable.ic_info_black_24dp)
				.setTitle(R.string.dialog_title_leave_ffmpeg)
				.setMessage(R.string.dialog_message_leave_editing)
				.setNegativeButton(R.string.dialog_button_leave, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the leave button finishes the activity; the cancel button has no
						// listener and just dismisses the dialog.
						finish();
					}
				})
				.setPositiveButton(R.string.dialog_button_cancel, null)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applied on every resume, since onCreate turned immersive mode off.
		WindowUtils.setImmersiveMode(this, true);
	}

	@Override
	protected void onDestroy() {
		// The worker's looper is quit before the photo is recycled and cleared, and tasks that run
		// after that find a null bitmap and return early.
		stopWorkerThread();
        BitmapRecycler.recycle(sourceBitmap);
		sourceBitmap = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Saving runs on the worker; saveTask finishes the activity or opens the export screen
			// itself.
			case R.id.done:
				if (workerHandler != null) {
					workerHandler.post(saveTask);
				}
				break;

			case R.id.btn_exit:
				onBackPressed();
				break;

			case R.id.btn_back:
			// Back and crop share one branch: both leave crop mode at once, and crop also queues
			// cropTask, which calls exitCropMode again when its result arrives.
			case R.id.crop: {
				if (view.getId() == R.id.crop
						&& workerHandler != null) {
					workerHandler.post(cropTask);
				}

				exitCropMode();
				break;
			}

			case R.id.btn_undo:
				// The undo button's enabled state follows drawView.b() after the call, the same
				// check onTouch uses.
				drawView.a();
				view.setEnabled(!drawView.b());
				break;

			case R.id.hand_writing: {
				// Cancels any pending auto-collapse and toggles the gesture bar right away.
				gestureRecycler.removeCallbacks(hideGestureRunnable);
				hideGestureRunnable.run();
				break;
			}

			case R.id.crop_request: {
				// Enters crop mode: mainView shrinks so both crop toolbars fit, the drawing
				// toolbars slide off screen, and the crop toolbars jump just off screen and then
				// slide in to rest.
				cropping = true;

				float scale = computeFitScale();
				scaleView(mainView, scale);

                slideView(topView, topView.getMeasuredHeight() * -1);
                fadeView(brushSeekBar, 1, 0);
                slideView(bottomView, bottomView.getMeasuredHeight());

                translateView(cropTopView, cropTopView.getMeasuredHeight() * -1, 0);
				translateView(cropBottomView, cropBottomView.getMeasuredHeight(), 0);

				cropOverlay.setVisibility(View.VISIBLE);
				break;
			}

			case R.id.crop_oval: {
				// Toggles between rectangle and oval, tinting the button with the primary color
				// while oval; the shape later picks PNG over JPEG in saveTask and the oval mask in
				// cropTask.
				CropImageView.b shape = cropOverlay.getCropShape();
				ImageView cropShapeView = (ImageView) view;

				if (shape == CropImageView.b.RECTANGLE) {
					cropOverlay.setCropShape(CropImageView.b.OVAL);
					cropShapeView.setImageTintList(ColorStateList.valueOf(
							ContextCompat.getColor(this, R.color.colorPrimary)));

				} else {
					cropOverlay.setCropShape(CropImageView.b.RECTANGLE);
					cropShapeView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
				}

				break;
			}

			case R.id.crop_square: {
				ImageView cropSquareView = (ImageView) view;

				// Toggles a fixed aspect ratio according to cropOverlay.d(), with a primary tint
				// when fixed and a white one when free.
				if (cropOverlay.d()) {
					// unfix ratio
					cropSquareView.setImageTintList(ColorStateList.valueOf(Color.WHITE));
					cropOverlay.setFixedAspectRatio(false);

				} else {
					// fix ratio
					cropSquareView.setImageTintList(ColorStateList.valueOf(
							ContextCompat.getColor(this, R.color.colorPrimary)));
					cropOverlay.setFixedAspectRatio(true);
				}

				break;
			}
		}
	}

	@Override
    protected void onPermissionGranted(int requestCode) {
		// Screen metrics from DimensionUtils, with the resources' metrics as a fallback when they
		// are null.
		DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(this);
		if (metrics == null) {
			metrics = getResources().getDisplayMetrics();
		}

		photoTarget = new PhotoTarget(imageView);

        // Glide's centerInside only scales down, so the loaded photo fits within the screen size;
        // skipping the memory cache gives a bitmap that is not shared with the cache, and it is
        // later recycled here.
        GlideApp.with(getApplicationContext())
				.asBitmap()
				.load(sourcePath)
                .skipMemoryCache(true)
				.centerInside()
				.override(metrics.widthPixels, metrics.heightPixels)
				.into(photoTarget);
	}

	@Override
	public void onConfigurationChanged(Configuration cfg) {
		super.onConfigurationChanged(cfg);

		// Resizes the overlays for the new orientation; while cropping the shrink factor is
		// recomputed for it, otherwise mainView goes back to full size.
		applyOrientation(cfg.orientation);

		float scale = 1f;
		if (cropping) {
			scale = computeFitScale();
		}
		scaleView(mainView, scale);
	}

	/**
	 * Reverses every step of crop_request; the crop toolbars slide back off screen by their own
	 * height.
	 */
	private void exitCropMode() {
		cropping = false;

		scaleView(mainView, 1f);
        slideView(topView, 0);
        fadeView(brushSeekBar, 0, 1);
        slideView(bottomView, 0);

        slideView(cropTopView, cropTopView.getMeasuredHeight() * -1);
		slideView(cropBottomView, cropBottomView.getMeasuredHeight());

		cropOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * Changes to the selected color reach the brush, the gesture icons and the handwriting button
	 * together; exceptions are swallowed so a click never crashes the screen.
	 */
	private ItemListAdapter.ItemListener colorListener = new ItemListAdapter.ItemListener() {
		@Override
		public void onItemClick(View view, int position) {
			try {
				int color = colorAdapter.getSelectedColor();
				int bgColor = Color.WHITE;
				// A white brush gets a dark grey background so the white icons stay visible; any
				// other color keeps white.
				if (color == Color.WHITE) {
					bgColor = 0xFF696969;
				}
				
				drawView.setColor(color);
				if (gestureAdapter != null) {
					gestureAdapter.setOuterColor(color, bgColor);
				}

				gestureRecycler.setBackground(createRoundedBackground(bgColor));
				handWritingView.setBackground(createRoundedBackground(bgColor));
				ImageViewCompat.setImageTintList(handWritingView, ColorStateList.valueOf(color));

			} catch (Throwable e) {
				// empty
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {
			// empty
		}
	};

	/**
	 * Flips gestureExpanded and animates the bar to match; the handwriting button is hidden while
	 * the bar is open and shown while it is closed.
	 */
	private Runnable hideGestureRunnable = new Runnable() {
		@Override
		public void run() {
			try {

				gestureExpanded = !gestureExpanded;
				handWritingView.setVisibility(gestureExpanded ? View.GONE : View.VISIBLE);
				toggleGestureBar();

			} catch (Throwable e) {
				// empty
			}
		}
	};

	// Gesture click event handler
	private ItemListAdapter.ItemListener gestureListener = new ItemListAdapter.ItemListener() {
		@Override
		public void onItemClick(View view, int position) {
			try {

				if (position == 0) {
					// The blur radius is 0.7 times the brush size at the moment of selection, so a
					// brush size of 20 gives 14; later seek bar changes only alter stroke width.
					float stroke = brushSeekBar.getCurrentBrushSize() * 0.7f;
					drawView.setMaskFilter(new BlurMaskFilter(stroke, BlurMaskFilter.Blur.OUTER));
					drawView.setAlpha(255);

				} else if (position == 1) {
					drawView.setMaskFilter(null);
					// 255 & 0x70 is 0x70, or 112, which leaves strokes at about 44 percent
					// opacity.
					drawView.setAlpha(255 & 0x70);

				} else {
					drawView.c();
					drawView.setAlpha(255);
				}

				// The handwriting button takes on the chosen style's icon and the current color,
				// then the bar collapses at once.
				handWritingView.setImageBitmap(gestureAdapter.getSelectedBitmap());
				handWritingView.setImageTintList(ColorStateList.valueOf(colorAdapter.getSelectedColor()));
				handWritingView.setVisibility(View.VISIBLE);

				gestureRecycler.removeCallbacks(hideGestureRunnable);
				hideGestureRunnable.run();

			} catch (Throwable e) {
				// empty
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {
			// empty
		}
	};

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		// Toolbars fade out while a finger is down and back in on release or cancel, when the undo
		// state is refreshed; every event is consumed, as each path returns true.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
                fadeView(topView, 1, 0);
                fadeView(brushSeekBar, 1, 0);
                fadeView(bottomView, 1, 0);
				return true;
			case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fadeView(topView, 0, 1);
                fadeView(brushSeekBar, 0, 1);
                fadeView(bottomView, 0, 1);
                undoButton.setEnabled(!drawView.b());
				return true;
		}
		return true;
	}

    @Override
    public void onStartTrackingTouch(CircleBrushSeekBar seekBar) {
        // empty
    }

    @Override
    public void onStopTrackingTouch(CircleBrushSeekBar seekBar) {
        // empty
    }

	@Override
	public void onProgressChanged(CircleBrushSeekBar seekBar, float progress, boolean fromUser) {
		// Same rule as in onCreate: the stroke is twice the brush size.
		drawView.setStrokeWidth(seekBar.getCurrentBrushSize() * 2);
	}

    /**
     * The start alpha is set at once, the view is made visible when the 150 ms fade starts, and it
     * becomes GONE at the end only when the target alpha is zero or below.
     */
    private void fadeView(final View view, float fromAlpha, final float toAlpha) {
        if (view != null) {
            view.setAlpha(fromAlpha);

            view.animate()
                    .alpha(toAlpha)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(toAlpha <= 0 ? View.GONE : View.VISIBLE);
                        }
                    })
                    .start();
        }
    }

	/**
	 * Scales both axes together over 300 ms, about the view's pivot.
	 */
	private void scaleView(final View view, float scale) {
		view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(300)
                .start();
	}

	/**
	 * Passing zero as the start keeps the view's current translation, so the slide goes from
	 * wherever it is now.
	 */
	private void slideView(View view, float toY) {
		translateView(view, 0, toY);
	}

	/**
	 * fromY is applied only when it is nonzero and differs from toY; zero therefore means starting
	 * from the current position, while crop_request passes minus the toolbar's height to make it
	 * jump off screen first.
	 */
	private void translateView(final View view, float fromY, float toY) {
		if (view != null) {
			if (fromY != toY && fromY != 0) {
				view.setTranslationY(fromY);
			}

			view.animate()
                    .translationY(toY)
					.setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
		}
	}

	/**
	 * True while the gesture bar is open; starting true makes the first hideGestureRunnable run
	 * close it.
	 */
	private boolean gestureExpanded = true;

	/**
	 * Animates the recycler's layout height; the y key only names the animated int and is read
	 * back by name, not set on the view. Opening goes from the minimum width to three times it, so
	 * 48 grows to 144; closing goes from the current height back to the minimum width.
	 */
	private void toggleGestureBar() {
		int fromY;
		if (gestureExpanded) {
			fromY = gestureRecycler.getMinimumWidth();
		} else {
			fromY = gestureRecycler.getHeight();
		}

		PropertyValuesHolder holder = PropertyValuesHolder.ofInt("y",
				fromY,
				gestureExpanded ? fromY * 3
						: gestureRecycler.getMinimumWidth());

		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(holder);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					Integer y = (Integer) animation.getAnimatedValue("y");
					if (y != null) {
						gestureRecycler.getLayoutParams().height = y;
						gestureRecycler.requestLayout();
					}

				} catch (Throwable e) {
					// empty
				}
			}
		});

		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (gestureExpanded) {
					gestureRecycler.removeCallbacks(hideGestureRunnable);
					// After opening, a fresh one-second timer closes the bar again unless another
					// click cancels it.
					gestureRecycler.postDelayed(hideGestureRunnable, 1000);
				}
			}
		});

		animator.setDuration(150);
		animator.start();
	}

	/**
	 * Converts dp to pixels with the current density, so 40 dp at density 2.75 gives 110 px; when
	 * the result is zero the dp value itself is returned.
	 */
	private float dpToPx(float dp) {
		DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(this);
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp, metrics);
		if (px == 0) {
			px = dp;
		}
		return px;
	}

	/**
	 * The radius, 40 dp, is computed once and cached in cornerRadius; each call returns a new
	 * drawable so no two views share one.
	 */
	private Drawable createRoundedBackground(int color) {
		if (cornerRadius <= 0) {
			cornerRadius = dpToPx(40f);
		}

		GradientDrawable dr = new GradientDrawable();
		dr.setShape(GradientDrawable.RECTANGLE);
		dr.setCornerRadius(cornerRadius);
		dr.setColor(color);
		return dr;
	}

	/**
	 * A BitmapDrawable's own bitmap is returned directly; any other drawable is rendered with the
	 * tint into a new ARGB_8888 bitmap at its intrinsic size. The result is null for a missing
	 * drawable, one without an intrinsic size, or a failed allocation, which also prompts a
	 * garbage collection.
	 */
	private Bitmap drawableToBitmap(Drawable drawable, int color) {
		if (drawable instanceof BitmapDrawable) {
			drawable.setTint(color);
			return ((BitmapDrawable) drawable).getBitmap();

		} else if (drawable == null
				|| drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return null;
		}

		try {
			Bitmap bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

			drawable.setTint(color);
			drawable.draw(canvas);

			return bitmap;

		} catch (Throwable e) {
			// empty
		}

		System.gc();
		return null;
	}

	/**
	 * Builds a glow icon: the source's alpha mask is extracted with an outer blur whose radius is
	 * 10 percent of its longer side, 9.6 for a 96 pixel icon, then painted in drawColor. The
	 * offsets from extractAlpha place the grown mask, and drawing into a bitmap the source's size
	 * clips whatever falls past its edges. On success the source is recycled; on failure the
	 * result may be null or partly drawn.
	 */
	public Bitmap createShadowBitmap(Bitmap source, int drawColor) {
		Bitmap res = null;
		try {
			res = Bitmap.createBitmap(
					source.getWidth(),
					source.getHeight(),
					Bitmap.Config.ARGB_8888
			);

			Canvas c = new Canvas(res);
			c.drawColor(Color.TRANSPARENT);

			float shadowWidth = Math.max(source.getWidth(), source.getHeight()) * 0.1f;
			Paint p = new Paint();
			p.setMaskFilter(new BlurMaskFilter(shadowWidth, BlurMaskFilter.Blur.OUTER));

			int[] offsets = new int[2];
			Bitmap alpha = source.extractAlpha(p, offsets);

			p.setMaskFilter(null);
			p.setColor(drawColor);
			c.drawBitmap(alpha, offsets[0], offsets[1], p);

			alpha.recycle();
			source.recycle();

		} catch (Throwable e) {
			// empty
		}
		return res;
	}

	/**
	 * Finds how much to shrink mainView so both crop toolbars fit: the overflow is twice the
	 * toolbar height minus the space the fitted photo leaves free. With a 2000 px screen, a 1500
	 * px photo, 300 px toolbars and 16 dp at 48 px, the overflow is 100 and the scale is 1 -
	 * 148/2000, or 0.926. Without a photo the sizes are null, the exception is swallowed, and 1 is
	 * returned.
	 */
	private float computeFitScale() {
		float scale = 1f;

		try {
			DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(this);
			if (metrics == null) {
				metrics = getResources().getDisplayMetrics();
			}

			boolean isLandscape = DimensionUtils.isLandscape(this);
			if (isLandscape) {
				float offset = (cropTopView.getMeasuredHeight() * 2) - (metrics.heightPixels - landscapeSize.getHeight());
				if (offset > 0f) {
					scale = 1f - ((offset + dpToPx(16f)) / metrics.heightPixels);
				}

			} else {
				float offset = (cropTopView.getMeasuredHeight() * 2) - (metrics.heightPixels - portraitSize.getHeight());
				if (offset > 0f) {
					scale = 1f - ((offset + dpToPx(16f)) / metrics.heightPixels);
				}
			}

		} catch (Throwable e) {
			// empty
		}

		return scale;
	}

	/**
	 * Fits the photo into the screen for the current orientation and, with width and height
	 * swapped, for the other; the fit factor never exceeds 1, so the photo is never enlarged.
	 * Portrait 1080x2340 with a 1080x1440 photo gives 1080x1440 for the current size, and 810x1080
	 * for the other, using a 0.75 fit.
	 */
	private void computeLayoutSizes(int orientation) {
		int sw, sh;

		DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(this);
		if (metrics == null) {
			metrics = getResources().getDisplayMetrics();
		}

		sw = Math.min(metrics.widthPixels, sourceWidth);
		sh = Math.min(metrics.heightPixels, sourceHeight);
		float fit = Math.min((float) sw / (float) sourceWidth, (float) sh / (float) sourceHeight);

		Size landscapeFit = new Size((int) (sourceWidth * fit), (int) (sourceHeight * fit));

		sw = Math.min(metrics.heightPixels, sourceWidth);
		sh = Math.min(metrics.widthPixels, sourceHeight);
		fit = Math.min((float) sw / (float) sourceWidth, (float) sh / (float) sourceHeight);

		Size portraitFit = new Size((int) (sourceWidth * fit), (int) (sourceHeight * fit));

		// The first fit always belongs to the current orientation, so the assignment flips with
		// it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeSize = new Size(landscapeFit.getWidth(), landscapeFit.getHeight());
			portraitSize = new Size(portraitFit.getWidth(), portraitFit.getHeight());

		} else {
			portraitSize = new Size(landscapeFit.getWidth(), landscapeFit.getHeight());
			landscapeSize = new Size(portraitFit.getWidth(), portraitFit.getHeight());
		}
	}

	private Size getSizeForOrientation(int orientation) {
		return getLayoutSize(orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	private Size getCurrentSize() {
		return getLayoutSize(DimensionUtils.isLandscape(this));
	}

	/**
	 * Returns a copy of the stored size, or -1 by -1 while neither size is known; -1 is
	 * MATCH_PARENT in layout params, so in that case applyOrientation lets both overlays fill
	 * their parent.
	 */
	private Size getLayoutSize(boolean landscape) {
		Size size = new Size(-1, -1);
		if (landscape && landscapeSize != null) {
			size = new Size(landscapeSize.getWidth(), landscapeSize.getHeight());

		} else if (portraitSize != null) {
			size = new Size(portraitSize.getWidth(), portraitSize.getHeight());
		}
		return size;
	}

	/**
	 * Gives drawView and cropOverlay the photo's fitted size for the orientation, so strokes and
	 * crop edges line up with the displayed photo.
	 */
	private void applyOrientation(int orientation) {
		Size size = getSizeForOrientation(orientation);

		ViewGroup.LayoutParams params = drawView.getLayoutParams();
		params.width = size.getWidth();
		params.height = size.getHeight();
		drawView.setAutoFitPath(true);
		drawView.requestLayout();

		adjustCropWindow();

		params = cropOverlay.getLayoutParams();
		params.width = size.getWidth();
		params.height = size.getHeight();
		cropOverlay.requestLayout();
	}

	/**
	 * The crop rectangle is scaled by the ratio between the two orientation sizes. For example,
	 * going from 1080x810 to 1440x1080 multiplies every edge by about 1.33. The bounds and limits
	 * are then reset to the current size. Before the photo has loaded, or when its load failed,
	 * there are no sizes and nothing to rescale.
	 */
	private void adjustCropWindow() {
		if (landscapeSize == null || portraitSize == null) return;
		PointF scale = new PointF();

		if (DimensionUtils.isLandscape(this)) {
			// Landscape
			scale.x = (float) landscapeSize.getWidth() / (float) portraitSize.getWidth();
			scale.y = (float) landscapeSize.getHeight() / (float) portraitSize.getHeight();

		} else {
			// Portrait
			scale.x = (float) portraitSize.getWidth() / (float) landscapeSize.getWidth();
			scale.y = (float) portraitSize.getHeight() / (float) landscapeSize.getHeight();
		}

		// The window rect is scaled edge by edge and then set back on the overlay.
		RectF cropArea = cropOverlay.getCropWindowRect();
		cropArea.left *= scale.x;
		cropArea.right *= scale.x;
		cropArea.top *= scale.y;
		cropArea.bottom *= scale.y;

		cropOverlay.setCropWindowRect(cropArea);

		Size size = getCurrentSize();
		int width, height;
		width = size.getWidth();
		height = size.getHeight();

		float[] cropOverlayPoints = new float[] {
				0f, 0f, // Left, top
				width, 0f, // Right, top
				width, height, // Right, bottom
				0f, height // Left, bottom
		};
		// Same bounds setup as resetCropBounds, but the rescaled window is kept instead of being
		// reset.
		cropOverlay.setBounds(cropOverlayPoints, width, height);
		cropOverlay.setMaxCropResultSize(width, height);
		cropOverlay.setCropWindowLimits(width, height, 1f, 1f);
	}

	/**
	 * Makes the crop window cover the whole fitted photo; PhotoTarget calls it after every load,
	 * including after a crop replaces the photo.
	 */
	private void resetCropBounds() {
		Size size = getCurrentSize();
		int width, height;
		width = size.getWidth();
		height = size.getHeight();

		float[] cropOverlayPoints = new float[] {
				0f, 0f, // Left, top
				width, 0f, // Right, top
				width, height, // Right, bottom
				0f, height // Left, bottom
		};
		cropOverlay.setBounds(cropOverlayPoints, width, height);
		cropOverlay.setMaxCropResultSize(width, height);
		cropOverlay.setCropWindowRect(new RectF(0f, 0f, width, height));
		cropOverlay.setCropWindowLimits(width, height, 1f, 1f);
	}

	/**
	 * Runs on the worker; a non-null result is handed to photoTarget on the UI thread as if
	 * freshly loaded, which resizes the views and resets the crop window. A null result, meaning
	 * no photo, an untouched full-size crop or a failure, changes nothing.
	 */
	private Runnable cropTask = new Runnable() {
		@Override
		public void run() {
			final Bitmap croppedBitmap = createCroppedBitmap();
			if (croppedBitmap != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (photoTarget != null) {
							photoTarget.onResourceReady(croppedBitmap, null);
							exitCropMode();
						}
					}
				});
			}
		}

		private Bitmap createCroppedBitmap() {
			if (sourceBitmap == null || sourceBitmap.isRecycled())
				return null;

			Bitmap croppedBitmap = null;

			try {
				System.gc();
				RectF targetCrop = computeCropRect();

				int cropWidth, cropHeight;
				cropWidth = (int) targetCrop.width();
				cropHeight = (int) targetCrop.height();

				// A crop that still covers the whole photo is treated as no crop.
				if (cropWidth == sourceWidth && cropHeight == sourceHeight) {
					return null;
				}

				croppedBitmap = cropAndScale(targetCrop);

				if (croppedBitmap != null) {
					Bitmap bitmap = Bitmap.createBitmap(croppedBitmap.getWidth(),
							croppedBitmap.getHeight(),
							Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.TRANSPARENT);

					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// For an oval, an opaque oval is drawn first and SRC_IN then keeps photo
					// pixels only inside it, leaving the corners transparent.
					if (cropOverlay.getCropShape() == CropImageView.b.OVAL) {
						canvas.drawOval(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), paint);

						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					}
					canvas.drawBitmap(croppedBitmap, 0, 0, paint);

					Bitmap drawBitmap = overlayBitmap(
							croppedBitmap.getWidth(),
							croppedBitmap.getHeight());

					if (drawBitmap != null) {
						// The strokes are drawn with normal blending, so they land on top whether
						// or not they fall inside the oval.
						paint.setXfermode(null);
						canvas.drawBitmap(drawBitmap, 0, 0, paint);
					}

					// The intermediate bitmaps are recycled, and the composited copy becomes the
					// result.
					BitmapRecycler.recycle(croppedBitmap);
                    BitmapRecycler.recycle(drawBitmap);
					croppedBitmap = bitmap;
				}

			} catch (Throwable e) {
				// empty
			}

			return croppedBitmap;
		}

		// Cuts the rectangle out of sourceBitmap, then enlarges it when it is smaller than the
		// screen width. Both factors divide the screen width, so with 1080 px of width and a
		// 540x360 crop the factors are 2 and 3 and the result is 1080x720; a scale of 1 or less
		// leaves the cut as it is.
		private Bitmap cropAndScale(RectF crop) {
			int cropWidth, cropHeight;
			cropWidth = (int) crop.width();
			cropHeight = (int) crop.height();

			Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap,
					(int) crop.left, (int) crop.top, cropWidth, cropHeight);
			if (croppedBitmap != null) {
				DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(EditPhotoActivity.this);
				if (metrics == null) {
					metrics = getResources().getDisplayMetrics();
				}

				// Calculate scale
				float scaleX = metrics.widthPixels / crop.width();
				float scaleY = metrics.widthPixels / crop.height();
				float scale = Math.min(scaleX, scaleY);
				if (scale > 1f) {
					cropWidth = (int) (scale * crop.width());
					cropHeight = (int) (scale * crop.height());
					croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap,
							cropWidth, cropHeight, true);
				}
			}
			return croppedBitmap;
		}

		// Cuts the region cropOverlay.getCropRect() reports out of drawView's bitmap and stretches
		// it to the cropped photo's size, so the strokes match the cut; the result is null when
		// drawView.b() holds or when any step throws.
		private Bitmap overlayBitmap(int width, int height) {
			Bitmap drawBitmap = null;
			if (!drawView.b()/* path is not empty */) {
				try {
					System.gc();
					drawBitmap = drawView.getBitmap();

					Rect scaled = cropOverlay.getCropRect();
					drawBitmap = Bitmap.createBitmap(
							drawBitmap,
							scaled.left, scaled.top,
							scaled.width(), scaled.height());

					drawBitmap = Bitmap.createScaledBitmap(
							drawBitmap,
							width, height, true);

				} catch (Throwable e) {
					// empty
				}
			}

			return drawBitmap;
		}

		// Turns the overlay's crop rect from getCropRect0 into photo pixels: each edge becomes a
		// percentage of the overlay's measured size and is passed to ParseUtils.percentToValue
		// with a range from 0 to the photo dimension, since the overlay shows the photo at its
		// fitted size, not its pixel size.
		private RectF computeCropRect() {
			float overlayWidth = cropOverlay.getMeasuredWidth();
			float overlayHeight = cropOverlay.getMeasuredHeight();

			RectF overlayCrop = cropOverlay.getCropRect0();
			RectF targetCrop = new RectF();
			targetCrop.left = ParseUtils.percentToValue(overlayCrop.left / overlayWidth * 100f,
					0f, sourceWidth);
			targetCrop.top = ParseUtils.percentToValue(overlayCrop.top / overlayHeight * 100f,
					0f, sourceHeight);
			targetCrop.right = ParseUtils.percentToValue(overlayCrop.right / overlayWidth * 100f,
					0f, sourceWidth);
			targetCrop.bottom = ParseUtils.percentToValue(overlayCrop.bottom / overlayHeight * 100f,
					0f, sourceHeight);

			return targetCrop;
		}
	};

	private Runnable saveTask = new Runnable() {
		@Override
		public void run() {
			// An oval shape saves as PNG, which keeps the transparent corners from cropTask;
			// otherwise JPEG at quality 100 is used.
			boolean png = (cropOverlay.getCropShape() == CropImageView.b.OVAL);

			File tempDir = StorageDirs.getNamedStorageDir(
					EditPhotoActivity.this,
					".temp");

			File saveFile;
			if (png) {
				// With returnResult the file is a fixed name in the .temp storage directory,
				// overwritten on each save; otherwise createScreenshotFile or createMediaFile
				// chooses it from the source path.
				if (returnResult) {
					saveFile = new File(tempDir, "capture.png");
				} else {
					saveFile = createScreenshotFile(sourcePath);
				}
			} else {
				if (returnResult) {
					saveFile = new File(tempDir, "capture.jpg");
				} else {
					saveFile = createMediaFile(sourcePath, false);
				}
			}

			boolean saved = false;
			// The single-pass loop lets a null bitmap break out and skip the write, leaving saved
			// false.
			do {
				Bitmap bitmap = createSaveBitmap();
				if (bitmap == null)
				    break;

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(saveFile);
					saved = bitmap.compress(
							png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                            100, out);
					out.flush();

				} catch (Throwable e) {
					// a write error leaves saved false
				} finally {
					// The stream is closed and the bitmap recycled whether or not the write
					// succeeded.
					IoUtils.closeQuietly(out);
					BitmapRecycler.recycle(bitmap);
				}

			} while (false);

			// A caller waiting for a result always gets one, with the file's URI, as OK or
			// CANCELED depending on the write, and the activity finishes.
			if (returnResult) {
				final File output = saveFile;
				final boolean written = saved;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setData(Uri.fromFile(output));
						setResult(written ? RESULT_OK : RESULT_CANCELED, intent);
						finish();
					}
				});

			} else {
				// Without a file on disk nothing happens and the editor stays open.
				if (saveFile.exists()) {
					final File output = saveFile;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(EditPhotoActivity.this,
									ExportVideoActivity.class)
									.putExtra("file", output.getPath()));
							finish();
						}
					});
				}
			}
		}

		// Paints the photo at full source size and the scaled strokes over it; no mask is applied
		// here, so any oval shape was baked in earlier by cropTask. A failed overlay still yields
		// the plain photo; a failed allocation yields null.
		private Bitmap createSaveBitmap() {
			Bitmap bitmap = null;
            if (sourceBitmap == null
                    || sourceBitmap.isRecycled()) {
                return null;
            }

			try {
				System.gc();
				bitmap = Bitmap.createBitmap(sourceWidth, sourceHeight,
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.TRANSPARENT);

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				canvas.drawBitmap(sourceBitmap, 0, 0, paint);

				Bitmap overlay = captureOverlay(sourceWidth, sourceHeight);
				if (overlay != null) {
					canvas.drawBitmap(overlay, 0, 0, paint);
				}
                BitmapRecycler.recycle(overlay);

			} catch (Throwable e) {
				System.gc();
			}

			return bitmap;
		}

		// Stretches the whole drawView bitmap to the photo size; this keeps strokes in place
		// because drawView has the fitted size, which scales both axes by the same factor.
		private Bitmap captureOverlay(int width, int height) {
			Bitmap capture = null;
			if (!drawView.b()) {
				try {

					capture = drawView.getBitmap();
					capture = Bitmap.createScaledBitmap(capture, width, height, true);

				} catch (Throwable e) {
					// empty
				}
			}
			return capture;
		}
	};

	/**
	 * Glide target that installs a new photo; cropTask reuses it to install cropped results on the
	 * UI thread.
	 */
	private class PhotoTarget extends CustomViewTarget<ImageView, Bitmap> {
		PhotoTarget(ImageView view) {
			super(view);
		}

		@Override
		protected void onResourceCleared(Drawable placeholder) {
			// empty
		}

		@Override
		public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
			// The order matters: sizes are recorded first, computeLayoutSizes fills in the fitted
			// sizes that applyOrientation reads, and resetCropBounds then reads the current size.
			sourceWidth = bitmap.getWidth();
			sourceHeight = bitmap.getHeight();
			sourceBitmap = bitmap;

			int orientation = DimensionUtils.isLandscape(EditPhotoActivity.this)
					? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			computeLayoutSizes(orientation);
			applyOrientation(orientation);
			resetCropBounds();

			drawView.d();
			// drawView.d() runs for every new photo, and undo stays disabled until the next touch
			// refreshes it.
			undoButton.setEnabled(false);

			view.setImageBitmap(bitmap);
		}

		/**
		 * A failed load leaves sourceBitmap null and the sizes unset, so crop and save return
		 * early.
		 */
		@Override
		public void onLoadFailed(Drawable placeholder) {
			// empty
		}
	}

	private void startWorkerThread() {
		// A single thread runs crop and save one at a time, in the order they were posted.
		workerThread = new HandlerThread("edit-photo");
		workerThread.start();

		workerHandler = new Handler(workerThread.getLooper());
	}

	private void stopWorkerThread() {
		if (workerThread != null) {
			// HandlerThread.quit drops queued tasks that have not started yet.
			workerThread.quit();
		}
	}
}
