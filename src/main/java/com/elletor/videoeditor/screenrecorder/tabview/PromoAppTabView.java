/*
 * Shows promoted apps fetched by PromoListParser, either as a full vertical list or as a
 * horizontal strip of at most ten. The horizontal flag is set before load() is called, and both
 * loadItems and showContent read it. Tapping a row or its action control hands the AppItem to
 * SuperActivity.openPromoApp.
 */
package com.elletor.videoeditor.screenrecorder.tabview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appsupport.mediapicker.glide.GlideApp;
import androidx.appsupport.mediapicker.glide.GlideRequests;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elletor.videoeditor.screenrecorder.R;
import com.elletor.videoeditor.screenrecorder.activity.SuperActivity;

import java.util.ArrayList;

import unnamed.AbstractAppAdapter;
import unnamed.ApiUrls;
import unnamed.AppItem;
import unnamed.ImageOptions;
import unnamed.ItemListAdapter;
import unnamed.PromoListParser;

public class PromoAppTabView extends AbstractTabView<AppItem>
		implements ItemListAdapter.ItemListener {

	private AbstractAppAdapter promoAdapter;
	private boolean horizontal;

	public PromoAppTabView(Activity activity, boolean horizontal) {
		super(activity);
		this.horizontal = horizontal;
		load();
	}

	@Override
	protected ArrayList<AppItem> loadItems() {
		// The action URL and the cache key both come from the same code, 1002.
		final String actionType = ApiUrls.actionUrl(1002);
		final String request = ApiUrls.cacheKey(1002);
		final ArrayList<AppItem> items = (ArrayList<AppItem>)
				new PromoListParser(activity, request).fetch(actionType);
		// Horizontal mode keeps only the first 10 entries: 25 fetched apps give 10, and 4 give 4.
		if (horizontal && !items.isEmpty()) {
			final int max = items.size() < 10 ? items.size() : 10;
			final ArrayList<AppItem> subItems = new ArrayList<>();
			for (int i = 0; i < max; i++) {
				subItems.add(items.get(i));
			}
			items.clear();
			return subItems;
		}
		return items;
	}

	@Override
	protected void showContent(ArrayList<AppItem> items) {
		super.showContent(items);

		// Layout RecyclerView
		final RecyclerView recyclerListView = new RecyclerView(activity);
		recyclerListView.setHasFixedSize(true);
		recyclerListView.setLayoutManager(horizontal ?
				new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) :
				new LinearLayoutManager(activity));

		final GlideRequests imageLoader = GlideApp.with(this
				.getContext()
				.getApplicationContext());

		// Image loading options
		final ImageOptions options = (ImageOptions) new ImageOptions()
				.placeholder(R.drawable.mp_ic_placeholder_photo)
				.error(R.drawable.mp_ic_placeholder_photo)
				.centerCrop();
		promoAdapter = new AbstractAppAdapter(activity, imageLoader, options,
				(horizontal ? R.layout.layout_promo_h_item : R.layout.layout_promo_v_item), items) {
			// The action control uses the one-argument openPromoApp, while a row tap in
			// onItemClick passes false as a second argument.
			@Override
			public void onActionClick(View itemView, AppItem appItem) {
				((SuperActivity) PromoAppTabView.this.activity).openPromoApp(appItem);
			}
		};
		promoAdapter.setOnItemClickListener(this);
		recyclerListView.setAdapter(promoAdapter);

		this.setGravity(Gravity.TOP);
		this.addView(recyclerListView);
	}

	@Override
	public void onItemClick(View itemView, int position) {
		if (promoAdapter != null) {
			final AppItem item = promoAdapter.getItem(position);
			((SuperActivity) activity).openPromoApp(item, false);
		}
	}

	/**
	 * A long press does nothing on promo rows.
	 */
	@Override
	public void onItemLongClick(View itemView, int position) {
	}
}
