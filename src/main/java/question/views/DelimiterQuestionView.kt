/*
 * Draws a fixed separator row from its layout. It holds no data, so updateView has nothing to
 * refresh and is empty.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class DelimiterQuestionView(context: Context) : OverScrollBaseView(context) {
    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.delimiter_question_view, this, true)
    }

    override fun updateView() {
    }
}
