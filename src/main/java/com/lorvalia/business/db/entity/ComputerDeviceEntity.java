/*
 * Holds one row of the computer_devices table, keyed by machine id, and exposes it through the
 * ComputerDevice interface. Room builds instances through the empty constructor and setters, while
 * the two @Ignore constructors serve code that creates a device. Neither of those constructors
 * sets firstUnlockTime or mfaAccountInfo, so both stay null until their setters run. Manufacturer
 * and platform carry no column name, so they map to columns named after the fields.
 */
package com.lorvalia.business.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.lorvalia.business.model.ComputerDevice;

import java.util.Date;

@Entity(tableName = "computer_devices")
public class ComputerDeviceEntity implements ComputerDevice {
    /**
     * Other tables point at this key: unlock_histories rows reference machine_id and are deleted
     * with it through their cascading foreign key.
     */
    @PrimaryKey
    @ColumnInfo(name = "machine_id")
    @NonNull
    private String machineId;
    @ColumnInfo(name = "hardware_id")
    private String hardwareId;
    @ColumnInfo(name = "domain_name")
    private String domainName;
    @ColumnInfo(name = "account_name")
    private String accountName;
    @ColumnInfo(name = "user_name")
    private String userName;
    private String manufacturer;
    @ColumnInfo(name = "model_name")
    private String modelName;
    /**
     * Unlock mode and platform are stored as plain integers, and no range or allowed value is
     * checked here.
     */
    @ColumnInfo(name = "unlock_mode")
    private int unlockMode;
    private int platform;
    @ColumnInfo(name = "mfa_account_info")
    private String mfaAccountInfo;
    @ColumnInfo(name = "first_unlock_time")
    private Date firstUnlockTime;
    @ColumnInfo(name = "last_active_time")
    private Date lastActiveTime;
    @ColumnInfo(name = "registered_time")
    private Date registeredTime;

    /**
     * Stays 0 when the object is built through the empty constructor until a setter or row value
     * replaces it.
     */
    @ColumnInfo(name = "request_serial_no")
    private int requestSerialNo;

    /**
     * Room reads rows through this constructor, so every field starts null or 0 until its setter
     * is called.
     */
    public ComputerDeviceEntity() {
    }


    /**
     * Short form for a device known only by machine, domain and user, leaving hardware, account,
     * model and time fields null; note platform comes before unlockMode here, the reverse of the
     * longer constructor.
     */
    @Ignore
    public ComputerDeviceEntity(@NonNull String machineId, String domainName, String userName, int platform, int unlockMode, int requestSerialNo) {
        this.machineId = machineId;
        this.domainName = domainName;
        this.userName = userName;
        this.platform = platform;
        this.unlockMode = unlockMode;
        this.requestSerialNo = requestSerialNo;
    }

    @Ignore
    public ComputerDeviceEntity(@NonNull String machineId, String hardwareId, String domainName, String accountName, String userName, String manufacturer, String modelName, int unlockMode, int platform, Date registeredTime, int requestSerialNo) {
        this.machineId = machineId;
        this.hardwareId = hardwareId;
        this.domainName = domainName;
        this.accountName = accountName;
        this.userName = userName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.platform = platform;
        this.unlockMode = unlockMode;
        this.registeredTime = registeredTime;
        // A newly registered device starts with its last active time equal to its registration
        // time; both fields refer to the same Date object until one setter replaces it.
        this.lastActiveTime = registeredTime;
        this.requestSerialNo = requestSerialNo;
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public Date getFirstUnlockTime() {
        return firstUnlockTime;
    }

    @Ignore
    @Override
    public String getFullName() {
        return userName;
    }

    @Override
    public String getHardwareId() {
        return hardwareId;
    }

    @Override
    public Date getLastActiveTime() {
        return lastActiveTime;
    }

    @NonNull
    @Override
    public String getMachineId() {
        return machineId;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getMfaAccountInfo() {
        return mfaAccountInfo;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public int getPlatform() {
        return platform;
    }

    @Override
    public Date getRegisteredTime() {
        return registeredTime;
    }

    @Override
    public int getRequestSerialNo() {
        return requestSerialNo;
    }

    @Override
    public int getUnlockMode() {
        return unlockMode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setFirstUnlockTime(Date firstUnlockTime) {
        this.firstUnlockTime = firstUnlockTime;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setLastActiveTime(Date lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setMachineId(@NonNull String machineId) {
        this.machineId = machineId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMfaAccountInfo(String mfaAccountInfo) {
        this.mfaAccountInfo = mfaAccountInfo;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setRegisteredTime(Date registeredTime) {
        this.registeredTime = registeredTime;
    }

    @Override
    public void setRequestSerialNo(int requestSerialNo) {
        this.requestSerialNo = requestSerialNo;
    }

    @Override
    public void setUnlockMode(int unlockMode) {
        this.unlockMode = unlockMode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
