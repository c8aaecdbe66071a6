/*
 * Hosts puzzle content in a RelativeLayout that registers itself as its own long-click listener in
 * every constructor.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class PuzzleContainerView extends RelativeLayout implements View.OnLongClickListener {

    public PuzzleContainerView(Context context) {
        super(context);
        setOnLongClickListener(this);
    }

    public PuzzleContainerView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        setOnLongClickListener(this);
    }

    public PuzzleContainerView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        setOnLongClickListener(this);
    }

    /**
     * Returning false reports the long press as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
