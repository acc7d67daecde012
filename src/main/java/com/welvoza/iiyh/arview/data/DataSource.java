/*
 * Supplies the list of markers shown in the AR view.
 */
package com.welvoza.iiyh.arview.data;

import com.welvoza.iiyh.arview.ui.Marker;

import java.util.List;

public abstract class DataSource {
	abstract public List<Marker> getMarkers();
}
