/*
 * Click handler for a post's answer button that forwards to ForumPostAdapter.startAnswer with the
 * "Answer" action and the bound post's answers. The position is fixed when the listener is created
 * at bind time. A ReloadAnswersCallback built from this listener later redraws the same holder
 * from the same post.
 */
package my.tensorflow.lite.examples.classification;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PostClickListener implements View.OnClickListener {
    final ForumPostAdapter adapter;
    final ForumPostAdapter.PostViewHolder holder;
    final int position;
    final ForumPost post;
    final RecyclerView.Adapter notifier;

    PostClickListener(ForumPostAdapter adapter, ForumPostAdapter.PostViewHolder holder, int position, ForumPost post, RecyclerView.Adapter notifier) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.post = post;
        this.notifier = notifier;
    }

    @Override
    public void onClick(View view) {
        adapter.startAnswer(holder.itemView.getContext(), "Answer", position, holder.question, holder.questionOid, post.getAnswers(), post.getOid(),
                post.getTitle(), post.getImage(), new ReloadAnswersCallback(this), notifier);
    }
}
