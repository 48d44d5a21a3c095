/*
 * Serves as a value key of a name, two classes and an index for hash-based lookups; two keys are
 * equal only when all four fields are equal, with null matching only null.
 */
package com.apptimize;

/*package*/ class SignatureKey {
    private final String keyName;
    private final Class<?> leftType;
    private final Class<?> rightType;
    private final Integer keyIndex;

    public SignatureKey(String keyName, Class<?> leftType, Class<?> rightType, Integer keyIndex) {
        this.keyName = keyName;
        this.leftType = leftType;
        this.rightType = rightType;
        this.keyIndex = keyIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SignatureKey that = (SignatureKey) o;

        // Each field check is null-safe: two nulls count as equal, and a null against a value is
        // unequal.
        if (keyName != null ? !keyName.equals(that.keyName) : that.keyName != null) {
            return false;
        }
        if (leftType != null ? !leftType.equals(that.leftType) : that.leftType != null) {
            return false;
        }
        if (keyIndex != null ? !keyIndex.equals(that.keyIndex) : that.keyIndex != null) {
            return false;
        }
        if (rightType != null ? !rightType.equals(that.rightType) : that.rightType != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in with multipliers 31, 37 and 41, null counting as 0, so equal
        // keys always hash alike; for example with only keyIndex 1 set the result is 41 × (37 ×
        // (31 × 0 + 0) + 0) + 1 = 1.
        int result = keyName != null ? keyName.hashCode() : 0;
        result = 31 * result + (leftType != null ? leftType.hashCode() : 0);
        result = 37 * result + (rightType != null ? rightType.hashCode() : 0);
        result = 41 * result + (keyIndex != null ? keyIndex.hashCode() : 0);

        if (ExperimentInfo.breakLoops) {
            Logger.counter++;
        }

        return result;
    }
}
