/*
 * Shows an onboarding screen with a looping Lottie animation, a title that changes in step with
 * it, and buttons to sign up or sign in. onCreate inflates the layout, registers the activity with
 * ActivityNavigator's ActivityManager, sets the animation to repeat forever and routes both clicks
 * through one listener. onStart attaches an animator listener whose coroutine ticks every 100 ms
 * and swaps the title at fixed tick counts, restarting on each start or repeat; it then plays the
 * animation and runs FCM registration. onStop pauses, cancels and rewinds the animation.
 */
package com.briribex.android.signhere.screen.member

import android.animation.Animator
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.button.MaterialButton
import com.briribex.android.signhere.R
import com.briribex.android.signhere.base.ActivityNavigator
import com.briribex.android.signhere.base.BaseActivity
import com.briribex.android.signhere.google.fcm.FcmRegistrar
import com.briribex.android.signhere.utils.extension.setOnClickListeners
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnBoardingActivity : BaseActivity() {

    /**
     * Each title is resolved from resources on first use and then reused by every later tick of
     * the title loop.
     */
    private val title1: String by lazy { getString(R.string.title_onboarding1) }
    private val title2: String by lazy { getString(R.string.title_onboarding2) }
    private val title3: String by lazy { getString(R.string.title_onboarding3) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        ActivityNavigator.ActivityManager.register(OnBoardingActivity::class.java)

        val onBoardingLottie = findViewById<LottieAnimationView>(R.id.id_onboard_lottie)
        onBoardingLottie.run {
            setAnimation(R.raw.onboaring)
            repeatCount = LottieDrawable.INFINITE
        }
        val registerButton = findViewById<MaterialButton>(R.id.id_onboard_register)
        val loginText = findViewById<AppCompatTextView>(R.id.id_onboard_login)
        // One listener serves both views; the when compares the clicked view to fresh lookups of
        // the same ids, so a view matching neither branch does nothing.
        setOnClickListeners(this, { it: View ->
            when (it) {
                findViewById<MaterialButton>(R.id.id_onboard_register) -> {
                    SignUpActivity.launchSignUp()
                }
                findViewById<AppCompatTextView>(R.id.id_onboard_login) -> {
                    SignInActivity.start(false)
                }
            }
        }, registerButton, loginText)
    }

    override fun onStart() {
        super.onStart()
        findViewById<LottieAnimationView>(R.id.id_onboard_lottie)?.run {
            addAnimatorListener(object : Animator.AnimatorListener {
                // The job and counter belong to this listener instance; counter counts 100 ms
                // ticks since the latest start or repeat.
                private var job: Job? = null
                private var counter = 0
                override fun onAnimationStart(animation: Animator?) = restartLoop()
                override fun onAnimationEnd(animation: Animator?) {
                    job?.takeIf { it.isActive }?.cancel()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    job?.takeIf { it.isActive }?.cancel()
                }

                override fun onAnimationRepeat(animation: Animator?) = restartLoop()
                private fun restartLoop() {
                    // Cancelling the previous job before resetting counter keeps at most one
                    // ticker from this listener writing the title.
                    job?.takeIf { it.isActive }?.cancel()
                    counter = 0
                    // The loop runs on IO and switches to Main for each text change, because views
                    // may only be touched on the main thread; it ends when cancelled or when the
                    // lifecycle scope ends.
                    job = lifecycleScope.launch(Dispatchers.IO) {
                        while (isActive) {
                            when (counter) {
                                0 -> {
                                    withContext(Dispatchers.Main) {
                                        this@OnBoardingActivity.findViewById<AppCompatTextView>(R.id.id_onboard_title).text =
                                            title1
                                    }
                                }

                                // At 100 ms per tick, tick 56 falls about 5.6 s and tick 106 about
                                // 10.6 s after the loop began; other ticks change nothing.
                                56 -> {
                                    withContext(Dispatchers.Main) {
                                        this@OnBoardingActivity.findViewById<AppCompatTextView>(R.id.id_onboard_title).text =
                                            title2
                                    }
                                }

                                106 -> {
                                    withContext(Dispatchers.Main) {
                                        this@OnBoardingActivity.findViewById<AppCompatTextView>(R.id.id_onboard_title).text =
                                            title3
                                    }
                                }
                            }
                            // The delay is a suspension point where cancel() from the callbacks
                            // takes effect, so a cancelled loop stops here or at the isActive
                            // check.
                            counter++
                            delay(100)
                        }
                    }
                }
            })
            playAnimation()
        }

        // This call runs on every onStart, after playback has been started.
        FcmRegistrar(this, false).register()
    }

    override fun onStop() {
        super.onStop()
        findViewById<LottieAnimationView>(R.id.id_onboard_lottie)?.run {
            pauseAnimation()
            cancelAnimation()
            // Rewinding to 0 makes the next onStart play from the first frame, where the restarted
            // counter at 0 shows title1 again.
            progress = 0f
        }
    }
}
