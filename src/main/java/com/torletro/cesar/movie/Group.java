/*
 * A MediaStream's group of layers; the given list is kept and returned as is, not copied.
 */
package com.torletro.cesar.movie;

import java.util.List;

public class Group {
    private List<Layer> mLayerList;

    public List<Layer> getLayerList() {
        return mLayerList;
    }

    public void setLayerList(List<Layer> layerList) {
        mLayerList = layerList;
    }
}
