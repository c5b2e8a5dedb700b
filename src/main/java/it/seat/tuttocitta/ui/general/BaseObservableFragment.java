/*
 * Combines BaseFragment behaviour with java.util.Observer; subclasses implement update.
 */
package it.seat.tuttocitta.ui.general;

import java.util.Observer;

public abstract class BaseObservableFragment extends BaseFragment implements Observer {

}
