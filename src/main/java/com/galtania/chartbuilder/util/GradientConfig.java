/*
 * Serializable gradient settings: value bounds plus an ordered zone list whose percents act as
 * upper thresholds.
 */
package com.galtania.chartbuilder.util;

import com.galtania.chartbuilder.gui.Zone;

import java.io.Serializable;
import java.util.List;

public class GradientConfig implements Serializable {
    public boolean isCustom;
    public int maxValue;
    public int minValue;
    public List<Zone> zoneList;

    public int getZoneCount(){
        return zoneList == null ? 0 : zoneList.size();
    }

    /**
     * Returns the first zone whose percent is at least value/maxValue, else the last; e.g.
     * maxValue 200 and value 50 give 0.25, so percents {0.3, 1} yield 0.
     */
    public int getZoneNumber(float value){
        float zone = value / maxValue;
        for(int i = 0; i < zoneList.size(); i++){
            //TODO учесть нижний предел
            if(zone <= zoneList.get(i).getPercent()){
                return i;
            }
        }
        return zoneList.size() - 1;
    }
}
