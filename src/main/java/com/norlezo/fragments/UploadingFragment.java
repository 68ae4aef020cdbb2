/*
 * Shows an uploading screen with the company name and a row of four dots, one of them solid, that
 * steps along every 700 ms. onCreateView builds the view once and starts a Timer whose task hands
 * each tick to the UI thread. There setNextDot redraws the dots, and onDestroy cancels the timer.
 */
package com.norlezo.fragments;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UploadingFragment extends Fragment {

    private View fragmentView = null;
    /**
     * Holds the views dot1 to dot4 in that order, which setNextDot indexes 0 to 3.
     */
    private List<ImageView> dots = null;
    private Drawable emptyCircle = null;
    private Drawable solidCircle = null;
    boolean configurationChanged = false;
    Timer timer = null;
    int currentHighlightedDot = 0;

    public UploadingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_upload, container, false);

            NorlezoApplication app = (NorlezoApplication) getActivity().getApplication();

            TextView companyName = (TextView)fragmentView.findViewById(R.id.textView2);
            companyName.setText(app.getConfigurationHelper().getPropertyForKey("AWCompanyName"));

            LinearLayout linearLayout = (LinearLayout)fragmentView.findViewById(R.id.linearLayout);
            linearLayout.setBackgroundColor(app.getConfigurationHelper().getColorForKey("AWBackgroundColorHeader"));

            emptyCircle = getResources().getDrawable(R.drawable.aw_upload_dot_outline);
            solidCircle = getResources().getDrawable(R.drawable.aw_upload_dot_solid);

            //Setup Animation
            dots = new ArrayList<ImageView>();
            dots.add((ImageView)fragmentView.findViewById(R.id.dot1));
            dots.add((ImageView)fragmentView.findViewById(R.id.dot2));
            dots.add((ImageView)fragmentView.findViewById(R.id.dot3));
            dots.add((ImageView)fragmentView.findViewById(R.id.dot4));

            timer = new Timer();
            // A delay of 0 gives a first tick at once, then one every 700 ms; ticks run on the
            // timer's own thread, so the view changes are posted to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setNextDot();
                        }
                    });
                }
            }, 0, 700);
        }

        return fragmentView;
    }


    public void setNextDot()
    {
        // The index steps 0→1→2→3→0. The first tick highlights the second dot.
        currentHighlightedDot = (currentHighlightedDot + 1) % 4;

        // Every dot is redrawn on each tick, so the dot that was solid before goes back to the
        // outline.
        for(int i = 0; i < 4; i++)
        {
            dots.get(i).setImageDrawable(currentHighlightedDot == i ? solidCircle : emptyCircle);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops further ticks and drops the cancelled task from the queue. The timer is never
        // restarted for this fragment instance, and there is none if no view was ever created.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
