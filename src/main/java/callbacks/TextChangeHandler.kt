package callbacks

/** What to do when a text field's text changes: (text, start, before, count), as TextWatcher.onTextChanged. */
fun interface TextChangeHandler : (CharSequence?, Int, Int, Int) -> Unit
