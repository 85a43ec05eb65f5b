/*
 * Deserializes one monitored circular place from JSON. It adds a position, a size, an opening
 * window and an optional notification period to the identifier and message it inherits from
 * Region. Every field is a boxed or reference type, so a key absent from the JSON stays null
 * instead of turning into 0. hasPeriodMilliseconds is the one presence test offered here. Jackson
 * drops unknown keys instead of failing the read.
 */
package com.fennotix.model;

import java.sql.Date;
import java.sql.Time;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A circle around a point, monitored with a proximity alert. The dates give the days and the
 * times give the hours in which the place is open, and an optional period overrides how often a
 * notification may be shown for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CircularRegion extends Region {

    @JsonProperty("display_name")
    private String displayName;
    /**
     * Latitude and longitude are Double, so a missing coordinate is null and can be told apart
     * from a real 0.0 on the equator or the prime meridian.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Integer, left null when absent; nothing here checks that it is positive.
     */
    private Integer radius;
    /**
     * java.sql.Date prints only its year, month and day, and java.sql.Time prints only its hours,
     * minutes and seconds, so toString shows the day bounds and the hour bounds separately.
     */
    @JsonProperty("start_date")
    private Date startDate;
    @JsonProperty("end_date")
    private Date endDate;
    @JsonProperty("start_time")
    private Time startTime;
    @JsonProperty("end_time")
    private Time endTime;
    /**
     * Null means no override; a value of 0 still counts as set for hasPeriodMilliseconds.
     */
    @JsonProperty("period_milliseconds")
    private Long periodMilliseconds;

    /**
     * Null fields are left out entirely, so a region read with only an identifier and coordinates
     * prints just those three.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CircularRegion [");
        if (identifier != null) {
            builder.append("identifier=").append(identifier).append(", ");
        }
        if (displayName != null) {
            builder.append("displayName=").append(displayName).append(", ");
        }
        if (message != null) {
            builder.append("message=").append(message).append(", ");
        }
        if (latitude != null) {
            builder.append("latitude=").append(latitude).append(", ");
        }
        if (longitude != null) {
            builder.append("longitude=").append(longitude).append(", ");
        }
        if (radius != null) {
            builder.append("radius=").append(radius).append(", ");
        }
        if (startDate != null) {
            builder.append("startDate=").append(startDate).append(", ");
        }
        if (endDate != null) {
            builder.append("endDate=").append(endDate).append(", ");
        }
        if (startTime != null) {
            builder.append("startTime=").append(startTime).append(", ");
        }
        if (endTime != null) {
            builder.append("endTime=").append(endTime).append(", ");
        }
        if (periodMilliseconds != null) {
            builder.append("periodMilliseconds=").append(periodMilliseconds);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * True whenever period_milliseconds was present in the JSON or set to a non-null value; it
     * says nothing about the value itself.
     */
    public boolean hasPeriodMilliseconds() {
        return periodMilliseconds != null;
    }

    public Long getPeriodMilliseconds() {
        return periodMilliseconds;
    }

    public void setPeriodMilliseconds(Long periodMilliseconds) {
        this.periodMilliseconds = periodMilliseconds;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }
}
