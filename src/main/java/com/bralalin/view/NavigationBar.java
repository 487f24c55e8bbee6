/*
 * A bar with left, centre and right slots inflated from a layout, where each slot has a text view
 * and an image view and the setters show one while hiding the other. All six views share one click
 * listener that maps the clicked view's id to its slot and forwards to the registered
 * OnNavigationBarClickListener. The setXView methods replace a slot's container contents with any
 * view. Each constructor calls initView, so views are looked up once and the setters work right
 * after construction.
 */
package com.bralalin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralalin.timecamera.R;

public class NavigationBar extends RelativeLayout {
    /**
     * Child views found by initView; they stay null until it runs.
     */
    TextView leftTextView;
    TextView centerTextView;
    TextView rightTextView;
    ImageView centerImageView;
    ImageView leftImageView;
    ImageView rightImageView;
    /**
     * May be null, in which case clicks are ignored.
     */
    OnNavigationBarClickListener navigationBarClickListener;

    void initView(Context context) {
        // Attaching to this adds the layout's views as children of the bar.
        LayoutInflater.from(context).inflate(R.layout.navi_bar, this, true);

        leftTextView = (TextView) findViewById(R.id.left_tv);
        centerTextView = (TextView) findViewById(R.id.center_tv);
        rightTextView = (TextView) findViewById(R.id.right_tv);
        leftImageView = (ImageView) findViewById(R.id.left_img);
        centerImageView = (ImageView) findViewById(R.id.center_img);
        rightImageView = (ImageView) findViewById(R.id.right_img);
        // Must run after the lookups above, because it sets listeners on the fields they fill.
        initClickListener();
    }

    void initClickListener() {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (navigationBarClickListener != null) {
                    // The text and image of a slot map to the same callback, so callers cannot
                    // tell which was tapped.
                    switch (v.getId()) {
                        case R.id.left_tv:
                        case R.id.left_img:
                            navigationBarClickListener.onLeftClick(NavigationBar.this);
                            break;
                        case R.id.center_tv:
                        case R.id.center_img:
                            navigationBarClickListener.onCenterClick(NavigationBar.this);
                            break;
                        case R.id.right_tv:
                        case R.id.right_img:
                            navigationBarClickListener.onRightClick(NavigationBar.this);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        leftImageView.setOnClickListener(clickListener);
        leftTextView.setOnClickListener(clickListener);
        centerImageView.setOnClickListener(clickListener);
        centerTextView.setOnClickListener(clickListener);
        rightTextView.setOnClickListener(clickListener);
        rightImageView.setOnClickListener(clickListener);
    }

    public void setOnNavigationBarClickListener(
            OnNavigationBarClickListener listener) {
        // Replaces any earlier listener; null stops click forwarding.
        navigationBarClickListener = listener;
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NavigationBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Callbacks for the three slots; each receives the NavigationBar itself, not the tapped child
     * view.
     */
    public interface OnNavigationBarClickListener {
        public void onRightClick(View view);

        public void onLeftClick(View view);

        public void onCenterClick(View view);
    }

    public void setLeftText(CharSequence text) {
        // Showing text hides the slot's image, so only one of the two is visible after any setter.
        leftImageView.setVisibility(View.GONE);
        leftTextView.setVisibility(View.VISIBLE);
        leftTextView.setText(text);
    }

    public void setLeftText(int stringId) {
        // getText keeps any styling from the string resource, unlike getString.
        setLeftText(getResources().getText(stringId));
    }

    /**
     * Only the left slot accepts a Bitmap; the centre and right slots take resource ids.
     */
    public void setLeftImage(Bitmap bitmap) {
        leftImageView.setVisibility(View.VISIBLE);
        leftImageView.setImageBitmap(bitmap);
        leftTextView.setVisibility(View.GONE);
    }

    public void setLeftImage(int imageId) {
        leftImageView.setVisibility(View.VISIBLE);
        leftImageView.setImageResource(imageId);
        leftTextView.setVisibility(View.GONE);
    }

    /**
     * Getters give direct access to the views; visibility changed through them bypasses the
     * one-of-two rule the setters keep.
     */
    public TextView getCenterTextView() {
        return centerTextView;
    }

    public ImageView getCenterImageView() {
        return centerImageView;
    }

    public void setCenterText(CharSequence text) {
        // Same rule as the left slot: the image is hidden when text is set.
        centerImageView.setVisibility(View.GONE);
        centerTextView.setVisibility(View.VISIBLE);
        centerTextView.setText(text);
    }

    public void setCenterText(int stringId) {
        setCenterText(getResources().getText(stringId));
    }

    public void setCenterImage(int imageId) {
        centerImageView.setVisibility(View.VISIBLE);
        centerImageView.setImageResource(imageId);
        centerTextView.setVisibility(View.GONE);
    }

    public void setRightText(CharSequence text) {
        // Same rule as the left slot: the image is hidden when text is set.
        rightImageView.setVisibility(View.GONE);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setText(text);
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public void setRightText(int stringId) {
        setRightText(getResources().getText(stringId));
    }

    public void setRightImage(int imageId) {
        rightImageView.setVisibility(View.VISIBLE);
        rightImageView.setImageResource(imageId);
        rightTextView.setVisibility(View.GONE);
    }

    public void setLeftView(View view) {
        // The container is looked up on every call by its id within this bar.
        ViewGroup vg = (ViewGroup) findViewById(R.id.left_layout);
        // removeAllViews discards whatever the container held, so only the passed view remains; a
        // view that already has a parent makes addView throw IllegalStateException.
        vg.removeAllViews();
        vg.addView(view);
    }

    public void setCenterView(View view) {
        ViewGroup vg = (ViewGroup) findViewById(R.id.center_layout);
        // Same replacement as setLeftView, applied to the centre container.
        vg.removeAllViews();
        vg.addView(view);
    }

    public void setRightView(View view) {
        ViewGroup vg = (ViewGroup) findViewById(R.id.right_layout);
        // Same replacement as setLeftView, applied to the right container.
        vg.removeAllViews();
        vg.addView(view);
    }

}
