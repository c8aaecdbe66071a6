/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Trackable {
    private final String name;
    private Object userData;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean setUserData(Object userData) {
        this.userData = userData;
        return true;
    }

    public Object getUserData() {
        return userData;
    }
}
