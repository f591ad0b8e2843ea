/*
 * Plays one of three bundled Lottie animations in a lazily loaded fragment page, chosen by the
 * index given to setIndex. initView finds the animation view and sets restart mode. Each lazy load
 * then sets the animation for the index, replaces the logging listener and starts playback. Going
 * invisible cancels playback and rewinds it. index defaults to 0 and must stay between 0 and 2, or
 * animationRes[index] throws ArrayIndexOutOfBoundsException.
 */
package com.briribex.android.signhere.screen.member.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.briribex.android.signhere.R;
import com.briribex.android.signhere.base.BaseLazyFragment;

import logger.core.debug.DebugLogger;

public class LottieAnimFragment extends BaseLazyFragment {

    private LottieAnimationView animationView;

    private int index;

    private int[] animationRes = new int[]{
            R.raw.anim_certification_state_top,
            R.raw.anim_certification_state_bottom,
            R.raw.anim_over_state};

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lottie;
    }

    @Override
    protected synchronized void onLazyLoad() {
        // The index is joined to the text with no space, so index 1 logs as "1initData".
        DebugLogger.INSTANCE.withTag("LottieAnimFragment").log(index + "initData");

        // Uses animationView, so initView must have run before this method.
        animationView.setAnimation(animationRes[index]);
        // Index 0 loops without end. Indexes 1 and 2 get a repeat count of 0 and play once.
        animationView.setRepeatCount(index == 0 ? ValueAnimator.INFINITE : 0);
        // Listeners from earlier lazy loads are removed before a new one is added.
        animationView.removeAllAnimatorListeners();
        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                DebugLogger.INSTANCE.withTag("addAnimatorListener").log(index + "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DebugLogger.INSTANCE.withTag("addAnimatorListener").log(index + "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                DebugLogger.INSTANCE.withTag("addAnimatorListener").log(index + "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                DebugLogger.INSTANCE.withTag("addAnimatorListener").log(index + "onAnimationRepeat");
            }
        });
        animationView.playAnimation();
    }

    @Override
    public void initView(View rootView) {
        animationView = rootView.findViewById(R.id.animationView);
        animationView.setRepeatMode(LottieDrawable.RESTART);
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        DebugLogger.INSTANCE.withTag("LottieAnimFragment").log(index + "stopLoadDataByNotVisible");

        animationView.cancelAnimation();
        // Besides stopping playback, this rewinds the view so it shows the first frame while
        // hidden.
        animationView.setProgress(0);
    }

    /**
     * Returns this, so the index can be chained onto construction before the fragment loads.
     */
    public LottieAnimFragment setIndex(int index) {
        this.index = index;
        return this;
    }
}
