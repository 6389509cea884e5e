/*
 * Lays out a list of DragView items as a paged grid of maxWidth columns by maxHieght rows, shown
 * in a CustomViewPager whose first and last pages are blank, and lets the user drag one item onto
 * another to swap them. A drag starts in onStartDrag, which disables paging and puts a shadow
 * image of the item into the current page's overlay; onInterceptTouchEvent then moves that shadow,
 * turns pages when it rests at a side edge, and on release animates the swap, reorders viewArray
 * and rebuilds every page with constructPages. The fields dragHolder, draggingView and
 * draggingViewShadow hold the drag in progress, and animationInterrupt blocks new drags while a
 * swap animates.
 */
package com.minedor.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.zxing.thunk.CustomViewPager;

import java.util.ArrayList;

public class DragHolder extends RelativeLayout implements DragView.DraggingListener {

    /**
     * Pager pages in order: empty1, one RelativeLayout per grid page, then empty2; the adapter
     * holds this same list, so each change must be followed by notifyDataSetChanged.
     */
    private final ArrayList<View> pages = new ArrayList<>();
    private final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    private final Activity context;
    private LinearLayout.LayoutParams elementParams, rowParams;
    private ArrayList<DragView> viewArray;
    private CustomViewPager viewPager;
    /**
     * Columns per row and rows per page of the grid.
     */
    private int maxWidth, maxHieght;
    private HolderPageAdapter pagerAdapter;
    /**
     * Zero when no edge dwell is pending; otherwise the time in milliseconds after which the
     * shadow, still at the edge, turns the page.
     */
    private long nextPageTime = 0;
    private ImageView backgroundImage;
    private AbsoluteLayout dragHolder;
    private DragView draggingView;
    private ImageView draggingViewShadow;
    private int dragginWidth, dragginHeight;
    /**
     * Grid area in pixels, taken from mainView when this is built; used for cell sizes and for the
     * edge tests while dragging.
     */
    private float pxWidth, pxHeight;
    /**
     * Last touch point that moved the shadow; reset to zero on release.
     */
    private int relXold, relYOld;
    private boolean shake;
    private OnDragViewClickListener onDragViewClickListener;
    private DragView shadedView = null;
    /**
     * True while a swap animation runs; touches and new drags are ignored until its end resets it.
     */
    private boolean animationInterrupt = false;
    private int pageCount = 1;
    private LinearLayout empty1, empty2;
    private boolean viewChanged = false;
    private int themeColor;

    public DragHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast makes an Activity mandatory; any other Context throws ClassCastException.
        this.context = (Activity) context;
        themeColor = Global.getThemeColor();
    }

    public DragHolder(Context context, ArrayList<DragView> viewArray, int maxWidth, int maxHeight, View mainView, int[] padding) {
        super(context);
        this.context = (Activity) context;
        this.viewArray = viewArray;
        this.maxWidth = maxWidth;
        this.maxHieght = maxHeight;
        themeColor = Global.getThemeColor();

        backgroundImage = new ImageView(context);
        backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImage);

        viewPager = new CustomViewPager(context);
        viewPager.setLayoutParams(params);
        // The padding array is read as left, top, right, bottom and needs at least four entries.
        setPadding(padding[0], padding[1], padding[2], padding[3]);
        pagerAdapter = new HolderPageAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        empty1 = new LinearLayout(context); // leading edge page, never kept selected
        empty2 = new LinearLayout(context); // trailing edge page, never kept selected

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Bounces off the blank edge pages: with pages [empty1, p1, p2, empty2], selecting
                // 0 jumps to 1 and selecting 3 jumps to 2.
                if (pages.size() > 2) {
                    if (position == 0)
                        viewPager.setCurrentItem(1);
                    else if (position == (pages.size() - 1))
                        viewPager.setCurrentItem((pages.size() - 2));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // mainView must already be laid out, since an unmeasured view reports a height and width
        // of 0 and every cell would then be 0 pixels.
        pxHeight = mainView.getHeight() - getPaddingTop() - getPaddingBottom();
        pxWidth = mainView.getWidth();
        // Integer cell sizes: with pxHeight 1200 and maxHeight 4 rows are 300 px high; with
        // pxWidth 1080 and maxWidth 3 cells are 360 px wide.
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) pxHeight / maxHeight);
        elementParams = new LinearLayout.LayoutParams((int) pxWidth / maxWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        constructPages();
        addView(viewPager);

        Global.isFunnyDays();
    }

    /**
     * Linear search by view id; only the first match is changed, and nothing happens if none
     * matches.
     */
    public void setIconResourceForViewID(int id, int resourceId) {
        for (DragView dv: viewArray) {
            if (dv.getId() == id) {
                dv.setIcon(resourceId);
                break;
            }
        }
    }

    /**
     * Refills pages from viewArray in list order: localCounter counts cells in the current row and
     * indexCounter counts rows on the current page. With a 2 by 2 grid and five items, items 0 to
     * 3 fill two rows of page 1, and item 4 finds both counters full, so it opens a new row on new
     * page 2 and gets setPage(2).
     */
    private void constructPages() {
        // Remembered so the pager returns to the same page after the rebuild; 0, the blank leading
        // page, maps to 1.
        int currentPage = viewPager.getCurrentItem();
        int localCounter = 0;
        int indexCounter = 1;
        pageCount = 1; // pages are numbered anew on each rebuild (after a drag)
        pages.clear();
        pages.add(empty1);
        RelativeLayout workPage = new RelativeLayout(context);
        workPage.setLayoutParams(params);
        LinearLayout pageLayout = new LinearLayout(context);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        pageLayout.setLayoutParams(params);
        pageLayout.setId(1);
        pageLayout.setGravity(Gravity.CENTER);
        workPage.addView(pageLayout);
        // Overlay stacked over the grid in the same RelativeLayout; drag shadows and swap images
        // are drawn here, and its id 2 is how onStartDrag and the page-turn code find it.
        AbsoluteLayout plyov = new AbsoluteLayout(context);
        plyov.setId(2);
        plyov.setLayoutParams(params);
        workPage.addView(plyov);
        LinearLayout workLayout = new LinearLayout(context);
        workLayout.setOrientation(LinearLayout.HORIZONTAL);
        workLayout.setGravity(Gravity.CENTER);
        workLayout.setLayoutParams(rowParams);

        pageLayout.addView(workLayout);
        pages.add(workPage);

        for (int i = 0; i < viewArray.size(); i++) {
            DragView dragView = viewArray.get(i);
            // A View may have only one parent, so each item is detached from its old cell before
            // addView, which would otherwise throw.
            if (dragView.getParent() != null)
                ((ViewGroup) dragView.getParent()).removeView(dragView);
            // Attaches this holder as the drag listener only to items that have none yet.
            if (dragView.getDraggingListenet() == null)
                dragView.setDraggingListener(this);
            // Items are first tagged with the current page; the one that opens a new page is
            // retagged below with the incremented count.
            dragView.setPage(pageCount);
            LinearLayout oneView = new LinearLayout(context);
            oneView.setLayoutParams(elementParams);
            oneView.setOrientation(LinearLayout.VERTICAL);
            oneView.setGravity(Gravity.CENTER);
            oneView.addView(dragView);

            // The row is full once localCounter reaches maxWidth; the new row starts with this
            // item, so the counter restarts at 1, not 0.
            if (localCounter > maxWidth - 1) {
                localCounter = 1;
                workLayout = new LinearLayout(context);
                workLayout.setOrientation(LinearLayout.HORIZONTAL);
                workLayout.setLayoutParams(rowParams);
                workLayout.setGravity(Gravity.CENTER);
                workLayout.addView(oneView);
                // When the page already has maxHieght rows, the new row starts a fresh page
                // instead of joining pageLayout.
                if (indexCounter > maxHieght - 1) {
                    indexCounter = 1;
                    dragView.setPage(++pageCount);
                    workPage = new RelativeLayout(context);
                    workPage.setLayoutParams(params);
                    pageLayout = new LinearLayout(context);
                    pageLayout.setOrientation(LinearLayout.VERTICAL);
                    pageLayout.setLayoutParams(params);
                    pageLayout.setId(1);
                    pageLayout.setGravity(Gravity.CENTER);
                    workPage.addView(pageLayout);
                    plyov = new AbsoluteLayout(context);
                    plyov.setId(2);
                    plyov.setLayoutParams(params);
                    workPage.addView(plyov);
                    pageLayout.addView(workLayout);
                    pages.add(workPage);
                } else {
                    indexCounter++;
                    pageLayout.addView(workLayout);
                }
            } else {
                localCounter++;
                workLayout.addView(oneView);
            }
        }

        pages.add(empty2);
        pagerAdapter.notifyDataSetChanged();
        // Jumps without a scroll animation so the rebuild is not seen as a page turn.
        viewPager.setCurrentItem((currentPage == 0 ? 1 : currentPage), false);
    }

    private DragView getViewForXY(int x, int y) {
        // Starts at the first list index of the current pager page: on pager item 2 with a 3 by 4
        // grid that is (2 - 1) * 12 = 12, and it returns the first item whose rectangle, relative
        // to the current page, contains the point.
        for (int i = ((viewPager.getCurrentItem() - 1) * maxHieght * maxWidth); i < viewArray.size(); i++) {
            final DragView tmpView = viewArray.get(i);
            final int relX = tmpView.getRelativeX(pages.get(viewPager.getCurrentItem() + 1 - 1)); // +1 accounts for empty layout on
            // first Page
            final int relY = tmpView.getRelativeY(pages.get(viewPager.getCurrentItem() + 1 - 1)); // +1 accounts for empty layout on
            // first Page
            final Rect tmpRect = new Rect(relX, relY, relX + tmpView.getWidth(),
                    relY + tmpView.getHeight());
            if (tmpRect.contains(x, y))
                return tmpView;
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onStartDrag(DragView dragView) {
        // Hidden items cannot be dragged, and no drag starts while a swap animation is running.
        if (!dragView.isHidden()) {
            if (animationInterrupt)
                return;
            // Paging is switched off so finger movement drags the shadow instead of scrolling the
            // pager.
            viewPager.setPagingEnabled(false);
            beginShake();
            RelativeLayout layout = (RelativeLayout) pages.get(viewPager.getCurrentItem());
            dragHolder = (AbsoluteLayout) layout.findViewById(2);
            draggingView = dragView;
            draggingViewShadow = dragView.getImageView(dragHolder);
            // The real item is hidden while its shadow stands in for it on the overlay.
            draggingView.setVisibility(View.GONE);
            draggingView.setHidden(true);
            dragHolder.addView(draggingViewShadow);
            dragHolder.bringToFront();
            Animation medAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                    .5f);
            // One reverse repeat makes the shadow grow to 1.3 times and shrink back, 150 ms each
            // way.
            medAnimation.setRepeatCount(1);
            medAnimation.setRepeatMode(Animation.REVERSE);
            medAnimation.setDuration(150);
            draggingViewShadow.startAnimation(medAnimation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // dragHolder is set only while a drag is in progress, so touches are otherwise handled as
        // usual.
        if (dragHolder == null || animationInterrupt)
            return super.onInterceptTouchEvent(ev);
        boolean interceptTouch = false;
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY() - getPaddingTop(); // the pages lie below the padding
        // Touches over no item are passed on untouched, so the shadow only moves while the finger
        // is over some item.
        DragView tmpView = getViewForXY(x, y);
        if (tmpView == null)
            return super.onInterceptTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Set before either branch; the cancel branch below clears it again at once, while
                // a swap clears it only in onAnimationEnd.
                animationInterrupt = true;
                relXold = 0;
                relYOld = 0;
                boolean isDrawable = false;
                if (shadedView != null)
                    unselectView(shadedView);
                // Tag 1 is set by the move branch when the shadow reaches the grid's border and
                // turns this release into a cancel; the tag must be an Integer.
                if (tmpView.getTag() != null) {
                    isDrawable = ((Integer) tmpView.getTag() == 1);
                    tmpView.setTag(null);
                }
                if (!isDrawable && tmpView != draggingView) {
                    final boolean isHidden = tmpView.isHidden();
                    final int replaceIndex = viewArray.indexOf(tmpView);
                    final int currentIndex = viewArray.indexOf(draggingView);
                    Animation animation;
                    // Page of an item is its list index divided by items per page: with 12 per
                    // page, indexes 5 and 14 fall on pages 0 and 1, so the target image slides
                    // away by a full grid width and height; on the same page it slides into the
                    // dragged item's slot.
                    if (replaceIndex / (maxHieght * maxWidth) != currentIndex / (maxHieght * maxWidth)) {
                        animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, pxWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, pxHeight);
                    } else {
                        animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, draggingView.getRelativeX(dragHolder)
                                - tmpView.getRelativeX(dragHolder), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, draggingView.getRelativeY(dragHolder)
                                - tmpView.getRelativeY(dragHolder));
                    }
                    View imageView = tmpView.getImageView(dragHolder);
                    dragHolder.addView(imageView);
                    tmpView.setHidden(true);
                    // The shadow is set down on the target's slot at the dragged item's size.
                    AbsoluteLayout.LayoutParams staticParams = new AbsoluteLayout.LayoutParams(draggingView.getWidth(), draggingView.getHeight(), tmpView.getRelativeX(dragHolder),
                            tmpView.getRelativeY(dragHolder));
                    draggingViewShadow.setLayoutParams(staticParams);
                    animation.setDuration(250);
                    // Fill-after keeps the moved image in its end position until constructPages
                    // replaces the page.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Swaps the two list positions captured before the animation: dragging
                            // B onto D in [A, B, C, D] gives [A, C, D] then [A, C, D, B], then [A,
                            // C, B], then [A, D, C, B].
                            viewArray.remove(draggingView);
                            viewArray.add(replaceIndex, draggingView);
                            viewArray.remove(tmpView);
                            viewArray.add(currentIndex, tmpView);
                            // The overlay and drag references are cleared before the rebuild, so
                            // the next drag starts from an empty overlay.
                            dragHolder.removeAllViews();
                            dragHolder = null;
                            draggingViewShadow = null;
                            constructPages();
                            // The target was marked hidden only for the animation; its earlier
                            // state is restored.
                            tmpView.setHidden(isHidden);
                            draggingView.setHidden(false);
                            animationInterrupt = false;
                            viewPager.setPagingEnabled(true);
                            // Read once by isViewChanged.
                            viewChanged = true;
                        }
                    });
                    imageView.startAnimation(animation);
                    // The dragged shadow shrinks to 0.7 times and back, 100 ms each way, while the
                    // target slides.
                    Animation ratateAnimation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                            .5f);
                    ratateAnimation.setDuration(100);
                    ratateAnimation.setRepeatCount(1);
                    ratateAnimation.setRepeatMode(Animation.REVERSE);
                    draggingViewShadow.startAnimation(ratateAnimation);
                    if (shake)
                        stopShake();
                } else {
                    // Cancel: the dragged item is shown again in its old place and paging is
                    // re-enabled, with no reordering.
                    draggingView.setVisibility(View.VISIBLE);
                    draggingView.setHidden(false);
                    dragHolder.removeAllViews();
                    dragHolder = null;
                    draggingViewShadow = null;
                    viewPager.setPagingEnabled(true);
                    animationInterrupt = false;
                }
                // Cleared so the next drag reads its shadow's bitmap size afresh.
                dragginWidth = 0;
                dragginHeight = 0;
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Moves are handled only when both x and y differ from the last handled point and
                // a shadow exists; during a page turn the shadow reference stays set while
                // dragHolder is null.
                if ((relXold != x) && (relYOld != y) && draggingViewShadow != null) {
                    relXold = x;
                    relYOld = y;
                    if (shadedView != null)
                        unselectView(shadedView);
                    shadedView = tmpView;
                    selectView(shadedView);
                    // The shadow's bitmap size is cached once per drag; its drawable must be a
                    // BitmapDrawable.
                    if (dragginWidth == 0 && dragginHeight == 0) {
                        Drawable dr = draggingViewShadow.getDrawable();
                        Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                        dragginWidth = bitmap.getWidth();
                        dragginHeight = bitmap.getHeight();
                    }
                    // Border margin is one tenth of the shadow size: for a 200 by 200 shadow, x
                    // below 20 or above pxWidth minus 20 counts as leaving the grid.
                    int tempShiftHor = dragginWidth / 10;
                    int tempShiftVert = dragginHeight / 10;
                    if ((x - tempShiftHor < 0) || (x + tempShiftHor > pxWidth) || (y - tempShiftVert < 0) || (y + tempShiftVert > pxHeight)) {
                        // Flags the release as a cancel, rewrites this event to ACTION_UP and
                        // re-enters so the cancel branch runs at once.
                        tmpView.setTag(1);
                        ev.setAction(MotionEvent.ACTION_UP);
                        this.onInterceptTouchEvent(ev);
                        interceptTouch = true;
                    } else {
                        int currentPage = viewPager.getCurrentItem();
                        // Side zones are half a shadow wide, and a turn needs a real page in that
                        // direction: with five pages, item 3 is the last grid page, so the right
                        // zone does nothing there.
                        if ((x < dragginWidth / 2 && currentPage > 1)
                                || (x > pxWidth - dragginWidth / 2 && currentPage < pages.size() - 2)) {
                            // The first event in a side zone arms a 250 ms dwell; a later event
                            // past it turns the page, and leaving the zone disarms it.
                            if (nextPageTime == 0)
                                nextPageTime = System.currentTimeMillis() + 250;
                            else if (System.currentTimeMillis() > nextPageTime) {
                                nextPageTime = 0;
                                // The old page's overlay is emptied and dragHolder nulled so
                                // touches pass through until the new page's overlay is attached.
                                dragHolder.removeAllViews();
                                dragHolder = null;
                                Log.d("PAGE INDEX", "= " + currentPage);
                                if (x < dragginWidth / 2) {
                                    viewPager.setCurrentItem(--currentPage);

                                } else {
                                    viewPager.setCurrentItem(++currentPage);
                                }

                                if (shadedView != null) {
                                    unselectView(shadedView);
                                    // The highlighted item is unselected and given the new page
                                    // number.
                                    shadedView.setPage(currentPage);
                                }
                                // Runs after the pager has switched pages, then attaches the
                                // shadow to the new page's overlay.
                                viewPager.post(() -> {
                                    RelativeLayout layout = (RelativeLayout) pages.get(viewPager.getCurrentItem());
                                    dragHolder = (AbsoluteLayout) layout.findViewById(2);
                                    dragHolder.addView(draggingViewShadow);
                                    dragHolder.bringToFront();
                                });

                                // The shadow is not moved on the event that turns the page.
                                return false;
                            }
                        } else {
                            nextPageTime = 0;
                        }
                        // Centres the shadow on the finger: a 200 by 200 shadow at (500, 600) has
                        // its top left corner at (400, 500).
                        AbsoluteLayout.LayoutParams staticParams = new AbsoluteLayout.LayoutParams(dragginWidth, dragginHeight, x - dragginWidth / 2, y - dragginHeight / 2);
                        draggingViewShadow.setLayoutParams(staticParams);
                    }
                }
                break;
        }
        return interceptTouch;
    }

    /**
     * Starts every item in viewArray shaking and records it, so a swap or a tap can stop it.
     */
    private void beginShake() {

        for (DragView dragView : getDragViews()) {
            dragView.shake();
        }
        shake = true;
    }

    private void stopShake() {

        for (DragView dragView : getDragViews()) {
            dragView.stopShake();
        }
        shake = false;
    }

    @Override
    public void onPress(DragView view) {
        // Taps on hidden items are ignored; other taps go to the click listener when one is set.
        if (view.isHidden())
            return;
        if (onDragViewClickListener != null)
            onDragViewClickListener.onClick(view);
    }

    private void selectView(DragView dragView) {
        dragView.setSelected(true);
    }

    private void unselectView(DragView dragView) {
        dragView.setSelected(false);
    }

    public void setBalloon(int viewId, int balloon, int resource) {
        for (DragView element : viewArray) {
            if (element.getId() == viewId) {
                element.setBalloon(balloon, resource);
                break;
            }
        }
    }

    public void setOnDragViewClickListener(OnDragViewClickListener listener) {
        this.onDragViewClickListener = listener;
    }

    /**
     * Read-and-reset: returns true once after each swap, then false until the next one.
     */
    public boolean isViewChanged() {
        if (viewChanged) {
            viewChanged = false;
            return true;
        } else
            return false;
    }

    /**
     * Returns the live list, so changes to it show on the next rebuild.
     */
    public ArrayList<DragView> getDragViews() {
        return viewArray;
    }

    /**
     * Recolours every item, then stores the colour through DataBaseHelper.
     */
    public void setThemeColor(int color) {

        for (DragView dragView : viewArray) {
            dragView.setColor(color);
        }
        themeColor = color;
        DataBaseHelper.getInstance().updateDragViewesColor(themeColor);
    }

    public int getThemeColor() {
        return themeColor;
    }

    public DragView getDragViewForId(int id) {
        for (DragView dgView : viewArray) {
            if (dgView.getId() == id) {
                return dgView;
            }
        }
        return null;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        if (backgroundImage != null)
            backgroundImage.setImageBitmap(bitmap);
    }

    /**
     * The index counts the blank leading page, so 1 is the first grid page.
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * Jumps without animation; use the same numbering as getCurrentPage.
     */
    public void setCurrentPage(int pageNumber) {
        viewPager.setCurrentItem(pageNumber, false);
    }

    @Override
    public void onPressOnShake(DragView view) {

        // A tap while items shake stops the shaking.
        stopShake();
    }

    @Override
    public void onSetHidden(DragView view) {
        // Stores the whole list, in its current order, through DataBaseHelper.
        DataBaseHelper.getInstance().save_DragViews(getDragViews());
    }

    public interface OnDragViewClickListener {
        void onClick(DragView dragView);
    }

    /**
     * Serves the shared pages list; getItemPosition always returns POSITION_NONE, so each
     * notifyDataSetChanged makes the pager drop and re-create every page, which constructPages
     * needs because it replaces all page views.
     */
    private static class HolderPageAdapter extends PagerAdapter {
        private final ArrayList<View> pages;

        public HolderPageAdapter(ArrayList<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The existing page view is added to the pager at child index 0 and returned as its
            // key.
            View page = pages.get(position);
            ((ViewPager) container).addView(page, 0);
            return page;
        }

        @Override
        public boolean isViewFromObject(View withView, Object sameAsObject) {
            return withView.equals(sameAsObject);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public void recycle() {
        // Passes recycle on to each DragView in viewArray.
        for (DragView dragView : viewArray)
            dragView.recycle();
    }
}
