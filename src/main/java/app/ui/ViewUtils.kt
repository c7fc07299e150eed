/*
 * Builds shared UI effects: a pulsing fade, a vertical shake, combined animation sets, and fade-in
 * and fade-out helpers for views. It also configures the sign-in screen builder and refreshes the
 * remaining-action badges on item containers, counting an unseen guide as one extra action.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.firebase.ui.auth.AuthUI

import fi.jalriria.localdating.LocalDatingApplication
import fi.jalriria.localdating.MainActivity

import app.ui.LogBuffer as AppLog
import fi.jalriria.localdating.R

import util.runOnUiThread

/**
 * Each call returns a new animation instance, so views never share one running animation.
 */
fun getPulseAnimation(): Animation = createAlphaAnimation()

/**
 * Passing false lets each added animation keep its own interpolator instead of a shared one.
 */
fun combineAnimations(vararg animations: Animation) = AnimationSet(false).apply {
    for (animation in animations) addAnimation(animation)
}

/**
 * Fades between full and 75% opacity, one second each way, repeating forever until cancelled.
 */
private fun createAlphaAnimation() = AlphaAnimation(1.0f, 0.75f).apply {
    duration = 1000
    repeatMode = Animation.REVERSE
    repeatCount = Animation.INFINITE
}

/**
 * Both URL strings are format strings that receive the app name as their argument. The builder is
 * returned unbuilt, so the caller can add more settings before building.
 */
fun createAuthUi(context: Context): AuthUI.SignInIntentBuilder {
    return AuthUI.getInstance()
        .createSignInIntentBuilder()
        .setTheme(R.style.AuthTheme)
        .setTosAndPrivacyPolicyUrls(
            context.getString(R.string.terms_of_service_url, context.getString(R.string.app_name)),
            context.getString(R.string.privacy_policy_url, context.getString(R.string.app_name))
        )
        .setLogo(R.mipmap.ic_launcher_foreground)
}

/**
 * Moves only vertically, from 1.5% of the parent's height below to 1.5% above, every 250 ms,
 * repeating forever.
 */
fun createShakeAnimation(): Animation = TranslateAnimation(
    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
    Animation.RELATIVE_TO_PARENT, 0.015f, Animation.RELATIVE_TO_PARENT, -0.015f
).also {
    it.duration = 250
    it.repeatCount = Animation.INFINITE
    it.repeatMode = Animation.REVERSE
}

fun View.hideWithAnimation() {
    // Skips only when alpha is 0 and the view is already GONE. A transparent but VISIBLE view
    // still runs the fade and ends GONE.
    val notAlreadyGone = alpha != 0.0f || visibility != View.GONE
    AppLog.log("LocalDating", "visibilityAnimation hideAnimation notAlreadyGone: $notAlreadyGone alpha: $alpha visibility: $visibility")
    if (notAlreadyGone) {
        // GONE once the fade has been seen; a show that replaces the fade cancels this.
        animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { visibility = View.GONE }
            .start()
    }
}

fun View.showWithAnimation() {
    // Skips only when the view is fully opaque and VISIBLE.
    val notAlreadyVisible = alpha != 1.0f || visibility != View.VISIBLE
    AppLog.log("LocalDating", "visibilityAnimation showAnimation for notAlreadyVisible: $notAlreadyVisible alpha: $alpha visibility: $visibility")
    if (notAlreadyVisible) {
        // The view is made visible but transparent at once, then fades in over one second after a
        // half-second delay.
        visibility = View.VISIBLE
        alpha = 0f
        animate()
            .setStartDelay(500)
            .alpha(1f)
            .setDuration(1000)
            .start()
    }
}
/**
 * Maps each badge container id to an item id, and some item ids to a guide step. The extra
 * container (item 2) has no guide, so it shows only item uses.
 */
fun updateActionBadges(rootView: ViewGroup?, items: List<Item>) {
    val itemMap = mapOf(
        R.id.match to 3,
        R.id.views to 1,
        R.id.extra to 2,
        R.id.gift to 5
    )

    val itemGuideMap = mapOf(
        3 to MainActivity.GuideStep.MESSAGE_GUIDE,
        1 to MainActivity.GuideStep.EXTRA_GUIDE,
        5 to MainActivity.GuideStep.GIFT_GUIDE
    )

    for ((containerId, itemId) in itemMap) {
        val actionGuide = itemGuideMap[itemId]
        val guideActions = actionGuide?.let {
            // If rootView is null, app is null and the guide counts as unseen, adding 1. An
            // application context of another type makes this cast throw.
            val app = rootView?.context?.applicationContext as LocalDatingApplication?
            if (app?.hasSeenGuide(it) == true) 0 else 1
        } ?: 0

        // For example, item 3 with 2 uses and the message guide unseen shows 3. A missing item
        // counts as 0 uses, and for duplicate ids the first match wins.
        val actions: Int = (items.find { it.id == itemId }?.uses ?: 0) + guideActions

        // Counts are computed on the caller's thread; only the view lookups and writes are inside
        // this block.
        runOnUiThread {
            // Plain let, not ?.let, so a missing container still runs the block and logs "no
            // view".
            rootView?.findViewById<ViewGroup>(containerId).let {

                AppLog.log("LocalDating", "updating item $containerId $itemId $actions $guideActions ${it?.let { "has view" } ?: "no view"}")
                it?.findViewById<TextView>(R.id.actions_left).let { actionsLeft ->
                    actionsLeft?.let {
                        AppLog.log("LocalDating",  "setting actions_left visibility")
                        // The count badge shows only for a positive count, and the premium
                        // indicator below always takes the opposite visibility.
                        it.visibility = if (actions > 0) View.VISIBLE else View.GONE
                        it.text = actions.toString()
                    } ?: run {
                        AppLog.log("LocalDating", "no action_left view")
                    }
                }

                it?.findViewById<ImageView>(R.id.premium_aciton_indicator)?.let { premiumIndicator ->
                    AppLog.log("LocalDating", "setting premium_aciton_indicator visibility")
                    premiumIndicator.visibility = if (actions > 0) View.GONE else View.VISIBLE
                }
            }
        }
    }
}
