/*
 * Stand-in for the car head-unit SDK (see MySpinServerSDK): one report of vehicle data, its key and its named
 * values, as the head unit sends it.
 */
package com.bosch.myspin.serversdk.vehicledata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MySpinVehicleData
{
    private final long key;
    private final Map<String, Object> values;

    public MySpinVehicleData(long key, Map<String, Object> values)
    {
        this.key = key;
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public long getVehicleDataKey()
    {
        return key;
    }

    /** The value of that name, or null when the report has none. */
    public Object get(String name)
    {
        return values.get(name);
    }

    @Override
    public String toString()
    {
        return "MySpinVehicleData{key=" + key + ", values=" + values + "}";
    }
}
