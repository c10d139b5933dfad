/*
 * Translates storable object classes, read by reflection, into table, id and column names and SQL
 * text, and generates Java source text for those classes. getStorageType classifies each field.
 * getStorableFields gathers the stored fields of a class and its ancestors up to the root storable
 * class. The naming helpers turn class and field names into table, id and column names. The
 * schema, prepare, accessor, collection, index, lookup and debug generators all walk that field
 * list and skip collection fields the same way, so column lists, placeholders and parameter
 * indexes line up across the SQL they emit. Three static maps memoize reflection results under
 * their own locks and are never cleared.
 */
package com.hp.clay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
    This class maintains a number of static string utility methods for
    translating object properties into things like table names
    and column names, and also for generating Java code and SQL schema
    text.
*/
public class StorableObjectUtilities {

	/**
	 * Pads a column name with spaces to exactly 48 characters so the SQL types in generated schema
	 * text line up; "orderId" gets 41 trailing spaces, and a name of 48 or more characters is cut
	 * to its first 48 with no space left before the type.
	 */
	private static String paddedName (String name) {
		return (name + "                                                ").substring(0,48);
	}

    private static final int VAR_CHAR_LIMIT = 255;
    private static final int FIXED_CHAR_LIMIT = 100;
    /**
     * Largest size, inclusive, mapped to a text column: 65535 characters.
     */
    private static final int TEXT_CHAR_LIMIT = 64*1024-1;
    /**
     * Largest size, inclusive, mapped to mediumtext: 16777215; a larger size matches no branch in
     * generateTableSchema and the column keeps its default text type.
     */
    private static final int MEDIUMTEXT_CHAR_LIMIT = 16*1024*1024-1;

    /**
        The declaredFieldsCache is a table that associates previously
        emitted field arrays with Class objects, in order to avoid
        frequent costly invocations of getDeclaredFields().
    */

    private static HashMap declaredFieldsCache = new HashMap();

    /**
        The storableFieldCache associates Class/String pairs with
        previously retrieved fields, using a HashMap of HashMaps
        discriminating on the class.
    */

    private static HashMap storableFieldCache = new HashMap();

    /**
        The field cache stores previously computed storable field
        association lists.  Since invocations of getStorableFields()
        are fairly expensive, this optimization is of particular
        importance to all code that performs reflective invocations on
        storable objects.
    */

    private static HashMap<Class<? extends StorableObject>,Vector<Field>> fieldCache =
    	new HashMap<Class<? extends StorableObject>,Vector<Field>>();

	/**
	 * Returns the fields of objectClass and of its ancestors below the root storable class that
	 * getStorageType does not mark NOT_STORED, with ancestors' fields first and each class's
	 * fields in getDeclaredFields order. The result is cached per class, and every caller receives
	 * the same Vector, so callers must treat it as read-only.
	 */
	public static Vector<Field> getStorableFields (Class<? extends StorableObject> objectClass) {
        Vector<Field> storableFields = null;
        // The whole lookup and scan run under the fieldCache lock, so a second thread asking for
        // the same class waits and then takes the finished list from the cache instead of scanning
        // again.
        synchronized (fieldCache) {
            storableFields = fieldCache.get (objectClass);
            if (storableFields != null)
                return storableFields;
            storableFields = new Vector<Field> ();
            // The empty Vector is cached before it is filled, but other threads can only reach it
            // after the lock is released, by which time it is complete.
            fieldCache.put (objectClass, storableFields);
            Class scanClass = objectClass;
            // The root class itself is excluded: the loop stops as soon as scanClass is the root,
            // so its fields never appear in the list.
            while (!scanClass.getName().equals (StorableObject.ROOT_CLASS_NAME)) {
                Field [] fields = getCachedDeclaredFields (scanClass);
                // Walking backwards and inserting at index 0 keeps each class's declared order.
                // Superclasses are scanned later, so their fields end up in front; for Base{a,b}
                // and Sub{c} the result is a, b, c.
                for (int i=fields.length-1; i>=0; i--) {
                    if (getStorageType (fields [i]) != StorableObject.NOT_STORED)
                        storableFields.insertElementAt (fields [i], 0);
                } // for
                scanClass = scanClass.getSuperclass();
                // A null superclass means the chain ran past java.lang.Object without meeting the
                // root; this is logged as critical, and the fields collected so far are cached and
                // returned.
                if (scanClass == null) {
                    Repository.trace (Repository.CRITICAL,
                                      objectClass.getName() +
                                      " is not a descendent of com.hp.clay.StorableObject");
                    break;
                } // if
            } // while
            return storableFields;
        } // synchronized
	} // getStorableFields

	/**
	 * Finds a declared field by name on objectClass or its ancestors below the root, without
	 * checking whether it is storable, and returns null when none matches. Subclasses are searched
	 * first, so a field re-declared in a subclass hides the ancestor's field.
	 */
	public static Field getStorableField (Class objectClass, String fieldName) {
        // Hits are remembered per requested class, not per declaring class. Misses are never
        // cached, so asking for an unknown name repeats the full walk each time.
        Field match = searchStorableFieldCache (objectClass, fieldName); 
        if (match != null)
            return match;
        Class scanClass = objectClass;
        while (!scanClass.getName().equals (StorableObject.ROOT_CLASS_NAME)) {
            Field [] fields = getCachedDeclaredFields (scanClass);
            for (int i=fields.length-1; i>=0; i--) {
                if (fields [i].getName().equals (fieldName)) {
                    // The cache lookup and this insert are separate locked sections, so two
                    // threads that miss together may both scan and both store the same Field.
                    insertIntoStorableFieldCache (objectClass, fieldName, fields [i]);
                    return fields [i];
                } // if
            } // for
            scanClass = scanClass.getSuperclass();
            // Same null-superclass guard as in getStorableFields: log as critical, stop the walk,
            // and fall through to return null.
            if (scanClass == null) {
                Repository.trace (Repository.CRITICAL,
                                  objectClass.getName() +
                                  " is not a descendent of com.hp.clay.StorableObject");
                break;
            } // if
        } // while
        return null;
	} // getStorableField

    /**
     * Memoizes Class.getDeclaredFields per class. The cached array itself is returned, so all
     * callers share it and must not reorder it or write into it.
     */
    private static Field[] getCachedDeclaredFields(Class objectClass){
        synchronized(declaredFieldsCache){
            Field[] cachedFields = (Field[]) declaredFieldsCache.get( objectClass );
            if ( cachedFields == null ){
                cachedFields = objectClass.getDeclaredFields();
                declaredFieldsCache.put( objectClass, cachedFields );
            }
            return cachedFields;
        }
    }

    /**
     * Adds field to the inner map for objectClass, creating that map on first use; a later insert
     * with the same name replaces the earlier entry.
     */
    private static void insertIntoStorableFieldCache( Class objectClass, 
                                                      String fieldName, Field field ){
        synchronized(storableFieldCache){
            HashMap fieldMap = (HashMap) storableFieldCache.get( objectClass );
            if ( fieldMap == null ) {
                fieldMap = new HashMap();
                storableFieldCache.put( objectClass, fieldMap );
            }
            fieldMap.put( fieldName, field );
        }
    } // insertIntoStorableFieldCache

    /**
     * Returns the cached Field for this class and name. It returns null when the class has no
     * inner map yet or when the name was never stored.
     */
    private static Field searchStorableFieldCache( Class objectClass, String fieldName ){
        Field field = null;
        synchronized( storableFieldCache ){
            HashMap fieldMap = (HashMap) storableFieldCache.get( objectClass );
            if ( fieldMap != null ){
                field = (Field) fieldMap.get( fieldName );
            }
        } 
        return field;
    } // searchStorableFieldCache

	/**
	 * Builds the select column list: the table-qualified id column, then one column per stored
	 * non-collection field in getStorableFields order. For com.x.Order with fields String name,
	 * Customer buyer and StorableList items it gives "orderTable.orderId, name, buyerId".
	 */
	public static String getColumnNames (Class objectClass) {
		String names = getTableName (objectClass.getName()) + "." + getIdColumnName (objectClass.getName());
		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();
            int storageType = getStorageType (field);
			// Collection fields contribute no column here. Every other column builder below skips
			// them the same way, which keeps column counts and placeholder counts equal.
			if ((storageType != StorableObject.STORED_AS_COLLECTION) &&
                (storageType != StorableObject.STORED_AS_TRANSIENT_COLLECTION)) {
				names += ", ";
				// A reference field is stored as the id of the referenced object, in a column
				// named after the field plus "Id"; the field buyer becomes buyerId.
				if (storageType == StorableObject.STORED_AS_REFERENCE)
					names += getDescriptorColumnName (field.getName());
				else
					names += getColumnName (field.getName());
			} // if
		} // while
		return names;
	} // getColumnNames

	/**
	 * Same columns as getColumnNames, but each one carries the table prefix; the Order example
	 * gives "orderTable.orderId, orderTable.name, orderTable.buyerId".
	 */
	public static String getColumnFullNames (Class objectClass) {
		String table = getTableName (objectClass.getName()) + ".";
		String names = table + getIdColumnName (objectClass.getName());
		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();
            int storageType = getStorageType (field);
			if ((storageType != StorableObject.STORED_AS_COLLECTION) &&
                (storageType != StorableObject.STORED_AS_TRANSIENT_COLLECTION)) {
				names += ", " + table;
				if (storageType == StorableObject.STORED_AS_REFERENCE)
					names += getDescriptorColumnName (field.getName());
				else
					names += getColumnName (field.getName());
			} // if
		} // while
		return names;
	} // getColumnFullNames

	/**
	 * Returns one "?" for the id plus one for each column getColumnNames emits. The Order example
	 * yields "?, ?, ?", so the placeholders match the insert column list position for position.
	 */
	public static String getColumnPlaceholders (Class objectClass) {
		String values = "?";
		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();
            int storageType = getStorageType (field);
            if ((storageType != StorableObject.STORED_AS_COLLECTION) &&
                (storageType != StorableObject.STORED_AS_TRANSIENT_COLLECTION))
                values += ", ?";
        } // while
        return values;
	} // getColumnPlaceholders

	/**
	 * Builds an update-style list such as "name = ?, buyerId = ?" for the Order example; the id
	 * column is not included.
	 */
	public static String getColumnNamesAndPlaceholders (Class objectClass) {
		String sets = "";
		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();
            int storageType = getStorageType (field);
            if ((storageType != StorableObject.STORED_AS_COLLECTION) &&
                (storageType != StorableObject.STORED_AS_TRANSIENT_COLLECTION)) {
				sets += ", ";
				if (storageType == StorableObject.STORED_AS_REFERENCE)
					sets += getDescriptorColumnName (field.getName()) + " = ?";
				else
					sets += getColumnName (field.getName()) + " = ?";
			} // if
		} // while
		// Drops the leading ", " of the first entry. A class with no stored non-collection fields
		// leaves sets empty, and substring(2) then throws StringIndexOutOfBoundsException; the
		// same holds for the full-name variant below.
		return sets.substring (2);
	} // getColumnNamesAndPlaceholders

	/**
	 * Table-qualified variant of the list above: the Order example gives "orderTable.name = ?,
	 * orderTable.buyerId = ?".
	 */
	public static String getColumnFullNamesAndPlaceholders (Class objectClass) {
		String table = getTableName (objectClass.getName()) + ".";
		String sets = "";
		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();
            int storageType = getStorageType (field);
            if ((storageType != StorableObject.STORED_AS_COLLECTION) &&
                (storageType != StorableObject.STORED_AS_TRANSIENT_COLLECTION)) {
				sets += ", " + table;
				if (storageType == StorableObject.STORED_AS_REFERENCE)
					sets += getDescriptorColumnName (field.getName()) + " = ?";
				else
					sets += getColumnName (field.getName()) + " = ?";
			} // if
		} // while
		return sets.substring (2);
	} // getColumnFullNamesAndPlaceholders

	/**
	 * Returns the text after the last dot, so "com.x.Order" becomes "Order". A name with no dot
	 * comes back unchanged, which lets the naming helpers accept both full and short class names.
	 */
	public static String getShortClassName (String className) {
		int eof = className.lastIndexOf (".");
		return (eof >= 0) ? className.substring (eof + 1) : className;
	} // getShortClassName

	/**
	 * "com.x.Order" and "Order" both map to "orderTable".
	 */
	public static String getTableName (String className) {
		return lowercased (getShortClassName (className)) + "Table";
	} // getTableName

	/**
	 * Field names are used as column names unchanged. Every column builder goes through this
	 * method, so a naming rule added here would apply to the schema and to the queries alike.
	 */
	public static String getColumnName (String fieldName) {
		return fieldName;
	} // getColumnName

	/**
	 * "com.x.Order" becomes "orderId". This is the primary key of the class's table, and the same
	 * formula names the id columns of join tables.
	 */
	public static String getIdColumnName (String className) {
		return lowercased (getShortClassName (className)) + "Id";
	} // getIdColumnName

	/**
	 * In this file it is applied to field names rather than class names: the field "buyer" gives
	 * "buyerId". getShortClassName cuts only at a dot and lowercased only touches the first
	 * letter, so a plain field name passes through unchanged apart from the suffix.
	 */
	public static String getDescriptorColumnName (String className) {
		return lowercased (getShortClassName (className)) + "Id";
	} // getDescriptorColumnName

	/**
	 * A null reference is stored as 0, the same value the generated setter code binds for a null
	 * reference field.
	 */
	public static long getDescriptorColumnValue (StorableObject object) {
		return (object != null) ? object.getDbid().longValue() : 0;
	} // getDescriptorColumnValue

	/**
	 * Uppercases only the first character, so "name" becomes "Name". An empty string throws
	 * StringIndexOutOfBoundsException, and so does lowercased below.
	 */
	public static String capitalized (String string) {
		return string.substring(0,1).toUpperCase() + string.substring(1);
	} // capitalized

	public static String lowercased (String string) {
		return string.substring(0,1).toLowerCase() + string.substring(1);
	} // lowercased

	/**
	 * Returns the child class name recorded for the relationship on fieldName, or null when no
	 * class in the hierarchy has a descriptor for it.
	 */
	public static String getRelatedClassName (Class objectClass, String fieldName) {
		StorableRelationshipDescriptor rd =
			getRelationship (objectClass, fieldName);
		return (rd != null) ? rd.childClassName : null;
	} // getRelatedClassName

	/**
	 * Asks the descriptor registry for the pair (class name, fieldName) at each level from
	 * objectClass upward and returns the first hit, so a subclass's descriptor overrides an
	 * ancestor's. The walk has no null-superclass check, so objectClass is expected to descend
	 * from the root storable class.
	 */
	public static StorableRelationshipDescriptor getRelationship (Class objectClass, String fieldName) {
		Class scanClass = objectClass;
		while (!scanClass.getName().equals (StorableObject.ROOT_CLASS_NAME)) {
			StorableRelationshipDescriptor rd =
				StorableRelationshipDescriptor.get (scanClass.getName(), fieldName);
			if (rd != null)
				return rd;
			scanClass = scanClass.getSuperclass();
		} // while
		return null;
	} // getRelationship

	/**
	 * Orders the two table names by String.compareTo so that both sides of a relationship agree on
	 * one name: ("com.x.Order", "com.x.Item") and ("com.x.Item", "com.x.Order") both give
	 * "itemTable2orderTable". The comparison is case-sensitive.
	 */
	public static String getRelationshipTableName (String className, String peerClassName) {
		String thisTableName = getTableName (className);
		String thatTableName = getTableName (peerClassName);
		if (thisTableName.compareTo (thatTableName) < 0)
			return thisTableName + "2" + thatTableName;
		else
			return thatTableName + "2" + thisTableName;
	} // getRelationshipTableName

	/**
	 * Classifies a field into one of the StorableObject storage codes that every other method here
	 * branches on. Types are matched by exact class name, so a subclass of Date or of the two
	 * collection classes is not recognized as one.
	 */
	public static int getStorageType (Field field) {
		// Any object type other than String, Date, StorableMap and StorableList, for example
		// Integer or an array, falls through to STORED_AS_REFERENCE and is later written as a
		// referenced object's id.
		Class fieldClass = field.getType();
		String fieldClassName = fieldClass.getName();

        // Static, final, transient and abstract fields are not stored in
        // columns; only StorableMap and StorableList ones are recognized.
        if ((field.getModifiers() & 
             (Modifier.FINAL | Modifier.STATIC | Modifier.TRANSIENT | Modifier.ABSTRACT)) != 0)
            return (fieldClassName.equals
                    ("com.hp.clay.StorableMap") ||
                    fieldClassName.equals
                    ("com.hp.clay.StorableList"))
                ? StorableObject.STORED_AS_TRANSIENT_COLLECTION
                : StorableObject.NOT_STORED;

        // Only int, long, float, double and boolean primitives are stored; char, byte and short
        // fall to NOT_STORED.
        if (fieldClass.isPrimitive()) {
			if (fieldClassName.equals (int.class.getName()))
                {
                    return StorableObject.STORED_AS_INTEGER;
                }
			else if (fieldClassName.equals (long.class.getName()))
                {
                    return StorableObject.STORED_AS_LONG;
                }
			else if (fieldClassName.equals (float.class.getName()))
                {
                    return StorableObject.STORED_AS_FLOAT;
                }
			else if (fieldClassName.equals (double.class.getName()))
                {
                    return StorableObject.STORED_AS_DOUBLE;
                }
			else if (fieldClassName.equals (boolean.class.getName()))
                {
                    return StorableObject.STORED_AS_BOOLEAN;
                }
            else{
                return StorableObject.NOT_STORED;
            }
        }
		else if (fieldClassName.equals ("java.lang.String"))
			{
                return StorableObject.STORED_AS_STRING;
            }
		else if (fieldClassName.equals ("java.util.Date"))
			{
                return StorableObject.STORED_AS_DATE;
            }
        else if (fieldClassName.equals ("com.hp.clay.StorableMap") ||
                 fieldClassName.equals ("com.hp.clay.StorableList"))
            return StorableObject.STORED_AS_COLLECTION;
        else
			return StorableObject.STORED_AS_REFERENCE;
    }
	
    /**
     * Gives the column name used when a field appears in a where or index clause: the "Id" form
     * for references and the plain field name otherwise, matching the names in getColumnNames.
     */
    protected static String getFieldNameString (Field field) {
        int storageType = getStorageType (field);
        if (storageType == StorableObject.STORED_AS_REFERENCE)
            return getDescriptorColumnName (field.getName());
        else
            return getColumnName (field.getName());
    }
	
    /**
     * Returns the Java text of one PreparedStatement setter call, without the receiver and without
     * the trailing semicolon, which the caller adds. For a Date field named created and index 1 it
     * returns "setLong (1, ( created == null ) ? 0 : created.getTime())". Collection and unstored
     * fields give null. The branches mirror the insert code in generatePrepareMethods.
     */
    protected static String setFieldValueString (Field field, int index){
        int storageType = getStorageType (field);
        if ( storageType == StorableObject.STORED_AS_STRING)
            return "setString (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_DATE)
            return "setLong (" + index + ", ( " + field.getName() +
                " == null ) ? 0 : " + field.getName() + ".getTime())";
        else if (storageType == StorableObject.STORED_AS_INTEGER)
            return "setInt (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_LONG)
            return "setLong (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_DOUBLE)
            return "setDouble (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_FLOAT)
            return "setFloat (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_BOOLEAN)
            return "setBoolean (" + index + ", " + field.getName() + ")";
        else if (storageType == StorableObject.STORED_AS_REFERENCE)
            return "setLong (" + index + ", ("  + field.getName() + " == " +
                "null ? 0 : " + field.getName() + ".getDbid().longValue()))";
        else
            return null;
    }

    // Queries

    static String getNewDbidInvocationString (){
        // Returns the call text of the getNextIds stored procedure with its three parameter
        // placeholders, which the caller binds.
        return "call getNextIds(?, ?, ?)";
    }

    static String getKeepAliveInvocationString (){
        // Returns the call text of the keepAlive stored procedure, which takes no parameters.
        return "call keepAlive()";
    }

    static String getTablePageInvocationString (){
        // Returns the paged select template exactly as written, with five placeholders.
        return "select * from ? where ? = ? limit ?,?";
    }

    static String getJDBCDriverPath () {
        // Fully qualified class name of the JDBC driver to load.
        return "com.mysql.jdbc.Driver";
    }

	/**
	 * Reads the MaxSize annotation on the field. With none, Integer.MAX_VALUE is returned, which
	 * is above every limit, so generateTableSchema keeps such a string as text and getKeyLength
	 * gives it a 255-character index prefix.
	 */
	private static int getMaxSize (Field field) {
		MaxSize maxSizeAnnotation = field.getAnnotation (MaxSize.class);
		if (maxSizeAnnotation == null)
			return Integer.MAX_VALUE;
		return maxSizeAnnotation.value();
	} // getMaxSize

	/** Generates the SQL schema definition associated with a Storable
	 * object. */

	public static String generateTableSchema (Class objectClass) {
		// Null is rejected explicitly rather than failing later inside getName.
		if (objectClass == null)
			throw new NullPointerException ();

		// Abstract classes get no table. Their stored fields appear only in the tables of their
		// concrete subclasses, which inherit them through getStorableFields.
		if (Modifier.isAbstract (objectClass.getModifiers()))
			return "";

		// The id column always comes first, matching column 1 in the select and insert text
		// produced by generatePrepareMethods.
		String fieldDefinitions = paddedName (getIdColumnName (objectClass.getName())) + "bigint unique not null";

		// Iterate through the template object in order to gather
		// all of the schema details.

		Vector storableFields = getStorableFields (objectClass);
		Iterator fields = storableFields.iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();

			int storageType = getStorageType (field);
			if ((storageType == StorableObject.STORED_AS_COLLECTION) ||
				(storageType == StorableObject.STORED_AS_TRANSIENT_COLLECTION))
				continue;

			// The separator is added before each column and after the skip, so skipped collection
			// fields leave no stray commas.
			fieldDefinitions += ",\n    ";

			// Now handle the column name & type that are
			// associated with the various object descriptors.

			if (storageType == StorableObject.STORED_AS_REFERENCE) {
				// References become non-null bigint columns holding the target's id, with 0
				// standing for no target, as getDescriptorColumnValue gives.
				fieldDefinitions +=
					paddedName (getDescriptorColumnName (field.getName())) +
					"bigint not null";
			}

			else if (storageType == StorableObject.STORED_AS_STRING) {
				// String columns are sized from @MaxSize: 40 gives char(40), 200 gives
				// varchar(200), 1000 gives text and 100000 gives mediumtext, while no annotation
				// keeps text. A value of zero or below still takes the char branch.
				String type = "text";
				int maxSize = getMaxSize (field);
				if (maxSize <= FIXED_CHAR_LIMIT)
					type = "char(" + maxSize + ")";
				else if (maxSize <= VAR_CHAR_LIMIT)
					type = "varchar(" + maxSize + ")";
				else if (maxSize <= TEXT_CHAR_LIMIT)
					type = "text";
				else if (maxSize <= MEDIUMTEXT_CHAR_LIMIT)
					type = "mediumtext";
				fieldDefinitions +=
					paddedName (field.getName()) +
					type;
			}

			else if (storageType == StorableObject.STORED_AS_DATE) {
				// Dates are stored as bigint values from Date.getTime, with 0 for null, as the
				// generated insert code binds them.
				fieldDefinitions +=
					paddedName (field.getName()) +
					"bigint";
			}

			else if (storageType == StorableObject.STORED_AS_INTEGER) {
				fieldDefinitions +=
					paddedName (field.getName()) +
					"integer";
			}

			else if (storageType == StorableObject.STORED_AS_LONG) {
				fieldDefinitions +=
					paddedName (field.getName()) +
					"bigint";
			}

			else if (storageType == StorableObject.STORED_AS_DOUBLE) {
				fieldDefinitions +=
					paddedName (field.getName()) +
					"double precision";
			}

			else if (storageType == StorableObject.STORED_AS_FLOAT) {
				fieldDefinitions +=
					paddedName (field.getName()) +
					"float";
			}

			else if (storageType == StorableObject.STORED_AS_BOOLEAN) {
				// Booleans use the integer column type.
				fieldDefinitions +=
					paddedName (field.getName()) +
					"integer";
			}

		} // while

        // The separator before the primary key clause is added unconditionally, because the id
        // column guarantees that at least one column already exists.
        fieldDefinitions += ",\n    ";

		fieldDefinitions +=
			"primary key (" + getIdColumnName (objectClass.getName()) + ")";

		// For com.x.Order with one String name field, the first table reads "create table
		// orderTable (", then the padded orderId with "bigint unique not null", then the padded
		// name with text, then "primary key (orderId)" and ");", one item per line.
		String tables =
			"create table " +
			getTableName (objectClass.getName()) +
			" (\n    " + fieldDefinitions + "\n);";

		// Now generate tables for all of the relationships.

		String sourceId = getIdColumnName (objectClass.getName());

		// A second pass over the same field list, this time only for non-transient collections,
		// each of which gets a join table; transient collections get no table here.
		fields = storableFields.iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();

			int storageType = getStorageType (field);
			if (storageType != StorableObject.STORED_AS_COLLECTION)
				continue;

			// A descriptor must exist for every such field, because rd is dereferenced without a
			// null check.
			StorableRelationshipDescriptor rd =
				getRelationship (objectClass, field.getName());
			String peerClassName = rd.childClassName;
			String peerClassFieldName = rd.childFieldName;
			Class peerClass = StorableObject.getObjectClass (peerClassName);
			String tableName = getRelationshipTableName (objectClass.getName(), peerClassName);

			// The relationship is symmetric when the peer class also has a descriptor for its
			// field pointing back. Both classes would then emit the same join table, so only one
			// of them does.
			boolean isSymmetric =
				(getRelationship (peerClass, peerClassFieldName) != null);

			// Only the side whose full class name sorts first emits a symmetric join table. For
			// com.x.Item and com.x.Order, Order's pass skips it and Item's pass writes
			// itemTable2orderTable.
			if (isSymmetric && (peerClassName.compareTo (objectClass.getName()) < 0))
				continue;

			String targetId = getIdColumnName (peerClassName);
			String keyDefinition;

			// The two id columns are placed in alphabetical order, itemId before orderId, so the
			// column layout and the primary key are the same whichever class emits the table.
			if (sourceId.compareTo (targetId) < 0) {
				// fieldDefinitions is reused here to hold the join table's columns; the main table
				// text is already kept in tables.
				fieldDefinitions =
					paddedName (sourceId) + "bigint not null,\n    " +
					paddedName (targetId) + "bigint not null,\n    ";
				keyDefinition = "primary key (" + sourceId + ", " + targetId + ")";
			}
			else {
				fieldDefinitions =
					paddedName (targetId) + "bigint not null,\n    " +
					paddedName (sourceId) + "bigint not null,\n    ";
				keyDefinition = "primary key (" + targetId + ", " + sourceId + ")";
			}

			// Each join table is appended after the class table, separated by a blank line.
			tables +=
				"\n\n" + "create table " + getRelationshipTableName (objectClass.getName(),
																	 peerClassName) + " (\n" +
				"    " + fieldDefinitions + keyDefinition + "\n);";

		} // while

		return tables;

	} // generateTableSchema

	/** This method generates Java methods for preparing data to be
	 * stored or retrieved from the database.  In particular, these
	 * methods are used for seting the fields inside of a prepared
	 * statement.  */

	public static String generatePrepareMethods (Class objectClass) {

		// The short name is enough because the naming helpers strip to the last dot anyway; it
		// also appears in the text of the generated javadoc.
		String objectClassName = getShortClassName (objectClass.getName());
		String prefix = "        statement.";
		// The column list and the placeholders come from the same field walk, so for the Order
		// example the insert reads "insert into orderTable (orderTable.orderId, name, buyerId)
		// values (?, ?, ?)".
		String insertString =
			"insert into " + getTableName (objectClassName) +
			" (" + getColumnNames (objectClass) + ")" +
			" values (" + getColumnPlaceholders (objectClass) + ")";
		// Parameter 1 is always the dbid, matching the id column that getColumnNames puts first.
		String setInsertParameters = prefix + "setLong (1, getDbid().longValue());\n";
		// Holds the next parameter index. It advances only when a setter line is emitted, so the
		// indexes stay in step with the columns that getColumnNames lists after the id.
		int insertCount = 2;

		String selectString =
			"select " + getColumnNames (objectClass) + " from " + getTableName (objectClassName) +
			" where " + getIdColumnName (objectClassName) + " = ?";
		// Select and delete both bind only the dbid at index 1, so the same line is reused in both
		// generated methods.
		String setSelectParameter = prefix + "setLong (1, getDbid().longValue());";

		String deleteString =
			"delete from " + getTableName (objectClassName) +
			" where " + getIdColumnName (objectClassName) + " = ?";

		// Iterate through the fields that may be persisted. For each
		// field, append an SQL parameter initialization statement to
		// the insert parameters list.

		Iterator fields = getStorableFields (objectClass).iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();

			int storageType = getStorageType (field);

			// Ignore fields that do not translate to an SQL column.

			if ((storageType == StorableObject.STORED_AS_COLLECTION) ||
				(storageType == StorableObject.STORED_AS_TRANSIENT_COLLECTION))
				continue;

			// A <code>String</code> field.

			if (storageType == StorableObject.STORED_AS_STRING) {
				setInsertParameters +=
					prefix + "setString (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// Date objects require to have their long integer values
			// retrieved using getTime() before they are stored.

			else if (storageType == StorableObject.STORED_AS_DATE) {
				setInsertParameters +=
					prefix + "setLong (" + insertCount++ + ", ( " +
					field.getName() + " == null ) ? 0 : " +
					field.getName() + ".getTime());\n";
			}

			// A 32-bit <code>int</code> primitive.

			else if (storageType == StorableObject.STORED_AS_INTEGER) {
				setInsertParameters +=
					prefix + "setInt (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// A 64-bit <code>long</code> primitive.

			else if (storageType == StorableObject.STORED_AS_LONG) {
				setInsertParameters +=
					prefix + "setLong (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// A 64-bit <code>double</code>.

			else if (storageType == StorableObject.STORED_AS_DOUBLE) {
				setInsertParameters +=
					prefix + "setDouble (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// A 32-bit <code>float</code>.

			else if (storageType == StorableObject.STORED_AS_FLOAT) {
				setInsertParameters +=
					prefix + "setFloat (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// A boolean is stored in a INT column.

			else if (storageType == StorableObject.STORED_AS_BOOLEAN) {
				setInsertParameters +=
					prefix + "setBoolean (" + insertCount++ + ", " +
					field.getName() + ");\n";
			}

			// Storable objects are stored in BIGINT columns and are
			// actually identified by their unique integral
			// identifier.

			else if (storageType == StorableObject.STORED_AS_REFERENCE) {
				// A null reference binds 0, matching the bigint not null column from
				// generateTableSchema.
				setInsertParameters +=
					prefix + "setLong (" + insertCount++ + ", ("  +
					field.getName() + " == " +
					"null ? 0 : " + field.getName() +
					".getDbid().longValue()));\n";
			}

		} // while

		// Each generated method first asks the connection context for a cached statement under
		// CLASS_NAME and an operation key, passing null SQL. Only on a null result does it pass
		// the SQL text to create the statement. The parameter lines are then applied to that
		// statement before it is returned.
		return "\n" + 
            "    /** This method must be provided in order for the " +
			objectClassName + " object to become \n" +
			"        storable, i.e. so it can be added to the database.  */ \n" +
			"    protected CachedPreparedStatement prepareInsert (ConnectionContext context) \n" +
			"                                    throws SQLException { \n" +
			"        CachedPreparedStatement cps =  \n" +
			"            context.getStatement (CLASS_NAME, \"insert\", null); \n" +
			"        if (cps == null)\n" +
			"            cps = context.getStatement (CLASS_NAME, \"insert\",\"" + insertString + "\");\n" +
			"        PreparedStatement statement = cps.getStatement(); \n" +
			"        \n" +
			setInsertParameters + "\n" +
            "        return cps; \n" +
			"    } // prepareInsert \n" +
			"\n" +
			"    /** This method must be provided in order for the " +
			objectClassName + " object to become \n" +
			"        storable, i.e. so it can be deleted from the database. */ \n" +
			"    protected CachedPreparedStatement prepareDelete (ConnectionContext context) \n" +
			"                                    throws SQLException { \n" +
			"        CachedPreparedStatement cps =  \n" +
			"            context.getStatement (CLASS_NAME, \"delete\", null); \n" +
			"        if (cps == null)\n" +
			"            cps = context.getStatement (CLASS_NAME, \"delete\", \"" + deleteString + "\");\n" +
			"        PreparedStatement statement = cps.getStatement(); \n" +
			"        \n" +
			setSelectParameter + "\n" +
            "        return cps; \n" +
			"    } // prepareDelete \n" +
			"\n" +
			"    /** This method must be provided in order for the " +
			objectClassName + " object to become \n" +
			"        storable, i.e. so it can be retrieved from the database. */ \n" +
			"    protected CachedPreparedStatement prepareSelect (ConnectionContext context) \n" +
			"                                    throws SQLException { \n" +
			"        CachedPreparedStatement cps =  \n" +
			"            context.getStatement (CLASS_NAME, \"select\", null); \n" +
			"        if (cps == null)\n" +
			"            cps = context.getStatement (CLASS_NAME, \"select\", \"" + selectString + "\"); \n" +
			"        PreparedStatement statement = cps.getStatement(); \n" +
			"        \n" +
			setSelectParameter + "\n" +
            "        return cps; \n" +
			"    } // prepareSelect \n";

	} // generatePrepareMethods()

    /** Checks a class to see if its superclasses contain a method. */

    private static boolean methodExists (Class objectClass, String methodName, Class [] parameterClasses) {
        // getMethod sees only public methods, declared or inherited, so a private or protected
        // method of the same name is not detected.
        try {
            Method method = objectClass.getMethod (methodName, parameterClasses);
            return (method != null);
        }
        catch (Exception e) {}
        return false;
    } // methodExists

	/**	Creates methods to set and get the various fields of this
     *  object.
		@param objectClass Class object of the object that is
							being enhanced with the code generated by this method
	*/

	public static String generateGetSetMethods (Class objectClass) {
		// Returns null instead of throwing when no class is given.
		if (objectClass == null)
			return null;

		String code = "";

		// Only fields declared directly on objectClass get accessors; inherited fields get theirs
		// when their declaring class is generated.
		Field [] fields = getCachedDeclaredFields (objectClass);
		for (int i=0; i<fields.length; i++) {
			int storageType = getStorageType (fields [i]);
			if (storageType == StorableObject.NOT_STORED ||
				storageType == StorableObject.STORED_AS_COLLECTION ||
				storageType == StorableObject.STORED_AS_TRANSIENT_COLLECTION)
				continue;
			// The short type name is written into the generated signature, so the generated file
			// needs a matching import or must share the type's package.
			String returnType = getShortClassName (fields [i].getType().getName());
			String fieldName = fields [i].getName();
			String capFieldName = capitalized (fieldName);
			// Used only in the text of the setter comment for reference fields.
			String capClassName = capitalized (getShortClassName (objectClass.getName()));

            // First we generate the get() code for this field. If there is a method
            // already defined, then we defined this one with a name that is offset
            // by a leading underscore.

            String getMethodName = "get" + capFieldName;
            String getMethodScope = "public";
            // When a public getter already exists, the generated one becomes a private method with
            // a leading underscore, so getName turns into private _getName and the existing public
            // method keeps its name.
            if( methodExists( objectClass, "get" + capFieldName, new Class[]{} )){
                getMethodName = "_" + getMethodName;
                getMethodScope = "private";
            }

			// For reference fields the generated getter checks the target with isZombie and loads
			// it on first access if it is not yet loaded. Other fields are returned directly.
			code =
				code + "\n" +
				"    /** Returns the value of the " + fieldName + " property.  */\n" +
				"    " + getMethodScope + " " + returnType + " " + getMethodName + " () {\n" +
				(storageType == StorableObject.STORED_AS_REFERENCE ?
				 "        if (" + fieldName + " != null)\n" +
				 "            isZombie (" + fieldName + ", this);\n" : "") +
				(storageType == StorableObject.STORED_AS_REFERENCE ?
				 "        if (this." + fieldName + " != null && !this." + fieldName + ".isLoaded())\n" +
				 "            this." + fieldName + ".load ();\n" : "") +				 
				"        return this." + fieldName + ";\n" + 
				"    } // " + getMethodName + "\n";

            // Next we generate the set() code for this field. If there is a method
            // already defined, then we define this one with a name that is offset
            // by a leading underscore.

            String setMethodName = "set" + capFieldName;
            String setMethodScope = "public";
            // The setter check uses the field's own type as the parameter, so an overload taking a
            // different type does not trigger the rename.
            if( methodExists( objectClass, "set" + capFieldName, new Class[]{ fields [i].getType() } )){
                setMethodName = "_" + setMethodName;
                setMethodScope = "private";
            }

			// Generated setters assign the value and call setFieldDirty only when the value
			// changes. Primitives and Dates are compared with !=, so a Date counts as changed
			// whenever a different instance is passed. Strings and references use equals, with
			// explicit null handling.
			code =
				code + "\n" +
				"    /** Sets the " + capFieldName + " property to the specified value.  " +
				(storageType == StorableObject.STORED_AS_REFERENCE ?
				 "\n        Note that this should not be used as a means to add this object to the \n" +
				 "        list of children of the " +capFieldName + " parent.  An appropriate" +
				 "\n        call to <em>add" + capClassName + "</em> " +
				 ", if available, " +
				 "\n        should be made on the " + capFieldName + " parent object instead.  " :
				 "") + "*/\n" +
				"    " + setMethodScope + " void " + setMethodName + " (" +
				returnType + " " + fieldName + ") {\n" +
				(storageType == StorableObject.STORED_AS_REFERENCE ?
				 "        if (" + fieldName + " != null)\n" +
				 "            isZombie (" + fieldName + ", this);\n" : "") +
				((storageType != StorableObject.STORED_AS_REFERENCE) &&
				 (storageType != StorableObject.STORED_AS_STRING) ?
				 ("        if (this." + fieldName + " != " + fieldName + ") {\n") :
				 ("        if ((this." + fieldName + " != null && " +
				  "!this." + fieldName + ".equals (" + fieldName + ")) || \n" +
				  "            (this." + fieldName + " == null && " + fieldName + " != null)) {\n")) +
				"            this." + fieldName + " = " + fieldName + ";\n" +
				"            setFieldDirty (\"" + fieldName + "\");\n" +
				"        } // if\n" +
				"    } // " + setMethodName + "\n";

		} // for

		return code;

	} // generateGetSetMethods

	/**
	 * Generates the Java methods a parent class uses to reach one collection field: load, get, two
	 * iterators, clear, add, remove and a single-element get. The code emitted depends on the kind
	 * of collection field. A transient one is a strong relationship, reached through the child's
	 * reference to the parent. A stored one is a weak relationship, loaded through
	 * loadRelationship.
	 */
	public static String generateCollectionMethods (Class parentObjectClass,
													String collectionFieldName,
													Class collectedObjectClass,
													String parentObjectFieldName) {

		// Verify the input variables.

		if ((parentObjectClass == null) || (collectedObjectClass == null))
			return null;

        // The field is expected to exist; a null here fails with NullPointerException inside
        // getStorageType.
        Field collectionField =
            getStorableField (parentObjectClass, collectionFieldName);

		// Any field other than a StorableMap or StorableList is rejected through Repository.panic.
		if ((getStorageType (collectionField) != StorableObject.STORED_AS_COLLECTION) &&
            (getStorageType (collectionField) != StorableObject.STORED_AS_TRANSIENT_COLLECTION))
			Repository.panic (new IllegalAccessException (collectionFieldName + " is not a StorableCollection"));

		StorableRelationshipDescriptor collectionRelationship =
			getRelationship (parentObjectClass, collectionFieldName);

		StorableRelationshipDescriptor parentRelationship =
			getRelationship (collectedObjectClass, parentObjectFieldName);

		// A collection field with the final, static, transient or abstract modifier marks a strong
		// relationship.
		boolean isStrongRelationship = (getStorageType (collectionField) ==
										StorableObject.STORED_AS_TRANSIENT_COLLECTION);
		// A non-transient collection is symmetric when both sides carry a relationship descriptor.
		// In that case the generated add and remove also update the child's own collection that
		// points back.
		boolean isWeakRelationshipSymmetric =
			(!isStrongRelationship &&
			 (collectionRelationship != null) && (parentRelationship != null));

		// Gather additional data about the relationship.

		String capCollectionFieldName = capitalized (collectionFieldName);
		String collectionTypeName = getShortClassName (collectionField.getType().getName());
		String collectedObjectClassName = getShortClassName (collectedObjectClass.getName());
		String parentObjectClassName = getShortClassName (parentObjectClass.getName());
		
		Field parentObjectField =
			getStorableField (collectedObjectClass, parentObjectFieldName);

		// The singular name shapes the names of the add, remove and single-element get methods.
		// When the descriptor gives none, the child class's short name is used, so Item children
		// give addItem and removeItem.
		String childSingularName = (collectionRelationship != null && collectionRelationship.singularName != null) ?
			collectionRelationship.singularName : collectedObjectClassName;

		// A strong relationship needs a reference field on the child that points back at the
		// parent. A symmetric weak one needs a collection field there.
		if (isStrongRelationship && (getStorageType (parentObjectField)) != StorableObject.STORED_AS_REFERENCE)
			Repository.panic (new IllegalAccessException (parentObjectField + " is not a StorableObject"));
		else if (isWeakRelationshipSymmetric &&
                 (getStorageType (parentObjectField)) != StorableObject.STORED_AS_COLLECTION )
			Repository.panic (new IllegalAccessException (parentObjectField + " is not a StorableCollection"));

        String methodName = "";
        String methodScope = "";
		String code = "";

        // Generate the load<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.

        methodName = "load" + capCollectionFieldName;
        methodScope = "public";
        
        // Every method below follows the same rename rule as the accessors: if a public method
        // with that name and signature exists, the generated one becomes private and gains a
        // leading underscore.
        if( methodExists( parentObjectClass, methodName, new Class[]{} )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		// The load method always replaces the field with a new empty collection before filling it,
		// then returns it.
		code =
			code + "\n" +
			"    /** Loads and returns the collection of " + collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " " + collectionTypeName + " " + methodName + " () {\n" +
            "        " + collectionFieldName + " = new " + collectionTypeName + " ();\n" +
            (isStrongRelationship ?
             ("        loadReferringObjects (\"" + collectedObjectClass.getName() +
              "\", \"" + collectionFieldName + "\", \"" + parentObjectFieldName + "\");\n") :
             "        loadRelationship (\"" + collectionFieldName + "\");\n") +
            "        return " + collectionFieldName + ";\n" +
			"    } // " + methodName + "\n";

        // Generate the get<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.
        
        methodName = "get" + capCollectionFieldName;
        methodScope = "public";
        
        if( methodExists( parentObjectClass, methodName, new Class[]{} )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		// The generated getter loads lazily, only while the field is still null.
		code =
			code + "\n" +
			"    /** Returns the collection of " + collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " " + collectionTypeName + " " + methodName + " () {\n" +
            "        if (" + collectionFieldName + " == null)\n" +
			"            load" + capCollectionFieldName + "();\n" +
        "        return " + collectionFieldName + ";\n" +
			"    } // " + methodName + "\n";

        // Generate the get<FieldName>Iterator() code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.

        methodName = "get" + capCollectionFieldName + "Iterator";
        methodScope = "public";
        
        if( methodExists( parentObjectClass, methodName, new Class[]{} )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		// The no-argument iterator passes null and false as the sort field and the sort order.
		code =
			code + "\n" +
			"    /** Returns the collection of " + collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " StorableIterator " + methodName + " () {\n" +
            (isStrongRelationship ?
             ("        return getReferringObjectsIterator (\"" + collectedObjectClass.getName() + "\", " +
              "\"" + collectionFieldName + "\", \"" + parentObjectFieldName + "\", " +
              "null, false);\n") :
             ("        return getRelationshipIterator (\"" + collectionFieldName + "\", null, false);\n")) +
			"    } // " + methodName + "\n";

        // Generate the get<FieldName>Iterator(String, boolean) code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.
        
        methodName = "get" + capCollectionFieldName + "Iterator";
        methodScope = "public";
        
        // Both iterator overloads share a name, so each one checks its own parameter list when
        // deciding whether to rename.
        if( methodExists( parentObjectClass, methodName, 
                new Class[]{ String.class, boolean.class } )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		code =
			code + "\n" + 
			"    /** Returns the collection of " + collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " StorableIterator " + methodName + " (String sortFieldName, " +
			"boolean isAscending) {\n" +
            (isStrongRelationship ?
             ("        return getReferringObjectsIterator (\"" + collectedObjectClass.getName() + "\", " +
              "\"" + collectionFieldName + "\", \"" + parentObjectFieldName + "\", " +
              "sortFieldName, isAscending);\n") :
             ("        return getRelationshipIterator (\"" + collectionFieldName + "\", " + 
              "sortFieldName, isAscending);\n")) +			
			"    } // " + methodName + "\n";

        // Next we generate the clear<FieldName> code for this field. If there is a method
        // already defined, then we defined this one with a name that is offset
        // by a leading underscore.

        methodName = "clear" + capCollectionFieldName;
        methodScope = "public";
        if( methodExists( parentObjectClass, methodName, new Class[]{} )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

        // Setting the field to null after clearing makes the next get, add, remove or
        // single-element get call reload the collection.
        code =
            code + "\n" +
            "    /** Clears the collection of " + collectedObjectClassName + " objects for this " +
            parentObjectClassName + ".\n" +
            "        Provided to allow applications to explicitely drop references to child " + 
            collectedObjectClassName + " objects.  Please note that subsequent\n " +
            "        invocations of get/load/add/remove methods will reload the collection. */\n" +
            "    " + methodScope + " void " + methodName + " () {\n" +
            "        if(" + collectionFieldName + " != null) { \n" +
            "            " + collectionFieldName + ".clear ();\n" +
            "            " + collectionFieldName + " = null;\n" +
            "        }\n" +
            "    } // " + methodName + "\n";

        // Generate the add<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.

        methodName = "add" + childSingularName;
        methodScope = "public";
        if( methodExists( parentObjectClass, methodName, 
                new Class[]{ collectedObjectClass } )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		// In a strong relationship, add passes the child, the parent setter name such as
		// "setOrder", and this to the collection's add, then marks the collection changed. In a
		// weak one it adds the child, adds this to the child's matching collection when symmetric
		// and present, marks the collection changed on both objects and marks the parent dirty.
		code =
			code + "\n" +
			"    /** Adds the specified " + collectedObjectClassName + " to the collection of " + 
            collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " void " + methodName + " (" + collectedObjectClassName + " " +
			lowercased (childSingularName) + ") {\n" +
			"        if (" + lowercased (childSingularName) + " != null)\n" +
			"            isZombie (" + lowercased (childSingularName) + ", this);\n" +
			"        if (" + collectionFieldName + " == null)\n" +
			"            load" + capCollectionFieldName + "();\n" +
            "        " + collectionFieldName +
            ((isStrongRelationship) ?
             (".add (" + lowercased (childSingularName) + ", " +
              "\"set" + capitalized (parentObjectFieldName) + "\", this);\n" +
              ("        collectionChanged(\"" + collectionFieldName + "\");\n")) : 
             (".add (" + lowercased (childSingularName) + ");\n" +
              ((isWeakRelationshipSymmetric) ? ("        if (" + 
                                                lowercased (childSingularName) + "." + 
                                                parentObjectFieldName + " != null)\n" +
                                                "            " + lowercased (childSingularName) + "." +
                                                parentObjectFieldName + ".add (this);\n") : "") +
              "        collectionChanged(\"" + collectionFieldName + "\");\n" + 
              "        " + lowercased (childSingularName) + 
              ".collectionChanged(\"" + collectionFieldName + "\");\n" + 
                                                "        setDirty ();\n")) +
			"    } // " + methodName + "\n";

        // Generate the remove<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.

        methodName = "remove" + childSingularName;
        methodScope = "public";
        if( methodExists( parentObjectClass, methodName, 
                new Class[]{ collectedObjectClass } )){
            methodName = "_" + methodName;
            methodScope = "private";
        }

		// Remove mirrors add. A strong relationship clears the child's parent reference through
		// set<Parent> (null). A weak one removes this from the child's matching collection when
		// symmetric and present, then marks both sides changed and the parent dirty.
		code =
			code + "\n" +
			"    /** Removes the specified " + collectedObjectClassName + " from the collection of " + 
            collectedObjectClassName + " objects for this " +
			parentObjectClassName + ".  */\n" +
			"    " + methodScope + " void " + methodName + " (" + collectedObjectClassName + " " + 
			lowercased (childSingularName) + ") {\n" +
			"        if (" + lowercased (childSingularName) + " != null)\n" +
			"            isZombie (" + lowercased (childSingularName) + ", this);\n" +
			"        if (" + collectionFieldName + " == null)\n" +
			"            load" + capCollectionFieldName + "();\n" +
			"        " + collectionFieldName + ".remove (" + lowercased (childSingularName) + ");\n" +
            ((isStrongRelationship ? 
              ("        " + lowercased (childSingularName) + ".set" + 
               capitalized(parentObjectFieldName) + " (null);\n" +
               ("        collectionChanged(\"" + collectionFieldName + "\");\n")) : 
              (((isWeakRelationshipSymmetric) ? ("        if (" + 
                                                 lowercased (childSingularName) + "." + 
                                                 parentObjectFieldName + " != null)\n" +
                                                 "            " + lowercased (childSingularName) + "." + 
                                                 parentObjectFieldName + ".remove (this);\n") : "") +
               "        collectionChanged(\"" + collectionFieldName + "\");\n" +
               "        " + lowercased (childSingularName) + ".collectionChanged(\"" + collectionFieldName + "\");\n" + 
               "        setDirty ();\n"))) +
			"    } // " + methodName + "\n";

		// Generate the get<ChildSingleName> code.

		methodName = "get" + childSingularName;
        methodScope = "public";
        // Either an int or a Dbid overload of the single-element getter counts as already defined,
        // since only one of the two is generated.
        if( methodExists( parentObjectClass, methodName, new Class[]{ int.class } ) ||
            methodExists( parentObjectClass, methodName, new Class[]{ Dbid.class } )){
            methodName = "_" + methodName;
            methodScope = "private";
        }
        
		// A StorableList collection gets a getter by int index; any other collection type, such as
		// StorableMap, gets a getter by Dbid.
		code =
			code + "\n" +
			(collectionTypeName.equals ("StorableList") ?
             ("    /** Returns the " + collectedObjectClassName + " at the specified index in the collection of " +
              collectedObjectClassName + " objects for this " + parentObjectClassName + ".  */\n" +
              "    " + methodScope + " " + collectedObjectClassName + " " + methodName + " (int index) {\n" +
              "        if (" + collectionFieldName + " == null)\n" +
              "            load" + capCollectionFieldName + "();\n" +
        "        return (" + collectedObjectClassName + ") " + collectionFieldName + ".get (index);\n" +
              "    } // " + methodName + "\n") :
             ("    /** Returns the " + collectedObjectClassName + " with the specified ID in the collection of " +
              collectedObjectClassName + " objects for this " + parentObjectClassName + ".  */\n" +
              "    " + methodScope + " " + collectedObjectClassName + " " + methodName + " (Dbid id) {\n" +
              "        if (" + collectionFieldName + " == null)\n" +
              "            load" + capCollectionFieldName + "();\n" +
              "        return (" + collectedObjectClassName + ") " + collectionFieldName + ".get (id);\n" +
              "    } // " + methodName + "\n"));

		return code;

	} // generateCollectionMethods

	/** Generates a CREATE INDEX statement for this object.
		@param objectClass template class for this storable object. */
	public static String generateSecondaryIndex (Class objectClass, String getByFieldName, String variant) {
		// A null class gives null. The field must exist, because a missing one fails when
		// getKeyLength reads its type.
		if (objectClass == null)
			return null;
		Field getByField =
			getStorableField (objectClass, getByFieldName);
		String capGetByFieldName = capitalized (getByFieldName);
		String objectClassName = getShortClassName (objectClass.getName());
		// Only the exact strings "unique", "ascending" and "descending" change the statement; any
		// other variant, null included, produces a plain index.
		String uniqueVariant = ("unique".equals (variant) ? "unique " : "");
		String sortVariant = ("ascending".equals (variant) ? " asc" :
							  ("descending".equals (variant) ? " desc" :
							   ""));
		String keyLength = getKeyLength (getByField);
		// Order with field name and variant "unique" gives "create unique index orderByName on
		// orderTable (name);". A reference field buyer is indexed on buyerId.
		return
			"create " + uniqueVariant + "index " +
			lowercased (objectClassName) + "By" + capGetByFieldName + " on " +
			getTableName (objectClassName) +
			" (" + getFieldNameString (getByField) + keyLength + sortVariant + ");\n";
	}

	/**
	 * Strings wider than the varchar limit, unannotated ones included, are indexed on a
	 * 255-character prefix, giving "(255)"; every other column is indexed whole.
	 */
	private static String getKeyLength (Field field) {
		if ((getStorageType (field) == StorableObject.STORED_AS_STRING) && (getMaxSize (field) > VAR_CHAR_LIMIT))
			return "(" + VAR_CHAR_LIMIT + ")";
		else
			return "";
	}
	
	/** Generates Java code to get a storable object of the
	 * specified class, using a unique key in order to retrieve the
	 * object.
		@param objectClass template class for this storable object.
		@param getByFieldName name of the unique field that is used
		to retrieve the object.
	 */
	public static String generateGetByMethod (Class objectClass, String getByFieldName, boolean newOnly) {
		// A null class gives null. An unknown getByFieldName fails with NullPointerException at
		// getType.
		if (objectClass == null)
			return null;
		Field getByField =
			getStorableField (objectClass, getByFieldName);
		Class getByFieldClass = getByField.getType();
		String capGetByFieldName = capitalized (getByFieldName);
		String objectClassName = getShortClassName (objectClass.getName());

        // Generate the get<ObjectClass>By<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.
        
        String methodName = "get" + objectClassName + "By" + capGetByFieldName;
        String methodScope = "public";
        // The rename check uses the key field's type as the single parameter, matching the
        // signature generated below.
        if( methodExists( objectClass, methodName, new Class []{ getByFieldClass })){
            methodName = "_" + methodName;
            methodScope = "private";
        }
        
		// The generated method caches its statement under "getBy<Field>", binds the key value as
		// parameter 1 and reads only the first row. Column 1 of that row is the id, which is used
		// to fetch or build the object through getFromCache, and no row gives null. With newOnly
		// false, a deprecated getBy<Field> alias is added that delegates to the main method.
		return
            "    /** Returns the " + objectClassName + " which has the \n" +
            "        " + getByFieldName + " of the specified value.  */\n" +
            "    " + methodScope + " static " + objectClassName + " " + methodName + " (" + 
			getShortClassName(getByFieldClass.getName()) + " " +
			getByFieldName + ") {\n" +
			"        Class objectClass = " + objectClassName + ".class;\n" +
			"        ConnectionContext context = Repository.currentContext();\n" +
			"        CachedPreparedStatement cps = null;\n" +
			"        try {\n" +
			"            cps = context.getStatement (objectClass.getName(), \n" +
			"                                        \"getBy" + capGetByFieldName + "\"" + ", null);\n" +
			"            if (cps == null)\n" +
			"                cps = context.getStatement (objectClass.getName(), \n" +
			"                                            \"getBy" + capGetByFieldName + "\"" + ", \n" +
			"                                            \"select " + getColumnNames (objectClass) + "\" +\n" +
			"                                            \" from " + getTableName(objectClass.getName()) + "\" +\n" +
			"                                            \" where " + getFieldNameString (getByField) + " = ?\");\n" +
			"            PreparedStatement statement = cps.getStatement (); \n" +
			"            statement." + setFieldValueString (getByField, 1) + ";\n" + 
			"\n" +
			"            " + objectClassName + " object = null;\n" +
			"            synchronized (context) {\n" +
			"                ResultSet queryResults = context.executeQuery (cps); \n" +
			"                if (queryResults.next()) {\n" +
			"                    Dbid dbid = new Dbid (queryResults.getLong (1));\n" +
            "                    object = (" + objectClassName + ")\n" +
            "                              getFromCache (dbid, objectClass, queryResults, false);\n" +
			"                } // if\n" +
			"                queryResults.close ();\n" +
			"            } // synchronized\n" +
			"            context.closeStatement (cps);\n" +
			"            return object;\n" +
			"        } catch (SQLException e) {\n" +
			"            context.closeStatement (cps);\n" +
			"            throw error (\"Unable to get object using getBy" + capGetByFieldName + "\", cps, e, null);\n" +
			"        } // try\n" +
			"    } // " + methodName + "\n" +
            "\n" + 
            (newOnly ? "" :
             ("    /** @deprecated\n" +
              "        Returns the " + objectClassName + " which has the \n" +
              "        " + getByFieldName + " of the specified value. */\n" +
              "    public static " + objectClassName + " getBy" + capGetByFieldName + " (" + 
              getShortClassName(getByFieldClass.getName()) + " " +
              getByFieldName + ") {\n" + 
              "        return " + methodName + "(" + getByFieldName + ");\n" + 
              "    } // getBy" + capGetByFieldName + "\n\n"));
	}
	
	/** Generates Java code to get a list of storable objects of the
	 * specified class, using a commmon key in order to retrieve the
	 * objects.
		@param objectClass template class for this storable object.
		@param getByFieldName name of the field that is used
		to retrieve the objects.
	 */
	public static String generateGetByMethod (Class objectClass, String getByFieldName, String variant, boolean newOnly) {
		// variant must not be null, since it is compared with equals below.
		if (objectClass == null)
			return null;
		
		Field getByField =
			getStorableField (objectClass, getByFieldName);
		
		Class getByFieldClass = getByField.getType();
		String capGetByFieldName = capitalized (getByFieldName);
		String objectClassName = getShortClassName (objectClass.getName());

        String sortText = ", sorted in no particular order,";
        String orderClause = "";
        // "ascending" or "descending" adds an order by clause on the field name and changes the
        // wording of the generated comment; any other value leaves the rows unordered.
        if (variant.equals ("ascending")
            || variant.equals ("descending")) {
            orderClause = "order by " + getByFieldName + (variant.equals ("ascending") ? " asc" : " desc");
            sortText = ", sorted in " + variant + " order,";
        } // if

        // Generate the get<ObjectClass>ListBy<FieldName> code. If there is a method
        // already defined, then we define this one with a name that is offset
        // by a leading underscore.
        
        String methodName = "get" + objectClassName + "ListBy" + capGetByFieldName;
        String methodScope = "public";
        
        if( methodExists( objectClass, methodName, new Class []{ getByFieldClass })){
            methodName = "_" + methodName;
            methodScope = "private";
        }
        
		// The generated list method caches its statement under "getBy<Field>Iterator", drains a
		// StorableIterator over the results into a new StorableList and closes the iterator. On
		// SQLException it closes the iterator if one was made, and otherwise closes the statement.
		return
            "    /** Returns a list" + sortText + " of " + objectClassName +
			" objects which have the \n" + 
            "        " + getByFieldName + " of the specified value.  */\n" +
            "    " + methodScope + " static StorableList " + methodName + " (" + 
			getShortClassName(getByFieldClass.getName()) + " " + getByFieldName + ") {\n" +
			"        Class objectClass = " + objectClassName + ".class;\n" +
			"        ConnectionContext context = Repository.currentContext();\n" +
			"        CachedPreparedStatement cps = null;\n" + 
            "        StorableIterator si = null;\n" +
			"        try {\n" +
			"            cps = context.getStatement (objectClass.getName(), \n" +
			"                                        \"getBy" + capGetByFieldName + "Iterator\"" + ", null);\n" +
			"            if (cps == null)\n" +
			"                cps = context.getStatement (objectClass.getName(), \n" + 
			"                                            \"getBy" + capGetByFieldName + "Iterator\"" + ", \n" +
			"                                            \"select " + getColumnNames (objectClass) + "\" +\n" +
			"                                            \" from " + getTableName(objectClass.getName()) + "\" +\n" +
			"                                            \" where " + getFieldNameString (getByField) + " = ? " + orderClause + "\");\n"
			+
			"            PreparedStatement statement = cps.getStatement (); \n" +
			"            statement." + setFieldValueString (getByField, 1) + ";\n" + 
			"\n" +
			"            StorableList objects = new StorableList();\n" +
			"            si = new StorableIterator(objectClass, context, cps);\n" +
			"            while (si.hasNext())\n" +
			"                objects.add ((StorableObject) si.next());\n" +
            "            si.close ();\n" +
			"            return objects;\n" +
			"        } catch (SQLException e) {\n" +
            "            if (si != null)\n" +
            "                si.close();\n" +
            "            else\n" +
            "                context.closeStatement (cps);\n" +
			"            throw error (\"Unable to get objects using getBy" + capGetByFieldName + "\", cps, e, null);\n" +
			"        } // try\n" +
			"    } // " + methodName + "\n" +
            "\n" + 
            (newOnly ? "" :
             ("    /** @deprecated\n" +
              "        Returns the " + objectClassName + " which has the \n" +
              "        " + getByFieldName + " of the specified value. */\n" +
              "    public static StorableList getBy" + capGetByFieldName + " (" + 
              getShortClassName(getByFieldClass.getName()) + " " + getByFieldName + ") {\n" + 
              "        return " + methodName + "(" + getByFieldName + ");\n" + 
              "    } // getBy" + capGetByFieldName + "\n\n"));
	}
	
	/** Generates Java code to find otherwise create a storable
	 * object of the specified class, using a passed in set of values
	 * are expected to be unique within the database.
		@param objectClass template class for this storable object.
		@param uniqueFields an ordered collection of the unique field names.
	 * Holding a static class-wide lock prevents two threads from
	 * trying to create the same object.  */

	public static String generateFindOrCreateMethod (Class objectClass, Vector uniqueFields,
													 boolean newOnly) {
		// uniqueFields must hold at least one name. Only the first name drives the lookup query,
		// while all of the names become parameters and are set on a newly created object.
		String getByFieldName = (String) uniqueFields.get (0);
		Field getByField =
			getStorableField (objectClass, getByFieldName);
		Class getByFieldClass = getByField.getType();
		String objectClassName = getShortClassName (objectClass.getName());
		String parameters = "";
		String fields = "";
		String setFields = "";
		
		// For names ["name", "code"] of types String and int, this loop builds parameters ",
		// String name, int code", fields ", name, code" and three reflective set lines per field.
		Iterator fieldNames = uniqueFields.iterator();
		while (fieldNames.hasNext()) {
			
			// Gather the name, type, and parameter declaration for this field.
			
			String fieldName = (String) fieldNames.next();
			// Each named field must exist. The generated code sets it through reflection after
			// setAccessible, so private fields can be filled on the new instance.
			Field field = getStorableField (objectClass, fieldName);
			parameters +=
				", " + getShortClassName(field.getType().getName()) + " " + fieldName;
			fields += ", " + fieldName;
			
			// Output the appropriate code to initialize this field.

			setFields +=
                "                    java.lang.reflect.Field " + fieldName + "Field = StorableObjectUtilities.getStorableField (objectClass, \"" +
                    fieldName + "\");\n" +
                    "                    " + fieldName + "Field.setAccessible (true);\n" +
                    "                    " + fieldName + "Field.set (object, " + fieldName + ");\n";
			
		} // while
		
		// Strips the leading ", " from both lists, giving "String name, int code" and "name,
		// code".
		parameters = parameters.substring(2);
		fields = fields.substring(2);

		// The generated method takes the find-or-create lock first and releases it in finally. A
		// found object has its created latch reset through wasCreated. A missing object is
		// instantiated, has its unique fields set, is stored and is marked with setWasCreated. If
		// the thread is killed, the lock is released and the ThreadDeath is rethrown.
		return
            "    /** Returns an instance of the " + objectClassName + " class.\n" +
            "        The object is either found using either of the specified unique parameters\n" +
            "        or is created using all of those unique parameters.  This is performed as an atomic\n" + 
                                                    "        operation within the bounds of the same connection context.  */\n" +
            "    " + "public static " + objectClassName + " findOrCreate" + objectClassName + " (" + parameters + ") {\n" +
			"        Class objectClass = " + objectClassName + ".class;\n" +
			"\n" +
			"        ConnectionContext context = Repository.currentContext();\n" +
			"        CachedPreparedStatement cps = null;\n" + 
            "        " + objectClassName + " object = null;\n" +
			"        try {\n" +
			"            if (!getFindOrCreateLock ())\n" +
			"                throw error (\"Unable to obtain lock.\", null, (StorableObject) null);\n" +
			"\n" +
			"            cps = context.getStatement (objectClass.getName(), \n" +
			"                                        \"findOrCreateSelect\", null);\n" +
			"            if (cps == null)\n" +			
			"                cps = context.getStatement (objectClass.getName(), \n" + 
			"                                           \"findOrCreateSelect\", \n" +
			"                                           \"select " + getColumnNames (objectClass) + "\" +\n" +
			"                                           \" from " + getTableName (objectClassName) + "\" +\n" +
			"                                           \" where " + getFieldNameString (getByField) + " = ?\");\n" +
			"            PreparedStatement statement = cps.getStatement (); \n" +
			"            statement." + setFieldValueString (getByField, 1) + ";\n" + 
			"            synchronized (context) {\n" +
			"                ResultSet queryResults = context.executeQuery (cps); \n" +
			"                if (queryResults.next()) {\n" +
			"                    //  We seem to have found the object. Siphon it out of the cache\n" +
			"                    //  if it is there and return that to the caller.\n" +
			"                    Dbid dbid = new Dbid (queryResults.getLong (1));\n" +
			"                    object = (" + objectClassName + ")\n" +
            "                              getFromCache (dbid, objectClass, queryResults, false);\n" +
			"                    //  Reset the latch if it had been previously set and not read.\n" +
			"                    object.wasCreated ();\n" +
			"                } else {\n" +
			"                    //  We did not find the object in the database, so let's create a new one.\n" +
			"                    object = (" + objectClassName + ") objectClass.newInstance();\n" +
			"\n" +
			"                    //  Now initialize all the unique fields using the supplied parameters.\n" +
			setFields + "\n" +
			"                    //  And finally store the object.\n" +
            "                    object.store ();\n" +
            "                    object.setWasCreated ();\n" +
            "                } // if\n" +
			"                queryResults.close ();\n" +
			"            } // synchronized\n" +
			"        } catch (SQLException e) {\n" +
			"            throw error (\"Unable to get object.\", cps, e, null);\n" +
			"        } catch (IllegalAccessException e) {\n" +
			"            Repository.panic (e);\n" +
			"        } catch (InstantiationException e) {\n" +
			"            Repository.panic (e);\n" +
			"        } catch (ThreadDeath td) {\n" +
			"            releaseFindOrCreateLock ();\n" +
			"            Repository.trace (Repository.CRITICAL,\n" +
			"                              \"Ouch! Thread was killed while in findOrCreate method!\");\n " +
			"            Thread.dumpStack(); \n" +
            "            throw td; \n" +
            "        } finally {\n" +
            "            try {\n" +
            "                context.closeStatement (cps);\n" +
            "                releaseFindOrCreateLock ();\n" +
            "            } catch (ThreadDeath td) {\n" +
			"                releaseFindOrCreateLock ();\n" +
			"                Repository.trace (Repository.CRITICAL,\n" +
			"                                  \"Ouch!! Thread was killed while in findOrCreate method!\");\n " +
			"                Thread.dumpStack(); \n" +
            "            } // try\n" +
            "        } // try\n" +
            "        return object;\n" +
            "    } // findOrCreate" + objectClassName + "\n" +
            "\n" + 
            (newOnly ? "" :
            ("    /** @deprecated        Returns an instance of the " + objectClassName + " class.\n" +
            "        The object is either found using either of the specified unique parameters\n" +
            "        or is created using all of those unique parameters.  This is performed as an atomic\n" + 
            "        operation within the bounds of the same connection context.  */\n" +
            "    " + "public static " + objectClassName + " findOrCreate (" + parameters + ") {\n" +
            "        return findOrCreate" + objectClassName + " (" + fields + ");\n" +
            "    } // findOrCreate\n\n"));
	} 
	
	// Generates Java code that implements a basic getWhere method
	// which returns a collection of objects.

	public static String generateGetWhereMethod (Class objectClass, String name) {
		// name becomes the suffix of the generated method, so "Where" gives getWhere. The where
		// and order clauses supplied at run time are appended exactly as given after the table
		// name, each preceded by a space, and each result row is turned into an object through
		// getFromCache using its id in column 1.
		String objectClassName = getShortClassName (objectClass.getName());
		return
            "\n    /** Returns a collection of " + objectClassName + " objects that were retrieved using the \n" +
            "        specified where query string.  */\n" + 
			"    public static StorableList get" + name + " (String whereClause, " +
			"String orderClause) {\n" +
			"        Class objectClass = getObjectClass (CLASS_NAME);\n" +
			"        String sql = \"select " + getColumnNames (objectClass) + "\" +\n" +
			"                     \" from " + getTableName (objectClassName) + "\" +\n" +
			"           (whereClause != null ? \" \" + whereClause : \"\") + \n" +
			"           (orderClause != null ? \" \" + orderClause : \"\");\n" +
			"        try {\n" +
			"            ConnectionContext context = Repository.currentContext();\n" +
			"            StorableList objects = new StorableList ();\n" +
            "            Statement statement = context.getNewStatement (); \n" +
			"            synchronized (context) {\n" +
			"                ResultSet queryResults = executeQuery (statement, sql); \n" +
			"                while (queryResults.next()) {\n" +
			"                    Dbid dbid = new Dbid (queryResults.getLong (1));\n" +
            "                    objects.add (getFromCache (dbid, objectClass, queryResults, false));\n" +
			"                } // while\n" +
			"                queryResults.close ();\n" +
			"            } // synchronized\n" +
            "            statement.close ();\n" +
			"            return objects;\n" +
			"        } catch (SQLException e) {\n" +
			"            throw error (\"Unable to get objects: \" + sql, e, null);\n" +
			"        } // try\n" +
			"    } // get" + name + "\n\n";

	} // generateGetWhereMethod

	// Generates Java code that implements a basic toDebugString method.

	public static String generateToDebugString (Class objectClass) {
		// A null class gives null.
		if (objectClass == null)
			return null;

		// Separator placed between the field terms of the generated return expression: it closes
		// the previous term with + "\t" + and opens a new string literal on the next line.
		String filler = " + \"\\t\" +\n               \"";
		// The generated expression starts with the id. For Order with a field name it becomes
		// "orderId=" + getDbid() + "\t" + "name=" + name, wrapped over two lines.
		String code =
			"\"" + getIdColumnName (objectClass.getName()) + "=\" + getDbid()";
		String traverseCode = "";

		Vector storableFields = getStorableFields (objectClass);
		Iterator fields = storableFields.iterator();
		while (fields.hasNext()) {
			Field field = (Field) fields.next();

			int storageType = getStorageType (field);

			// Children object collections are traversed recursively.

			if ((storageType == StorableObject.STORED_AS_COLLECTION) ||
				(storageType == StorableObject.STORED_AS_TRANSIENT_COLLECTION)) {
				// Each collection field becomes a loop that calls toDebugString on every child,
				// with the indent doubled and the callTree shared. An indent of two spaces becomes
				// four at the first level and eight at the next.
				String enName = "en" + capitalized (field.getName());
				// The cast type comes from the relationship descriptor for the field, through
				// getRelatedClassName.
				String className = getRelatedClassName (objectClass, field.getName());
				traverseCode +=
					"\n        java.util.Iterator " + enName + " = get" + capitalized (field.getName()) +
					"().iterator();\n" +
					"        while (" + enName + ".hasNext()) {\n" +
					"            " + className + " object = (" + className + ") " + enName + ".next();\n" +
					"            detail += object.toDebugString (indent + indent, callTree);\n" +
					"        } // while\n";
				continue;
			}

			// Write the column name corresponding to the Storable
			// object field.

			if (storageType == StorableObject.STORED_AS_REFERENCE)
			{
				// References print through StorableObjectDescriptor.toString, or the text null
				// when unset; other fields are concatenated directly.
				code +=
					filler + field.getName() + "=\" + " +
					"(" + field.getName() + " != null ? " +
                    "com.hp." + "clay." + "StorableObjectDescriptor.toString (" + field.getName() + ") : \"null\")";
			}
            else if (storageType != StorableObject.STORED_AS_COLLECTION){
                code +=
                    filler + field.getName() + "=\" + " + field.getName();
			} // if

		} // while

		// The three generated overloads share one callTree for each top-level call. An object
		// already in the tree returns an empty string, so cycles between parents and children stop
		// after the first visit.
		return
			"\n    /** Returns a string image of the the specified " +
            getShortClassName (objectClass.getName()) + ".  */\n" +
			"    public String toDebugString () {\n" +
			"        return " + code + ";\n" +
			"    } // toDebugString\n\n" + 
            "    /* Returns an indented string of the speciified "  
            + getShortClassName( objectClass.getName() ) + ". */\n" +
            "    public String toDebugString (String indent) {\n" +
            "        Vector callTree = new Vector(); \n" +
            "        return toDebugString( indent, callTree ); \n" +
            "    } \n\n" +
			"    /** Returns an indented string image of the the specified " +
            getShortClassName (objectClass.getName()) + ".  */\n" +
			"    public String toDebugString (String indent, Vector callTree) {\n" + 
			"        if( callTree.contains( (Object) this )){ \n" +
			"            return \"\"; \n" +
			"        } \n" + 
			"        // add this objects hashcode to callTree to trace endless calls \n" +
			"        callTree.add( (Object) this  ); \n" +
			"        String detail = \"\";\n" +
			traverseCode + "\n" + 
			"        return indent + toDebugString() + \"\\n\" + detail;\n" +
			"    } // toDebugString\n" ;

	} // generateToDebugString

	/** Enumerate all of the recognized "fields" of the template via
		constant definitions, for those wishing to create highly portable code. The
		naming convention used is to upper-case all of the properties and insert
		"_FIELD" at the end of each, for instace, RELATIONSHIP_DESCRIPTOR_ID_FIELD.  */
	
	public static String generateFieldConstants (Class objectClass) {
		// A null class gives null.
		if (objectClass == null)
			return null;
		String fieldName = getShortClassName (objectClass.getName());
		// The id constant uses the short class name: com.x.Order gives ORDER_ID_FIELD = "orderId".
		String fieldConstantName = fieldName.toUpperCase() + "_ID_FIELD";
		String code =
            "\n    /** Constant representing the name of the <em>" +
			fieldName + "</em> field. */\n" +
			"    public static final String " + fieldConstantName + " = " +
			"\"" + getIdColumnName (fieldName) + "\";\n";

		// Unlike the accessor generator, this reads getDeclaredFields directly rather than through
		// the cache; only fields declared on objectClass get constants.
		Field [] fields = objectClass.getDeclaredFields();
		for (int i=0; i<fields.length; i++) {
			
			int storageType = getStorageType (fields [i]);
			if (storageType == StorableObject.NOT_STORED ||
				storageType == StorableObject.STORED_AS_COLLECTION ||
				storageType == StorableObject.STORED_AS_TRANSIENT_COLLECTION)
				continue;

			fieldName = fields [i].getName();
			// Reference fields name their id column, so buyer gives BUYER_FIELD = "buyerId", while
			// name gives NAME_FIELD = "name".
			fieldConstantName = fieldName.toUpperCase() + "_FIELD";
			code +=
                "\n    /** Constant representing the name of the <em>" +
				fieldName + "</em> field. */\n" +
				"    public static final String " + fieldConstantName + " = " +
				"\"" + ((storageType == StorableObject.STORED_AS_REFERENCE) ?
						getIdColumnName (fieldName) :
						getColumnName (fieldName))
				+ "\";\n";
		}
		return code;
	} // generateFieldConstants

    /**
     * Returns the size of the solid repository as found on disk
     **/ 

    public static double getSOLIDRepositorySize() {
      // Reads the database ini file at a path relative to the working directory and totals the
      // on-disk length of every database file it lists. An IOException or NumberFormatException
      // ends the scan and the total so far is returned, which is 0 when the file cannot be opened.
      String drive = new String();
      double maxTotalSize = 0; //maximum total allocated space for database files
      double actualSize = 0; // current actual size of database files, as found on disk 
      double repositorySize = 0; // actual size of the database files on all drives
      HashMap driveMap = new HashMap();
      HashMap driveActualSize = new HashMap();
      try (BufferedReader fileIn = 
          new BufferedReader(new FileReader("../managementserver/db/solid.ini"))) {
        
        // We're looking for lines of this form
        // FileSpec = C:\4100-iws-build-001\managementserver\db\db4100.db 256000
        // or
        // FileSpec = db4100.db 256000
        
        String fileInput;
        
        while ( ( fileInput = fileIn.readLine() ) != null ) {
          // Only lines starting with FileSpec count. The first space-separated token carries the
          // key and the file path joined by "=", and the second token carries the allocated size.
          if ( fileInput.startsWith("FileSpec") ) {
            StringTokenizer st = new StringTokenizer(fileInput," ");
            String temp = st.nextToken();
            File actualSizeFile = null;
            // Without a colon, the path is relative to the database directory and the drive is the
            // first two characters of the working directory, such as "C:". With a colon, the drive
            // is the text from just after "=" through the colon.
            if ( temp.indexOf(":") == -1 ) {
              drive = System.getProperty("user.dir").substring(0,2);
              // need the file name itself
              // remember this is of the form
              // FileSpec = <filename> <size>
              // so the filename is the string after "="
              String fname = temp.substring(temp.indexOf("=")+1);
              actualSizeFile = new File("../managementserver/db/" + fname);
            }
            else {
              // this is the drive     
              drive = temp.substring(temp.indexOf("=")+1,temp.indexOf(":")+1);
              actualSizeFile = new File(temp.substring(temp.indexOf("=")+1));
            }
            // A line with only one token makes nextToken throw NoSuchElementException, which is
            // not caught in this method.
            temp = st.nextToken();
            double size;
            // Sizes ending in m are megabytes and sizes ending in k are kilobytes, both in 1024
            // units, so "10m" gives 10485760. A trailing digit means plain bytes, and any other
            // trailing character is dropped before parsing.
            if (temp.endsWith("m"))
              size = Double.parseDouble(temp.substring(0,temp.length()-1))*1024*1024;
            else if (temp.endsWith("k"))
              size = Double.parseDouble(temp.substring(0,temp.length()-1))*1024;
            else if (Character.isDigit(temp.charAt(temp.length()-1)))
              size = Double.parseDouble(temp);
            else
              size = Double.parseDouble(temp.substring(0,temp.length()-1));
            double drivefreespace;

            // Allocated sizes and actual file sizes are also accumulated per drive in the two
            // maps.
            if (driveMap.containsKey ( drive ) ) {
              Double d = (Double)driveMap.get ( drive );
              Double storedSize = (Double)driveActualSize.get ( drive );
              drivefreespace = d.doubleValue() + size;
              actualSize = storedSize.doubleValue() + actualSizeFile.length();
            }
            else {
              drivefreespace = size;
              actualSize = actualSizeFile.length();
            }
            driveMap.put( drive , new Double(drivefreespace) );
            driveActualSize.put ( drive, new Double (actualSize) );
            // File.length returns 0 for a missing file, so a listed file that does not exist adds
            // nothing to the total.
            repositorySize += actualSizeFile.length();
            
            maxTotalSize += size;
          }
        }
        
      } catch ( IOException ioe ) {
      } catch ( NumberFormatException nfe ) {
      }     
      return repositorySize;
    } // getSOLIDRepositorySize

    /**
     * Returns the query that asks the server for the current connection's id, with the result
     * column labelled TEXT.
     */
    public static String getUserIdInvocationString (){
        return "select connection_id() as TEXT";
    }

} // StorableObjectUtilities
