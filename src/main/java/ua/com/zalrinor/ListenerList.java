/*
 * Keeps listeners in insertion order and passes each one to a supplied FireHandler, which decides
 * what call the event makes.
 */
package ua.com.zalrinor;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listenerList = new ArrayList<>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {

        // iterate over a copy so listeners may add or remove themselves while handling
        List<L> copy = new ArrayList<>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L listener) {
        // Removes the first equal entry only, so a listener added twice stays once.
        listenerList.remove(listener);
    }

    /**
     * Returns the live list, so changes through it affect later events.
     */
    public List<L> getListenerList() {
        return listenerList;
    }

    public interface FireHandler<L> {
        void fireEvent(L l);
    }
}
