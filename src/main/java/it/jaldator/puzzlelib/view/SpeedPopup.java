/*
 * Horizontal popup for two items tagged 1 and 2, built like the other horizontal popup but with
 * its own layout and proportions. setupLayout is replaced so the base constructor inflates
 * popup_speed_horizontal and sizes the background with different ratios. Each item view is tagged
 * and appended to tracks. A click sets both items to their "off" image and the clicked one to its
 * "on" image, then reports the tag to the delegate.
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

public class SpeedPopup extends AbstractHorizontalPopup {

    public SpeedPopup(Context context, int width, int height, int selectedIndex, int margin) {
        super(context, width, height, selectedIndex, margin);
    }

    @Override
    protected void setupLayout() {
        inflater = LayoutInflater.from(getContext());

        // Example: baseWidth 100 gives 424.06, rounded up to 425; 425 / 4.2727 ≈ 99.47, rounded up
        // to a preferredHeight of 100.
        itemWidth = Double.valueOf(Math.ceil(baseWidth * 4.2406F)).intValue();
        preferredHeight = Double.valueOf(Math.ceil(itemWidth / 4.2727F)).intValue();

        // inflate returns this popup, so the final setVisibility hides the whole popup.
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.popup_speed_horizontal, this);

        tracks = (LinearLayout) findViewById(R.id.tracks);
        // The cast requires tracks to be a direct child of a RelativeLayout in this layout.
        LayoutParams lp = (LayoutParams) tracks.getLayoutParams();
        lp.leftMargin = leftMargin;
        tracks.setLayoutParams(lp);
        ImageView background = (ImageView) content.findViewById(R.id.background);
        background.setLayoutParams(new LayoutParams(itemWidth, preferredHeight));

        content.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void createItemView(PopupItem item, final int position) {
        View view = inflater.inflate(R.layout.action_item_horizontal, null);
        view.setTag(position);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setLayoutParams(new LinearLayout.LayoutParams(baseWidth, baseHeight));
        if(item.drawable != null) {
            if(position == selectedIndex) {
                // Only positions 1 and 2 have an "on" image; any other selected position sets no
                // image on the icon.
                if(position == 1){
                    icon.setImageResource(R.drawable.button_speed_01_on);
                }else if(position == 2){
                    icon.setImageResource(R.drawable.button_speed_02_on);
                }
            } else {
                // Until the first click, unselected items show the addItem drawable rather than
                // the "off" resources used in onClick.
                icon.setImageDrawable(item.drawable);
            }

            // Items from addItem are visible at this point, so their icons show.
            if(item.isVisible()) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no drawable, the icon takes no space in the row.
            icon.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every child of tracks is visited; each one built here has an Integer tag and an
                // R.id.icon view.
                for(int i=0; i < tracks.getChildCount(); i++) {
                    View viewItem = tracks.getChildAt(i);
                    ImageView iconItem = (ImageView) viewItem.findViewById(R.id.icon);
                    // Example: clicking tag 2 gives item 2 button_speed_02_on and item 1
                    // ar_button_speed1_background. Tag 0 is never highlighted, and tags other than
                    // 1 and 2 are left unchanged.
                    if(position != 0 && (Integer) viewItem.getTag() == position) {
                        if((Integer) viewItem.getTag() == 1){
                            iconItem.setImageResource(R.drawable.button_speed_01_on);
                        }else if((Integer) viewItem.getTag() == 2){
                            iconItem.setImageResource(R.drawable.button_speed_02_on);
                        }
                    } else {
                        if((Integer) viewItem.getTag() == 1){
                            iconItem.setImageResource(R.drawable.ar_button_speed1_background);
                        }else if((Integer) viewItem.getTag() == 2){
                            iconItem.setImageResource(R.drawable.ar_button_speed2_background);
                        }
                    }
                }

                if(delegate != null) {
                    // The delegate receives the clicked tag; selectedIndex stays at its
                    // constructor value.
                    delegate.onItemClick(SpeedPopup.this, (Integer)view.getTag());
                }
            }
        });

        view.setFocusable(true);
        view.setClickable(true);

        // Items appear in addItem call order.
        tracks.addView(view);
    }


}
