package com.fennotix.model;

import java.io.Serializable;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * modeling a stamp item for club cards
 * 
 */
public final class Stamp implements Serializable {
    /**
     * No ignore-unknown setting here, so under Jackson's default, JSON with extra fields fails to
     * deserialize.
     */
    private static final long serialVersionUID = -5760040130596768861L;

    public static final Comparator<Stamp> COMPARATOR_INDEX_ASC = new Comparator<Stamp>() {
        @Override
        public int compare(final Stamp lhs, final Stamp rhs) {
            int result;
            // A null on either side compares as equal to the other stamp.
            if (lhs == null || rhs == null) {
                result = 0;
            } else {
                final Integer lhsIndex = lhs.getIndex();
                final Integer rhsIndex = rhs.getIndex();
                result = lhsIndex.compareTo(rhsIndex);
            }
            return result;
        }
    };

    /** used for layout and function */
    private int index;

    /** is this item stamped? */
    private boolean stamped;

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(final int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "Stamp [index=" + index + ", highlighted=" + getHighlighted() + "]";
    }

    @JsonIgnore
    public String getHighlighted() {
        // Returns "highlighted" when stamped and an empty string otherwise. It is kept out of
        // JSON, while stamped itself is serialized.
        return stamped ? "highlighted" : "";
    }

    @JsonIgnore
    public int getNumber() {
        // One-based number, so index 0 gives 1.
        return index + 1;
    }

    /**
     * @return the stamped
     */
    public boolean isStamped() {
        return stamped;
    }

    /**
     * @param stamped the stamped to set
     */
    public void setStamped(final boolean stamped) {
        this.stamped = stamped;
    }
}
