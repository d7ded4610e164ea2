/*
 * Immutable ParameterizedType built from an owner, a raw type and type arguments, each
 * canonicalized on entry. The constructor checks its arguments, so later calls never see a null or
 * primitive argument. equals delegates to GenericTypes.equalsType, so the comparison does not
 * depend on which ParameterizedType implementation is used.
 */
package com.symevan;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * ParameterizedType 的实现, 如 List&lt;BluetoothBean&gt; (JsonUtil 用它向 Gson 描述列表类型)
 */
public final class ParameterizedTypeImpl implements ParameterizedType, Serializable {
	private static final long serialVersionUID = 0;

	private final Type ownerType;
	private final Type rawType;
	private final Type[] typeArguments;

	public ParameterizedTypeImpl(Type ownerType, Type rawType, Type... typeArguments) {
		// 嵌套的非静态类型须给出外部类型
		if (rawType instanceof Class<?>) {
			Class<?> rawTypeAsClass = (Class<?>) rawType;
			// Non-static nested classes, including local and anonymous ones, have an enclosing
			// class and are not static. For such a raw type, a null owner throws
			// IllegalArgumentException.
			boolean isStaticOrTopLevelClass = java.lang.reflect.Modifier.isStatic(rawTypeAsClass.getModifiers())
					|| rawTypeAsClass.getEnclosingClass() == null;
			Preconditions.checkArgument(ownerType != null || isStaticOrTopLevelClass);
		}
		this.ownerType = ownerType == null ? null : GenericTypes.canonicalize(ownerType);
		this.rawType = GenericTypes.canonicalize(rawType);
		// Copies the caller's array so later changes to it do not affect this object. Each
		// argument is then checked: null throws NullPointerException, and a primitive is rejected
		// by checkNotPrimitive.
		this.typeArguments = typeArguments.clone();
		for (int t = 0; t < this.typeArguments.length; t++) {
			Preconditions.checkNotNull(this.typeArguments[t]);
			GenericTypes.checkNotPrimitive(this.typeArguments[t]);
			this.typeArguments[t] = GenericTypes.canonicalize(this.typeArguments[t]);
		}
	}

	@Override
	public Type[] getActualTypeArguments() {
		// Returns a copy so callers cannot change the stored arguments.
		return typeArguments.clone();
	}

	@Override
	public Type getRawType() {
		return rawType;
	}

	@Override
	public Type getOwnerType() {
		return ownerType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ParameterizedType
				&& GenericTypes.equalsType(this, (ParameterizedType) other);
	}

	@Override
	public int hashCode() {
		// hashCodeOrZero lets a null owner contribute 0 instead of failing.
		return Arrays.hashCode(typeArguments) ^ rawType.hashCode()
				^ GenericTypes.hashCodeOrZero(ownerType);
	}

	@Override
	public String toString() {
		// Starting capacity is 30 characters per type, a guess that the builder grows past if
		// needed.
		StringBuilder sb = new StringBuilder(30 * (typeArguments.length + 1));
		sb.append(GenericTypes.typeToString(rawType));
		if (typeArguments.length == 0) {
			return sb.toString();
		}
		// Format is the raw type's text, then the arguments inside angle brackets separated by ",
		// "; with no arguments, only the raw type is printed.
		sb.append("<").append(GenericTypes.typeToString(typeArguments[0]));
		for (int i = 1; i < typeArguments.length; i++) {
			sb.append(", ").append(GenericTypes.typeToString(typeArguments[i]));
		}
		return sb.append(">").toString();
	}
}
