package dialogs

import android.widget.TextView
import java.lang.reflect.Field

object TextViewListenerClearer {
    /** The name the input views reach this object by. */
    val instance: TextViewListenerClearer
        get() = this

    // Empties the TextView's private list of text change listeners via reflection
    fun clearListeners(editText: TextView) {
        try {
            // If no class in the hierarchy declares the field, nothing is cleared.
            findField("mListeners", editText.javaClass)?.let {
                it.isAccessible = true
                val listeners = it.get(editText)
                if (listeners != null) {
                    (listeners as ArrayList<*>).clear()
                }
            }
        } catch (e: Exception) {
            // Any reflection or cast failure is printed and swallowed, so the caller goes on with
            // the listeners left as they were.
            e.printStackTrace()
        }
    }

    // Looks up a declared field by name, walking up the class hierarchy
    private fun findField(name: String, clazz: Class<*>): Field? {
        for (field in clazz.declaredFields) {
            if (field.name == name) {
                return field
            }
        }
        // After Object, superclass is null and the search ends with null.
        return clazz.superclass?.let {
            findField(name, it)
        }
    }
}
