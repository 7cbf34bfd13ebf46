/*
 * Shows a dialog for editing one numeric requirement of a question, with a title, an input field
 * and minus/plus step buttons. The step buttons move the requirement value by its increment and
 * clamp it to its bounds, then rewrite the field. Typing in the field parses the text back into
 * the same requirement and replaces out-of-range input with a bound. The input filters and extra
 * formatting watchers depend on whether the value is decimal and on ThemeUtils flags. `question`
 * must be set before the view is created, and `listener` receives the edited question on confirm
 * and a callback on every dismissal.
 */
package questiondialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.NumberFormats
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.StringUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.DecimalFormatter
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter
import com.zenrenix.taxophone.view.view.base.DecimalInputFilter2
import com.zenrenix.taxophone.view.view.base.NumberTextWatcher
import app.crew.RequirementsAdapter
import attributes.AttributeItem
import dialogs.BaseDialogFragment
import java.text.DecimalFormat

/**
 * Диалог вопроса с числовым вводом: заголовок, поле ввода и кнопки +/-.
 */
class NumberQuestionDialog : BaseDialogFragment() {

    /**
     * Callbacks for the dialog's result; after confirm, onValueConfirmed runs first, then
     * onDismissed, because confirming calls dismiss().
     */
    interface Listener {
        fun onValueConfirmed(question: AttributeItem?, position: Int?)
        fun onDismissed()
    }

    /**
     * Separators and formats are fetched once when the fragment is constructed and reused for
     * every redisplay.
     */
    private val decimalSeparator: String = NumberUtils.decimalSeparator()
    private val groupSeparator: String = NumberUtils.groupSeparator()
    private val integerFormat: DecimalFormat = NumberFormats.integersFormat()
    private val decimalFormat: DecimalFormat = NumberFormats.decimalFormat()
    /**
     * Reset to false at the start of each afterTextChanged and set to true only when an emptied
     * field is rewritten to "0"; while true, the value is not stored.
     */
    private var textChanging = false
    /**
     * Re-entry guard for onTextChanged: the call that rewrites the text sets it, and the nested
     * call caused by that setText clears it and returns, so the rewrite happens once.
     */
    private var formatting = false

    /**
     * When true, integer values use 0 as the lower bound in both the step buttons and the typing
     * watcher instead of typeNumMinValue; decimal values ignore it.
     */
    var minAsZero: Boolean = false

    var question: AttributeItem? = null

    var listener: Listener? = null

    /**
     * Позиция вопроса, передаваемая слушателю при подтверждении
     */
    var position: Int? = null

    /**
     * Wires the layout to the requirement of `question`; the step buttons always get their
     * backgrounds, but everything after the early returns is skipped unless the requirement has a
     * numeric value.
     */
    private fun initViews(view: View) {
        val tvTitle: TextView = view.findViewById(R.id.dialog_title)
        val etValue = view.findViewById<EditText>(R.id.number_value)
        val btnMinus: View = view.findViewById(R.id.value_minus)
        val btnPlus: View = view.findViewById(R.id.value_plus)
        val tvCancel: TextView = view.findViewById(R.id.dialog_negative)
        val tvConfirm: TextView = view.findViewById(R.id.dialog_positive)

        btnMinus.background = BitmapUtils.createBackground(
            context,
            R.drawable.ic_sub_value,
            R.color.accent,
            R.color.accent_darken
        )
        btnPlus.background = BitmapUtils.createBackground(
            context,
            R.drawable.ic_add_value,
            R.color.accent,
            R.color.accent_darken
        )

        val requirement = question?.requirement ?: return
        val value = requirement.value ?: return
        if (!value.isNumberValue) return

        tvTitle.text = requirement.name
        // The typing watcher is attached last so that the initial text written by showValue is not
        // parsed and clamped back into the requirement.
        bindStepButton(btnMinus, etValue, RequirementsAdapter.StepDirection.SUB, requirement, decimalSeparator)
        bindStepButton(btnPlus, etValue, RequirementsAdapter.StepDirection.ADD, requirement, decimalSeparator)
        setupFocusSelection(etValue!!)
        setFormatting(etValue, decimalSeparator, groupSeparator)
        showValue(etValue, requirement)
        addValueWatcher(etValue)

        tvCancel.text = requireContext().getText(R.string.validate_close)
        tvCancel.setOnClickListener { onCloseClick() }

        tvConfirm.text = requireContext().getText(R.string.fragment_referral_code_checked_button)
        tvConfirm.setOnClickListener { onConfirmClick(requirement) }
    }

    private fun onCloseClick() {
        dismiss()
    }

    /**
     * The requirement was already changed in place by the buttons and the watcher; it is stored
     * back on the question before the listener is told.
     */
    private fun onConfirmClick(attribute: Requirement) {
        question?.requirement = attribute
        listener?.onValueConfirmed(question, position)
        dismiss()
    }

    /**
     * Picks the display format: decimal values are shown through a Float, either with
     * DecimalFormatter when there are fraction digits or as a whole number; integers print
     * numberValue. The old theme additionally passes the text through NumberUtils.
     */
    private fun showValue(view: TextView?, attribute: Requirement) {
        val value = attribute.value
        if (value != null && view != null) {
            if (value.isDecimalValue) {
                // Reads the decimal flag from the question's own requirement; the numberValue
                // branch below runs only when that flag differs from the one on `attribute`.
                if (question?.requirement?.value?.isDecimalValue == true) {
                    val operationValue = value.decimalValue.toFloat()
                    val valueStr = operationValue.toString()
                    val fractionDigits = NumberUtils.fractionDigits(operationValue)
                    if (fractionDigits > 0) {
                        // Mutates the shared decimalFormat field, so the change persists for later
                        // calls.
                        decimalFormat.minimumFractionDigits = 0
                        val formattedStr = DecimalFormatter(decimalFormat, fractionDigits).format(valueStr, operationValue)
                        if (ThemeUtils.isNewTheme()) {
                            view.text = formattedStr
                            return
                        }
                        view.text = NumberUtils.localize(NumberUtils.normalizeNumber(formattedStr))
                        return
                    }
                    // With no fraction digits, toInt() drops any fraction, so 7.0 is printed
                    // through integerFormat as 7.
                    if (ThemeUtils.isNewTheme()) {
                        view.text = integerFormat.format(operationValue.toInt().toLong())
                        return
                    }
                    view.text = NumberUtils.localize(NumberUtils.localize(integerFormat.format(operationValue.toInt().toLong())))
                    return
                }
                if (ThemeUtils.isNewTheme()) {
                    view.text = question?.requirement?.value?.numberValue.toString()
                } else {
                    view.text = NumberUtils.localize(question?.requirement?.value?.numberValue.toString())
                }
            } else {
                val numberValue = value.numberValue
                if (ThemeUtils.isNewTheme()) {
                    view.text = numberValue.toString()
                } else {
                    view.text = NumberUtils.localize(numberValue.toString())
                }
            }
        }
    }

    /**
     * Each click reads attribute.value afresh, so it steps from whatever the typing watcher last
     * stored.
     */
    private fun bindStepButton(
        button: View?,
        attrField: EditText?,
        step: RequirementsAdapter.StepDirection?,
        attribute: Requirement?,
        localeSeparator: String
    ) {
        if (button != null && attrField != null && step != null && attribute != null && attribute.value != null) {
            button.setOnClickListener { view: View? ->
                val value = attribute.value
                if (value.isDecimalValue) {
                    val operationMaxValue = value.typeNumMaxValue
                    val operationMinValue = value.typeNumMinValue
                    // Decimal step with clamping: for example, value 9.5, increment 1 and max 10
                    // with ADD gives 10.5, which is out of range, so max 10 is stored.
                    val operationValueChecked: Double = if (step == RequirementsAdapter.StepDirection.ADD) {
                        value.decimalValue + value.typeNumIncrement
                    } else {
                        value.decimalValue - value.typeNumIncrement
                    }
                    // Rounding through Float makes the range check use the same number that is
                    // then stored as a Float.
                    val operationValue = operationValueChecked.toFloat().toDouble()
                    if (operationMinValue <= operationValue && operationValue <= operationMaxValue) {
                        value.setCurrentValue(operationValue.toFloat())
                    } else if (step == RequirementsAdapter.StepDirection.ADD) {
                        value.setCurrentValue(operationMaxValue)
                    } else {
                        value.setCurrentValue(operationMinValue)
                    }
                    // Either redisplay calls setText, which fires the typing watcher, so the shown
                    // text is parsed and checked against the bounds again.
                    showValue(attrField, attribute)
                } else {
                    val operationMaxValue = value.typeNumMaxValue.toLong()
                    // Integer step: for example, value 2, increment 5 and min 0 (or minAsZero)
                    // with SUB gives -3, so 0 is stored.
                    val operationMinValue = if (minAsZero) 0L else value.typeNumMinValue.toLong()
                    val operationValue: Long = if (step == RequirementsAdapter.StepDirection.ADD) {
                        value.numberValue + value.typeNumIncrement.toLong()
                    } else {
                        value.numberValue - value.typeNumIncrement.toLong()
                    }
                    if (operationMinValue <= operationValue && operationValue <= operationMaxValue) {
                        value.setCurrentValue(operationValue)
                    } else if (step == RequirementsAdapter.StepDirection.ADD) {
                        value.setCurrentValue(operationMaxValue)
                    } else {
                        value.setCurrentValue(operationMinValue)
                    }
                    showEditValue(attribute, attrField, localeSeparator)
                }
            }
        }
    }

    /**
     * Writes the value as editable text; integers are written with plain toString and no group
     * separators.
     */
    private fun showEditValue(attribute: Requirement, view: EditText, localeSeparator: String) {
        val value = attribute.value
        if (value != null) {
            if (value.isDecimalValue) {
                val operationValueStr = value.decimalValue.toFloat().toString()
                // The decimal text is kept as Float.toString produced it when it already contains
                // the locale separator or when the separator ends with a dot; otherwise the dot is
                // swapped for the separator.
                val operationFormattedValue = if (TextUtils.isEmpty(operationValueStr) ||
                    operationValueStr.contains(localeSeparator) ||
                    localeSeparator.endsWith(".", true)
                ) {
                    operationValueStr
                } else {
                    // The regex "[.]" matches only a literal dot.
                    val fixedStr = operationValueStr.replace("[.]".toRegex(), localeSeparator)
                    val indexOfSeparator = fixedStr.indexOf(localeSeparator)
                    val fractionPart = fixedStr.substring(indexOfSeparator + 1)
                    if (fractionPart.length < value.typeNumFracLen) {
                        fixedStr + StringUtils.repeat("0", value.typeNumFracLen - indexOfSeparator)
                    } else {
                        fixedStr
                    }
                }
                view.setText(operationFormattedValue)
            } else {
                view.setText(value.numberValue.toString())
            }
        }
    }

    /**
     * Сохраняет введённое значение в вопрос и подставляет в поле ввода максимальное или
     * минимальное значение вопроса, если введённое значение выходит за эти границы
     */
    private fun addValueWatcher(b: EditText) {
        b.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Works only when ThemeUtils.shouldFormatOnType() is true; setText here re-enters this
            // listener synchronously, which the formatting flag absorbs.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!ThemeUtils.shouldFormatOnType()) return
                if (formatting) {
                    formatting = false
                    return
                }
                formatting = true
                val string = s.toString()
                val localizedString = NumberUtils.localize(string)
                b.setText(localizedString)
            }
            override fun afterTextChanged(editable: Editable) {
                textChanging = false
                var inStr = editable.toString()
                // An emptied field is rewritten to "0" with the caret at the end; that setText
                // re-enters this method for the new text, which resets textChanging and stores 0.
                if (inStr == "") {
                    textChanging = true
                    b.setText("0")
                    b.setSelection(b.text.length)
                }
                // The caret is moved to the end after every change.
                b.setSelection(b.text.length)
                val value = question?.requirement?.value
                if (value != null && !isTextChanging) {
                    // Whitespace is removed and commas become dots before parsing, so "1 234,5" is
                    // parsed as "1234.5".
                    if (!android.text.TextUtils.isEmpty(inStr)) inStr = normalizeEditable(editable)
                    if (question?.requirement?.value?.isDecimalValue == true) {
                        question?.requirement?.value?.setCurrentValue(NumberUtils.parseDecimal(inStr))
                    } else {
                        question?.requirement?.value?.setCurrentValue(NumberUtils.parseLong(inStr))
                    }
                    // если значение текущего текста в поле ввода больше максимального значения, то
                    // мы подставляем макс. значение вопроса в поле ввода
                    if (question?.requirement?.value?.isDecimalValue == true) {
                        val currentValue = question?.requirement?.value?.decimalValue ?: 0.0
                        val maxValue = question?.requirement?.value?.typeNumMaxValue ?: 0.0
                        val minValue = question?.requirement?.value?.typeNumMinValue ?: 0.0
                        if (currentValue > maxValue) b.setText(maxValue.toString())
                        else if (currentValue < minValue) b.setText(minValue.toString())
                    } else {
                        // Integer bounds: with max 100, typing 150 stores 150 first, and then the
                        // field is rewritten to "100", which the nested pass stores.
                        val currentValue = question?.requirement?.value?.numberValue ?: 0L
                        val maxValue = question?.requirement?.value?.typeNumMaxValue?.toLong() ?: 0L
                        var minValue = 0L
                        // The lower bound stays 0 when minAsZero is set; otherwise it is the
                        // requirement's minimum truncated to Long.
                        if (!isMinAsZero) {
                            minValue = question?.requirement?.value?.typeNumMinValue?.toLong() ?: 0L
                        }
                        if (currentValue > maxValue) b.setText(maxValue.toString())
                        else if (currentValue < minValue) b.setText(minValue.toString())
                    }
                }
            }
        })
    }

    /**
     * Настроить выделение всего текста при помощи нажатия или получения фокуса на поле ввода
     *
     * @param b поле ввода
     */
    private fun setupFocusSelection(b: EditText) {
        // A tap and a focus gain both select the whole text, so typing replaces the value instead
        // of appending to it.
        b.setOnClickListener { v: View? -> selectAllOnClick(b, v) }
        b.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            selectAllOnFocus(
                b,
                v,
                hasFocus
            )
        }
    }

    /**
     * Функция для выделения текста при помощи нажатия
     *
     * @param b поле ввода
     * @param v поле ввода
     */
    private fun selectAllOnClick(b: EditText, v: View?) {
        if (b.text != null) {
            // Clearing and re-requesting focus forces a focus change, so the focus listener also
            // fires before selectAll.
            b.clearFocus()
            b.requestFocus()
            b.selectAll()
        }
    }

    /**
     * Функция для выделения текста при помощи получения фокуса на поле ввода
     *
     * @param b        поле ввода
     * @param v        поле ввода
     * @param hasFocus получил ли фокус
     */
    private fun selectAllOnFocus(b: EditText, v: View?, hasFocus: Boolean) {
        if (hasFocus) if (b.text != null) b.selectAll()
    }

    /**
     * Устанавливает фильтры ввода и форматирование с разделителями тысяч на EditText
     */
    private fun setFormatting(b: EditText, localeSeparator: String, groupSeparator: String?) {
        // Assigning filters replaces any filters already on the field. A NumberTextWatcher added
        // here is registered before the typing watcher from addValueWatcher, because initViews
        // calls this method first.
        val value = question?.requirement?.value
        if (value != null && value.isDecimalValue) {
            b.filters = arrayOf<InputFilter>(DecimalInputFilter())
            if (ThemeUtils.isNewTheme()) {
                // The decimal watcher gets the requirement's fraction length and bounds, with 0
                // and 0.0 as fallbacks when they are missing.
                val frac = question?.requirement?.value?.typeNumFracLen ?: 0
                val maxValue = question?.requirement?.value?.typeNumMaxValue ?: 0.0
                val minValue = question?.requirement?.value?.typeNumMinValue ?: 0.0
                b.addTextChangedListener(NumberTextWatcher(b, groupSeparator, localeSeparator, frac, maxValue, minValue))
            }
        } else {
            // если разрешены отрицательные значения, то мы разрешаем использовать знак минус
            var allowedSymbols = groupSeparator
            // The filter pattern is the group separator, prefixed with "-" only when the value
            // allows negatives.
            if (question?.requirement?.value?.negativeValuesAllowed() == true) allowedSymbols = "-$groupSeparator"
            val filter = DecimalInputFilter2()
            filter.setPattern(allowedSymbols)
            b.filters = arrayOf<InputFilter>(filter)
            if (ThemeUtils.isNewTheme()) {
                val maxValue = question?.requirement?.value?.typeNumMaxValue ?: 0.0
                val minValue = question?.requirement?.value?.typeNumMinValue ?: 0.0
                // Integers get a NumberTextWatcher with zero fraction digits.
                b.addTextChangedListener(NumberTextWatcher(b, groupSeparator, localeSeparator, 0, maxValue, minValue))
            }
        }
    }

    /**
     * Returns no view when the dialog or its window is missing; requestFeature has to run before
     * the content is inflated and shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog ?: return null
        val window = dialog.window ?: return null
        window.requestFeature(STYLE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.layout_number_question_dialog, container, false)
        initViews(view)
        return view
    }

    private val isTextChanging: Boolean
        get() = textChanging

    /**
     * Использовать ли 0 вместо минимального значения вопроса для целых чисел
     */
    private val isMinAsZero: Boolean
        get() = minAsZero

    /**
     * Strips all whitespace, turns commas into dots and drops one trailing dot, so "12," becomes
     * "12"; a lone "." is returned unchanged.
     */
    private fun normalizeEditable(editable: Editable): String {
        var value = editable.toString().trim()
            .replace("[\\s]".toRegex(), "")
            .replace("[,]".toRegex(), ".")
        if (value.length > 1 && value.endsWith(".") || value.endsWith(",")) {
            value = value.substring(0, value.length - 1)
        }
        return value
    }

    /**
     * The listener is notified on every dismissal, including after confirm and close, before the
     * base class handles it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * Диалог занимает 85% ширины экрана
     */
    override fun onResume() {
        // Sizing is applied on each resume: on a 1080-pixel-wide screen the width becomes 918, and
        // the height wraps the content.
        super.onResume()
        val dialog = dialog ?: return
        val window = dialog.window ?: return
        val params = window.attributes
        params.width = (ScreenUtils.screenWidth() * 0.85).toInt()
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = params
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object
}
