/*
 * Feeds a view pager one PageFragment per text entry, creating each fragment when the pager asks
 * for its position; replacing the list through setCharacters rebuilds the pages.
 */
package it.jaldator.puzzlelib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import it.jaldator.puzzlelib.screens.PageFragment;

import java.util.List;

public class CharacterPagerAdapter extends FragmentStatePagerAdapter {

    private List<CharSequence> characters;

    public CharacterPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setCharacters(List<CharSequence> characters) {
        this.characters = characters;
        notifyDataSetChanged();
    }

    public Fragment getItem(int position) {
        return PageFragment.newInstance(characters.get(position));
    }

    public int getCount() {
        if (characters==null) return 0;
        return characters.size();
    }

    /**
     * POSITION_NONE makes the pager drop every existing fragment on notifyDataSetChanged, so a new
     * list replaces all old pages.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
