/*
 * Shows a list of answer strings as buttons in a RecyclerView. setAnswers stores the list,
 * onCreateViewHolder inflates a layout whose root becomes the Button, and binding sets the
 * button's text and passes it with its position to the base adapter's setupItemView.
 */
package app.crew;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import java.util.List;

import adapter.BaseRecyclerAdapter;

public class ChatAnswerAdapter extends BaseRecyclerAdapter {

    private List answers;

    public int getItemCount() {
        List list = this.answers;
        // A null list gives zero items, so the adapter can be attached before setAnswers is
        // called.
        return list != null ? list.size() : 0;
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {

        private final Button answerButton;

        public AnswerViewHolder(View view) {
            super(view);
            // The root view of list_item_chat_answer must itself be a Button, otherwise this cast
            // throws ClassCastException.
            this.answerButton = (Button) view;
        }

        public void bindText(String str, int position) {
            this.answerButton.setText(str);
            setupItemView(this.answerButton, position);
        }
    }

    public void bindAnswer(AnswerViewHolder answerViewHolder, int position) {
        // Every element must be a String; any other type fails this cast at bind time.
        answerViewHolder.bindText((String) this.answers.get(position), position);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnswerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false));
    }

    public void setAnswers(List list) {
        // The given list is kept by reference and no change notification is sent from here.
        this.answers = list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindAnswer((AnswerViewHolder) holder, i);
    }
}
