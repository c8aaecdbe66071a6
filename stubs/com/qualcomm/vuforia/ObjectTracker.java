/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/** Tracks the image targets of its one active data set. */
public class ObjectTracker extends Tracker {
    private static final Type TYPE = new Type();

    private final List<DataSet> dataSets = new ArrayList<DataSet>();
    private DataSet activeDataSet;

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /** An active data set must be deactivated first. */
    public boolean destroyDataSet(DataSet dataSet) {
        if (dataSet.active)
            return false;
        return dataSets.remove(dataSet);
    }

    /** Only one data set is active at a time. */
    public boolean activateDataSet(DataSet dataSet) {
        if (activeDataSet != null || !dataSets.contains(dataSet))
            return false;
        activeDataSet = dataSet;
        dataSet.active = true;
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (activeDataSet != dataSet)
            return false;
        activeDataSet = null;
        dataSet.active = false;
        return true;
    }

    public DataSet getActiveDataSet() {
        return activeDataSet;
    }
}
