/*
 * Provides the base for horizontal popups that show a row of icon items. The constructor stores
 * the base icon size, the left margin and the initially selected position, then calls setupLayout.
 * setupLayout inflates the popup layout into this view, sizes its background from the base width
 * and hides the popup. addItem loads each icon drawable, keeps it in items and passes it with its
 * tag to the subclass's createItemView, which builds the item's view. Clicks reach a listener only
 * after setDelegate has been called.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.model.PopupItem;
import it.jaldator.puzzlelib.screens.BarViewListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHorizontalPopup extends RelativeLayout {

    protected LayoutInflater inflater;
    protected LinearLayout tracks;

    protected List<PopupItem> items = new ArrayList<>();
    protected BarViewListener delegate;

    /**
     * Subclasses compare this with each item's tag when building its view; the constructor always
     * replaces the -1 default.
     */
    protected int selectedIndex = -1;
    protected int baseWidth;
    protected int baseHeight;

    protected int itemWidth;
    protected int preferredHeight;
    protected int leftMargin;

    /**
     * setupLayout is overridable and runs here, before any subclass constructor body, so an
     * override may rely only on the fields assigned above.
     */
    public AbstractHorizontalPopup(Context context, int width, int height, int selectedIndex, int margin) {
        super(context);

        this.baseWidth = width;
        this.baseHeight = height;
        this.leftMargin = margin;

        this.selectedIndex = selectedIndex;

        setupLayout();
    }

    protected void setupLayout() {
        inflater = LayoutInflater.from(getContext());

        // Example: baseWidth 100 gives 624.06, rounded up to 625; 625 / 6.2878 ≈ 99.4, rounded up
        // to a preferredHeight of 100.
        itemWidth = Double.valueOf(Math.ceil(baseWidth * 6.2406F)).intValue();
        preferredHeight = Double.valueOf(Math.ceil(itemWidth / 6.2878F)).intValue();

        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // content is this popup and the final setVisibility hides the whole popup.
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.popup_horizontal, this);

        tracks = (LinearLayout) findViewById(R.id.tracks);
        // The cast requires tracks to be a direct child of a RelativeLayout in the inflated
        // layout.
        LayoutParams lp = (LayoutParams) tracks.getLayoutParams();
        lp.leftMargin = leftMargin;
        tracks.setLayoutParams(lp);
        ImageView background = (ImageView) content.findViewById(R.id.background);
        background.setLayoutParams(new LayoutParams(itemWidth, preferredHeight));

        content.setVisibility(View.INVISIBLE);
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public void setDelegate(BarViewListener delegate) {
        this.delegate = delegate;
    }

    /****************************************************************************************
     * The properties of the popup
     ****************************************************************************************/

    public void addItem(int icon, int tag) {
        // No check is made on tags, so two calls with the same tag each add their own view.
        PopupItem item = new PopupItem(icon);
        item.drawable = getResources().getDrawable(item.getIconId());
        items.add(item);
        // Every new item is visible before its view is built; tag becomes both the view tag and
        // the position used for selection.
        item.setVisible(true);

        createItemView(item, tag);
    }

    /**
     * Both shown subclasses inflate the item view, tag it with position and append it to tracks.
     */
    protected abstract void createItemView(PopupItem item, int position);
}
