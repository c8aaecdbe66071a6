/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The targets of a data set. load() reads the ImageTarget entries (name and size) of the data
 * set's XML file; the SDK's feature file beside it is not read.
 */
public class DataSet {
    /** Where load() looks for the file: 1 is the app's assets. */
    public static final class STORAGE_TYPE {
        public static final int STORAGE_APPRESOURCE = 1;
    }

    private final List<Trackable> trackables = new ArrayList<Trackable>();
    boolean active;

    public boolean load(String path, int storageType) {
        // Only app assets are read here: any other storage type gives false, unlike the SDK, whose
        // load also takes a file in app storage or at an absolute path.
        if (storageType != STORAGE_TYPE.STORAGE_APPRESOURCE || Vuforia.activity == null)
            return false;
        trackables.clear();
        try {
            InputStream in = Vuforia.activity.getAssets().open(path);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG || !"ImageTarget".equals(parser.getName()))
                        continue;
                    String[] size = parser.getAttributeValue(null, "size").trim().split("\\s+");
                    trackables.add(new ImageTarget(parser.getAttributeValue(null, "name"),
                            Float.parseFloat(size[0]), Float.parseFloat(size[1])));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("DataSet", "Cannot load " + path, e);
            trackables.clear();
            return false;
        }
        return !trackables.isEmpty();
    }

    public boolean isActive() {
        return active;
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    public Trackable getTrackable(int index) {
        return trackables.get(index);
    }
}
