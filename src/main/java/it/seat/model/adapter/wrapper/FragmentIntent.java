/*
 * Wraps a BaseFragment subclass in a Serializable object so that a fragment type travels as one
 * value.
 */
package it.seat.model.adapter.wrapper;

import it.seat.tuttocitta.ui.general.BaseFragment;

import java.io.Serializable;

public class FragmentIntent  implements Serializable {

	private Class<? extends BaseFragment> mFragment;
	
	public FragmentIntent(Class<? extends BaseFragment> fragment){
		mFragment = fragment;
	}
	
	public Class<? extends BaseFragment>  getFragment(){
		return mFragment;
	}
	
}
