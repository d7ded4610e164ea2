/*
 * Immutable GenericArrayType whose component type is canonicalized once in the constructor. equals
 * delegates to GenericTypes.equalsType, so it can match other GenericArrayType objects as well as
 * instances of this class.
 */
package com.symevan;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

/**
 * GenericArrayType 的实现 (GenericTypes.canonicalize 使用)
 */
public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {
	private static final long serialVersionUID = 0;

	private final Type componentType;

	public GenericArrayTypeImpl(Type componentType) {
		// Canonicalizing here lets equals, hashCode and toString work on the normalized form
		// without repeating the step.
		this.componentType = GenericTypes.canonicalize(componentType);
	}

	@Override
	public Type getGenericComponentType() {
		return componentType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GenericArrayType
				&& GenericTypes.equalsType(this, (GenericArrayType) o);
	}

	@Override
	public int hashCode() {
		// Depends only on the component type, which is the only state this class has.
		return componentType.hashCode();
	}

	@Override
	public String toString() {
		// Prints the component's text followed by "[]".
		return GenericTypes.typeToString(componentType) + "[]";
	}
}
