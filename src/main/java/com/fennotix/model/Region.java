/*
 * Base for monitored regions that Jackson deserializes by subtype. The "typeName" property selects
 * CircularRegion or BeaconRegion, and a missing one falls back to CircularRegion. The identifier
 * string alone drives equality, hashing, lookup through FindById and the request code from
 * getPendingIntentRequestCode. Expiry is an optional timestamp, with a sentinel standing for none.
 */
package com.fennotix.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * A geographical area that the device should monitor: either a circular region or a beacon
 * region, told apart by the "typeName" property.
 **/
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "typeName", defaultImpl = CircularRegion.class)
@JsonSubTypes({@JsonSubTypes.Type(name = "CircularRegion", value = CircularRegion.class),
    @JsonSubTypes.Type(name= "BeaconRegion", value = BeaconRegion.class)})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Region {
    public static final String IDENTIFIER = " com.fennotix.model.Region.identifier";

    // Returned when no expiry was set. Its time is one millisecond before the epoch, so a plain
    // before-now check would treat it as already expired; test for this constant instead.
    public static final Timestamp NEVER_EXPIRES = new Timestamp(-1);

    /**
     * a type discriminator - the simple class name of the concrete region
     */
    protected String typeName;

    protected String message;

    protected String identifier;

    private Timestamp expiresAt;

    @JsonIgnore
    public int getPendingIntentRequestCode() {
        // Derived from the identifier's hashCode, so equal identifiers share a code and different
        // identifiers can collide. Without an identifier the code is -1.
        return identifier != null ? identifier.hashCode() : -1;
    }

    public String getTypeName() {
        // The stored field is not read. The value always comes from the runtime class, for example
        // "BeaconRegion", matching the subtype names registered for Jackson.
        return getClass().getSimpleName();
    }

    public void setTypeName(String typeName) {
        // The argument is ignored, so the field always holds this class's simple name whatever the
        // JSON carried.
        this.typeName = getClass().getSimpleName();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getIdentifier() {
        return identifier;
    }

    public final boolean hasIdentifier() {
        return !Strings.isNullOrEmpty(identifier);
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public java.sql.Timestamp getExpiresAt() {
        // A null expiry is reported as NEVER_EXPIRES, so this getter never returns null.
        return expiresAt == null ? NEVER_EXPIRES : expiresAt;
    }

    public void setExpiresAt(final java.sql.Timestamp expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Simple predicate to find a Region by its identifier.
     */
    public static class FindById implements Predicate<Region> {
        private String regionIdentifier = null;

        public FindById(String regionIdentifier) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(regionIdentifier));
            this.regionIdentifier = regionIdentifier;
        }

        @Override
        public boolean apply(Region region) {
            // Null regions and regions without an identifier never match, since the constructor
            // has already refused a blank identifier.
            return region != null && regionIdentifier.equals(region.getIdentifier());
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Region)) {
            return false;
        }
        Region other = (Region) obj;
        boolean result = true;
        if (identifier == null) {
            if (other.identifier != null) {
                result = false;
            }
        } else {
            result = identifier.equals(other.identifier);
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Uses only identifier, so the hash stays consistent with equals.
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }
}
