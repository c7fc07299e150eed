package app.preferences

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cards.PageListener

/**
 * One page of the profile wizard. The card inflates its layout into the pager, keeps the view in
 * cardView (tagged with the card, so the pager can match a view to its card) and moves the wizard
 * on through the forward listener when save() is called.
 */
abstract class BaseCard {
    /**
     * The card's layout resource.
     */
    abstract val layoutRes: Int

    /**
     * True for cards whose answer is typed, so the wizard shows the soft keyboard on them.
     */
    open val isRequired: Boolean = false

    /**
     * A skippable card commits its input when the wizard goes back from it.
     */
    open val isSkippable: Boolean = false

    /**
     * Null until createView has run.
     */
    var cardView: View? = null
        private set

    private var forwardListener: PageListener? = null

    /**
     * Inflates layoutRes into a fresh view each time, so the card always shows the stored
     * values.
     */
    open fun createView(container: ViewGroup): View? {
        val view = LayoutInflater.from(container.context).inflate(layoutRes, container, false)
        view.tag = this
        cardView = view
        return view
    }

    fun setForwardListener(listener: PageListener) {
        forwardListener = listener
    }

    /**
     * Whether the input on screen differs from the stored value.
     */
    open fun hasChanged(): Boolean = false

    /**
     * Whether the card's answer is stored; the wizard starts at the first card without one.
     */
    open fun hasSavedValue(): Boolean = false

    /**
     * Moves the wizard to the next card. Cards store their answer before calling this.
     */
    open fun save() {
        forwardListener?.onNext()
    }

    /**
     * Stores the input; false when it could not be stored.
     */
    open fun commit(): Boolean = true

    open fun onShown() {
    }

    open fun onHidden() {
    }

    fun wantsKeyboard(): Boolean = isRequired
}
