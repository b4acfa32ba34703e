/*
 * Stores router BSSIDs with a monitored flag in the networks table, with static helpers to find
 * one network or remove them all.
 */
package com.evletor.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "networks")
public class NetworkModel extends Model
{

    @Column(name = "routerBSSID")
    public String routerBSSID;

    @Column(name = "isMonitored")
    public Boolean isMonitored;

    public static NetworkModel findByRouterBssid(String bssid)
    {
        // Yields the first matching row, or null when none match.
        return new Select().from(NetworkModel.class).where("routerBSSID = ?", bssid).executeSingle();
    }

    public static void deleteAll()
    {
        // Loads every row, then deletes each through its own Model.delete call.
        List<NetworkModel> networks = new Select().from(NetworkModel.class).execute();
        for (NetworkModel n : networks)
            n.delete();
    }
}
