/*
 * Shows one page of bio text. newInstance stores the text in the fragment's arguments, which the
 * fragment manager keeps across re-creation, and onCreateView reads it back into a TextView
 * inflated from R.layout.page.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jaldator.frozen.R;

public class PageFragment extends android.support.v4.app.Fragment {
    /**
     * The text is stored in the arguments under "PAGE_TEXT", and onCreateView(LayoutInflater, ...) reads it
     * back from there.
     */
    public static PageFragment newInstance(CharSequence text) {
        PageFragment fragment = new PageFragment();

        Bundle args = new Bundle();
        args.putCharSequence("PAGE_TEXT", text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CharSequence text = getArguments().getCharSequence("PAGE_TEXT");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        TextView textView = (TextView) inflater.inflate(R.layout.page, container, false);
        textView.setText(text);

        return textView;
    }
}
