package com.lorvalia.business.model;

import java.util.Observable;

public class BusyIndicatorObservable extends Observable {
    //Observe busy indicator
    //是否正忙

    //Define field
    private boolean busyIndicator;

    public boolean getBusyIndicator() {
        return busyIndicator;
    }

    //Refresh the busy indicator and notify the observers.
    public void setBusyIndicator(boolean busyIndicator) {
        this.busyIndicator = busyIndicator;
        setChanged();
        notifyObservers(busyIndicator); //pass the new value to the observers
    }
}
