/*
 * Card that lets the user pick an age from 18 to 80 and stores it in UserDetails as a birth date
 * under dateKey. When the view is built, the picker is seeded from the stored date, turned back
 * into an age by ageFromBirthDate, or set to 30 when nothing is stored. Tapping proceed runs save.
 * Save writes a new birth date through commit only when the picked age differs from the stored
 * one, then always hands over to BaseCard.
 */
package app.preferences

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import androidx.fragment.app.FragmentManager
import app.ui.LogBuffer
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R
import fi.jalriria.localdating.UserDetails
import java.util.Calendar

class AgePickerCard(
        val userDetails: UserDetails,
        val dateKey: String,
        fragmentManager: FragmentManager
) : BaseCard() {
    override val layoutRes = R.layout.agePickerCard

    override fun hasChanged(): Boolean {
        val savedAge = savedAge()
        val selectedAge = selectedAge()
        // A null selection means the card view is not built yet, and that counts as changed.
        return selectedAge == null || savedAge != selectedAge
    }

    private fun savedAge(): Int {
        val date = userDetails.getDate(dateKey)
        val c = Calendar.getInstance()
        c.time = date
        return ageFromBirthDate(c)
    }

    override fun onHidden() {
        super.onHidden()
    }

    override fun createView(container: ViewGroup): View? {
        val v = super.createView(container)
        val cv = cardView ?: return v

        cv.findViewById<Button>(R.id.proceedButton).apply {
            setOnClickListener {
                save()
            }
        }

        cv.findViewById<NumberPicker>(R.id.agePicker).apply {
            setFormatter { t ->
                if (t == 80) {
                    // Only the top value, 80, gets the max-age format string. Every other value is
                    // shown as a plain number.
                    return@setFormatter cv.context.getString(R.string.maxAgeFormat, t)
                }

                return@setFormatter t.toString()
            }
            minValue = 18
            maxValue = 80

            if (userDetails.contains(dateKey) == true) {
                val age = savedAge()
                LogBuffer.writer.log("LocalDating", "setting age $age from saved")
                value = age
            } else {
                value = 30
                LogBuffer.writer.log("LocalDating", "birth date not set")
            }
        }

        return v
    }

    override fun hasSavedValue() = userDetails.contains(dateKey)

    override fun save() {
        if (hasChanged()) {
            commit()
        }
        super.save()
    }

    override fun commit(): Boolean {
        super.commit()

        selectedAge()?.toInt()?.let { age: Int ->
            LogBuffer.writer.log("LocalDating", "saving age $age on key $dateKey")

            // The birth date becomes 1 January of the current year minus the age, keeping today's
            // time of day. With 30 picked in year Y it becomes day 1 of Y−30. ageFromBirthDate
            // then reads back exactly 30, because no day of the year comes before day 1.
            val birthdate = Calendar.getInstance().apply {
                set(Calendar.YEAR, get(Calendar.YEAR) - age)
                set(Calendar.DAY_OF_YEAR, 1)
            }

            userDetails.putDate(dateKey, birthdate.time)
            LogBuffer.writer.log("LocalDating", "saved birth date, after fetching " + MainApplication.dateFormat.format(userDetails.getDate(dateKey)))
        }
        return true
    }

    override fun onShown() {
        super.onShown()
    }

    fun selectedAge() = cardView?.findViewById<NumberPicker>(R.id.agePicker)?.value

    fun ageFromBirthDate(dateOfBirthCalendar: Calendar): Int {
        // Create a calendar object with today's date
        val today = Calendar.getInstance()
        // Get age based on year

        val age = today.get(Calendar.YEAR) - dateOfBirthCalendar.get(Calendar.YEAR)

        // If birthday has not happened yet for this year, subtract 1 from age
        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirthCalendar.get(Calendar.DAY_OF_YEAR)) {
            // Example: born on day 200, today is day 150, and the years differ by 31, so the age
            // is 30.
            return age - 1
        }
        return age
    }
}
