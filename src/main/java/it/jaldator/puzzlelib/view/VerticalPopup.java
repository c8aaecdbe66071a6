/*
 * Vertical popup of icon items that reports the chosen item to a PuzzleItemListener. The
 * constructor stores the base icon size, the selected tag and the top margin, then setupLayout
 * inflates popup_vertical into this view, sizes its background and hides the popup. addItem loads
 * each icon drawable, keeps it in items and builds its view in tracks; the item whose tag equals
 * selectedIndex at that moment gets the selector background. A click moves the selector background
 * to the clicked icon, plays the click sound and passes an ItemPlacement and the tag to the
 * delegate. setSelectedColor tints every stored drawable.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.ItemPlacement;
import it.jaldator.puzzlelib.model.PopupItem;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.screens.PuzzleItemListener;

import java.util.ArrayList;
import java.util.List;

public class VerticalPopup extends RelativeLayout {

    public LayoutInflater inflater;
    private LinearLayout tracks;

    /**
     * Kept so that tintItems can reach each item's drawable after its view is built.
     */
    public List<PopupItem> items = new ArrayList<PopupItem>();
    public PuzzleItemListener delegate;

    /**
     * Read only when an item view is created, so later changes affect only items added afterwards.
     */
    private int selectedIndex = -1;
    private int baseWidth;
    private int baseHeight;

    /**
     * Stays null until setSelectedColor is called.
     */
    public Integer selectedColor;

    public int preferredWidth;
    public int preferredHeight;

    /**
     * The layout applies this as the top margin of tracks.
     */
    protected int topMargin;

    public VerticalPopup(Context context, int width, int height, int selectedIndex, int margin) {
        super(context);

        this.baseWidth = width;
        this.baseHeight = height;

        this.selectedIndex = selectedIndex;

        this.topMargin = margin;

        setupLayout();
    }

    /****************************************************************************************
     * The visual effects of the popup
     ****************************************************************************************/
    private void tintItems() {
        // Only items already added are tinted; items added later keep their original colours until
        // setSelectedColor is called again.
        for(int i = 0; i < items.size(); i++) {
            Drawable item = items.get(i).drawable;
            if(item != null) {
                // mutate() keeps the filter from changing other drawables loaded from the same
                // resource. It returns this same drawable, already set on the icon, so the tint
                // shows there. SRC_ATOP recolours the drawn pixels and keeps their transparency.
                item.mutate().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
            }

        }
        invalidate();
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setDelegate(PuzzleItemListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Existing icon backgrounds are not updated; only items added after this call use the new
     * index.
     */
    public void setSelected(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /****************************************************************************************
     * The properties of the popup
     ****************************************************************************************/
    public void setSelectedColor(int color) {
        selectedColor = color;
        tintItems();
    }

    private void setupLayout() {
        inflater = LayoutInflater.from(getContext());

        // Here the width is derived from the height. Example: baseHeight 100 gives 422.72, rounded
        // up to 423; 423 / 2.976 ≈ 142.1, rounded up to a preferredWidth of 143.
        preferredHeight = Double.valueOf(Math.ceil(baseHeight * 4.2272F)).intValue();
        preferredWidth = Double.valueOf(Math.ceil(preferredHeight / 2.976F)).intValue();

        // inflate returns this popup, so the final setVisibility hides the whole popup.
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.popup_vertical, this);

        tracks = (LinearLayout) findViewById(R.id.tracks);
        // The cast requires tracks to be a direct child of a RelativeLayout in popup_vertical.
        LayoutParams lp = (LayoutParams) tracks.getLayoutParams();
        lp.topMargin = topMargin;
        tracks.setLayoutParams(lp);
        ImageView background = (ImageView) content.findViewById(R.id.background);
        background.setLayoutParams(new LayoutParams(preferredWidth, preferredHeight));

        content.setVisibility(View.INVISIBLE);
    }

    /****************************************************************************************
     * Creation of the internal elements composing the menu
     ****************************************************************************************/
    public void addItem(int icon, int tag) {
        PopupItem item = new PopupItem(icon);
        // The drawable stored here is the same object later set on the icon and tinted by
        // tintItems.
        item.drawable = getResources().getDrawable(item.getIconId());

        items.add(item);
        item.setVisible(true);

        createItemView(item, tag);
    }

    private void createItemView(PopupItem item, final int tag) {
        // One placement is built per item from its icon id and the base size, and is captured for
        // that item's clicks.
        ItemPlacement iconBound = new ItemPlacement(item.getIconId(), baseWidth, baseHeight);

        View view = inflater.inflate(R.layout.action_item_vertical, null);
        view.setTag(tag);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setLayoutParams(new LinearLayout.LayoutParams(baseWidth, baseHeight));
        if(item.drawable != null) {
            // The background marks selection, so the icon drawable itself is set for every item
            // regardless of state.
            if(tag == selectedIndex) {
                icon.setBackgroundResource(R.drawable.sticker_selector);
            } else {
                icon.setBackgroundResource(R.drawable.sticker_background);
            }
            icon.setImageDrawable(item.drawable);

            // addItem marks the item visible, so icons added through it show.
            if(item.isVisible()) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no drawable, the icon is removed from the layout.
            icon.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i < tracks.getChildCount(); i++) {
                    View viewItem = tracks.getChildAt(i);
                    ImageView iconItem = (ImageView) viewItem.findViewById(R.id.icon);
                    // Icons are matched by identity, not by tag, so exactly the clicked item is
                    // marked even when tags repeat.
                    if(iconItem == icon) {
                        iconItem.setBackgroundResource(R.drawable.sticker_selector);
                    } else {
                        iconItem.setBackgroundResource(R.drawable.sticker_background);
                    }
                }
                // The sound plays on every click, before the delegate is notified.
                SoundManager.getInstance(getContext()).playClickSound();
                if(delegate != null) {
                    // Without a delegate, a click only moves the background and plays the sound.
                    delegate.onPuzzleItemSelected(VerticalPopup.this, iconBound, tag);
                }
            }

        });

        view.setFocusable(true);
        view.setClickable(true);

        // Items stack in addItem call order.
        tracks.addView(view);
    }
}
