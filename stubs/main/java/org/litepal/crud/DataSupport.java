// Stand-in for LitePal (not served by any registry): rows saved to and read from one SQLite table per class.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a row class. The table is named after the class and has an "id" primary key plus one
 * column per declared non-static field of a simple type (String, int, long, short, boolean,
 * float, double and their boxes). A field named "id" holds the primary key.
 */
public class DataSupport {

	private long baseObjId;

	/** Inserts this row, or updates it when it was saved or read before. False when the database refuses it. */
	public boolean save() {
		try {
			SQLiteDatabase db = database(getClass());
			ContentValues values = new ContentValues();
			for (Field f : columns(getClass())) {
				Object v = f.get(this);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Boolean) {
					values.put(f.getName(), (Boolean) v ? 1 : 0);
				} else if (v instanceof Float || v instanceof Double) {
					values.put(f.getName(), ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(f.getName(), ((Number) v).longValue());
				} else {
					values.put(f.getName(), v.toString());
				}
			}
			String table = getClass().getSimpleName();
			if (baseObjId > 0) {
				return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
			}
			long id = db.insertOrThrow(table, null, values);
			setId(this, id);
			return true;
		} catch (SQLException e) {
			return false;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** conditions[0] is the WHERE clause with ? placeholders, the rest are its arguments in order. */
	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	/** Every row of the class's table, in the order saved. */
	public static <T> List<T> findAll(Class<T> modelClass) {
		return query(modelClass, null, null);
	}

	static <T> List<T> query(Class<T> modelClass, String where, String[] args) {
		SQLiteDatabase db = database(modelClass);
		List<T> rows = new ArrayList<T>();
		Cursor c = db.query(modelClass.getSimpleName(), null, where, args, null, null, "id");
		try {
			List<Field> fields = columns(modelClass);
			while (c.moveToNext()) {
				T row = newRow(modelClass);
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						f.set(row, read(c, i, f.getType()));
					}
				}
				setId(row, c.getLong(c.getColumnIndex("id")));
				rows.add(row);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return rows;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) return c.getString(i);
		if (t == int.class || t == Integer.class) return c.getInt(i);
		if (t == long.class || t == Long.class) return c.getLong(i);
		if (t == short.class || t == Short.class) return c.getShort(i);
		if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
		if (t == float.class || t == Float.class) return c.getFloat(i);
		return c.getDouble(i);
	}

	private static <T> T newRow(Class<T> modelClass) {
		try {
			Constructor<T> ctor = modelClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(modelClass.getName() + " needs a constructor without arguments", e);
		}
	}

	/** Keeps the row's key, and copies it into the class's own "id" field when it has one. */
	private static void setId(Object row, long id) throws IllegalAccessException {
		((DataSupport) row).baseObjId = id;
		for (Class<?> k = row.getClass(); k != DataSupport.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase("id")) {
					f.setAccessible(true);
					if (f.getType() == int.class || f.getType() == Integer.class) {
						f.set(row, (int) id);
					} else if (f.getType() == long.class || f.getType() == Long.class) {
						f.set(row, id);
					}
				}
			}
		}
	}

	private static SQLiteDatabase database(Class<?> modelClass) {
		// IF NOT EXISTS leaves an existing table as it is, so a field added later never gets a
		// column, while LitePal alters its tables when the version in litepal.xml rises.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
				.append(modelClass.getSimpleName()).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(modelClass)) {
			Class<?> t = f.getType();
			sql.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
					: t == float.class || t == Float.class || t == double.class || t == Double.class ? " REAL" : " INTEGER");
		}
		return LitePal.getDatabase(modelClass.getSimpleName(), sql.append(')').toString());
	}

	/** The mapped fields of the class and its superclasses below DataSupport, "id" left out. */
	private static List<Field> columns(Class<?> modelClass) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> k = modelClass; k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				Class<?> t = f.getType();
				// A java.util.Date field gets no column here and is neither saved nor read, though
				// LitePal maps Date fields.
				boolean simple = t == String.class || t.isPrimitive() && t != char.class && t != byte.class
						|| t == Integer.class || t == Long.class || t == Short.class || t == Boolean.class
						|| t == Float.class || t == Double.class;
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && simple
						&& !f.getName().equalsIgnoreCase("id")) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
