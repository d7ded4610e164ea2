/*
 * Immutable wildcard type with exactly one upper bound and at most one lower bound. Both bounds
 * are canonicalized through GenericTypes. Equality with any other WildcardType implementation is
 * decided by GenericTypes.equalsType.
 */
package com.symevan;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * WildcardType 的实现: 至多一个上界与一个下界, 有下界时上界为 Object
 */
public final class WildcardTypeImpl implements WildcardType, Serializable {
	private static final long serialVersionUID = 0;

	private final Type upperBound;
	private final Type lowerBound;

	/**
	 * Requires exactly one upper bound and at most one lower bound. A lower bound forces the upper
	 * bound to be Object.class, so "? super X" is the only form that holds both. Each bound must
	 * be non-null and non-primitive, otherwise Preconditions throws.
	 */
	public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
		Preconditions.checkArgument(lowerBounds.length <= 1);
		Preconditions.checkArgument(upperBounds.length == 1);
		if (lowerBounds.length == 1) {
			Preconditions.checkNotNull(lowerBounds[0]);
			GenericTypes.checkNotPrimitive(lowerBounds[0]);
			Preconditions.checkArgument(upperBounds[0] == Object.class);
			this.lowerBound = GenericTypes.canonicalize(lowerBounds[0]);
			this.upperBound = Object.class;
		} else {
			Preconditions.checkNotNull(upperBounds[0]);
			GenericTypes.checkNotPrimitive(upperBounds[0]);
			this.lowerBound = null;
			this.upperBound = GenericTypes.canonicalize(upperBounds[0]);
		}
	}

	@Override
	public Type[] getUpperBounds() {
		// Returns a new array on every call, so a caller that writes into it does not change the
		// stored bound.
		return new Type[] { upperBound };
	}

	@Override
	public Type[] getLowerBounds() {
		return lowerBound != null ? new Type[] { lowerBound } : GenericTypes.EMPTY_TYPES;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof WildcardType
				&& GenericTypes.equalsType(this, (WildcardType) other);
	}

	@Override
	public int hashCode() {
		// When there is no lower bound, that side contributes 1 instead of a hash. For example,
		// "?" hashes to 1 ^ (31 + Object.class.hashCode()).
		return (lowerBound != null ? 31 + lowerBound.hashCode() : 1)
				^ (31 + upperBound.hashCode());
	}

	@Override
	public String toString() {
		if (lowerBound != null) {
			return "? super " + GenericTypes.typeToString(lowerBound);
		} else if (upperBound == Object.class) {
			return "?";
		} else {
			return "? extends " + GenericTypes.typeToString(upperBound);
		}
	}
}
