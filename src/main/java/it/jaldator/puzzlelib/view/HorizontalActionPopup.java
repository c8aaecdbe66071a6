/*
 * Horizontal popup whose items are buttons tagged 1 to 4, each with a fixed "on" image and a fixed
 * "off" image. Each item view is inflated, tagged with its position and appended to tracks. At
 * creation, the item at the selected position shows its "on" image, and the others show the
 * drawable loaded in addItem. A click sets every item in tracks to its "off" image, gives the
 * clicked item its "on" image, and then passes the clicked tag to the delegate.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.model.PopupItem;

public class HorizontalActionPopup extends AbstractHorizontalPopup {

    public HorizontalActionPopup(Context context, int width, int height, int selectedIndex, int margin) {
        super(context, width, height, selectedIndex, margin);
    }
    @Override
    protected void createItemView(PopupItem item, final int position) {
        View view = inflater.inflate(R.layout.action_item_horizontal, null);
        view.setTag(position);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setLayoutParams(new LinearLayout.LayoutParams(baseWidth, baseHeight));
        if(item.drawable != null) {
            // Only positions 1 to 4 have an "on" image; a selected position outside that range
            // sets no image on the icon. Example: selectedIndex 2 with position 2 gives
            // button_bg02_on.
            if(position == selectedIndex) {
                if(position == 1){
                    icon.setImageResource(R.drawable.button_bg01_on);
                }else if(position == 2){
                    icon.setImageResource(R.drawable.button_bg02_on);
                }else if(position == 3){
                    icon.setImageResource(R.drawable.button_bg03_on);
                }else if(position == 4){
                    icon.setImageResource(R.drawable.button_bg04_on);
                }
            } else {
                // Until the first click, unselected items show the drawable from addItem rather
                // than the "off" resources used in onClick.
                icon.setImageDrawable(item.drawable);
            }

            // addItem marks every item visible before building its view, so icons added through
            // it show.
            if(item.isVisible()) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no drawable, GONE removes the icon from the layout instead of only hiding it.
            icon.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every child of tracks is visited, so each must carry an Integer tag and an
                // R.id.icon view; views built here always do.
                for(int i=0; i < tracks.getChildCount(); i++) {
                    View viewItem = tracks.getChildAt(i);
                    ImageView iconItem = (ImageView) viewItem.findViewById(R.id.icon);
                    // Position 0 is never highlighted, so clicking tag 0 sets every item to its
                    // "off" image. Example: clicking tag 3 gives item 3 button_bg03_on and items
                    // 1, 2 and 4 their ar_bg0N_button_background images; other tags are left
                    // unchanged.
                    if(position != 0 && (Integer) viewItem.getTag() == position) {
                        if((Integer) viewItem.getTag() == 1){
                            iconItem.setImageResource(R.drawable.button_bg01_on);
                        }else if((Integer) viewItem.getTag() == 2){
                            iconItem.setImageResource(R.drawable.button_bg02_on);
                        }else if((Integer) viewItem.getTag() == 3){
                            iconItem.setImageResource(R.drawable.button_bg03_on);
                        }else if((Integer) viewItem.getTag() == 4){
                            iconItem.setImageResource(R.drawable.button_bg04_on);
                        }
                    } else {
                        if((Integer) viewItem.getTag() == 1){
                            iconItem.setImageResource(R.drawable.ar_bg01_button_background);
                        }else if((Integer) viewItem.getTag() == 2){
                            iconItem.setImageResource(R.drawable.ar_bg02_button_background);
                        }else if((Integer) viewItem.getTag() == 3){
                            iconItem.setImageResource(R.drawable.ar_bg03_button_background);
                        }else if((Integer) viewItem.getTag() == 4){
                            iconItem.setImageResource(R.drawable.ar_bg04_button_background);
                        }

                    }
                }

                if(delegate != null) {
                    // The delegate receives the clicked tag; selectedIndex is not changed by
                    // clicks, only the images are.
                    delegate.onItemClick(HorizontalActionPopup.this, (Integer) view.getTag());
                }
            }
        });

        view.setFocusable(true);
        view.setClickable(true);

        // Items appear in the order addItem was called, not in tag order.
        tracks.addView(view);
    }


}
