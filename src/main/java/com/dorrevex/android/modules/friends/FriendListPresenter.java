/*
 * Relays between a FriendListInteractor and a FriendListFragment: load and reload go to the
 * interactor, and the interactor's listener callbacks are forwarded unchanged to the fragment.
 * Both setInput and setOutput must be called before load or before any callback arrives.
 */
package com.dorrevex.android.modules.friends;

import com.sytevel.trace.lib.Friend;
import com.sytevel.trace.lib.FriendListInteractor;
import com.sytevel.trace.lib.FriendListInteractorListener;

import java.util.ArrayList;

public class FriendListPresenter extends FriendListInteractorListener {

    private FriendListInteractor mInput;
    private FriendListFragment mOutput;

    /**
     * Right after starting the load, pushes whatever friends the interactor holds at that moment
     * to the fragment, ahead of any later onFriendsChanged callback.
     */
    public void load() {
        mInput.load();
        mOutput.onFriendsChanged(mInput.friends());
    }

    public void reload() {
        mInput.reload();
    }

    @Override
    public void onLoadingStarted() {
        mOutput.onLoadingStarted();
    }

    @Override
    public void onLoadingCompleted() {
        mOutput.onLoadingCompleted();
    }

    @Override
    public void onFriendsChanged(ArrayList<Friend> friends) {
        mOutput.onFriendsChanged(friends);
    }

    public FriendListInteractor getInput() {
        return mInput;
    }

    public void setInput(FriendListInteractor input) {
        this.mInput = input;
    }

    public FriendListFragment getOutput() {
        return mOutput;
    }

    public void setOutput(FriendListFragment output) {
        this.mOutput = output;
    }
}
