/*
 * Character biography screen. A list of characters sits on one side; for the selected character it
 * shows an image, a name and a bio paginated to fit a ViewPager, with arrow buttons to step
 * through the pages. Characters are built once from parallel resource arrays. The first one is
 * shown only after the pager's first global layout, because setBioText paginates against the
 * pager's measured width and height. All content starts invisible, and showContent() reveals it
 * only when every image load counted in pagesNeeded has reported back: the background and, when
 * the layout has a box, the box image.
 */
package it.jaldator.puzzlelib.screens;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.adapter.CharacterListAdapter;
import it.jaldator.puzzlelib.adapter.CharacterPagerAdapter;
import it.jaldator.puzzlelib.core.CharacterItem;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.board.TextPaginator;
import it.jaldator.puzzlelib.store.PuzzleConfig;

public class BiosFragment extends HomeButtonFragment implements AdapterView.OnItemClickListener, View.OnClickListener, ViewPager.OnPageChangeListener
{
    private ListView charsListView;
    private LinearLayout listLayout;
    private ViewPager pager;
    private CharacterPagerAdapter pagerAdapter;
    private CharacterListAdapter charsAdapter;
    private ImageView charImage;
    private TextView charsNameView;
    private LinearLayout bioInfoLayout;
    private List<CharacterItem> characters;
    private LinearLayout arrowLayout;
    private ImageView arrowRight, arrowLeft;
    private TextView fakeTextView;
    private TextView centerTextView;
    private LinearLayout biosInfoTextLayout;
    private LinearLayout centerBiosInfoLayout;
    private LinearLayout boxLayout;
    private ImageView boxImage;

    private Bitmap backgroundBitmap;

    private TextView centerCharsName;

    // counts the loaded images so that the content is shown only after both the
    // background and the box image have been loaded
    private int pagesShown = 0;
    /**
     * This is set to 2 in onCreateView(LayoutInflater, ...) when a box image is loaded as well as the
     * background, and 1 otherwise.
     */
    private int pagesNeeded = 1;

    /**
     * Text size in pixels, read from fake_text_view's layout in onCreateView; setBioText shrinks
     * from this value and falls back to it when shrinking fails.
     */
    private float textSize = 0;

    // step used to shrink the text size
    private float marginDp = 1f;
    /**
     * This is the step converted to whole pixels in onActivityCreated(); for example, density 1.5 gives (int)(1.5
     * + 0.5) = 2 px.
     */
    private float marginPx = 0;

    /**
     * Runs the deferred first showCharacter call; onDestroyView clears its queue so that call
     * cannot reach views that have already been released.
     */
    private Handler handler = new Handler();

    /**
     * Enables the arrows for a page index: the first page disables left and the last disables
     * right. With a single page, index 0 matches the first branch, so right stays enabled.
     */
    private void updateArrows(int position) {
        if (position == 0) {
            arrowLeft.setEnabled(false);
            arrowRight.setEnabled(true);
        }
        else if (position == pagerAdapter.getCount() - 1) {
            arrowRight.setEnabled(false);
            arrowLeft.setEnabled(true);
        }
        else {
            arrowRight.setEnabled(true);
            arrowLeft.setEnabled(true);
        }
    }

    /**
     * Builds the list at most once per fragment instance; later calls, such as after the view is
     * re-created, keep the existing list. The count comes from chars_normal_array. Missing
     * resource ids are read as -1 and missing names or texts as empty strings, and each TypedArray
     * is recycled once read.
     */
    private void loadCharacters() {
        if (characters != null) {
            return;
        }

        Resources res = getActivity().getResources();
        TypedArray chars_normal_a = res.obtainTypedArray(R.array.chars_normal_array);
        TypedArray chars_sel_a = res.obtainTypedArray(R.array.chars_sel_array);
        String[] chars_name_a = res.getStringArray(R.array.chars_name_array);
        String[] chars_text_a = res.getStringArray(R.array.chars_text_array);
        TypedArray chars_image_a = res.obtainTypedArray(R.array.chars_image_array);

        characters = new ArrayList<CharacterItem>();
        for (int i=0; i<chars_normal_a.length(); ++i) {
            characters.add(new CharacterItem(i,
                    chars_normal_a.getResourceId(i, -1),
                    chars_sel_a.getResourceId(i, -1),
                    chars_image_a.getResourceId(i, -1),
                    i < chars_name_a.length ? chars_name_a[i] : "",
                    i < chars_text_a.length ? chars_text_a[i] : ""));
        }
        chars_normal_a.recycle();
        chars_sel_a.recycle();
        chars_image_a.recycle();
    }

    @Override
    public void onDestroyView() {
        // Pending posts are removed and Picasso requests tagged with the activity are cancelled
        // before super.onDestroyView() drops rootLayout and backgroundView.
        handler.removeCallbacksAndMessages(null);

        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }

        Picasso.with(getActivity()).cancelTag(getActivity());

        super.onDestroyView();
    }

    @Override
    protected void showContent() {
        // Called once for each image load callback, success or failure. For example, with a box
        // image pagesNeeded is 2: the first callback makes pagesShown 1 and reveals nothing, and
        // the second makes it 2 and reveals the views. Because the test is equality, a later
        // callback does not reveal them again.
        ++pagesShown;
        if (pagesShown == pagesNeeded) {
            super.showContent();

            charsNameView.setVisibility(ImageView.VISIBLE);

            if (charsListView != null) {
                charsListView.setVisibility(ListView.VISIBLE);
            }

            if (charImage != null) {
                charImage.setVisibility(ImageView.VISIBLE);
            }
            listLayout.setVisibility(LinearLayout.VISIBLE);

            bioInfoLayout.setVisibility(LinearLayout.VISIBLE);
            arrowLayout.setVisibility(LinearLayout.VISIBLE);

            if (boxLayout != null)
                boxLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Arrow clicks move the pager by one page; any other view goes to the superclass's
        // onClick.
        if (pager == null) {
            return;
        }

        int cur = pager.getCurrentItem();
        if (v == arrowLeft) {
            if (cur <= 0) {
                return;
            }
            pager.setCurrentItem(cur - 1);
        } else if (v == arrowRight) {
            if (cur >= pagerAdapter.getCount()) {
                return;
            }
            pager.setCurrentItem(cur + 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        if (charsAdapter == null) {
            return;
        }

        Object o = charsAdapter.getItem(position);
        if (o == null) {
            return;
        }

        if (!(o instanceof CharacterItem)) {
            return;
        }

        // Tapping the row that is already selected does nothing, so it neither replays the select
        // sound nor reloads the image and bio.
        if (charsAdapter.getSelectedPosition() == position) {
            return;
        }

        charsAdapter.setSelectedPosition(position);
        showCharacter((CharacterItem)o, true);
    }

    @Override
    protected void returnHome() {
        // Leaving this screen pops the back stack; without an activity or fragment manager it
        // returns silently.
        if (getActivity() == null) {
            return;
        }

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        fm.popBackStack();
    }

    /**
     * Paginates the text into pages of the pager's current width and height, so it must run after
     * the pager has been laid out.
     */
    private void setBioText(String text) {
        TextPaginator paginator = new TextPaginator(pager.getWidth(), pager.getHeight(), 1.0f, 0);

        // measure normal text layout properties
        fakeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        paginator.paginate(text, fakeTextView.getPaint());

        int numPages = paginator.getPages().size();

        List<CharSequence> pages = paginator.getPages();
        float finalTextSize = textSize;

        // test if we need to make text smaller
        boolean adaptToOnePage = getResources().getBoolean(R.bool.adapt_to_one_page);

        if (adaptToOnePage && numPages > 1) {
            // Shrinking is allowed down to two thirds of the original size, in marginPx steps. For
            // example, with textSize 30 and marginPx 2 the limit is 20 and the sizes tried are 28,
            // 26, 24 and 22; 20 is not tried because the loop needs decSize above the limit. The
            // loop relies on marginPx being positive in order to advance.
            float textAllowedSize = textSize - textSize / 3.0f;

            //here we decrease the text size until
            //the text fits in a single page
            TextPaint paint = fakeTextView.getPaint();
            float decSize = finalTextSize - marginPx;
            boolean found = false;
            while (decSize > textAllowedSize) {
                paginator.reset();
                // This changes fakeTextView's own paint, which is why the not-found path resets
                // the view's text size afterwards.
                paint.setTextSize(decSize);
                paginator.paginate(text, paint);
                int count = paginator.getPages().size();

                // if there is only 1 page, stop
                if (count == 1) {
                    numPages = 1;
                    found = true;
                    pages = paginator.getPages();
                    finalTextSize = decSize;
                    break;
                }
                // else keep trying
                else {
                    decSize = decSize - marginPx;
                }
            }

            if ( ! found) {
                fakeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                finalTextSize = textSize;
            }
        }

        // With one page, the arrows are hidden and the pager is not used. The page is shown either
        // in the centered layout or in fakeTextView, as center_bios_text_if_match_one_page
        // decides.
        if (numPages == 1) {
            arrowLeft.setVisibility(ImageView.INVISIBLE);
            arrowRight.setVisibility(ImageView.INVISIBLE);

            if (getResources().getBoolean(R.bool.center_bios_text_if_match_one_page)) {
                fakeTextView.setVisibility(TextView.INVISIBLE);
                biosInfoTextLayout.setVisibility(LinearLayout.INVISIBLE);

                centerBiosInfoLayout.setVisibility(LinearLayout.VISIBLE);
                centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                centerTextView.setText(pages.get(0));

                pager.setVisibility(ViewPager.INVISIBLE);
            } else {
                if (biosInfoTextLayout != null)
                    biosInfoTextLayout.setVisibility(LinearLayout.VISIBLE);

                if (centerBiosInfoLayout != null)
                    centerBiosInfoLayout.setVisibility(LinearLayout.INVISIBLE);

                fakeTextView.setVisibility(TextView.VISIBLE);
                fakeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                fakeTextView.setText(pages.get(0));

                pager.setVisibility(ViewPager.INVISIBLE);
            }
        } else {
            // With several pages, the pager shows them and the arrows are reset to page 0 before
            // the adapter receives the new pages.
            pager.setVisibility(ViewPager.VISIBLE);
            fakeTextView.setVisibility(TextView.INVISIBLE);

            if (getResources().getBoolean(R.bool.center_bios_text_if_match_one_page)) {
                if (biosInfoTextLayout != null)
                    biosInfoTextLayout.setVisibility(LinearLayout.VISIBLE);

                if (centerBiosInfoLayout != null)
                    centerBiosInfoLayout.setVisibility(LinearLayout.INVISIBLE);
            }

            // we need to reset the arrows in case of more than a page
            updateArrows(0);
            arrowLeft.setVisibility(ImageView.VISIBLE);
            arrowRight.setVisibility(ImageView.VISIBLE);

            pagerAdapter.setCharacters(pages);
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // text size step in pixels
        float density = getResources().getDisplayMetrics().density;
        marginPx = (int) (marginDp * density + 0.5f);

        // get size of list layout and set it at runtime
        float listWidth = puzzleActivity.getPuzzleWidth() * 0.0828f;

        int width = Float.valueOf(listWidth).intValue();
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        listLayoutParams.leftMargin = puzzleActivity.getHorizontalOffset();
        listLayout.setLayoutParams(listLayoutParams);

        // Only layouts with a box column get these right-aligned widths and margins from
        // PuzzleConfig, and bioInfoLayout is repositioned only in that case.
        if (boxLayout != null) {
            width = PuzzleConfig.scaleLarge(puzzleActivity.getPuzzleWidth());

            RelativeLayout.LayoutParams boxLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            boxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int offset = PuzzleConfig.zeroOffsetY(puzzleActivity.getPuzzleWidth());
            boxLayoutParams.rightMargin = puzzleActivity.getHorizontalOffset() + offset;
            boxLayout.setLayoutParams(boxLayoutParams);

            width = PuzzleConfig.scaleMedium(puzzleActivity.getPuzzleWidth());
            boxLayoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            boxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            offset = PuzzleConfig.scaleSmall(puzzleActivity.getPuzzleWidth());
            boxLayoutParams.rightMargin = puzzleActivity.getHorizontalOffset() + offset;
            bioInfoLayout.setLayoutParams(boxLayoutParams);
        }


        // Without characters no list adapter is set, and the layout listener in onCreateView also
        // returns early, so nothing is selected.
        if (characters == null || characters.size() == 0) {
            return;
        }

        charsAdapter = new CharacterListAdapter(characters, getActivity());
        if (charsListView != null) {
            int offset = PuzzleConfig.zeroOffsetX(puzzleActivity.getPuzzleHeight());
            // The offset, derived from the puzzle height, serves as both the divider height and
            // the list's top and bottom margins, and is applied only when it is positive.
            if (offset > 0) {
                charsListView.setDividerHeight(offset);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)charsListView.getLayoutParams();
                params.setMargins(0, offset, 0, offset);
                charsListView.setLayoutParams(params);
            }

            charsListView.setAdapter(charsAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout v = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        // Falls back to the outer root when the base class built no rootLayout, which happens when
        // the host is not a FragmentHost.
        RelativeLayout rootLayout = this.rootLayout == null ? v : this.rootLayout;
        View view = inflater.inflate(R.layout.bios_fragment, rootLayout, true);

        loadCharacters();

        charsNameView = (TextView)view.findViewById(R.id.chars_name);
        // Each content view starts invisible; showContent() reveals them once the counted image
        // loads have reported.
        charsNameView.setVisibility(ImageView.INVISIBLE);

        backgroundView = (ImageView)view.findViewById(R.id.background);

        backButton = (ImageView)view.findViewById(R.id.back_button);
        backButton.setVisibility(ImageView.INVISIBLE);

        charsListView = (ListView)view.findViewById(R.id.charsList);
        if (charsListView != null) {
            charsListView.setVisibility(ListView.INVISIBLE);
            charsListView.setOnItemClickListener(this);
        }

        arrowLayout = (LinearLayout)view.findViewById(R.id.arrow_layout);
        arrowLayout.setVisibility(ImageView.INVISIBLE);

        charImage = (ImageView)view.findViewById(R.id.chars);
        charImage.setVisibility(ImageView.INVISIBLE);

        listLayout = (LinearLayout)view.findViewById(R.id.listLayout);
        listLayout.setVisibility(RelativeLayout.INVISIBLE);

        pager = (ViewPager)view.findViewById(R.id.pager);
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Runs on the pager's first layout, when its size is known. It creates the
                // adapter, posts the first character without sound so it runs after this layout
                // pass, and removes itself so it fires only once.
                if (characters == null || characters.isEmpty()) {
                    return;
                }

                pagerAdapter = new CharacterPagerAdapter(getActivity().getSupportFragmentManager());
                pager.setAdapter(pagerAdapter);
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCharacter(characters.get(0), false);
                    }
                });

                // removeGlobalOnLayoutListener is the name used before Jelly Bean; newer releases
                // use removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        pager.setOnPageChangeListener(this);

        fakeTextView = (TextView) view.findViewById(R.id.fake_text_view);
        textSize = fakeTextView.getTextSize();
        fakeTextView.setVisibility(TextView.INVISIBLE);

        centerTextView = (TextView) view.findViewById(R.id.center_text_view);

        centerCharsName = (TextView) view.findViewById(R.id.center_chars_name);

        arrowLeft = (ImageView)view.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = (ImageView)view.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);

        bioInfoLayout = (LinearLayout)view.findViewById(R.id.bio_info_layout);
        bioInfoLayout.setVisibility(LinearLayout.INVISIBLE);

        biosInfoTextLayout = (LinearLayout)view.findViewById(R.id.bios_info_text_layout);

        centerBiosInfoLayout = (LinearLayout)view.findViewById(R.id.center_bios_info_layout);
        if (centerBiosInfoLayout != null)
            centerBiosInfoLayout.setVisibility(LinearLayout.INVISIBLE);

        boxLayout = (LinearLayout)view.findViewById(R.id.box_layout);

        boxImage = (ImageView)view.findViewById(R.id.box);
        int resId = PuzzleConfig.getBoxDrawable();

        // pagesNeeded is fixed before either load starts, because Picasso can call back
        // synchronously for a cached image, and an early callback must not reveal content while
        // the other image is still pending.
        if (boxLayout != null && resId != 0) {
            pagesNeeded = 2;

            boxLayout.setVisibility(LinearLayout.INVISIBLE);
            RequestCreator request = Picasso.with(getActivity()).load(resId);

            request.config(Bitmap.Config.RGB_565);
            request.noFade();
            request.into(boxImage, this);
        } else {
            pagesNeeded = 1;
        }

        // The background load is started last; its callback goes through BaseImageFragment to
        // showContent().
        loadDefaultImage(R.drawable.bg_bio);
        return v;
    }

    private void setCharName(String name) {
        charsNameView.setText(name);
        if (centerCharsName != null) {
            centerCharsName.setText(name);
        }
    }

    private void showCharacter(CharacterItem character, boolean enableSound) {
        // Sound plays only for user selections; the automatic first show passes false.
        if (enableSound) {
            SoundManager.getInstance(getActivity()).playSelectSound();
        }

        // set the correct image
        loadImageInto(character.getImageResId(), charImage);

        // update the corresponding bio
        showBio(character);

        // The image is loaded without a callback, so it does not count toward pagesNeeded, and
        // this 450 ms fade-in starts at once rather than when the image arrives.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(450);
        charImage.startAnimation(animation);
    }

    private void showBio(CharacterItem character) {
        setCharName(character.getName());

        // set the text according to proper layout
        setBioText(character.getText());

        // still not displayed
        if (pagesShown != pagesNeeded) {
            return;
        }

        // The bio fades in only once the content has been revealed; on the first show it is still
        // hidden, and showContent() later makes it appear without a fade.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(450);
        bioInfoLayout.startAnimation(animation);
    }

    @Override
    public void onPageSelected(int position) {
        updateArrows(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }
}
