package com.velnorel.ijkvideoview.extra.particle_effects_choose_popupwindows;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.Arrays;

/**
 * Stand-in for the video library's particle effect picker: a popup with a vertical list of a few
 * plain effects as text rows. It stays open after a choice; the caller dismisses it.
 */
public class ParticleEffectsChoosePopupWindows extends PopupWindow {

    private final ParticleEffectsListAdapter adapter;

    public ParticleEffectsChoosePopupWindows(Context context, ParticleEffectsListAdapter adapter) {
        super(context);
        this.adapter = adapter;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < adapter.getCount(); i++) {
            list.addView(adapter.getView(i, null, list));
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x99000000));
    }

    /** Stars, snow and bubbles. */
    public static ParticleEffectsChoosePopupWindows getDefaultParticleEffectsPopupWindows(Context context) {
        return new ParticleEffectsChoosePopupWindows(context, new ParticleEffectsListAdapter(
                Arrays.asList(
                        new ParticleEffectsBean("Stars", "stars.plist", android.R.drawable.star_on),
                        new ParticleEffectsBean("Snow", "snow.plist", android.R.drawable.star_off),
                        new ParticleEffectsBean("Bubbles", "bubbles.plist",
                                android.R.drawable.radiobutton_off_background))));
    }

    public void setOnItemClickListener(ParticleEffectsListAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }

    /** Shows the list below the anchor. */
    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
