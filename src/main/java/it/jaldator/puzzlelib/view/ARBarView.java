/*
 * Toolbar with four buttons that toggles two popups above them, one for choosing a background and
 * one for choosing a speed. Taps on the buttons and on popup items reach onClick and onItemClick.
 * These play a click sound, update the remembered backgroundIndex or speedIndex and report to the
 * ArBarListener delegate. Each popup is built by its add method and revealed by its show method.
 * Its hide method disables it at once and removes it only after its exit animation ends. Each show
 * method first closes the other popup, so opening one closes the other.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.screens.ArBarListener;
import it.jaldator.puzzlelib.screens.BarViewListener;

public class ARBarView extends RelativeLayout implements View.OnClickListener, BarViewListener
{
	public ARBarView(Context context)
	{
		super(context);
	}

	public ARBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ARBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Remembered selections, where -1 means nothing is chosen. backgroundIndex seeds the
	 * background popup and speedIndex seeds the speed popup when they are rebuilt.
	 */
	private int backgroundIndex = -1;
	private int speedIndex = -1;

	private ImageView homeButton;        // Bottone di casa
	private ImageView backgroundButton; // Bottone per cambiare sfondo
	private ImageView specialArButton;  // Bottone speciale AR (barra della velocita')
	private ImageView bioButton;        // Bottone della biografia

	private LinearLayout barContainer;

	// Barra AR
	private RelativeLayout barView;
	/**
	 * Each popup reference is set from its add method until the posted removal after its exit
	 * animation. A null check tells whether the popup exists, and isEnabled tells whether it is
	 * already closing.
	 */
	private HorizontalActionPopup arBar;

	private SpeedPopup speedBar;

	private ArBarListener delegate;

	/**
	 * Receives home, bio and item-selection events. onClick and onItemClick skip it when it is
	 * null.
	 */
	public void setDelegate(ArBarListener inDelegate)
	{
		delegate = inDelegate;
	}

	@Override
	public void onFinishInflate()
	{
		// Resolves the inflated children by id and routes their taps to onClick. The layout must
		// provide these ids with these view types, or the casts and listener calls fail.
		super.onFinishInflate();

		homeButton = (ImageView) findViewById(R.id.button_home);
		homeButton.setOnClickListener(this);

		backgroundButton = (ImageView) findViewById(R.id.button_background);
		backgroundButton.setOnClickListener(this);

		specialArButton = (ImageView) findViewById(R.id.button_special_ar);
		specialArButton.setOnClickListener(this);

		bioButton = (ImageView) findViewById(R.id.button_bio);
		bioButton.setOnClickListener(this);

		barContainer = (LinearLayout) findViewById(R.id.barViewLayout);

		barView = (RelativeLayout) findViewById(R.id.barView);
		// Taps on the bar background fall through to the last branch of onClick, which closes both
		// popups.
		barView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Home and bio close any open popup before reporting, and report nothing when no delegate
		// is set.
		if (v == homeButton)
		{
			hideArBar();
			hideSpeedBar();
			// Il bottone home e' stato premuto
			if (delegate == null)
			{
				return;
			}
			delegate.onArBarSelected(this);
		} else if (v == backgroundButton)
		{
			// Il bottone per lo cambiare lo sfondo e' stato premuto

			// Suono
			SoundManager.getInstance(getContext()).playClickSound();

			// Gestisci la comparsa o gli addii della barra degli sfondi
			if (arBar == null)
			{
				// With no popup yet, build and attach it, then animate it in. Once it exists, even
				// during its exit animation, a click goes to hideArBar, which ignores a popup that
				// is already disabled.
				addArBar();
				showArBar();
			} else
			{
				hideArBar();
			}

			// A popup added by addView is last in drawing order. Bringing the button row forward
			// within its parent keeps it drawn above the popup.
			barContainer.bringToFront();
		} else if (v == specialArButton)
		{
			// Il bottone speciale AR e' stato premuto

			// Suono
			SoundManager.getInstance(getContext()).playClickSound();

			// Gestisci la comparsa o gli addii della barra della velocita'
			if (speedBar == null)
			{
				// Same toggle as the background button, for the speed popup.
				addSpeedBar();
				showSpeedBar();
			} else
			{
				hideSpeedBar();
			}

			barContainer.bringToFront();
		} else if (v == bioButton)
		{
			hideArBar();
			hideSpeedBar();
			// Il bottone bio e' stato premuto
			if (delegate == null)
			{
				return;
			}
			delegate.onArBarDeselected(this);
		} else
		{
			// Any other registered view, here the bar background, only closes both popups.
			hideArBar();
			hideSpeedBar();
		}
	}

	public void hideBars()
	{
		// Clears only the speed choice, so the next speed popup starts again from speed 1. The
		// background choice survives to seed the next background popup.
		speedIndex = -1;
		hideArBar();
		hideSpeedBar();
	}

	@Override
	public void onItemClick(AbstractHorizontalPopup bar, final int index)
	{
		// Without a delegate the tap is ignored entirely, with no sound and no state change.
		if (delegate != null)
		{
			// Suono
			SoundManager.getInstance(getContext()).playClickSound();

			// Background items go to onArBarDeselectedAt and speed items to onArBarSelectedAt. The
			// cancel items are added with 0. Index 0 is stored and reported first and then reset
			// to -1, and for the speed bar it also closes the popup.
			if (bar == arBar)
			{
				backgroundIndex = index;
				delegate.onArBarDeselectedAt(this, index);
				if (index == 0)
				{
					backgroundIndex = -1;
				}
			} else if (bar == speedBar)
			{
				speedIndex = index;
				delegate.onArBarSelectedAt(this, index);
				if (index == 0)
				{
					speedIndex = -1;
					hideSpeedBar();
				}
			}
		}
	}

	//----------------------
	// Metodi per la barra degli sfondi AR
	//----------------------
	private void addArBar()
	{
		// Sizes come from laid-out views, and before the first layout pass getWidth and getHeight
		// return 0. The popup gets the button's size, the current backgroundIndex (-1 for none)
		// and the whole bar's width.
		int barViewWidth = barView.getWidth();

		int bw = backgroundButton.getWidth();
		int bh = backgroundButton.getHeight();

		arBar = new HorizontalActionPopup(getContext(), bw, bh, backgroundIndex, barViewWidth);

		arBar.setDelegate(this);

		// Assegna i bottoni con i rispettivi tag
		arBar.addItem(R.drawable.ar_bg01_button_background, 1);
		arBar.addItem(R.drawable.ar_bg02_button_background, 2);
		arBar.addItem(R.drawable.ar_bg03_button_background, 3);
		arBar.addItem(R.drawable.ar_bg04_button_background, 4);
		// The cancel item carries 0, the value onItemClick treats as clearing the choice.
		arBar.addItem(R.drawable.button_slot_cancel, 0);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Left edge of the button's parent. The parent must be a LinearLayout or the cast throws.
		int leftMargin = ((LinearLayout) backgroundButton.getParent()).getLeft();
		// Half of the popup's extra height over the button, truncated. A preferred height of 120
		// and a button height of 80 give 20, so the popup starts 20 pixels above the row and is
		// centred on it.
		int topMargin = Float.valueOf((arBar.getPreferredHeight() - bh) / 2f).intValue();

		layoutParams.setMargins(leftMargin, ((LinearLayout) backgroundButton.getParent()).getTop() - topMargin, 0, 0);

		addView(arBar, layoutParams);
	}

	private void addSpeedBar()
	{
		int barViewWidth = barView.getWidth();

		int bw = specialArButton.getWidth();
		int bh = specialArButton.getHeight();

		// With no remembered speed the popup opens on 1 rather than -1.
		speedBar = new SpeedPopup(getContext(), bw, bh, (speedIndex == -1) ? 1 : speedIndex, barViewWidth);

		speedBar.setDelegate(this);

		// Assegna i bottoni con i rispettivi tag
		speedBar.addItem(R.drawable.ar_button_speed1_background, 1);
		speedBar.addItem(R.drawable.ar_button_speed2_background, 2);
		speedBar.addItem(R.drawable.button_slot_cancel, 0);


		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int leftMargin = ((LinearLayout) specialArButton.getParent()).getLeft();
		int topMargin = Float.valueOf((speedBar.getPreferredHeight() - bh) / 2f).intValue();

		layoutParams.setMargins(leftMargin, ((LinearLayout) specialArButton.getParent()).getTop() - topMargin, 0, 0);

		addView(speedBar, layoutParams);

		// Opening with no remembered speed commits speed 1 and reports it straight away, so a
		// delegate must be set before the speed button is pressed.
		if (speedIndex == -1)
		{
			speedIndex = 1;
			delegate.onArBarSelectedAt(this, speedIndex);
		}
	}

	/**
	 * Rimuovi la barra degli sfondi dallo schermo
	 */
	private void hideArBar()
	{
		if (arBar == null)
		{
			return;
		}
		// A disabled popup is already closing, and returning avoids a second exit animation and a
		// second removal.
		if (!arBar.isEnabled())
		{
			return;
		}

		Animation bgDisappear = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_right);
		// Hidden and made unclickable at once, so it takes no taps while animating out. The
		// reference stays set until removal.
		arBar.setVisibility(GONE);
		arBar.setEnabled(false);
		arBar.setOnClickListener(null);

		bgDisappear.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Removal is posted so it runs after the animation callback has returned. Only
				// then is arBar cleared, which lets the next background click build a fresh popup.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						removeView(arBar);
						arBar = null;
					}
				});
			}
		});

		arBar.startAnimation(bgDisappear);
	}

	public void setBackgroundIndex(int index)
	{
		// Only affects the next popup built by addArBar. An open background popup keeps the index
		// it was created with.
		backgroundIndex = index;
	}

	/**
	 * Mostra la barra degli sfondi, nascondendo prima quella della velocita' se visibile
	 */
	public void showArBar()
	{
		// Does nothing until addArBar has created the popup, or while it is already visible.
		if (arBar == null)
		{
			return;
		}
		if (arBar.getVisibility() == VISIBLE)
		{
			return;
		}

		// An open speed popup is closed first. The background popup is revealed only from the
		// posted runnable after that exit animation ends, so it enters after the other has left.
		if (speedBar != null && speedBar.getVisibility() == VISIBLE)
		{
			Animation bgDisappear = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_right);
			speedBar.setVisibility(GONE);
			speedBar.setEnabled(false);
			speedBar.setOnClickListener(null);

			bgDisappear.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							removeView(speedBar);
							speedBar = null;

							Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
							arBar.setVisibility(VISIBLE);
							arBar.startAnimation(startAnimation);
						}
					});
				}
			});

			speedBar.startAnimation(bgDisappear);
		} else
		{
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
			arBar.setVisibility(VISIBLE);
			arBar.startAnimation(startAnimation);
		}
	}

	public void showSpeedBar()
	{
		// Mirror of showArBar with the roles swapped. It needs addSpeedBar first and waits for an
		// open background popup to animate out before sliding in.
		if (speedBar == null)
		{
			return;
		}
		if (speedBar.getVisibility() == VISIBLE)
		{
			return;
		}

		if (arBar != null && arBar.getVisibility() == VISIBLE)
		{
			Animation bgDisappear = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_right);
			arBar.setVisibility(GONE);
			arBar.setEnabled(false);
			arBar.setOnClickListener(null);

			bgDisappear.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							removeView(arBar);
							arBar = null;

							Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
							speedBar.setVisibility(VISIBLE);
							speedBar.startAnimation(startAnimation);
						}
					});
				}
			});

			arBar.startAnimation(bgDisappear);
		} else
		{
			Animation startAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left);
			speedBar.setVisibility(VISIBLE);
			speedBar.startAnimation(startAnimation);
		}
	}

	private void hideSpeedBar()
	{
		if (speedBar == null)
		{
			return;
		}
		// Same sequence as hideArBar: disable at once, animate out, then remove the popup and
		// clear speedBar in a posted runnable. The next speed click then rebuilds the popup,
		// seeded from speedIndex.
		if (!speedBar.isEnabled())
		{
			return;
		}

		Animation bgDisappear = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_right);
		speedBar.setVisibility(GONE);
		speedBar.setEnabled(false);
		speedBar.setOnClickListener(null);

		bgDisappear.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						removeView(speedBar);
						speedBar = null;
					}
				});
			}
		});

		speedBar.startAnimation(bgDisappear);
	}
}
