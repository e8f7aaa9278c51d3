/*
 * One row of paired_device_reports, exposed through the PairedDeviceReport interface, recording a
 * user id, an operating system string, a laptop's id, model and manufacturer, and a timestamp.
 * Room reads rows through the empty constructor and setters. The @Ignore constructor is for
 * creating new reports and leaves id at 0.
 */
package com.lorvalia.business.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.lorvalia.business.model.PairedDeviceReport;

import java.util.Date;

@Entity(tableName = "paired_device_reports")
public class PairedDeviceReportEntity implements PairedDeviceReport {

    /**
     * With autoGenerate, an id of 0 tells Room to let SQLite assign the next row id on insert, so
     * each report made with the longer constructor gets its own id when stored.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "user_id")
    @NonNull
    private String userId;
    private String os;
    @ColumnInfo(name = "laptop_id")
    private String laptopId;
    @ColumnInfo(name = "laptop_model")
    private String laptopModel;
    @ColumnInfo(name = "laptop_manufacturer")
    private String laptopManufacturer;
    private Date timestamp;

    public PairedDeviceReportEntity() {
    }

    /**
     * Every column but id is filled from the arguments in the order given, and id stays 0 until
     * the row is inserted and read back.
     */
    @Ignore
    public PairedDeviceReportEntity(String userId, String os, String laptopId, String laptopModel, String laptopManufacturer, Date timestamp) {
        this.userId = userId;
        this.os = os;
        this.laptopId = laptopId;
        this.laptopModel = laptopModel;
        this.laptopManufacturer = laptopManufacturer;
        this.timestamp = timestamp;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLaptopId() {
        return laptopId;
    }

    @Override
    public String getLaptopManufacturer() {
        return laptopManufacturer;
    }

    @Override
    public String getLaptopModel() {
        return laptopModel;
    }

    @Override
    public String getOs() {
        return os;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    @NonNull
    public String getUserId() {
        return userId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLaptopId(String laptopId) {
        this.laptopId = laptopId;
    }

    public void setLaptopManufacturer(String laptopManufacturer) {
        this.laptopManufacturer = laptopManufacturer;
    }

    public void setLaptopModel(String laptopModel) {
        this.laptopModel = laptopModel;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(@NonNull String userId) {
        this.userId = userId;
    }
}
