/*
 * Stand-in for the LikeButton library (com.like), which no registry serves: a toggle that shows its
 * like drawable when on and its unlike drawable when off (by default a filled orange disc and a grey
 * ring), turns over when tapped while enabled and tells its OnLikeListener. Setting the state from
 * code does not call the listener. Written in Java because the app reads isLiked as a property and
 * also calls setLiked.
 */
package com.like;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LikeButton extends FrameLayout {
    private final ImageView icon;
    private Drawable likeDrawable = disc(true);
    private Drawable unlikeDrawable = disc(false);
    private OnLikeListener listener;
    private boolean liked;

    public LikeButton(Context context) {
        this(context, null);
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        addView(icon, new LayoutParams(size, size, Gravity.CENTER));
        setClickable(true);
        setOnClickListener(view -> {
            if (!isEnabled()) return;
            setLiked(!liked);
            if (listener == null) return;
            if (liked) listener.liked(this);
            else listener.unLiked(this);
        });
        show();
    }

    private static Drawable disc(boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        if (filled) drawable.setColor(Color.rgb(0xFF, 0x8A, 0x14));
        else drawable.setStroke(4, Color.GRAY);
        return drawable;
    }

    private void show() {
        icon.setImageDrawable(liked ? likeDrawable : unlikeDrawable);
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
        show();
    }

    public void setLikeDrawable(Drawable drawable) {
        likeDrawable = drawable;
        show();
    }

    public void setUnlikeDrawable(Drawable drawable) {
        unlikeDrawable = drawable;
        show();
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
