/*
 * No-op progress hooks, used when the fragment shows no progress itself.
 */
package it.seat.utils.social;

class SimpleFragmentWithProgress implements ShareContract.FragmentWithProgress {
    @Override
    public void startProgress(String message) { }

    @Override
    public void dismissProgress() { }
}
