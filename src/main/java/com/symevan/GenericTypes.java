/*
 * Helper functions for java.lang.reflect Type values: normalising them into this package's own
 * implementation classes, comparing and printing them, and finding raw classes. They also resolve
 * type variables against a concrete context type, for instance the element type of a collection or
 * the key and value types of a map. getSupertype first finds the generic form of a supertype by
 * walking interfaces and superclasses in getGenericSupertype, then resolve replaces its type
 * variables. resolve loops on type variables and recurses into arrays, parameterized types and
 * wildcards. The class keeps no state besides the shared empty array.
 */
package com.symevan;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

public final class GenericTypes {
	/**
	 * Shared bound array for wildcards with no lower bound.
	 */
	static final Type[] EMPTY_TYPES = new Type[0];

	/**
	 * Null-tolerant hash, for values such as an absent owner type.
	 */
	static int hashCodeOrZero(Object o) {
		return o != null ? o.hashCode() : 0;
	}

	/**
	 * Only a primitive Class such as int.class fails the check; every other Type passes.
	 */
	static void checkNotPrimitive(Type type) {
		Preconditions.checkArgument(!(type instanceof Class)
				|| !((Class<?>) type).isPrimitive());
	}

	private static GenericArrayType newGenericArray(Type componentType) {
		return new GenericArrayTypeImpl(componentType);
	}

	/**
	 * Standardizes the type.
	 */
	public static Type canonicalize(Type type) {

		if (type instanceof Class) {
			Class<?> c = (Class<?>) type;
			// Array classes turn recursively into generic array types: String[][] becomes
			// GenericArrayTypeImpl(GenericArrayTypeImpl(String.class)). Other classes are returned
			// as they are.
			return c.isArray() ? new GenericArrayTypeImpl(canonicalize(c
					.getComponentType())) : c;
		} else if (type instanceof ParameterizedType) {
			ParameterizedType p = (ParameterizedType) type;
			return new ParameterizedTypeImpl(p.getOwnerType(), p.getRawType(),
					p.getActualTypeArguments());
		} else if (type instanceof GenericArrayType) {
			GenericArrayType g = (GenericArrayType) type;
			return new GenericArrayTypeImpl(g.getGenericComponentType());
		} else if (type instanceof WildcardType) {
			WildcardType w = (WildcardType) type;
			return new WildcardTypeImpl(w.getUpperBounds(), w.getLowerBounds());
		} else {
			// Type variables and unknown Type kinds pass through unchanged.
			return type;
		}
	}

	/**
	 * Returns the raw {@link java.lang.Class} of the type.
	 */
	public static Class<?> getRawType(Type type) {
		// The loop repeats only for wildcards, which are replaced by their first upper bound: "?
		// extends Number" gives Number.class.
		for (;;) {
			if (type instanceof Class) {
				return (Class<?>) type;
			} else if (type instanceof ParameterizedType) {
				Type rawType = ((ParameterizedType) type).getRawType();
				Preconditions.checkArgument(rawType instanceof Class);
				return (Class<?>) rawType;
			} else if (type instanceof GenericArrayType) {
				type = ((GenericArrayType) type).getGenericComponentType();
				// A zero-length array of the component's raw class yields the array class:
				// List<String>[] gives List[].
				return Array.newInstance(getRawType(type), 0).getClass();
			} else if (type instanceof TypeVariable) {
				// Bounds are ignored; any type variable maps to Object.
				return Object.class;
			} else if (type instanceof WildcardType) {
				type = ((WildcardType) type).getUpperBounds()[0];
			} else {
				// Null input ends here as well, with "null" in the message.
				String className = type == null ? "null" : type.getClass()
						.getName();
				throw new IllegalArgumentException("Expected a Class, "
						+ "ParameterizedType, or "
						+ "GenericArrayType, but <" + type + "> is of type "
						+ className);
			}
		}
	}

	/**
	 * Returns true if {@code a} and {@code b} are equal.
	 */
	public static boolean equalsType(Type a, Type b) {
		// Comparison is by structure, not implementation class, so a JDK ParameterizedType and a
		// ParameterizedTypeImpl with the same owner, raw type and arguments are equal.
		if (a == b) {
			return true;
		} else if (a instanceof Class) {
			return a.equals(b); // Class already specifies equals().
		} else if (a instanceof ParameterizedType) {
			if (!(b instanceof ParameterizedType)) {
				return false;
			}

			ParameterizedType pa = (ParameterizedType) a;
			ParameterizedType pb = (ParameterizedType) b;
			Type oa = pa.getOwnerType();
			Type ob = pb.getOwnerType();
			// Type arguments are compared with their own equals, not with equalsType.
			return (oa == ob || (oa != null && oa.equals(ob)))
					&& pa.getRawType().equals(pb.getRawType())
					&& Arrays.equals(pa.getActualTypeArguments(),
							pb.getActualTypeArguments());
		} else if (a instanceof GenericArrayType) {
			if (!(b instanceof GenericArrayType)) {
				return false;
			}
			GenericArrayType ga = (GenericArrayType) a;
			GenericArrayType gb = (GenericArrayType) b;
			return equalsType(ga.getGenericComponentType(),
					gb.getGenericComponentType());
		} else if (a instanceof WildcardType) {
			if (!(b instanceof WildcardType)) {
				return false;
			}

			WildcardType wa = (WildcardType) a;
			WildcardType wb = (WildcardType) b;
			return Arrays.equals(wa.getUpperBounds(), wb.getUpperBounds())
					&& Arrays.equals(wa.getLowerBounds(), wb.getLowerBounds());
		} else if (a instanceof TypeVariable) {
			if (!(b instanceof TypeVariable)) {
				return false;
			}
			TypeVariable<?> va = (TypeVariable<?>) a;
			TypeVariable<?> vb = (TypeVariable<?>) b;
			// Two type variables match when they share the same declaring element and name.
			return va.getGenericDeclaration() == vb.getGenericDeclaration()
					&& va.getName().equals(vb.getName());
		} else {
			return false; // This isn't a type we support!
		}
	}

	/**
	 * Returns the name of the specified type.
	 */
	public static String typeToString(Type type) {
		// Classes print their binary name, e.g. "java.lang.String" or "Outer$Inner"; other kinds
		// use their toString.
		return type instanceof Class ? ((Class<?>) type).getName() : type
				.toString();
	}

	/**
	 * Returns the generic supertype for <code>supertype</code>. For example,
	 * given a class {@code IntegerSet}, the result for when supertype is
	 * {@code Set.class} is {@code Set<Integer>} and the result when the
	 * supertype is {@code Collection.class} is {@code Collection<Integer>}.
	 */
	private static Type getGenericSupertype(Type context, Class<?> rawType,
			Class<?> supertype) {
		if (supertype == rawType) {
			return context;
		}

		// interfaces are only searched when the supertype is an interface
		if (supertype.isInterface()) {
			// For an interface target, directly implemented interfaces are checked in declaration
			// order, recursing into the first one that extends the target.
			Class<?>[] interfaces = rawType.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i] == supertype) {
					return rawType.getGenericInterfaces()[i];
				} else if (supertype.isAssignableFrom(interfaces[i])) {
					return getGenericSupertype(
							rawType.getGenericInterfaces()[i], interfaces[i],
							supertype);
				}
			}
		}

		// check our supertypes
		if (!rawType.isInterface()) {
			// Superclasses are then walked up to Object, recursing into the first one that is a
			// subtype of the target.
			while (rawType != Object.class) {
				Class<?> rawSupertype = rawType.getSuperclass();
				if (rawSupertype == supertype) {
					return rawType.getGenericSuperclass();
				} else if (supertype.isAssignableFrom(rawSupertype)) {
					return getGenericSupertype(rawType.getGenericSuperclass(),
							rawSupertype, supertype);
				}
				rawType = rawSupertype;
			}
		}

		// When no generic path is found, the raw target class is returned.
		return supertype;
	}

	/**
	 * Returns the generic supertype for <code>supertype</code>, with its type
	 * variables resolved against <code>context</code>.
	 */
	private static Type getSupertype(Type context, Class<?> rawType,
			Class<?> supertype) {
		// The raw class must be a subtype of supertype, or the check fails.
		Preconditions.checkArgument(supertype.isAssignableFrom(rawType));
		return resolve(context, rawType,
				getGenericSupertype(context, rawType, supertype));
	}

	/**
	 * Returns the component type of an array type.
	 */
	public static Type getArrayComponentType(Type type) {
		// Any Type other than a GenericArrayType is cast to Class; a non-array Class gives null.
		return type instanceof GenericArrayType ? ((GenericArrayType) type)
				.getGenericComponentType() : ((Class<?>) type)
				.getComponentType();
	}

	/**
	 * Returns the element type of a collection type.
	 */
	public static Type getCollectionElementType(Type context, Class<?> rawType) {
		// Example: for ArrayList<String>, the Collection supertype resolves to Collection<String>,
		// so the result is String.
		Type collectionType = getSupertype(context, rawType, Collection.class);

		if (collectionType instanceof WildcardType) {
			// A wildcard collection type is narrowed to its first upper bound first.
			collectionType = ((WildcardType) collectionType).getUpperBounds()[0];
		}
		if (collectionType instanceof ParameterizedType) {
			return ((ParameterizedType) collectionType)
					.getActualTypeArguments()[0];
		}
		// Used when the resolved Collection type carries no type arguments.
		return Object.class;
	}

	/**
	 * Returns the key and value types of a map type.
	 */
	public static Type[] getMapKeyAndValueTypes(Type context,
			Class<?> contextRawType) {

		// Properties is declared through Hashtable<Object,Object>, so it is answered with String
		// keys and values directly.
		if (context == Properties.class) {
			return new Type[] { String.class, String.class };
		}

		Type mapType = getSupertype(context, contextRawType, Map.class);

		if (mapType instanceof ParameterizedType) {
			ParameterizedType mapParameterizedType = (ParameterizedType) mapType;
			return mapParameterizedType.getActualTypeArguments();
		}

		// Fallback when the resolved Map type carries no type arguments.
		return new Type[] { Object.class, Object.class };
	}

	/**
	 * Resolves the type variables in {@code toResolve} against
	 * {@code context}.
	 */
	public static Type resolve(Type context, Class<?> contextRawType,
			Type toResolve) {
		// this implementation is made a little more complicated in an attempt
		// to avoid object-creation
		for (;;) {
			// A variable is looked up among its declaring class's parameters and replaced by the
			// matching argument of that class's generic supertype. The loop continues because that
			// argument can itself be a variable. Example: for class SL extends ArrayList<String>,
			// ArrayList's E gives ArrayList<String>, index 0, then String.
			if (toResolve instanceof TypeVariable) {
				TypeVariable<?> typeVariable = (TypeVariable<?>) toResolve;
				GenericDeclaration genericDeclaration = typeVariable
						.getGenericDeclaration();
				Class<?> rawType = (genericDeclaration instanceof Class) ? (Class<?>) genericDeclaration
						: null;
				// Variables declared by methods or constructors have no class and are returned
				// unresolved.
				if (rawType != null) {
					Type type = getGenericSupertype(context, contextRawType,
							rawType);
					if (type instanceof ParameterizedType) {
						ParameterizedType parameterized = (ParameterizedType) type;
						TypeVariable<?>[] typeParameters = rawType
								.getTypeParameters();
						int index = -1;
						for (int i = 0; i < typeParameters.length; i++) {
							if (typeVariable.equals(typeParameters[i])) {
								index = i;
								break;
							}
						}
						// A variable that is not among the declaring class's parameters raises
						// NoSuchElementException.
						if (index < 0) {
							throw new NoSuchElementException();
						}
						toResolve = parameterized.getActualTypeArguments()[index];
						// A variable that maps to itself is returned at once, which stops the
						// loop.
						if (toResolve == typeVariable) {
							return toResolve;
						}
						continue;
					}
				}
				// Returned unchanged when the supertype found is not parameterized.
				return toResolve;
			} else if (toResolve instanceof Class) {
				Class<?> classType = (Class<?>) toResolve;
				if (classType.isArray()) {
					Class<?> componentType = classType.getComponentType();
					Type newComponentType = resolve(context, contextRawType,
							componentType);
					if (componentType != newComponentType) {
						return newGenericArray(newComponentType);
					}
				}
				return toResolve;
			} else if (toResolve instanceof GenericArrayType) {
				GenericArrayType original = (GenericArrayType) toResolve;
				Type componentType = original.getGenericComponentType();
				Type newComponentType = resolve(context, contextRawType,
						componentType);
				if (componentType != newComponentType) {
					return newGenericArray(newComponentType);
				}
				return toResolve;
			} else if (toResolve instanceof ParameterizedType) {
				ParameterizedType original = (ParameterizedType) toResolve;
				Type ownerType = original.getOwnerType();
				Type newOwnerType = resolve(context, contextRawType, ownerType);
				// A null owner resolves to null, so it never counts as a change.
				boolean changed = newOwnerType != ownerType;

				Type[] args = original.getActualTypeArguments();
				for (int t = 0, length = args.length; t < length; t++) {
					Type resolvedTypeArgument = resolve(context,
							contextRawType, args[t]);
					if (resolvedTypeArgument != args[t]) {
						// Copy-on-write: the argument array is cloned only at the first changed
						// argument, so fully resolved input comes back as the same object.
						if (!changed) {
							args = args.clone();
							changed = true;
						}
						args[t] = resolvedTypeArgument;
					}
				}

				return changed ? new ParameterizedTypeImpl(newOwnerType,
						original.getRawType(), args) : original;
			} else if (toResolve instanceof WildcardType) {
				WildcardType original = (WildcardType) toResolve;
				Type[] originalLowerBound = original.getLowerBounds();
				Type[] originalUpperBound = original.getUpperBounds();

				// A single lower bound is checked first, keeping "? super X" with an Object upper
				// bound; otherwise a single upper bound gives "? extends X". Wildcards that do not
				// change return the original.
				if (originalLowerBound.length == 1) {
					Type lowerBound = resolve(context, contextRawType,
							originalLowerBound[0]);
					if (lowerBound != originalLowerBound[0]) {
						return new WildcardTypeImpl(new Type[] { Object.class },
								new Type[] { lowerBound });
					}
				} else if (originalUpperBound.length == 1) {
					Type upperBound = resolve(context, contextRawType,
							originalUpperBound[0]);
					if (upperBound != originalUpperBound[0]) {
						return new WildcardTypeImpl(new Type[] { upperBound },
								EMPTY_TYPES);
					}
				}
				return original;
			} else {
				// Other Type kinds are returned untouched.
				return toResolve;
			}
		}
	}
}
