/*
 * Stand-in for the car head-unit SDK (see MySpinServerSDK): a listener for the vehicle data of one key.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.vehicledata.MySpinVehicleData;

public interface VehicleDataListener
{
    void onVehicleDataUpdate(long key, MySpinVehicleData data);
}
