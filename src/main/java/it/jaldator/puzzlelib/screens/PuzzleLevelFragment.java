/*
 * Difficulty picker for a single puzzle. onCreate takes the puzzle's resource id from the
 * arguments, and a tap on easy, medium or hard opens the puzzle screen with that id and the
 * level's ordinal. The whole root layout stays hidden until showContent has run twice, counted in
 * shownCount, which onCreateView resets to zero. The back button returns to the puzzle grid.
 */
package it.jaldator.puzzlelib.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.SoundManager;

public class PuzzleLevelFragment extends BackButtonFragment 
{
	private Button easyButton, mediumButton, hardButton;
	private LinearLayout backButtonLayout;
	private ImageView menuLevelBox;
	
	/**
	 * -1 means no resourceId argument was given; it is passed on unchanged.
	 */
	private int puzzleResourceId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reset before each view build, so a recreated view again needs two showContent calls
		// before it appears.
		shownCount = 0;
		RelativeLayout parent = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.puzzle_level_fragment, rootLayout == null ? parent : rootLayout, true);

		backgroundView = (ImageView) view.findViewById(R.id.background);
		backButtonLayout = (LinearLayout) view.findViewById(R.id.back_button_layout);

		backButton = (ImageView) view.findViewById(R.id.back_button);
		backButton.setVisibility(View.INVISIBLE);

		easyButton = (Button) view.findViewById(R.id.easy);
		easyButton.setVisibility(View.INVISIBLE);
		easyButton.setOnClickListener(this);

		mediumButton = (Button) view.findViewById(R.id.medium);
		mediumButton.setVisibility(View.INVISIBLE);
		mediumButton.setOnClickListener(this);

		hardButton = (Button) view.findViewById(R.id.hard);
		hardButton.setVisibility(View.INVISIBLE);
		hardButton.setOnClickListener(this);
		
		menuLevelBox = (ImageView) view.findViewById(R.id.menulevelbox);
		
		// Hidden as a whole; showContent reveals it on its second call.
		rootLayout.setVisibility(View.INVISIBLE);
		
		loadDefaultImage(R.drawable.bg_puzzle_list);
		
		// Passes this fragment as the Picasso callback; RGB_565 stores 2 bytes per pixel with no
		// alpha, against 4 bytes for ARGB_8888.
		RequestCreator request = Picasso.with(getActivity()).load(R.drawable.menulevel_box);
		request.config(Bitmap.Config.RGB_565);
		request.into(menuLevelBox, this);
		
		return parent;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		int barWidth = Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(barWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = puzzleActivity.getSideMargin();
		backButtonLayout.setLayoutParams(lp);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() == null)
		{
			return;
		}

		// A missing key also gives -1.
		puzzleResourceId = getArguments().getInt("resourceId", -1);
	}
	
	@Override
	protected void showContent() 
	{		
		super.showContent();
		// The buttons are made visible on every call, but they stay unseen while rootLayout is
		// still hidden.
		easyButton.setVisibility(View.VISIBLE);
		mediumButton.setVisibility(View.VISIBLE);
		hardButton.setVisibility(View.VISIBLE);
		
		shownCount++;
				
		// Reveal the screen only after both the background and the level box have loaded
		if (shownCount == 2)
		{
			if(rootLayout != null) rootLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view)
	{
		// The back button goes to the base handler and skips the click sound.
		if(view == backButton)
		{
			super.onClick(view);
			return;
		}
		
		SoundManager.getInstance(getActivity()).playClickSound();

		Bundle args = new Bundle();
		args.putInt("resourceId", puzzleResourceId);

		// Easy is the default, so a click from any other view still opens the puzzle at easy
		// level.
		int level = PuzzleLevel.PuzzleLevelEasy.ordinal();

		if (view == easyButton)
		{
			level = PuzzleLevel.PuzzleLevelEasy.ordinal();
		}
		else if (view == mediumButton)
		{
			level = PuzzleLevel.PuzzleLevelMedium.ordinal();
		}
		else if (view == hardButton)
		{
			level = PuzzleLevel.PuzzleLevelHard.ordinal();
		}

		// The level is sent as an enum ordinal, so the receiving side must read it with the same
		// PuzzleLevel declaration order.
		args.putInt("level", level);

		puzzleActivity.showScreen(Screen.Puzzle, args, false);
	}

	@Override
	protected void onBackButtonClicked()
	{
		if (puzzleActivity == null)
		{
			return;
		}
		// Going back always shows the puzzle grid.
		puzzleActivity.showScreen(Screen.PuzzleGridView, true);
	}
}
