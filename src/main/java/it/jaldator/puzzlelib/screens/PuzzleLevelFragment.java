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

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.SoundManager;

/**
 * Difficulty picker for the puzzle whose drawable id arrives under "resourceId".
 */
public class PuzzleLevelFragment extends BackButtonFragment 
{
	private Button easyButton, mediumButton, hardButton;
	private LinearLayout backButtonLayout;
	private ImageView menuLevelBox;
	
	/**
	 * Stays -1 when there are no arguments or no "resourceId", and is passed on unchanged.
	 */
	private int puzzleResourceId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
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
		
		rootLayout.setVisibility(View.INVISIBLE);
		
		setBackgroundImage(R.drawable.bg_puzzle_list);
		
		// RGB_565 stores no alpha and uses two bytes per pixel.
		b.b.a.x request = b.b.a.t.a(l()).a(R.drawable.menulevel_box);
		request.a(Bitmap.Config.RGB_565);
		request.a(menuLevelBox, this);
		
		return parent;
	}

	@Override
	public void b(Bundle savedInstanceState)
	{
		super.b(savedInstanceState);

		int barWidth = Float.valueOf(host.getDisplayWidth() * 0.069f).intValue();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(barWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = host.getBorderSize();
		backButtonLayout.setLayoutParams(lp);
	}


	@Override
	public void c(Bundle savedInstanceState)
	{
		super.c(savedInstanceState);

		if (q() == null)
		{
			return;
		}

		puzzleResourceId = q().getInt("resourceId", -1);
	}
	
	@Override
	protected void showContent() 
	{		
		super.showContent();
		easyButton.setVisibility(View.VISIBLE);
		mediumButton.setVisibility(View.VISIBLE);
		hardButton.setVisibility(View.VISIBLE);
		
		offset++;
				
		// Reveal the screen only after both the background and the level box have loaded
		if (offset == 2)
		{
			if(rootLayout != null) rootLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view)
	{
		// The back button skips the click sound and goes straight to the base handling.
		if(view == backButton)
		{
			super.onClick(view);
			return;
		}
		
		SoundManager.getInstance(l()).playClickSound();

		Bundle args = new Bundle();
		args.putInt("resourceId", puzzleResourceId);

		// Easy is the default for any other view. The level travels as an ordinal, so reordering
		// PuzzleLevel changes what the puzzle screen receives.
		int levelResourceId = PuzzleLevel.PuzzleLevelEasy.ordinal();

		if (view == easyButton)
		{
			levelResourceId = PuzzleLevel.PuzzleLevelEasy.ordinal();
		}
		else if (view == mediumButton)
		{
			levelResourceId = PuzzleLevel.PuzzleLevelMedium.ordinal();
		}
		else if (view == hardButton)
		{
			levelResourceId = PuzzleLevel.PuzzleLevelHard.ordinal();
		}

		args.putInt("level", levelResourceId);

		host.showScreen(Screen.Puzzle, args, false);
	}

	@Override
	protected void onBackButtonClicked()
	{
		if (host == null)
		{
			return;
		}
		host.showScreen(Screen.PuzzleGridView, true);
	}
}
