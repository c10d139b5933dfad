package com.hp.clay;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/** Class used for the unique object identifier, called the <I>Dbid</I>.
 *  <p>
 *  A Dbid is a positive number.  This can be mapped to any unique database id,
 *  such as an instance integer value of a table, or to the location where an object
 *  is stored in a OODBMS.
 *  <p>
 *  If the Dbid has a value of 0, then it corresponds to no persisted object.
 */

public class Dbid implements Serializable {

	/** A Dbid value that corresponds to a null pointer in a storage request. */
    public static final long NULL = 0;

	/** The value of this dbid */
    protected long id;

    /**
     * The class code occupies the low 8 bits, so at most 256 codes exist, which sets the
     * codeNameMap size.
     */
    private static final long CLASS_CODE_MASK = 0xFF;
    private static HashMap nameCodeMap;
    private static String[] codeNameMap = new String[256];
    
	/** Constructs a null Dbid.
	 */

    public Dbid() {
    	id=NULL;
    }
    
	/** Constructs the OID object.
	 *  @param id the numeric id for the object.
	 */
	public Dbid(long id) {
		this.id = id;
	}

	/**
	 * Accept a String representation 
	 * 
	 * @param sid String rep of dbid
	 */
    public Dbid(String sid) {
    	id = Long.parseLong(sid);
    }

    /**
	 * Constructs the Dbid object based on class name and unique id
	 * 
	 * @param id unique id, combined with the class code to create a Dbid
	 * @param objectClass used to create dbid - from this, we get the ClassCode value - least significant 8 bits of 64 bit value
	 */
    Dbid(long id, Class objectClass) {
		this.id = longValueOf(id, objectClass.getName());
    }

	/**  Return the actual numeric value.
	 *  @return the actual numeric value.
	 */

    public long longValue() {
        return id;
    }

	/**  Return the <I>Dbid</I> value.
	 *  @return the <I>Dbid</I> value.
	 */

    public String toString() {
        return Long.toString(id);
    }

	/** Return <I>true</I> if this is a null Dbid.
	 *  @return <I>true</I> if this is a null Dbid.
	 */

    public boolean isNull() {
        return id == NULL;
    }

	/**
	 * The class name maps to a value that is stored in 8 bits.  So class names are located via this 8 bit value.
	 * @return The class name of the corresponding storable object
	 */
    public String getClassName() {
        // A code with no loaded name returns null.
        return codeNameMap[getClassCode()];
    }

    /**
	 * The class code is the least significant 8 bits of the 64 value associated with this dbid.  It is 
	 * statically mapped to the class name.
	 * @return the ClassCode of the associated storable object.
	 */
    public int getClassCode() {
    	return (int)(id & CLASS_CODE_MASK);
    }
    
	/**
	 * Compares the values of the dbid
	 * @param o The dbid to compare with
	 * @return true if the dbids are equal
	 */
    public boolean equals(Object o) {
    	// Equality depends only on the numeric value, class code included.
    	if(!(o instanceof Dbid))
    		return false;
    	
    	Dbid d = (Dbid)o;
    	return d.id == id;
    }

	/**
	 * Gets the hashcode
	 * @return the hashcode for this dbid
	 */
    public int hashCode() {
    	// This matches equals, since equal ids give equal hashes. For example, id 2147483648
    	// hashes to 1. Negative ids give negative hashes.
    	return (int)(id % Integer.MAX_VALUE);
    }

    static long longValueOf(long id, String objectClassName) {
    		// For example, id 5 with class code 3 gives 5 << 8 = 1280, and 1280 | 3 = 1283. Bits
    		// shifted past 64 are lost. An unknown or unloaded class name throws
    		// NullPointerException while unboxing.
    		return id << 8 | classNameToClassCode(objectClassName);
    }

    public static int classNameToClassCode(String className) {
        return ((Integer)nameCodeMap.get(className)).intValue();
    }

    public static String classCodeToClassName(int classCode) {
        return codeNameMap[classCode];
    }

    /**
	 * Loads the codes for the objects available at the server.  
	 */
    static synchronized void loadClassCodes() {
        // Codes load once per JVM. A failed load resets the map to null so the next call retries,
        // while names already written to codeNameMap stay.
        if (nameCodeMap != null) {
        	return;
        }
        String sql = "select classCode, className from classNameCodes";
        nameCodeMap = new HashMap();
        try {
        	ConnectionContext context = Repository.currentContext();
            try (Statement statement = context.getNewStatement()) {
                // The context lock keeps this query from interleaving with other synchronized use
                // of the same connection.
                synchronized(context) {
	                ResultSet queryResults = statement.executeQuery(sql);
	                while (queryResults.next()) {
						Integer code = new Integer(queryResults.getInt(1));
						String name = queryResults.getString(2);
						nameCodeMap.put(name, code);
						// Codes outside 0 through 255 throw ArrayIndexOutOfBoundsException.
						codeNameMap[code.intValue()] = name;
	                }
                }
            }
        }
        catch (SQLException e) {
            // Load them again on the next call.
            nameCodeMap = null;
            throw new RepositoryError("Unable to load class name codes: " + sql, e);
        }
    }

}
