/*
 * Maps a row of the devices table: a MAC address and a new flag, linked to one network.
 */
package com.evletor.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "devices")
public class DeviceModel extends Model
{

    @Column(name = "macAddress")
    public String macAddress;

    @Column(name = "isNew")
    public Boolean isNew;

    /**
     * Indexed foreign key, so deleting or re-keying the parent network also deletes or updates its
     * devices.
     */
    @Column(name = "network_id", index = true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public NetworkModel network;
}
