/*
 * Redraws one holder's answers through bindAnswers, using the PostClickListener's post and the
 * adapter's current read-only flag.
 */
package my.tensorflow.lite.examples.classification;

class ReloadAnswersCallback implements ForumPostAdapter.RefreshCallback {
    final PostClickListener listener;
    ReloadAnswersCallback(PostClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        listener.holder.bindAnswers(listener.post.getOid(), listener.post.getAnswers(), listener.adapter.isReadOnly());
    }
}
