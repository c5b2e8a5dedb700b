/*
 * Process-wide Observable that other classes reach through getInstance() to register observers and
 * broadcast WatchedWrapper events. notifyChange marks the state changed before notifying, since
 * Observable delivers nothing otherwise. A HashSet mirrors the registered observers, so a repeated
 * addObserver is skipped and both sets are kept in step on removal.
 */
package it.seat.events;

import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * Eventi per l'applicazione
 */
public final class Watched extends Observable {
    private static final String TAG = Watched.class.getName();

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static Watched _instance = new Watched();
    private HashSet<Observer> observed = new HashSet<Observer>();

    /**
     * Restituisce l'instanza dell'oggetto
     */
    public static Watched getInstance() {
        return _instance;
    }

    /**
     * elimina gli observer
     */
    public static void onDestroy() {
        // Drops every observer, but the instance itself stays usable for new registrations.
        if (_instance != null)
            _instance.deleteObservers();
    }

    /**
     * Inibisce la possibilita di creare dei nuovi oggetti
     */
    private Watched() {
        super();
    }

    @Override
    public synchronized void addObserver(Observer observer) {

        if (!observed.contains(observer)) {
            observed.add(observer);
            super.addObserver(observer);
         }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        observed.remove(observer);
    }

    @Override
    public synchronized void deleteObservers() {
        super.deleteObservers();
        observed.clear();
    }

    /**
     * Invia l'avvenuta notifica ai listener
     */
    public void notifyChange(WatchedStatus status) {
        setChanged();
        // A bare status is sent with null data; observers run synchronously on the calling thread.
        notifyObservers(new WatchedWrapper(status, null));
    }

    public void notifyChange(WatchedWrapper ww) {
        setChanged();
        notifyObservers(ww);
    }


}
