/*
 * Shows a full-screen loading overlay whose visible height is set by clipping the fragment's root
 * view, with a two-part spinning loader and an optional action button. Callers pick a LoadingStyle
 * through showLoading, which records the style and resets the button. It then either animates the
 * view's clip bounds from the current height to the one clipBoundsForCurrentStyle computes, or
 * sets them at once. animateLoader starts or pauses the two rotations, and the end of a clip
 * animation pauses them for any style but VISIBLE. A touch listener lets touches outside the clip
 * reach views underneath, and a layout listener reapplies the clip after a configuration change.
 */
package com.norlezo.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.R;
import com.norlezo.util.AccelerateDecelerateWaitInterpolator;
import com.norlezo.util.ConfigurationHelper;
import com.norlezo.util.LoadingStyle;
import com.norlezo.util.Utils;

public class LoadingFragment extends Fragment {

    /**
     * Root of the inflated layout, kept across onCreateView calls so the view, its listeners and
     * the animators are built only once per fragment instance.
     */
    private View fragmentView;
    private ImageView loaderImageView;
    private LinearLayout loaderContainer;
    private TextView infoText;
    private Button bottomButton;

    /**
     * Mirrors whether the animators were last started or paused, so animateLoader acts only when
     * the requested state differs.
     */
    private boolean loaderAnimated = false;
    /**
     * The inner animator spins the loader image once per second with an eased interpolator, while
     * the outer one turns the container once every 3796 ms at constant speed, so the two rotations
     * drift against each other.
     */
    private ObjectAnimator innerAnimator;
    private ObjectAnimator outerAnimator;

    /**
     * Null until the first showLoading call; clipBoundsForCurrentStyle switches on it and so needs
     * it set.
     */
    private LoadingStyle currentLoadingStyle = null;
    /**
     * Set by onConfigurationChanged and cleared by the layout listener once it has recomputed the
     * clip for the new size.
     */
    boolean configurationChanged = false;

    /**
     * Callback run by the button that showLoadingWithAction shows.
     */
    public interface Action {
        void perform();
    }

    public LoadingFragment() {
        super();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChanged = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_loading, container, false);

            fragmentView.setBackgroundColor(Color.parseColor("#34556E"));

            bottomButton = (Button)fragmentView.findViewById(R.id.button);

            loaderImageView = (ImageView)fragmentView.findViewById(R.id.imageView);
            loaderContainer = (LinearLayout)fragmentView.findViewById(R.id.loaderContainer);
            infoText = (TextView)fragmentView.findViewById(R.id.infoText);

            // Both calls need the views looked up above, since setupLoaderAnimation binds the
            // animators to loaderImageView and loaderContainer.
            updateLoadingBranding();
            setupLoaderAnimation();

            fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Clip bounds depend on the root view size, which is only correct after
                    // layout. They are recomputed once per configuration change, then the flag is
                    // cleared. Before showLoading has set a style there are none to recompute.
                    if (configurationChanged && currentLoadingStyle != null) {
                        getView().setClipBounds(clipBoundsForCurrentStyle(getView()));
                        configurationChanged = false;
                    }
                }
            });

            fragmentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consume touches only inside the visible (clipped) area
                    boolean pass = true;
                    Rect clipBox = v.getClipBounds();
                    // Without clip bounds the whole view is shown and every touch is consumed.
                    // Returning false for a point outside the clip, such as below a KEEP_HEADER
                    // strip, lets the touch go to views underneath.
                    if (clipBox != null) {
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        pass = clipBox.contains(x,y);
                    }
                    return pass;
                }
            });
        }
        return fragmentView;
    }

    public void updateLoadingBranding() {
        // Needs the fragment attached to an activity, since the colors come from the application's
        // ConfigurationHelper; both name fields get the same fixed text.
        NorlezoApplication app= (NorlezoApplication) getActivity().getApplication();
        ConfigurationHelper config = app.getConfigurationHelper();

        // Update branding
        LinearLayout linearLayout = (LinearLayout)fragmentView.findViewById(R.id.linearLayout);
        linearLayout.setBackgroundColor(config.getColorForKey("AWBackgroundColorHeader"));

        TextView dynamicBankName = (TextView)fragmentView.findViewById(R.id.bankName);
        dynamicBankName.setText("Norlezo Sphere 2016");
        TextView staticBankName = (TextView)fragmentView.findViewById(R.id.textView);
        staticBankName.setText("Norlezo Sphere 2016");

        Button bButton = (Button)fragmentView.findViewById(R.id.button);
        bButton.setBackgroundColor(config.getColorForKey("AWButtonBackgroundColor"));
        bButton.setTextColor(config.getColorForKey("AWButtonTextColor"));
    }


    public void setupLoaderAnimation() {
        innerAnimator =
                ObjectAnimator.ofFloat(loaderImageView, "rotation", 0f, 360f);
        innerAnimator.setDuration(1000);
        innerAnimator.setInterpolator(new AccelerateDecelerateWaitInterpolator());
        innerAnimator.setRepeatMode(ObjectAnimator.RESTART);
        innerAnimator.setRepeatCount(ValueAnimator.INFINITE);

        outerAnimator =
                ObjectAnimator.ofFloat(loaderContainer, "rotation", 0f, 360f);
        outerAnimator.setDuration(3796);
        outerAnimator.setInterpolator(new LinearInterpolator());
        outerAnimator.setRepeatMode(ObjectAnimator.RESTART);
        outerAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }


    public void setLoadingText(String text) {
        infoText.setText(text);
    }


    /**
     * Starting restarts both rotations from 0 degrees, while stopping pauses them where they are;
     * a call that matches the current state does nothing.
     */
    public void animateLoader(boolean animate) {
        if (animate != loaderAnimated) {
            if (animate) {
                loaderAnimated = true;
                innerAnimator.start();
                outerAnimator.start();
            } else {
                loaderAnimated = false;
                innerAnimator.pause();
                outerAnimator.pause();
            }
        }
    }


    public void showLoadingWithAction(String buttonText, final Action action) {
        // Must come before the button is shown, because showLoading hides the button and removes
        // its touch listener.
        this.showLoading(LoadingStyle.VISIBLE);
        bottomButton.setVisibility(View.VISIBLE);
        bottomButton.setText(buttonText);
        // A touch listener that returns true takes every event of the button, so the button gets
        // no usual click handling; the action runs on release even if the finger has moved off the
        // button.
        bottomButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap sends down, move and up events; the action runs once, when it ends.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    action.perform();
                }
                return true;
            }
        });
    }

    /**
     * Returns a rect spanning the root view's width, from one pixel above the top down to a height
     * set by the style. With a root height of 1920, HIDDEN gives bottom 1920 − 1920 + 1 = 1, a
     * two-pixel strip; KEEP_HEADER, if 50 dp converts to 150 px, gives bottom 151; VISIBLE gives
     * 1921. currentLoadingStyle must be non-null, as a switch on a null enum throws
     * NullPointerException.
     */
    public Rect clipBoundsForCurrentStyle(View view) {
        View rootView = view.getRootView();
        int clipHeightOffset = 0;
        switch (currentLoadingStyle) {
            case HIDDEN:
                clipHeightOffset = -rootView.getHeight();
                break;
            case KEEP_HEADER:
                clipHeightOffset = (-rootView.getHeight() + Utils.convertDpToPixels(50.0F, getActivity().getApplicationContext()));
                break;
            case VISIBLE:
                clipHeightOffset = 0;
                break;
        }


        return new Rect(0, -1, rootView.getWidth(), rootView.getHeight() + clipHeightOffset + 1);
    }

    public void showLoading(LoadingStyle loadingStyle) {
        showLoading(loadingStyle, true);
    }

    public void showLoading(LoadingStyle loadingStyle, boolean animate) {
        // Stored before the view check, so the style is recorded even when nothing can be clipped
        // yet.
        currentLoadingStyle = loadingStyle;
        final View view = getView();

        // Reset state of button
        bottomButton.setVisibility(View.GONE);
        bottomButton.setOnTouchListener(null);

        if (view == null || view.getRootView() == null) {
            Log.e("LoadingFragment", "Could not animate, no view exists");
            return;
        }

        // Specify bounds to animate from / to
        Rect origClipBounds = view.getClipBounds();
        WindowManager wm = this.getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Rect rectViewBounds = new Rect(0, 0, size.x, size.y);
        if (origClipBounds != null) {
            rectViewBounds.set(new Rect(0, 0, size.x, origClipBounds.height()));
        }

        if (animate) {
            Rect newRect = clipBoundsForCurrentStyle(view);
            // Animates the clipBounds property through View.setClipBounds over 500 ms,
            // interpolating each edge of the rect.
            ObjectAnimator anim = ObjectAnimator.ofObject(view, "clipBounds", new RectEvaluator(), rectViewBounds, newRect);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reads the style when the animation ends, so if showLoading(VISIBLE) was
                    // called in the meantime the loader keeps running.
                    if (currentLoadingStyle != LoadingStyle.VISIBLE)
                        animateLoader(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Applied immediately; nothing on this path pauses the loader.
            view.setClipBounds(clipBoundsForCurrentStyle(view));
        }

        // Always (re-)start loader animation when loader is shown
        if (currentLoadingStyle == LoadingStyle.VISIBLE) {
            animateLoader(true);
        }
    }

    public LoadingStyle getCurrentLoadingStyle() {
        return currentLoadingStyle;
    }
}
