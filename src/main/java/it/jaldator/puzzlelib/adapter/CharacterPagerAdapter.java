package it.jaldator.puzzlelib.adapter;

import android.support.v4.app.f;
import android.support.v4.app.k;
import android.support.v4.app.p;

import it.jaldator.puzzlelib.screens.PageFragment;

import java.util.List;

public class CharacterPagerAdapter extends p {

    private List<CharSequence> characters;

    public CharacterPagerAdapter(k fm) {
        super(fm);
    }

    public void setCharacters(List<CharSequence> characters) {
        this.characters = characters;
        b();
    }

    /**
     * A new PageFragment is built from the text at each requested position.
     */
    public f b(int position) {
        return PageFragment.newInstance(characters.get(position));
    }

    /**
     * Returns 0 until setCharacters is called.
     */
    public int a() {
        if (characters==null) return 0;
        return characters.size();
    }

    /**
     * The same value is returned for every object, whatever its position.
     */
    public int a(Object object) {
        // PagerAdapter.POSITION_NONE
        return -2;
    }

}
