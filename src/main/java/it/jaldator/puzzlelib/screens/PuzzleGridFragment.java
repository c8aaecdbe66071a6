/*
 * Shows a grid of eight puzzle thumbnails, the last four of them locked while the activity reports
 * no purchase. Tapping an unlocked item opens the level screen with that item's resource id.
 * Tapping a locked one opens an unlock dialog, and an OK result under request code 1 starts the
 * upgrade purchase. A local "purchase-event" broadcast, registered in onActivityCreated and
 * unregistered in onDestroyView, recomputes the lock flags and refreshes the adapter. The grid
 * starts hidden and appears in showContent.
 */
package it.jaldator.puzzlelib.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.adapter.PuzzleGridAdapter;
import it.jaldator.puzzlelib.core.PuzzleItem;
import it.jaldator.puzzlelib.core.PuzzleItemSize;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.store.PuzzleConfig;

import java.util.ArrayList;
import java.util.List;

public class PuzzleGridFragment extends HomeButtonFragment implements AdapterView.OnItemClickListener, Marker, View.OnClickListener
{
	/**
	 * Built in onActivityCreated with the four free items first and the four lockable ones after
	 * them; the adapter is built from this list.
	 */
	private List<PuzzleItem> items;

	private LinearLayout backButtonLayout;
	private GridView gridView;

	private PuzzleGridAdapter adapter;
	/**
	 * Kept as fields so refreshLockedItems can change their locked flag in place after a purchase
	 * broadcast.
	 */
	private PuzzleItem lockedItem5, lockedItem6, lockedItem7, lockedItem8;

	private void showUnlockDialog(int position)
	{
		if (getActivity() == null)
		{
			return;
		}

		// No new dialog is shown while a purchase flow is already under way.
		if (puzzleActivity.isPurchasing())
		{
			return;
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		LockedPuzzleFragment dialogFragment = new LockedPuzzleFragment();
		
		Bundle args = new Bundle();
		args.putInt("position", position);
		dialogFragment.setArguments(args);
		
		// Request code 1 matches the check in onActivityResult.
		dialogFragment.setTargetFragment(this, 1);
		dialogFragment.show(fm, "Dialog");

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (puzzleActivity == null)
		{
			return;
		}
		if (this.adapter == null)
		{
			return;
		}
		// The adapter returns the item at the tapped position; a null or a non-PuzzleItem is
		// ignored and plays no sound.
		Object tag = this.adapter.getItem(position);

		if (tag == null)
		{
			return;
		}

		if (tag instanceof PuzzleItem)
		{
			SoundManager.getInstance(getActivity()).playSelectSound();

			PuzzleItem pi = (PuzzleItem) tag;
			
			// A locked item never navigates; the tap only opens the unlock dialog.
			if (pi.isLocked())
			{
				showUnlockDialog(position);
				return;
			}

			Bundle args = new Bundle();
			// PuzzleLevelFragment reads this key in onCreate and passes it on together with the
			// chosen level.
			args.putInt("resourceId", pi.getResourceId());
			puzzleActivity.showScreen(Screen.PuzzleLevel, args, false);
			return;
		}
	}
	
	private void refreshLockedItems()
	{		
		// Each item is locked exactly when isPurchased() is false; a null field, before
		// onActivityCreated has run, is skipped.
		if(lockedItem5 != null)	 lockedItem5.setLocked(!puzzleActivity.isPurchased());
		if(lockedItem6 != null)	 lockedItem6.setLocked(!puzzleActivity.isPurchased());
		if(lockedItem7 != null)	 lockedItem7.setLocked(!puzzleActivity.isPurchased());
		if(lockedItem8 != null)	 lockedItem8.setLocked(!puzzleActivity.isPurchased());
	}
	
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent data)
		{
			refreshLockedItems();
			// Redraws the grid so the new lock state becomes visible.
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	};
	
	@Override 
	public void onDestroyView() 
	{		
		// Cancels pending Picasso requests that are tagged with the activity.
		Picasso.with(getActivity()).cancelTag(getActivity());	
		// Pairs with the registration in onActivityCreated(), so no broadcast reaches this fragment after this
		// point.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
		super.onDestroyView();
	}

	@Override
	protected void showContent() {
		super.showContent();
		// Reveals the grid that onCreateView hid; the null check covers a call made before the
		// view exists.
		if(gridView != null) gridView.setVisibility(View.VISIBLE);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RelativeLayout parent = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
		
		// Content goes into the base class's rootLayout when there is one, otherwise straight into
		// the parent; the parent is returned either way.
		View view = inflater.inflate(R.layout.puzzle_gridview_fragment, rootLayout == null ? parent : rootLayout, true);

		backgroundView = (ImageView) view.findViewById(R.id.background);
		backButtonLayout = (LinearLayout) view.findViewById(R.id.back_button_layout);
		
		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setVisibility(View.INVISIBLE);
		gridView.setOnItemClickListener(this);
		
		backButton = (ImageView) view.findViewById(R.id.home_button);
		backButton.setVisibility(View.INVISIBLE);
		
		loadDefaultImage(PuzzleConfig.getBackgroundDrawable());
		
		return parent;

	}
	
	
	@Override
	public void onClick(View view)
	{
		// Passes every click to the base handler unchanged.
		super.onClick(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Paired with the unregister call in onDestroyView, so the receiver is live only while the
		// view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver, new IntentFilter("purchase-event"));
		
		// The back-button bar is 6.9% of the screen width, truncated: a width of 1280 px gives
		// 88.32, so 88 px, placed at the side margin from the left.
		int barWidth = Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(barWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = puzzleActivity.getSideMargin();
		backButtonLayout.setLayoutParams(lp);

		// The list and the four locked items are created anew on each call to onActivityCreated(), so the fields
		// always point at the objects in the current adapter.
		items = new ArrayList<PuzzleItem>();
		items.add(new PuzzleItem(R.drawable.puzzleitem1, R.drawable.puzzle1));
		items.add(new PuzzleItem(R.drawable.puzzleitem2, R.drawable.puzzle2));
		items.add(new PuzzleItem(R.drawable.puzzleitem3, R.drawable.puzzle3));
		items.add(new PuzzleItem(R.drawable.puzzleitem4, R.drawable.puzzle4));
		
		// The last four puzzles stay locked until the purchase is made
		lockedItem5 = new PuzzleItem(R.drawable.puzzleitem5, R.drawable.puzzle5, !puzzleActivity.isPurchased());
		lockedItem6 = new PuzzleItem(R.drawable.puzzleitem6, R.drawable.puzzle6, !puzzleActivity.isPurchased());
		lockedItem7 = new PuzzleItem(R.drawable.puzzleitem7, R.drawable.puzzle7, !puzzleActivity.isPurchased());
		lockedItem8 = new PuzzleItem(R.drawable.puzzleitem8, R.drawable.puzzle8, !puzzleActivity.isPurchased());
		
		items.add(lockedItem5);
		items.add(lockedItem6);
		items.add(lockedItem7);
		items.add(lockedItem8);
		
		// Each cell is 7.4% of the width by 17% of the height, truncated: a 1280×720 screen gives
		// 94.72 → 94 by 122.4 → 122 px.
		adapter = new PuzzleGridAdapter(items, new PuzzleItemSize(Float.valueOf(puzzleActivity.getScreenWidth() * 0.074f).intValue(), Float.valueOf(puzzleActivity.getScreenHeight() * 0.17f).intValue()), getActivity());
		gridView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 comes from the unlock dialog
		if (requestCode == 1)
		{
			// Only an OK result starts the purchase; any other result leaves the items locked.
			if (resultCode == Activity.RESULT_OK)
			{
				if (puzzleActivity == null)
				{
					return;
				}
				puzzleActivity.launchUpgradePurchase();
			}
		}
	}
}
