package com.hp.clay;

import com.hp.jcore.util.Mutex;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * <p>The base class for objects persisted by Clay.</p>
 *
 * <p>Each object is identified by a Dbid, keeps its fields in the table of its class and
 * may carry named attributes stored in the storableAttributes table.  Objects are cached
 * per connection context and written back to the database when they are stored.</p>
 */
public abstract class StorableObject {
	public static final String PACKAGE_PREFIX        = "com.hp.clay.";
	public static final String ROOT_CLASS_PREFIX     = "com.hp.clay.Storable";
	public static final String ROOT_CLASS_NAME       = "com.hp.clay.StorableObject";

	/**
	 * loadAll(Class, int) tests these flags separately, so 3 selects both.
	 */
	public static final int STORED_OBJECTS    = 1;
	public static final int CACHED_OBJECTS    = 2;

	// The database key (ID) for this object.
	private Dbid dbid = new Dbid();

	// Status bits for this object.
	private long bits = NOT_LOADED_YET | NOT_STORED_YET;

	/// The object is not fully loaded yet
	private static final long NOT_LOADED_YET                = 0x000000001;
	/// The object wasn't stored yet
	private static final long NOT_STORED_YET                = 0x000000002;
	/// One or more of the attributes of this object are dirty.
	private static final long ATTRIBUTES_DIRTY              = 0x000000004;
	/// The object was created by the constructor (rather than loaded)
	private static final long WAS_CREATED                   = 0x000000008;

	// Options bitfield passed to writeXML()
	/// Use attributes to represent attribute pairs rather than <attribute> elements.
	public static final int XML_ATTRIBUTES_AS_ATTRIBUTES        = 0x0000001;
	/// Write the id and class of an object as elements rather than as attributes
	/// of the object tag.
	public static final int XML_ID_AS_ENTITIES                  = 0x0000002;
	/// Use type-specific entity names when representing related objects or attributes.
	/// The default uses more generic representations (<object> and <field>, etc.)
	public static final int XML_USE_TYPE_SPECIFIC_ENTITIES      = 0x0000004;
	/// Suppress the xref attribute of the object tag.
	public static final int XML_SUPPRESS_XREF_ATTRIBUTES        = 0x0000010;
	/// Suppress the id and class attributes of the object tag.
	public static final int XML_SUPPRESS_ID_ATTRIBUTES          = 0x0000020;
	/// Include cross reference objects at the end of the XML output.
	public static final int XML_INCLUDE_REFERENCED_OBJECTS      = 0x0000100;
	/// Should singular referenced objects (i.e., having own database entries) be expanded?
	public static final int XML_EXPAND_SINGULAR_REFERENCES      = 0x0001000;
	/// Should aggregate referenced objects (i.e., those in collections) be expanded?
	public static final int XML_EXPAND_AGGREGATE_REFERENCES      = 0x0002000;
	/// Should referenced objects from an attribute be expanded?
	public static final int XML_EXPAND_ATTRIBUTE_REFERENCES     = 0x0004000;

	/**
	 * The fields of this object that are dirty.
	 */
	private SortedSet<Field> dirtyFields = null;

	/**
	 * All instances of this class share one instance of the fieldSorter comparator.
	 */
	private static final FieldSorter fieldSorter = new FieldSorter();

	// All of the attributes of this object.
	private transient Map<String, StorableAttribute> transientAttributes = null;
	/**
	 * Stays null until loaded. The accessors test it for null to decide whether to query.
	 */
	private Hashtable<String, StorableAttribute> attributes = null;

	// A list of the names of the attributes removed from this object
	private Vector<String> removedAttributes = null;

	// All of the object locks in the system are split across a bucket of mutexes
	private static final int MAX_MUTEX_COUNT = 100;
	/**
	 * Object locks are spread over these mutexes by dbid value; getLock picks the bucket.
	 */
	private static Mutex[] mutexes = new Mutex[MAX_MUTEX_COUNT];
	
	// Single lock that serializes combined find-or-create operations
	private static Mutex findOrCreateMutex;

	static {
		for (int i = 0; i < MAX_MUTEX_COUNT; i++) {
			mutexes[i] = new Mutex(false);
		}
		findOrCreateMutex = new Mutex(false);
	}
	
	/**
	 * Argument types of the Dbid constructor used to instantiate objects that are not cached.
	 */
	private static final Class[] DBID_ARGS = new Class[] { Dbid.class };


	// Dbids of deleted objects, kept while the zombie monitor is enabled in order to
	// detect attempts to reincarnate them.
	private static Map<Dbid, ?> buriedObjects = null;

	/**
	 * A model class catalogue, filled by loadModelClassCatalogue and keyed by class name.
	 */
	private static Map<String, Class<? extends StorableObject>> modelClassCatalogue = null;

	/**
	 * Storage type codes of storable fields.
	 */
	static final int NOT_STORED               =   0;
	/**
	 * Each storage type is a single bit.
	 */
	static final int STORED_AS_BOOLEAN        =   1;
	static final int STORED_AS_STRING         =   2;
	static final int STORED_AS_DATE           =   4;
	static final int STORED_AS_INTEGER        =   8;
	static final int STORED_AS_LONG           =  16;
	static final int STORED_AS_FLOAT          =  32;
	static final int STORED_AS_DOUBLE         =  64;
	static final int STORED_AS_REFERENCE      = 128;
	static final int STORED_AS_COLLECTION     = 256;
	static final int STORED_AS_TRANSIENT_COLLECTION = 512;
	static final int NON_STORABLE_MASK        = 1176;

	/**
	 * Shared by all objects and contexts. Once a store fails with error code 11003 it is false,
	 * and store then discards changes instead of writing them.
	 */
	public static boolean blWritable = true;
	
	/**
	 * The class loader used by this code to obtain model classes.
	 */
	private static ClassLoader classLoader = ClassLoader.getSystemClassLoader();

	/**
	 * The resource bundle (for turning constant-like identifiers into language-specific strings.
	 */
	private static ResourceBundle resourceBundle = null;

	/**
	 * Names of collection fields changed since the last store. storeRelationship rewrites only
	 * these.
	 */
	private Vector<String> m_changedCollections = new Vector<String>();

	private boolean m_isTransientObject		= false;

	/**
	 * Creates a new object with a fresh dbid and marks it dirty.
	 */
	protected StorableObject() {
		// The dbid must exist before putIntoCache, which keys the cache by the dbid field.
		// setDirty then registers the object so that it is inserted when dirty objects are stored.
		getDbid();
		putIntoCache( this );
		setDirty();
	}

	/**
	 * Creates an object for an existing database entry.
	 *
	 * @param dbid the primary key identifier for this object.
	 */
	protected StorableObject(Dbid dbid) {
		// The dbid names an existing row. NOT_LOADED_YET stays set until load runs.
		this.dbid = dbid;
		// Clear out that one bit that is otherwise set.
		bits &= ~NOT_STORED_YET;
		// Every instance built this way is visible to getFromCache at once. isZombie only reports
		// a buried dbid; it does not stop construction.
		putIntoCache( this );
		isZombie( this );
	}
	
	public void setIsTransient( boolean blTransient )
	{
		m_isTransientObject	= blTransient;
		// A transient object leaves the dirty list, and store and its steps refuse to write it.
		// Turning the flag off again does not mark the object dirty.
		if( blTransient == true )
		{
			setClean();
		}
	}
	
	public boolean getIsTransient()
	{
		return( m_isTransientObject );
	}

	/**
	 * Each object has a unique identifier (or Dbid).
	 *
	 * @return the value of the identifier.
	 */
	public Dbid getDbid() {
		// A null dbid means none has been assigned yet. The first call asks the repository for one
		// for this class and keeps it.
		if (dbid.isNull()) {
			dbid = Repository.getNewDbid(getClass());
		}
		return(dbid);

	}

	/**
	 * Loading a page of objects from the database.
	 *
	 * @param objectClass the class of the object being sought
	 * @param orderByFieldName the field to order the result by
	 * @param orderByAscending whether the result set should be ascending: 'true' or descending: 'false'
	 * @param whereClause an restrictive clause to apply to the query
	 * @param rowStart the row to start on
	 * @param rowCount the number of rows to load
	 * @return a Vector of objects requested
	 */
	public static <T extends StorableObject> Vector<T> loadPage(Class<T> objectClass,
	                                     String orderByFieldName,
	                                     boolean orderByAscending,
	                                     String whereClause,
	                                     int rowStart,
	                                     int rowCount) {
		// The order clause is the field name plus " asc" or " desc", for example "name desc". A
		// null field name or where clause becomes an empty string.
		Vector<Dbid> dbids = getTablePageDbids(objectClass,
		                                       (orderByFieldName == null ? "" : orderByFieldName + ((orderByAscending) ? " asc" : " desc")),
		                                       (whereClause == null ? "" : whereClause),
		                                       rowStart, rowCount);
		Vector<T> objs = new Vector<T>(dbids.size());
		
		for (int i = 0; i < dbids.size(); i++) {
			Dbid id = dbids.get(i);
			// Each dbid is loaded on its own through load(Dbid), which runs one select per object.
			// A dbid whose row is gone adds null to the result.
			T so = (T) load(id);
			objs.add(so);
		}
		
		return(objs);
	}

	/**
	 * Fetches the dbids of one page of a table from the repository.
	 */
	protected static Vector<Dbid> getTablePageDbids(Class<? extends StorableObject> objectClass,
	                                       String orderByClause,
	                                       String whereClause,
	                                       int rowStart,
	                                       int rowCount) {
		return(Repository.getTablePageDbids(objectClass, orderByClause, whereClause, rowStart, rowCount));
	}

	/**
	 * Is this object dirty?
	 * An object is dirty if it has never been stored, has no dbid yet, or the current
	 * connection context has it registered as dirty.
	 * @return true if it is dirty and should updated, false if its state is current and up to date
	 */
	public boolean isDirty() {
		// A new object counts as dirty even when the context does not list it.
		return (((bits & NOT_STORED_YET) != 0) || dbid.isNull() ||
		        Repository.currentContext().isObjectDirty(this));
	}

	/**
	 * Is this field dirty?
	 * A field might have been changed since the object was loaded.
	 * 
	 * @param field the field in question
	 * @return true if field has been edited 
	 */
	protected boolean isFieldDirty(Field field) {
		return ((dirtyFields != null) && dirtyFields.contains(field));
	}

	/**
	 * Mark this object dirty.
	 */
	public void setDirty() {
		if (getIsTransient() == false )
		{
			Repository.currentContext().addDirtyObject(this);
		}
	}

	/**
	 * Mark this field dirty.
	 *
	 * @param field the field to be updated
	 */
	protected synchronized void setFieldDirty(Field field) {
		if (dirtyFields == null) {
			// The set is sorted by field name so that updateFields writes columns in a fixed order
			// and builds the same statement name for the same set.
			dirtyFields = Collections.synchronizedSortedSet(new TreeSet<Field>(fieldSorter));
		}
		dirtyFields.add(field);
		if (getIsTransient() == false )
		{
			Repository.currentContext().addDirtyObject(this);
		}
	}

	/**
	 * Mark this field dirty.
	 *
	 * @param fieldName the name of the field to be updated.
	 */
	protected void setFieldDirty(String fieldName) {
		setFieldDirty(StorableObjectUtilities.getStorableField(getClass(), fieldName));
	}

	/**
	 * Mark this object clean in the current connection context.
	 */
	public void setClean() {
		Repository.currentContext().removeDirtyObject(this);
	}

	/**
	 * Mark this object clean in the given connection context.
	 * 
	 * @param context the connection context to remove this object from the dirty list of
	 */
	private void setClean(ConnectionContext context) {
		context.removeDirtyObject(this);
	}

	/**
	 * This object was just created via the constructor.
	 */
	protected void setWasCreated() {
		bits |= WAS_CREATED;
	}

	/**
	 * Was this object just created via the constructor?  Note that this bit will be
	 * cleared by the call.
	 *
	 * @return true if the object was just created
	 */
	public boolean wasCreated() {
		// Reading the flag clears it, so only the first caller after setWasCreated sees true.
		boolean result = ((bits & WAS_CREATED) != 0);
		bits &= ~WAS_CREATED;
		return result;
	}

	/**
	 * Get the set of dirty fields.
	 *
	 * @return the list of dirty fields (or null if all are clean, it is always best to test
	 * whether it is null.
	 */
	protected Set<Field> getDirtyFields() {
		return dirtyFields;
	}

	/**
	 * Set the attributes of this object dirty.
	 */
	void setAttributesDirty() {
		bits |= ATTRIBUTES_DIRTY;
		if (getIsTransient() == false )
		{
			Repository.currentContext().addDirtyObject(this);
		}
	}

	/**
	 * Make all storable fields of this class accessible.
	 */
	protected void setAccessible(StorableObject object) {
		Iterator<Field> it = StorableObjectUtilities.getStorableFields(getClass()).iterator();
		while (it.hasNext()) {
			Field field = it.next();
			field.setAccessible(true);
		}
	}

	public String toString() {
		return("{" + getClass().getName() + ":" + dbid + "}");
	}

	/**
	 * Returns the class name and dbid of this object for the log.
	 */
	public String toDebugString() {
		return("{" + getClass().getName() + ":" + dbid + "}");
	}

	/**
	 * Returns the class name and dbid of this object for the log, indented.
	 *
	 * @param indent the indentation level
	 */
	public String toDebugString(String indent) {
		return(indent + toDebugString());
	}

	/**
	 * Returns the class name and dbid of this object for the log, indented.
	 *
	 * @param indent the indentation level
	 * @param callTree referenced objects (unused here)
	 */
	public String toDebugString(String indent, Vector<?> callTree) {
		return(indent + toDebugString());
	}

	/**
	 * The XML heading for this object requires an opening XML tag with some
	 * basic attributes corresponding to the dbid and whether to write type specific
	 * entities.
	 */
	private String writeXMLHeader(String         descriptor,
	                              String         className,
	                              OutputStreamWriter output,
	                              int            options,
	                              String         indent,
	                              String         indentIncrement,
	                              Map<String, ?> printedObjects,
	                              Map<String, ?> referencedObjects) throws IOException {
		String xmlToken = "object";
		if ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) {
			// With type-specific entities the element is named after the lowercased short class
			// name. The same token is returned so that writeXML can close the element.
			xmlToken = StorableObjectUtilities.lowercased(StorableObjectUtilities.getShortClassName(className));
		}
		
		output.write(indent + "<" + xmlToken);
		
		if ((options & XML_SUPPRESS_XREF_ATTRIBUTES) == 0) {
			output.write(" xref=\"" + descriptor + "\"");
		}
		
		// id and class become tag attributes only when neither XML_ID_AS_ENTITIES nor
		// XML_SUPPRESS_ID_ATTRIBUTES is set. With XML_ID_AS_ENTITIES, writeXMLFields writes them
		// as child elements instead.
		if (((options & XML_ID_AS_ENTITIES) == 0) &&
		   ((options & XML_SUPPRESS_ID_ATTRIBUTES) == 0)) {
			output.write(" id=\"" + getDbid() + "\"");
			output.write(" class=\"" + className + "\"");
		}
		
		Enumeration<StorableAttribute> attributeList = getAttributes();
		if ((options & XML_ATTRIBUTES_AS_ATTRIBUTES) != 0) {
			while (attributeList.hasMoreElements()) {
				StorableAttribute sa = attributeList.nextElement();
				output.write(" " + sa.getName() + "=\"" + escapeXml(sa.toString()) + "\"");
			}
		}
		
		output.write(">\n");

		return(xmlToken);
	}

	/**
	 * The XML field entries for this object require an opening XML tag with some
	 * basic attributes corresponding to the field name, field class, and whether
	 * to write type specific entities.  The value of the field, obtained
	 * using the Java reflection API, is output within the tags.
	 */
	private List<Field> writeXMLFields(String         className,
	                                   OutputStreamWriter output,
	                                   int            options,
	                                   String         indent,
	                                   String         indentIncrement,
	                                   Map<String, ?> printedObjects,
	                                   Map<String, ?> referencedObjects) throws IOException {
		String newIndent = indent + indentIncrement;
		
		if ((options & XML_ID_AS_ENTITIES) != 0) {
			output.write(newIndent + "<id>" + getDbid() + "</id>\n");
			output.write(newIndent + "<class>" + className + "</class>\n");
		}
		
		List<Field> collectionFields = new ArrayList<Field>();
		Vector<Field> storableFields = StorableObjectUtilities.getStorableFields(getClass());
		Iterator<Field> fields = storableFields.iterator();
		
		while (fields.hasNext()) {
			Field field = fields.next();
			int type = StorableObjectUtilities.getStorageType(field);
			
			String fieldEntity = ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) ? field.getName() : "field";
			String fieldHeader = ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) ? "<" + fieldEntity + ">" :
			                       "<" + fieldEntity + " name=\"" + escapeXml(field.getName()) + "\"" +
			                       " class=\"" + field.getType().getName() + "\">";
			String fieldFooter = "</" + fieldEntity + ">\n";

			try {
				field.setAccessible(true);
				// Collection fields are only collected here. writeXMLCollections writes them after
				// the attributes, so they come last in the element.
				if ((type == STORED_AS_COLLECTION) || (type == STORED_AS_TRANSIENT_COLLECTION)) {
					collectionFields.add(field);
				} else if (type == STORED_AS_REFERENCE) {
					StorableObject object = (StorableObject) field.get(this);

					if ((options & XML_EXPAND_SINGULAR_REFERENCES) == 0) {
						// Unless singular references are expanded, a reference becomes an xref
						// element, and its descriptor is queued in referencedObjects if not yet
						// printed. An empty descriptor writes an empty element and is queued
						// nowhere.
						String od = StorableObjectDescriptor.toString(object);
						if (!printedObjects.containsKey(od) && (od.length() > 0))
							referencedObjects.put(od, null);
						
						output.write(indent + fieldHeader);

						if (od.length() > 0) {
							output.write("<xref>" + escapeXml(od) + "</xref>");
						}
						
						output.write(fieldFooter);
					} else {
						output.write(indent + fieldHeader);
						if (object != null) {
							output.write("\n");
							object.writeXML(output, options, newIndent, indentIncrement, printedObjects, referencedObjects);
							output.write(indent);
						}
						
						output.write(fieldFooter);
					}
				} else {
					output.write(indent + fieldHeader);
					Object value = field.get(this);
					if ( value != null )
					{
						output.write(escapeXml(value.toString()) + fieldFooter);
					}
					else
					{
						// A null value writes the text "null" inside the element, since string
						// concatenation turns null into "null".
						output.write(value + fieldFooter);
					}
				}
			} catch (Exception e) {
				Repository.panic(e);
			}
		}
		
		return(collectionFields);
	}

	/**
	 * The XML attribute entries for this object require an opening XML tag with some
	 * basic attributes corresponding to the attribute name and value class.  The
	 * value of each attribute is output within the tags.
	 */
	private void writeXMLAttributes(OutputStreamWriter output,
	                                int            options,
	                                String         indent,
	                                String         indentIncrement,
	                                Map<String, ?> printedObjects,
	                                Map<String, ?> referencedObjects) throws IOException {
		String newIndent = indent + indentIncrement;
		String extraIndent = newIndent + indentIncrement;

		Enumeration<StorableAttribute> attributeList = getAttributes();
		if (attributeList.hasMoreElements()) {
			output.write(indent + "<attributes>\n");
			while (attributeList.hasMoreElements()) {
				StorableAttribute sa = attributeList.nextElement();
				output.write(newIndent +
				             "<attribute name=\"" + escapeXml(sa.getName()) + "\"" +
				             " class=\"" + sa.getValueClass().getName() + "\">");
				// Type 6 attributes hold object references.
				if (sa.getType() == 6) {
					String od = sa.toString();
					if ((options & XML_EXPAND_ATTRIBUTE_REFERENCES) == 0) {
						if (!printedObjects.containsKey(od) && (od.length() > 0))
							referencedObjects.put(od, null);

						if (od.length() > 0) {
							output.write("<xref>" + escapeXml(od) + "</xref>");
						}
					} else {
						if (od.length() > 0) {
							StorableObject object = load(new StorableObjectDescriptor(od));
							if (object != null) {
								output.write("\n");
								object.writeXML(output, options, extraIndent, indentIncrement, printedObjects, referencedObjects);
								output.write(newIndent);
							}
						}
					}
				} else {
					output.write(escapeXml(sa.toString()));
				}

				output.write("</attribute>\n");
			}

			output.write(indent + "</attributes>\n");
		}
	}

	/**
	 * This method iterates over the collection fields and handles the XML output of
	 * their members.  It also handles indentation and whatnot.
	 */
	private void writeXMLCollections(List<Field>    collectionFields,
	                                 OutputStreamWriter output,
	                                 int            options,
	                                 String         indent,
	                                 String         indentIncrement,
	                                 Map<String, ?> printedObjects,
	                                 Map<String, ?> referencedObjects) throws IOException {
		String newIndent = indent + indentIncrement;
		String extraIndent = newIndent + indentIncrement;
		
		Iterator<Field> fields = collectionFields.iterator();
		
		while (fields.hasNext()) {
			Field field = fields.next();
			String fieldName = field.getName();
			String fieldEntity = ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) ? fieldName : "field";
			String fieldHeader = ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) ? "<" + fieldEntity + ">" :
			                       "<" + fieldEntity + " name=\"" + escapeXml(fieldName) + "\""
			                         + " class=\"" + field.getType().getName() + "\">";
			String fieldFooter = "</" + fieldEntity + ">\n";
			
			// To get the list of objects, we have to use the class load method.
			String methodName = "load" + StorableObjectUtilities.capitalized(fieldName);
			Method method = null;
			Class<? extends StorableObject> scanClass = this.getClass();
			
			// The search for the load method starts at the runtime class and walks up the
			// superclasses, stopping at StorableObject. If no class has the method, the collection
			// is skipped without output.
			while ((method == null) && !scanClass.getName().equals(ROOT_CLASS_NAME)) {
				try {
					method = scanClass.getMethod(methodName);
				} catch (NoSuchMethodException e) {
					scanClass = (Class<? extends StorableObject>) scanClass.getSuperclass();
				}
			}
			
			if (method != null) {
				try {
					StorableCollection<?> collection = (StorableCollection) method.invoke(this);
					Iterator<? extends StorableObject> objects = collection.iterator();
					
					// Write out the collection headers only if the collection is not empty.
					boolean needsHeader = (objects.hasNext());
					
					StorableRelationshipDescriptor rd = StorableObjectUtilities.getRelationship(getClass(), fieldName);
					
					// A missing relationship descriptor throws inside this try, so it reaches
					// Repository.panic like the other errors here.
					if (rd == null)
						throw error("Unable to find catalogued relationship " + getClass().getName() + "." + fieldName, null);

					String className = rd.childClassName;
					String xmlToken = "objects";
					
					if ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) {
						xmlToken = StorableObjectUtilities.lowercased(StorableObjectUtilities.getShortClassName(className)) + "Objects";
					}
					
					if (needsHeader) {
						output.write(indent + fieldHeader + "\n");
						output.write(newIndent + "<" + xmlToken + " class=\"" + className + "\">\n");
					}
					
					while (objects.hasNext()) {
						StorableObject object = objects.next();
						
						String od = StorableObjectDescriptor.toString(object);
						// With aggregate expansion on, unprinted members are written in full.
						// Members already printed, and all members when expansion is off, become
						// xrefs.
						if ((options & XML_EXPAND_AGGREGATE_REFERENCES) != 0 &&
						   !printedObjects.containsKey(od)) {
							if (object != null) {
								object.writeXML(output, options, extraIndent, indentIncrement, printedObjects, referencedObjects);
							}
						} else {
							if (!printedObjects.containsKey(od) && (od.length() > 0))
								referencedObjects.put(od, null);
							
							if (od.length() > 0) {
								output.write(extraIndent + "<xref>" + escapeXml(od) + "</xref>\n");
							}
						}
					}
					
					if (needsHeader) {
						output.write(newIndent + "</" + xmlToken + ">\n");
						output.write(indent + fieldFooter);
					}
				} catch (Exception e) {
					Repository.panic(e);
				}
			}
		}
	}

	/**
	 * Write the object information as XML to an output stream.  There are many variations
	 * of XML serializations that we might want here, so we rely on options to provide
	 * some flexibility.
	 *
	 * @param output the output stream
	 * @param options options for selecting the output format
	 * @param indent an indentation string specifying the indentation level for this object
	 * @param indentIncrement a string to add to the indent as the hierarchy progresses
	 * @param printedObjects a map of printed object ids to avoid infinite recursion
	 * @param referencedObjects a map of unprinted referenced objects
	 */
	public final void writeXML(OutputStreamWriter      output,
	                           int            options,
	                           final String         indent,
	                           String         indentIncrement,
	                           final Map<String, ?> printedObjects,
	                           Map<String, ?> referencedObjects) throws IOException {
		String descriptor = StorableObjectDescriptor.toString(this);
		// Each object is written in full at most once per printedObjects map. A second encounter
		// writes only an xref, which also stops reference cycles.
		if (printedObjects.containsKey(descriptor)) {
			output.write(indent + "<xref>" + escapeXml(descriptor) + "</xref>\n");
			return;
		}

		boolean printXrefs = ((options & XML_INCLUDE_REFERENCED_OBJECTS) != 0);
		// The include-referenced flag is removed from the options passed down, so only the
		// outermost call appends the referenced objects.
		options &= ~XML_INCLUDE_REFERENCED_OBJECTS;
		// The descriptor is recorded before the body is written, so references back to this object
		// from its fields or collections become xrefs.
		printedObjects.put(descriptor, null);
		referencedObjects.remove(descriptor);

		String className = this.getClass().getName();
		String newIndent = indent + indentIncrement;
		String extraIndent = newIndent + indentIncrement;
		String extraExtraIndent = extraIndent + indentIncrement;
		
		String xmlToken = writeXMLHeader(descriptor, className, output, options, indent, indentIncrement,
		                                 printedObjects, referencedObjects);
		List<Field> collectionFields = writeXMLFields(className, output, options, newIndent, indentIncrement,
		                                              printedObjects, referencedObjects);
		
		// Write the attributes of the object unless they are XML attributes
		// of the top-level tag of this object itself.  All attributes are
		// written as name value pairs.
		if ((options & XML_ATTRIBUTES_AS_ATTRIBUTES) == 0) {
			writeXMLAttributes(output, options, newIndent,
			                   indentIncrement, printedObjects, referencedObjects);
		}
		
		if (collectionFields.size() > 0) {
			writeXMLCollections(collectionFields, output, options, newIndent, indentIncrement, printedObjects, referencedObjects);
		}
		
		output.write(indent + "</" + xmlToken + ">\n");
		
		// Write the referenced objects iteratively rather than recursively, until
		// there are no more objects that need to be printed.  The map is
		// snapshotted on every pass because writing objects modifies it.
		if (printXrefs) {
			HashMap<String, ?> xrefs = new HashMap<String, Object>(referencedObjects);
			while (xrefs.size() > 0) {
				Iterator<String> objects = xrefs.keySet().iterator();
				while (objects.hasNext()) {
					String od = objects.next();
					StorableObject o2 = load(new StorableObjectDescriptor(od));
					// A descriptor that no longer loads is dropped from referencedObjects;
					// otherwise the loop would retry it forever. A successful writeXML removes its
					// own descriptor.
					if (o2 != null)
						o2.writeXML(output, options, indent, indentIncrement, printedObjects, referencedObjects);
					else
						referencedObjects.remove(od);
				}
				xrefs = new HashMap<String, Object>(referencedObjects);
			}
		}
	}

	public final void writeXML(OutputStreamWriter output,
	                     int options,
	                     String indent,
	                     String indentIncrement) throws IOException {
		// Fresh maps on every call, so separate writes share no printed or referenced objects.
		writeXML(output, options, indent, indentIncrement, new HashMap(), new HashMap());
	}

	/**
	 * Write a Class of objects as XML to an output stream.  There are many variations
	 * of XML serializations that we might want here, so we rely on options to provide
	 * some flexibility.
	 *
	 * @param objectClass the class of object to write
	 * @param output the output stream
	 * @param options options for selecting the output format
	 * @param indent an indentation string specifying the indentation level for this object
	 * @param indentIncrement a string to add to the indent as the hierarchy progresses
	 * @param printedObjects a list of printed objects to avoid infinite recursion
	 * @param referencedObjects a map of unprinted referenced objects
	 */
	public static void writeXML(Class<? extends StorableObject> objectClass,
	                     OutputStreamWriter      output,
	                     int              options,
	                     String           indent,
	                     String           indentIncrement,
	                     Map<String, ?>  printedObjects,
	                     Map<String, ?>  referencedObjects) throws IOException {
		String className = objectClass.getName();
		String xmlToken = "objects";
		String newIndent = indent + indentIncrement;
		
		if ((options & XML_USE_TYPE_SPECIFIC_ENTITIES) != 0) {
			xmlToken = StorableObjectUtilities.lowercased(StorableObjectUtilities.getShortClassName(className)) + "Objects";
		}
		
		output.write(indent + "<" + xmlToken + " class=\"" + className + "\">\n");
		
		// loadAll reads every object of the class into memory before writing starts.
		Iterator<? extends StorableObject> it = loadAll(objectClass).iterator();
		while (it.hasNext()) {
			it.next().writeXML(output, options, newIndent, indentIncrement, printedObjects, referencedObjects);
		}
		
		output.write(indent + "</" + xmlToken + ">\n");
	}

	public static void writeXML(Class<? extends StorableObject> objectClass,
	                     OutputStreamWriter      output,
	                     int            options,
	                     String         indent,
	                     String         indentIncrement) throws IOException {
		writeXML(objectClass, output, options, indent, indentIncrement, new HashMap(), new HashMap());
	}

	/**
	 * Escape a string so that it conforms to XML representational requirements.
	 *
	 * @param data the string to escape
	 * @return the XML escaped string
	 */
	private static String escapeXml(String data) {
		// Replaces the five XML special characters; for example a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;. All other characters pass through unchanged.
		StringBuffer sb = new StringBuffer();
		int l = data.length();
		
		for (int i = 0; i < l; i++) {
			char c = data.charAt(i);
			
			switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}
		
		return(sb.toString());
	}

	/**
	 * Have the attributes of this object been loaded?  This method returns true if
	 * reading the attributes would (probably) return valid information.  If it returns
	 * false, that doesn't mean the object doesn't have attributes, just that they haven't
	 * been read.
	 * 
	 * @see #getAttributeCount()
	 *
	 * @return true if attributes have been read.
	 */
	public boolean attributesLoaded() {
		return(attributes != null);
	}

	/**
	 * This method looks up the named attribute and returns it.  If it doesn't exist, null
	 * is returned.
	 *
	 * @param name the attribute name
	 * @return the value of the attribute, or null if not present.
	 */
	public synchronized StorableAttribute getAttribute(String name) {
		if (attributes == null) {
			loadAttributes();
		}
		
		return(attributes.get(name));
	}

	/**
	 * This method adds an attribute to an object.  If the attribute already exists,
	 * its value is updated.  Otherwise, a new attribute is added.
	 *
	 * @param attribute the attribute to add
	 */
	public synchronized void addAttribute(StorableAttribute attribute) {
		if (attributes == null) {
			loadAttributes();
		}
		
		StorableAttribute oldValue = attributes.put(attribute.getName(), attribute);
		attribute.setParent(this);
		if (oldValue != null) {
			// A replaced attribute that was not itself new (mode 1) is stored
			// as an update (mode 2) rather than an insert.
			if (oldValue.getDirtyMode() != 1) {
				attribute.setDirtyMode(2);
			}
		}

		setAttributesDirty();
	}

	/**
	 * Remove an attribute of this object.
	 *
	 * @param attribute the attribute to remove.
	 */
	public synchronized void removeAttribute(StorableAttribute attribute) {
		if (attributes == null) {
			loadAttributes();
		}
		
		attributes.remove(attribute.getName());
		attribute.setParent(null);
		if (removedAttributes == null) {
			removedAttributes = new Vector<String>();
		}
		
		// The name is queued for deletion even if the map held no attribute of that name.
		removedAttributes.add(attribute.getName());
		setAttributesDirty();
	}

	/**
	 * Remove an attribute of this object, given its name.
	 *
	 * @param name the name of the attribute to remove.
	 */
	public synchronized void removeAttribute(String name) {
		StorableAttribute attribute = getAttribute(name);
		
		if (attribute != null) {
			removeAttribute(attribute);
		}
	}

	/**
	 * This method returns an enumeration of attributes associated with this object.
	 *
	 * @return the attributes of this object as an enumeration.
	 */
	public synchronized Enumeration<StorableAttribute> getAttributes() {
		if (attributes == null) {
			loadAttributes();
		}
		
		return(attributes.elements());
	}

	/**
	 * Get the number of attributes this object has.
	 *
	 * @return the number of attributes
	 */
	public synchronized int getAttributeCount() {
		if (attributes == null) {
			loadAttributes();
		}
		
		return(attributes.size());
	}

	/**
	 * Get a vector of attributes that match a pattern.
	 *
	 * @param pattern the pattern to compare with
	 * @param startsWithMatch if true, matches the beginning of
	 * the attribute name with the pattern, otherwise matches the end of the
	 * string
	 * @return the attributes that match the pattern
	 */
	public synchronized Enumeration<StorableAttribute> getAttributesLike(String pattern, boolean startsWithMatch) {
		Vector<StorableAttribute> matchingAttributes = new Vector<StorableAttribute>();
		
		Enumeration<StorableAttribute> en = getAttributes();
		
		while (en.hasMoreElements()) {
			StorableAttribute attribute = en.nextElement();
			
			// Matching is case-sensitive. With startsWithMatch false, pattern "Color" matches
			// "primaryColor" but not "primarycolor".
			if ((startsWithMatch && attribute.getName().startsWith(pattern)) ||
			   (!startsWithMatch && attribute.getName().endsWith(pattern))) {
				matchingAttributes.add(attribute);
			}
		}
		
		return(matchingAttributes.elements());
	}

	/**
	 * Flush the attributes of this object.
	 */
	public synchronized void flushAttributes() {
		if (attributes == null) {
			return;
		}
		
		// Pending changes are written before the map is dropped, so the next access reloads from
		// the database.
		synchronized (attributes) {
			storeAttributes();
			attributes = null;
		}
	}

	/**
	 * Remove all attributes of this object, loading them first if needed.
	 *
	 * @see #getAttributes()
	 */
	public synchronized void removeAllAttributes() {
		Enumeration<StorableAttribute> en = getAttributes();
		
		while (en.hasMoreElements()) {
			removeAttribute(en.nextElement());
		}
	}

	/**
	 * Loads the attributes of all cached objects of the given class into memory.
	 */
	public static synchronized <T extends StorableObject> void loadAllAttributes(Class<T> objectClass) {
		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;
		
		try {
			// Rows come ordered by dbid so that all rows of one object are contiguous. The inner
			// loop consumes one object's run and leaves the result set on the first row of the
			// next object.
			cps = context.getStatement("attributes", "loadAllAttributes",
			                  "select dbid, type, name, value, classCode" +
			                  " from storableAttributes" +
			                  " where classCode = ?" +
			                  " order by dbid");
			PreparedStatement statement = cps.getStatement();
			int classCode = Dbid.classNameToClassCode(objectClass.getName());
			statement.setInt(1,classCode);

			synchronized (context) {
				ResultSet queryResults = context.executeQuery(cps);
				boolean hasNext = queryResults.next();
				
				while (hasNext) {
					// Get the dbid from the results, then the object from the cache.
					Dbid id = new Dbid(queryResults.getLong(1));
					StorableObject object = getFromCache(id);
					
					// Rows of objects not in the cache of this context are skipped one at a time,
					// and nothing is loaded for them.
					if (object == null) {
						hasNext = queryResults.next();
						continue;
					}
					
					synchronized (object) {
						// Find all of the attributes listed under this dbid.
						boolean okToLoad = false;
						
						for (; hasNext; hasNext = queryResults.next()) {
							Dbid nid = new Dbid(queryResults.getLong(1));
							
							// If this row belongs to another object, break out of this loop.
							if (!nid.equals(id)) {
								break;
							}
							
							// Only load attributes into objects that have none loaded yet.
							if (object.attributes == null) {
								// Objects that already have attributes keep them, and their rows
								// are read past without being applied. okToLoad remembers that
								// this run started with no map, since the map is no longer null
								// after the first row.
								object.attributes = new Hashtable<String, StorableAttribute>();
								okToLoad = true;
							}
							
							if (okToLoad) {
								int type = queryResults.getInt(2);
								String name = queryResults.getString(3);
								String svalue = queryResults.getString(4);
								StorableAttribute attribute = new StorableAttribute(name, type, svalue);
								
								attribute.setDirtyMode(0);
								object.attributes.put(name, attribute);
								attribute.setParent(object);
							}
						}
					}
				}

				queryResults.close();
			}

			context.closeStatement(cps);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get objects by attribute.", cps, e, null);
		}
	}

	public synchronized Map<String, StorableAttribute> getTransientAttributes() {
		// These attributes never reach the database. The map is created on first use.
		if (transientAttributes == null) {
			transientAttributes = Collections.synchronizedMap(new HashMap<String, StorableAttribute>());
		}

		return(transientAttributes);
	}

	public synchronized void removeAllTransientAttributes() {
		if (transientAttributes != null) {
			transientAttributes.clear();
		}
		transientAttributes = null;
	}
	
	/**
     * This method waits for the mutex of the bucket the dbid falls into.
     *
     * @see Mutex#waitForSignal()
     *
     * @param dbid the Dbid to lock
     * @return true if the lock was obtained
     */
    public static boolean getLock(Dbid dbid) {
    		// The bucket is the dbid value modulo 100; for example a dbid value of 1234 uses mutex
    		// 34. Unrelated objects whose values end in the same two digits contend for one mutex.
    		// The wait repeats while it returns 3, and only 0 counts as obtaining the lock.
    		int result = 3;
	    	while (result == 3) {
	    		result = mutexes[(int)(dbid.longValue()%MAX_MUTEX_COUNT)].waitForSignal();
	    	}
    	
    	return(result == 0);
    }

    /**
     * This method waits for the mutex of the bucket the dbid falls into.  This variant
     * passes a timeout to each wait rather than waiting forever for a lock to clear.
     *
     * @see Mutex#waitForSignal()
     *
     * @param dbid the Dbid to lock
     * @param timeout the timeout for obtaining the lock
     * @return true if the lock was obtained
     */
    public static boolean getLock(Dbid dbid, long timeout) {
    	// The timeout applies to each wait. When waits return 3 and are repeated, the total time
    	// can exceed it.
    	int result = 3;
    	while (result == 3) {
    		result = mutexes[(int)(dbid.longValue()%MAX_MUTEX_COUNT)].waitForSignal(timeout);
    	}
    	
    	return(result == 0);
    }

    /**
     * This method releases the mutex of the bucket the dbid falls into.
	 *  
     * @see Mutex#releaseMutex()
     *
     * @param dbid the Dbid to release
     */
    public static void releaseLock(Dbid dbid) {
    	// Must be given the same dbid as getLock so that the same bucket is released.
    	mutexes[(int)(dbid.longValue()%MAX_MUTEX_COUNT)].releaseMutex();
    }
    
    /**
     * This method waits for the static find-or-create mutex.
     *
     * @see Mutex#waitForSignal()
     *
     * @return true if the lock was obtained
     */
    protected static boolean getFindOrCreateLock() {
		if (Repository.canTrace(8)) {
    			Repository.trace(8, "Getting find-or-create lock.");
    		}
	    	
	    	// One mutex, separate from the buckets, so find-or-create sequences in all threads run
	    	// one at a time.
	    	int result = 3;
	    	while (result == 3) {
	    		result = findOrCreateMutex.waitForSignal();
	    	}
    	
		if (Repository.canTrace(8)) {
    			Repository.trace(8, ((result == 0)?"Got":"Did not get") + " find-or-create lock.");
    		}

		return(result == 0);
    }
    
    /**
     * This method releases the static find-or-create mutex.
	 *  
     * @see Mutex#releaseMutex()
     */
    protected static void releaseFindOrCreateLock() {
		if (Repository.canTrace(8)) {
			Repository.trace(8, "Releasing find-or-create lock.");
		}
		
		findOrCreateMutex.releaseMutex();
    }
    
	/**
	 * Fetch an object from cache.
	 *
	 * @param dbid the value of the dbid (concatenation of classCode and objectCode).
	 * @return the result object
	 */
	protected static StorableObject getFromCache(Dbid dbid) {
		return(Repository.currentContext().getCache().get(dbid));
	}

	/**
	 * Fetch an object from cache or create it, without loading it from the database.
	 *
	 * @param dbid the value of the dbid (concatenation of classCode and objectCode).
	 * @param objectClass the class to instantiate if it is not in the cache
	 * @param queryResults the result set to load the object from, or null
	 * @return the result object
	 */
	static <T extends StorableObject> T getFromCache(Dbid dbid, Class<T> objectClass, ResultSet queryResults) {
		return(getFromCache(dbid, objectClass, queryResults, false));
	}

	/**
	 * Fetch an object from cache or delegate the load to the database.
	 *
	 * @param dbid the value of the dbid (concatenation of classCode and objectCode).
	 * @param objectClass the class to instantiate if it is not in the cache
	 * @param queryResults the result set
	 * @param loadIfNeeded load the object if not in cache
	 * @return the result object
	 */
	protected static <T extends StorableObject> T getFromCache(Dbid dbid, Class<T> objectClass, ResultSet queryResults, boolean loadIfNeeded) {
		T object = (T) Repository.currentContext().getCache().get(dbid);
		
		if (object == null) {
			try {
				// Use the declared constructor so that we don't have to make the
				// package protected constructor public.  We know we can access
				// it, so we set it for access.
				Constructor<T> constructor = objectClass.getDeclaredConstructor(DBID_ARGS);
				constructor.setAccessible(true);
				// The Dbid constructor puts the new instance into the cache itself. From here on
				// other lookups in this context can see it, even before it is loaded.
				object = constructor.newInstance(dbid);
				if (queryResults != null) {
					object.load(queryResults);
				} else if (loadIfNeeded) {
					object.load();
				}
				
				// Without loadIfNeeded and without a result set, the caller gets an unloaded
				// placeholder whose fields all hold defaults, and it stays in the cache.
				if (!loadIfNeeded) {
					return(object);
				}
				
				// With loadIfNeeded set, a fresh instance whose row was not found still has
				// NOT_LOADED_YET set. It is taken out of the cache again and null is returned;
				// otherwise later lookups of this dbid would get an empty object.
				if (object.isLoaded()) {
					return(object);
				} else {
					// Must delete from cache under penalty of death.
					Repository.currentContext().getCache().remove(dbid);
					return(null);
				}
			} catch (Exception e) {
				Repository.panic(e);
			}
		} else {
			// A cached object is reloaded whenever loadIfNeeded is set, so every load(Dbid) of a
			// cached object runs a select. Fields marked dirty keep their in-memory values.
			if (queryResults != null) {
				object.load(queryResults);
			} else if (loadIfNeeded) {
				object.load();
			}
			
			return(object);
		}
		
		return(object);
	}

	/**
	 * Put an object in the cache.
	 *
	 * @param object the object to cache
	 * @return the object previously cached under the same dbid, if any
	 */
	protected static StorableObject putIntoCache(StorableObject object) {
		return(Repository.currentContext().getCache().put(object.dbid, object));
	}

	/**
	 * Remove this object from the cache.
	 *
	 * @param object the object to remove from the cache.
	 */
	protected static void removeFromCache(StorableObject object) {
		Repository.currentContext().getCache().remove(object.dbid);
	}

	/**
	 * Does the SQL exception indicate loss of connection?
	 *
	 * @param sqlException the exception
	 * @return true if the exception is for loss of connection condition 
	 */
	public static boolean isConnectionLost(SQLException sqlException) {
		// SQL states 08S01, 08007 and 08003 belong to the SQL connection-exception class 08. A
		// null exception counts as not lost.
		return ((sqlException != null) && (("08S01".equals(sqlException.getSQLState())) ||
		        ("08007".equals(sqlException.getSQLState())) ||
		        ("08003".equals(sqlException.getSQLState()))));
	}

	/**
	 * Return a repository error with a text message describing it.
	 *
	 * @param message the message string
	 * @param cps cached prepared statement for logging or tracing execution
	 * @param sqlException the cause
	 * @param object the object in question
	 * @return the error
	 */
	protected static RepositoryError error(String           message,
	                                       CachedPreparedStatement cps,
	                                       SQLException     sqlException,
	                                       StorableObject   object) {
		StorableObjectDescriptor descriptor = null;
		
		if (object != null) {
			descriptor = new StorableObjectDescriptor(object);
		}
		
		RepositoryError error = new RepositoryError(message, sqlException, descriptor);
		
		if (cps != null) {
			Repository.trace(Repository.CRITICAL, error.toString() + cps);
		} else {
			Repository.trace(Repository.CRITICAL, error.toString());
		}
		
		if (sqlException != null) {
			Repository.trace(Repository.CRITICAL, sqlException);
		}
		
		Repository.trace(Repository.CRITICAL, error);
		
		// On a lost connection, listeners are notified at once instead of through normal event
		// delivery.
		if (isConnectionLost(sqlException)) {
			String suicideNote = "Suicide!!!\nIssuing immediate event notification due to " + sqlException + ".  Waiting any further would have " +
			                     "disasterous consequences.";
			Repository.trace(Repository.CRITICAL, suicideNote);
			System.out.println(suicideNote);
			
			// Short-circuit normal event notification mechanism in order to
			// signal the loss of connection immediately.
			ConnectionContext.notifyConnectionLoss(sqlException);
		}

		// The error is returned rather than thrown, so callers write throw error(...).
		return(error);
	}

	/**
	 * Return a repository error with a text message describing it.
	 *
	 * @param message the message string
	 * @param sqlException the cause
	 * @param object the object in question
	 * @return the error
	 */
	protected static RepositoryError error(String         message, SQLException   sqlException, StorableObject object) {
		return(error(message, null, sqlException, object));
	}

	protected RepositoryError error(String message, CachedPreparedStatement cps, SQLException sqlException) {
		return(error(message, cps, sqlException, this));
	}

	/**
	 * Return a repository error with a text message describing it.
	 *
	 * @param message the error message
	 * @param sqlException the SQL exception this is based upon
	 * @return the error
	 */
	protected RepositoryError error(String message, SQLException sqlException) {
		return(error(message, null, sqlException, this));
	}

	private void startTransaction( ConnectionContext context )
	{
		synchronized( context )
		{
			// A transaction is begun only when none is active, and it is begun with this dbid, so
			// this object owns it.
			if( context.inTransaction() == false )
			{
				try
				{
					context.beginTransaction(dbid);
				}
				catch (SQLException e)
				{
					throw(error("Unable to start transaction.",e));
				}
			}
		}
	}

	private void commitTransaction( ConnectionContext context ) throws SQLException {
		// Only the owner of the transaction commits. A store or delete nested in another object's
		// transaction leaves the commit to that owner.
		if (context.inTransaction(dbid))
		{
			context.commitTransaction();
		}
	}

	private void rollbackTransaction( ConnectionContext context ) {
		synchronized( context )
		{
			// A failure in a nested call does not roll back a transaction owned by another dbid;
			// the error propagates to the owner instead.
			if (context.inTransaction(dbid)) {
				try {
					context.rollbackTransaction();
				}
				catch (SQLException e) {
					throw(error("Unable to rollback transaction.",e));
				}
			}
		}
	}
	
	/**
	 * Store all dirty objects of the current connection context.
	 */
	public static void storeDirtyObjects() {
		Repository.currentContext().storeDirtyObjects();
	}

	/**
	 * Store this object: its fields, attributes, class specifics and relationships,
	 * within one transaction.
	 */
	public synchronized void store() {
		if (getIsTransient() == true )			// Do not store updates to transient objects
		{
			System.out.println( "StorableObject::store() - Attempt to store transient object ignored "+getDbid());
			return;	
		}

		ConnectionContext context = Repository.currentContext();

		if (blWritable) {
			startTransaction( context );

			// Remember whether this is the first store, so that a failed insert can be undone.
			boolean wasNotStoredYet = ((bits & NOT_STORED_YET) != 0);

			// Report attempts to store an object that was already deleted.
			isZombie(this);
			try {
				// The object leaves the dirty list before anything is written. If a write fails,
				// it is no longer in the dirty list of this context.
				setClean( context );
				storeFields( context );
				storeAttributes();
				storeClassSpecifics();   // for subclasses to override
				storeRelationships( context );
				commitTransaction(context);
			}
			catch (SQLException e) {
				rollbackTransaction( context );

				// Remove what may have been written of an object that was never stored before.
				if (wasNotStoredYet) {
					try {
						// Failures of this clean-up delete are swallowed so that the original SQL
						// error is the one reported.
						delete();
					} catch (RepositoryError sre) { }
					catch (Exception se) { }
				}

				// Error code 11003 turns off writing for every object in the process, and nothing
				// in this class sets blWritable back to true. From then on store only discards
				// dirty state and drops the object from the cache.
				if (e.getErrorCode() == 11003) {
					blWritable = false;
				 }
				throw(error("Unable to store object.", e));
			}
			catch( RepositoryError e )
			{
				e.printStackTrace();
				rollbackTransaction( context );
				throw e;
			}
        } else {
			// With writing disabled, the pending changes of this object are thrown away and it
			// leaves the cache, so the next lookup builds a fresh instance.
			setClean( context );
			dirtyFields = null;
			deleteThisObjectFromCacheUnderPenaltyOfDeath();
		}
	}

	/**
	 * This is a template method to be overridden by subclasses needing additional storage
	 * behavior.
	 */
	protected void storeClassSpecifics() {
	}

	/**
	 * Store the dirty fields of this object, inserting the row if it was never stored.
	 *
	 * @param context the connection context
	 * @exception SQLException the error
	 */
	private void storeFields(ConnectionContext context) throws SQLException {
		if (getIsTransient() == true )			// Do not store updates to transient objects.
		{
    		System.out.println( "StorableObject::storeFields() - Attempt to store transient object ignored "+getDbid());
			return;
		}

		synchronized (context) {
			// A first store always inserts through prepareInsert. dirtyFields is cleared before
			// the insert, so the insert event queued by insertFields carries null rather than a
			// field set.
			if ((bits & NOT_STORED_YET) != 0) {
				dirtyFields = null;
				insertFields( context );
				// Get rid of the bit indicating that it hadn't been stored.
				bits &= ~NOT_STORED_YET;
			} else if ((dirtyFields != null) && (dirtyFields.size() > 0)) {
				// Only the fields marked dirty are written. The set is cleared only after
				// updateFields returns, so a failed update leaves them dirty for the next attempt.
				synchronized (dirtyFields) {
					updateFields( context );
					dirtyFields = null;
				}
			}
		}
	}

	/**
	 * Insert the row of this object into the database.
	 *
	 * @exception SQLException the error
	 */
	private void insertFields( ConnectionContext context ) throws SQLException {
		CachedPreparedStatement cps = null;
		try {
			// prepareInsert comes from the subclass and must return a statement ready to execute,
			// since the base version returns null.
			cps = prepareInsert( context ); // Build the insert query for this object.
			context.executeUpdate(cps);
			context.closeStatement(cps);
			// Event 1 reports the insert.
			context.queuePendingEvent(1L, this,dirtyFields);
		} catch (SQLException e) {
			context.closeStatement( cps );
			cps = null;
			throw e;
		} catch( RepositoryError e ) {
			context.closeStatement( cps );
			cps = null;
			throw e; 			
		}
	}

	/**
	 * This method updates the set of fields in this object that have been marked dirty.
	 * This method assumes that commit and transaction are handled by the
	 * calling method.
	 */
	private void updateFields(ConnectionContext context) throws SQLException {
		// Create the name of the statement by concatenating the field names.
		String name = "";
		String setFieldsString = "";

		// The statement name is the dirty field names joined without a separator, in the name
		// order FieldSorter gives, so the same set of dirty fields always reuses one cached
		// statement. For dirty fields "count" and "label" the name is "countlabel".
		Iterator<Field> fields = dirtyFields.iterator();
		
		while (fields.hasNext()) {
			Field field = fields.next();
			name += field.getName();
			setFieldsString += ", " + StorableObjectUtilities.getFieldNameString(field) + " = ?";
		}

		// substring(2) drops the leading ", " of the first set clause. dirtyFields must not be
		// empty here, which storeFields ensures. Two dirty fields give "update <table> set <col1>
		// = ?, <col2> = ? where <id column> = ?".
		String sql = "update " + StorableObjectUtilities.getTableName(this.getClass().getName()) +
		                         " set " + setFieldsString.substring(2) +
		                         " where " + StorableObjectUtilities.getIdColumnName(this.getClass().getName()) + " = ?";

		CachedPreparedStatement cps = null;

		try {
			cps = context.getStatement(getClass().getName(), name, sql);
			PreparedStatement statement = cps.getStatement();
			fields = dirtyFields.iterator();
			int index = 1;
			while (fields.hasNext()) {
				Field field = fields.next();
				int storageType = StorableObjectUtilities.getStorageType(field);
				field.setAccessible(true);
				if (storageType == STORED_AS_STRING) {
					statement.setString(index, (String) field.get(this));
				}
				else if (storageType == STORED_AS_DATE) {
					Date date = (Date) field.get(this);
					// Dates are stored as milliseconds since the epoch, and a null date is written
					// as 0.
					statement.setLong(index, (date == null) ? 0 : date.getTime());
				}
				else if (storageType == STORED_AS_INTEGER) {
					statement.setInt(index, (Integer) field.get(this));
				}
				else if (storageType == STORED_AS_LONG) {
					statement.setLong(index, (Long) field.get(this));
				}
				else if (storageType == STORED_AS_DOUBLE) {
					statement.setDouble(index, (Double) field.get(this));
				}
				else if (storageType == STORED_AS_FLOAT) {
					statement.setFloat(index, (Float) field.get(this));
				}
				else if (storageType == STORED_AS_BOOLEAN) {
					statement.setBoolean(index, (Boolean) field.get(this));
				}
				else if (storageType == STORED_AS_REFERENCE) {
					StorableObject so = (StorableObject) field.get(this);
					// A null reference is written as 0, which loadReferencedObject reads back as
					// null.
					long relatedDbid = (so == null) ? 0 : so.getDbid().longValue();
					statement.setLong(index, relatedDbid);
				}

				index++;
			}
			
			// The dbid fills the last placeholder, after one per dirty field; with two dirty
			// fields it is parameter 3.
			statement.setLong(index, dbid.longValue());
			context.executeUpdate(cps);
			context.closeStatement(cps);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw e;
		} catch (IllegalAccessException e) {
			Repository.panic(e);
		}

		// Field updates queue event 2. Inserts queue 1 and deletes queue 4.
		context.queuePendingEvent(2L, this, dirtyFields);
	}

	protected  CachedPreparedStatement prepareInsert( ConnectionContext caller ) throws SQLException {
		return( null );
	}


	protected  CachedPreparedStatement prepareDelete( ConnectionContext caller ) throws SQLException {
		return( null );
	}

	protected  CachedPreparedStatement prepareSelect( ConnectionContext caller ) throws SQLException {
		return( null );
	}

	/**
	 * Store the relationships of this object.  Only collections that were marked
	 * as changed are written.
	 *
	 * @param context the connection context
	 */
	private void storeRelationships(ConnectionContext context) {
		if (getIsTransient() == true )			// Do not store updates to transient objects.
		{
    		System.out.println( "StorableObject::storeRelationships() - Attempt to store transient object ignored "+getDbid());
			return;
		}

		try {
			// Only collection fields named in m_changedCollections are rewritten. One event 2 is
			// queued if any were named, and the list is cleared even for fields whose collection
			// was null.
			Iterator<Field> fields = StorableObjectUtilities.getStorableFields(getClass()).iterator();
			while (fields.hasNext()) {
				Field field = fields.next();
				int storageType = StorableObjectUtilities.getStorageType(field);
				if (storageType == STORED_AS_COLLECTION) {
					storeRelationship(context, field);
				}
			}
			if (m_changedCollections.size() > 0) {
				context.queuePendingEvent(2L, this, null);
				m_changedCollections.clear();
			}
		} catch (IllegalAccessException e) { 
			Repository.panic(e); 
		}
	}

	public void collectionChanged( String fieldName ) {
		if( m_changedCollections.contains( fieldName ) == false ) {
			m_changedCollections.add( fieldName );
		}
	}

	private void storeRelationship(ConnectionContext context, Field field) throws IllegalAccessException {
		if (getIsTransient() == true )			// Do not store the collections of transient objects.
		{
    		System.out.println( "StorableObject::storeRelationship() - Attempt to store transient object ignored "+getDbid());
			return;
		}

		if (!m_changedCollections.contains(field.getName()))
		{
			return;
		}

		String className = getClass().getName();
		String peerClassName = StorableObjectUtilities.getRelatedClassName(getClass(), field.getName());
		String table = StorableObjectUtilities.getRelationshipTableName(className, peerClassName);
		// The column order, this class first and the peer second, matches the value order bound
		// below.
		String names = getRelationshipColumnNames(peerClassName);
		CachedPreparedStatement cps = null;
		field.setAccessible(true);
		StorableCollection<? extends StorableObject> collection = (StorableCollection) field.get(this);

		// A null collection was never loaded or set, so its existing rows are left untouched.
		if (collection == null)
			return;

		try {
			// The join rows are rewritten in full: every row for this dbid is deleted, then one
			// row is inserted per member.
			cps = context.getStatement(className, peerClassName + "Delete", null);

			if (cps == null) {
				cps = context.getStatement(className, 
				                   peerClassName + "Delete", 
				                   "delete from " + table + " where " +
				                   StorableObjectUtilities.getIdColumnName(className) + " = ?");
			}
			
			PreparedStatement statement = cps.getStatement();
			statement.setLong(1, dbid.longValue());
			context.executeUpdate(cps);
			context.closeStatement(cps);
			cps = null;
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to clear relationships.", cps, e);
		}

		try {
			cps = context.getStatement(className, peerClassName + "Insert", null);
			if (cps == null) {
				cps = context.getStatement(className, 
				                 peerClassName + "Insert",
				                 "insert into " + table + " (" + names + ") values (?, ?)");
			}

			PreparedStatement statement = cps.getStatement();
			// Parameter 1 stays fixed to this dbid and only parameter 2 changes per member.
			// getDbid assigns a member a new dbid if it has none yet.
			statement.setLong(1, dbid.longValue());
			
			Iterator<? extends StorableObject> objects = collection.iterator();
			while (objects.hasNext()) {
				StorableObject object = objects.next();
				statement.setLong(2, object.getDbid().longValue());
				context.executeUpdate(cps);
			}

			context.closeStatement(cps);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to store relationships.", cps, e);
		}
	}

	private void deleteRelationships(ConnectionContext context) {
		try {
			Iterator<Field> fields = StorableObjectUtilities.getStorableFields(getClass()).iterator();
			
			while (fields.hasNext()) {
				Field field = fields.next();
				int storageType = StorableObjectUtilities.getStorageType(field);
				if (storageType == STORED_AS_COLLECTION) {
					deleteRelationship(context, field);
				}
			}
		} catch (IllegalAccessException e) {
			Repository.panic(e);
		}
	}

	private void deleteRelationship(ConnectionContext context, Field field) throws IllegalAccessException {
		String className = getClass().getName();
		String peerClassName = StorableObjectUtilities.getRelatedClassName(getClass(), field.getName());
		String table = StorableObjectUtilities.getRelationshipTableName(className, peerClassName);
		CachedPreparedStatement cps = null;

		try {
			// Uses the same statement name and SQL as the delete in storeRelationship, so both
			// share one cached statement.
			cps = context.getStatement(className, peerClassName + "Delete", null);

			if (cps == null) {
				cps = context.getStatement(className, 
				                   peerClassName + "Delete", 
				                   "delete from " + table + " where " +
				                   StorableObjectUtilities.getIdColumnName(className) + " = ?");
			}

			PreparedStatement statement = cps.getStatement();
			statement.setLong(1, dbid.longValue());
			context.executeUpdate(cps);
			context.closeStatement(cps);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to delete relationship.", cps, e);
		}
	}

	private void deleteAttributes( ConnectionContext context ) {
		CachedPreparedStatement cps = null;

		try {
			// Removes every attribute row of this dbid in one statement. Unlike deleteAttribute,
			// no per-attribute events are queued.
			cps = context.getStatement("attributes", 
			                 "deleteAll", 
			                 "delete from storableAttributes where dbid = ?");
			PreparedStatement statement = cps.getStatement();
			statement.setLong(1, dbid.longValue());
			context.executeUpdate(cps);
			context.closeStatement(cps);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to delete attributes.", cps, e);
		}
	}

	private void deleteAttribute( ConnectionContext context, String attributeName) {
		CachedPreparedStatement cps = null;

		try {
			cps = context.getStatement("attributes", 
			                 "delete",
			                 "delete from storableAttributes where dbid = ? and name = ?");
			PreparedStatement statement = cps.getStatement();
			statement.setLong(1, dbid.longValue());
			statement.setString(2,attributeName);
			context.executeUpdate(cps);
			context.closeStatement(cps);
			context.queuePendingEvent(64L,this,attributeName,null);
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to delete attribute " + attributeName + ".",cps,e);
		}
	}

	/**
	 * This method stores the attributes of this object in the persistent store, deleting
	 * removed attributes, inserting new ones and updating changed ones.
	 */
	public synchronized void storeAttributes() {
		if (getIsTransient() == true )			// Do not store updates to transient objects.
		{
			System.out.println( "StorableObject::storeAttributes() - Attempt to store transient object ignored " + getDbid());
			return;
		}

		if (blWritable) {
			if (((bits & ATTRIBUTES_DIRTY) == 0) || (attributes == null)) {
				return;
			}
	
			ConnectionContext context = Repository.currentContext();
	
			// Deletions run before the inserts and updates below. A name removed and added again
			// has its old row deleted before its new row is written.
			if (removedAttributes != null) {
				synchronized (removedAttributes) {
					Enumeration<String> en = removedAttributes.elements();
					while (en.hasMoreElements()) {
						deleteAttribute( context, en.nextElement() );
					}
	
					removedAttributes = null;
				}
			}

			// ATTRIBUTES_DIRTY is cleared before writing. If a write fails, the flag stays clear
			// and later stores skip these attributes until one is marked dirty again.
			synchronized (attributes) {
				// Clear out the dirty bits, since we are refreshing stored attributes.
				bits &= ~ATTRIBUTES_DIRTY;
	
				CachedPreparedStatement cps = null;
				CachedPreparedStatement cpsInsert = null;
				CachedPreparedStatement cpsUpdate = null;
	
				try {
					cpsInsert = context.getStatement("attributes", 
					                        "insert", "insert into storableAttributes (dbid, classCode, type, name, value)" +
					                        " values (?, ?, ?, ?, ?)");
					PreparedStatement insertStatement = cpsInsert.getStatement();
					// Insert parameters 1 and 2 and update parameter 3 are the same for every
					// attribute of this object, so they are bound once, outside the loop.
					insertStatement.setLong(1, dbid.longValue());
					insertStatement.setInt(2, dbid.getClassCode());
	
					cpsUpdate = context.getStatement("attributes", "update", "update storableAttributes set value = ?, type = ? where dbid = ? and name = ?");
					PreparedStatement updateStatement = cpsUpdate.getStatement();
					updateStatement.setLong(3, dbid.longValue());
	
					Iterator<String> it = attributes.keySet().iterator();

					while (it.hasNext()) {
						String name = it.next();
	
						StorableAttribute value = attributes.get(name);
						boolean isUpdated = false;
	
						while (!isUpdated) {
							try {
								long type;
								// Dirty mode 1 inserts a row and 2 updates it. Any other mode,
								// such as 0 after loading or storing, writes nothing.
								if (value.getDirtyMode() == 1) {
									cps = cpsInsert;
									insertStatement.setInt(3, value.getType());
									insertStatement.setString(4, name);
									insertStatement.setString(5, value.toString());
									context.executeUpdate(cpsInsert);
									type = 16L;
								} else if (value.getDirtyMode() == 2) {
									cps = cpsUpdate;									
									updateStatement.setString(1, value.toString());
									updateStatement.setInt(2, value.getType());
									updateStatement.setString(4, name);
									context.executeUpdate(cpsUpdate);
									type = 32L;
								} else {
									isUpdated = true;
									continue;
								}
								// Events 16, 32 and 64 report attribute inserts, updates and
								// deletions. The value is sent in its string form.
								context.queuePendingEvent(type, this, name, value.toString());
		
								value.setDirtyMode(0);
								isUpdated = true;
							} catch (SQLException e) {
								// Only error code 10033 is retried: the attribute switches to
								// update mode and the loop runs again for the same name. Any other
								// error aborts storing the attributes.
								if( e.getErrorCode() != 10033 )
								{
									throw e;
								}
								
								// On error 10033 retry the attribute as an update.
								value.setDirtyMode(2);
							}
						}
					}
					context.closeStatement(cpsInsert);
					context.closeStatement(cpsUpdate);
				} catch (SQLException e) {
					context.closeStatement(cpsInsert);
					context.closeStatement(cpsUpdate);

					if (e.getErrorCode() == 11003) {
						blWritable = false;
					 }
					throw error("Unable to store attributes.", cps, e);
				}
			}
		}
	}

	/**
	 * Is this object loaded yet?
	 *
	 * @return a flag as to whether the object was loaded yet
	 */
	public boolean isLoaded() {
		// An object made by the no-argument constructor keeps NOT_LOADED_YET until load(ResultSet)
		// runs, so it reports not loaded although it is new.
		return((bits & NOT_LOADED_YET) == 0);
	}

	// Quick routine to ensure that all trace messages associated with SQL execution are followed
	// by the SQL statement that is being executed.
	protected static ResultSet executeQuery(Statement statement, String sql) throws SQLException {
		if (Repository.canTrace(8)) {
    			Repository.trace(8, sql);
		}
    
    		return(statement.executeQuery(sql));
    }

	// Quick routine to ensure that all trace messages associated with SQL execution are followed
	// by the SQL statement that is being executed.
	protected static int executeUpdate(Statement statement, String sql) throws SQLException {
		if (Repository.canTrace(8)) {
    		Repository.trace(8, sql);
		}
    
    		return(statement.executeUpdate(sql));
    }

	/**
	 * Load the object from the persistent store.
	 *
	 */
	public void load() {
		isZombie( this );

		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;

		try {
			// prepareSelect comes from the subclass; the base version returns null.
			cps = prepareSelect(context); //Build the query for this object.

			synchronized( context )
			{
				ResultSet queryResults = context.executeQuery(cps);

				// With no row the object is marked not loaded. getFromCache relies on that to drop
				// it from the cache and return null.
				if( queryResults.next() )
				{
					load( queryResults );
				}
				else
				{
					bits |= NOT_LOADED_YET;
				}
				queryResults.close();
			}
		
			context.closeStatement(cps);
			cps = null;
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to load object fields.", cps, e);
		}
	}

	/**
	 * Load the object from the current position of a result set.
	 *
	 * @param queryResults the result set
	 */
	protected void load(ResultSet queryResults) {
		// A row exists for this object, so a later store updates it rather than inserting.
		bits &= ~NOT_STORED_YET;

		String columnName;

		try {
			// Column 1 must be the dbid. Fields are matched to the remaining columns by name,
			// ignoring case.
			dbid = new Dbid(queryResults.getLong(1));
			isZombie(this);
			Field field;
			Vector<Field> fields = new Vector<Field>(StorableObjectUtilities.getStorableFields(getClass()));

			for (int j = 2; j <= queryResults.getMetaData().getColumnCount(); j++) {
				columnName = queryResults.getMetaData().getColumnName(j);
				Iterator<Field> fieldIt = fields.iterator();

				while (fieldIt.hasNext()) {
					field = fieldIt.next();
					int storageType = StorableObjectUtilities.getStorageType(field);
					String fieldName = null;

					if (storageType != STORED_AS_REFERENCE) {
						fieldName = field.getName();
					}
					else {
						// A reference field matches its name plus "id": field "owner" matches
						// column "OWNERID" or "ownerId".
						fieldName = field.getName() + "id";
					}

					if (columnName.equalsIgnoreCase(fieldName)) { 
						// A matched field is removed so that it is set from one column only.
						// Columns with no matching field are ignored.
						fieldIt.remove();

						// Fields marked dirty keep their in-memory values, so a reload does not
						// overwrite unsaved edits. Collections are never read from columns.
						if (!isFieldDirty(field) && (storageType != STORED_AS_COLLECTION) && (storageType != STORED_AS_TRANSIENT_COLLECTION)) {
							field.setAccessible(true);

							if (storageType == STORED_AS_STRING) {
								field.set(this, queryResults.getString(j));
							}
							else if (storageType == STORED_AS_DATE) {
								// A stored 0 yields a Date at the epoch, not null.
								field.set(this, new java.util.Date(queryResults.getLong(j)));
							}
							else if (storageType == STORED_AS_INTEGER) {
								field.setInt(this, queryResults.getInt(j));
							}
							else if (storageType == STORED_AS_LONG) {
								field.setLong(this, queryResults.getLong(j));
							}
							else if (storageType == STORED_AS_DOUBLE) {
								field.setDouble(this, queryResults.getDouble(j));
							}
							else if (storageType == STORED_AS_FLOAT) {
								field.setFloat(this, queryResults.getFloat(j));
							}
							else if (storageType == STORED_AS_BOOLEAN) {
								field.setBoolean(this, queryResults.getBoolean(j));
								
							}
							else if (storageType == STORED_AS_REFERENCE) {
								loadReferencedObject(queryResults.getLong(j), field);
							}
						}

						break;
					}
				}
			}
		} catch (SQLException e) {
			System.err.println("DEBUG: error loading object due to " + e);
			e.printStackTrace();
			throw error("Unable to load fields from query results.", e);
		} catch (IllegalAccessException e) { 
			Repository.panic(e); 
		}

		// NOT_LOADED_YET is cleared only after all columns were read.
		bits &= ~NOT_LOADED_YET;
	}

	/**
	 * This method loads a single object and sets it as the field value of the owning class.
	 *
	 * @param referencedDbid the dbid of the referenced object
	 * @param field the field referenced
	 */
	private void loadReferencedObject(long referencedDbid, Field field) {
		try {
			field.setAccessible(true);

			StorableObject referencedObject = null;

			// 0 is the value written for a null reference.
			if (referencedDbid == 0) {
				field.set(this, null);
			} else {
				Dbid id = new Dbid(referencedDbid);
				@SuppressWarnings("unchecked")
				Class<? extends StorableObject> objectClass = (Class<? extends StorableObject>)Class.forName(id.getClassName(), true, classLoader);
				
				// The referenced object is fetched without loading, so it may stay an unloaded
				// placeholder. A buried dbid is reported but still assigned.
				referencedObject = getFromCache(id, objectClass, null, false);
				isZombie(referencedObject, this);
				field.set(this, referencedObject);
			}
		} catch (ClassNotFoundException e) { 
			Repository.panic(e); 
		} catch (IllegalAccessException e) { 
			Repository.panic(e); 
		}
	}

	/**
	 * Load this relationship into memory. 
	 *
	 * @param fieldName the name of this field reference
	 */
	protected void loadRelationship(String fieldName) {
		Field field = StorableObjectUtilities.getStorableField(getClass(), fieldName);
		if (StorableObjectUtilities.getStorageType(field) == STORED_AS_COLLECTION) {
			loadRelationship(field);
		}
	}

	/**
	 * This method returns an iterator over a collection representing a relationship.
	 */
	protected StorableIterator<?> getRelationshipIterator(String fieldName,String sortFieldName, boolean isAscending) {
		Field field = StorableObjectUtilities.getStorableField(getClass(), fieldName);

		if (StorableObjectUtilities.getStorageType(field) == STORED_AS_COLLECTION) {
			return(getRelationshipIterator(field, sortFieldName, isAscending));
		}
		
		throw(new NullPointerException("Field " + fieldName + " is not a collection."));
	}

	/**
	 * This method returns an Iterator over a collection representing a relationship.
	 */
	private StorableIterator<? extends StorableObject> getRelationshipIterator(Field field,String sortFieldName,boolean isAscending) {
		try {
			String objectClassName = this.getClass().getName();
			String relationshipName = objectClassName + "." + field.getName();
			StorableRelationshipDescriptor rd = StorableObjectUtilities.getRelationship(getClass(), field.getName());
			if (rd == null)
				throw error("Unable to find catalogued relationship for " + relationshipName, null);

			String peerClassName = rd.childClassName;
			@SuppressWarnings("unchecked")
			Class<? extends StorableObject> peerClass = (Class<? extends StorableObject>) Class.forName(peerClassName, true, classLoader);
			ConnectionContext context = Repository.currentContext();
			CachedPreparedStatement cps = null;

			try {
				// The statement name encodes the sort, so each sort variant is cached separately.
				// Relationship "a.B.items" sorted by "name" ascending gives
				// "a.B.itemsLoadnametrueIterator". Without a sort field the name is
				// "a.B.itemsLoadIterator", and the sort catalogued in the descriptor applies.
				String queryName = relationshipName + "Load"+((sortFieldName!=null)?sortFieldName+isAscending:"") +"Iterator";

				// first look if the statement is compiled
				cps = context.getStatement(objectClassName, queryName, null);

				// A null SQL string only looks the statement up. It is built with SQL on the first
				// use of each name.
				if (cps == null) {
					String peerTableName = StorableObjectUtilities.getRelationshipTableName(objectClassName, peerClassName);
					cps = context.getStatement(objectClassName, 
					                   queryName,
					                   "select " + StorableObjectUtilities.getColumnFullNames(peerClass) +
					                   " from " + StorableObjectUtilities.getTableName(peerClassName) +
					                   ", " + peerTableName +
					                   " where " + peerTableName + "." + StorableObjectUtilities.getIdColumnName(objectClassName) + " = ?" + 
					                   " and " + StorableObjectUtilities.getTableName(peerClassName) + "." + StorableObjectUtilities.getIdColumnName(peerClassName) +
					                   " = " + peerTableName + "." + StorableObjectUtilities.getIdColumnName(peerClassName) +
					                   ((sortFieldName!=null)?
					                    getSortClause(sortFieldName,isAscending?"asc":"desc"):
					getSortClause(rd.sortFieldName, rd.sortDirection)));
				}

				//insert the correct parameter as the requested object
				PreparedStatement statement = cps.getStatement();
				statement.setLong(1, dbid.longValue());
				return(new StorableIterator<>(peerClass, context, cps));
			} catch (SQLException e) {
				context.closeStatement(cps);
				throw error("Unable to load relationship iterator.", cps, e);
			}
		} catch (ClassNotFoundException e) {
			Repository.panic(e);
		}

		return(null);
	}

	/**
	 * Load this relationship into the specified field; all objects in the relationship are
	 * loaded.
	 *
	 * @param field load this relationship with objects from the persistent store
	 */
	private void loadRelationship(Field field) {
		try {
			StorableIterator<?> si = getRelationshipIterator(field,null,false);

			while (si.hasNext()) {
				StorableObject object = si.next();
				field.setAccessible(true);
				// The collection is created only when the first member arrives, so an empty
				// relationship leaves a null field null. A field type whose name ends in
				// ".StorableMap" gets a StorableMap; any other type gets a StorableList.
				if (field.get(this) == null) {
					if( field.getType().getName().endsWith( ".StorableMap" ) ) {
						field.set( this, new StorableMap<StorableObject>() );
					} else {
						field.set(this, new StorableList<StorableObject>());
					}
				}

				((StorableCollection) field.get(this)).add(object);
			}

			si.close();
		} catch (IllegalAccessException e) { 
			Repository.panic(e); 
		}
	}

	/**
	 * This method loads the attributes of this object from the persistent store.
	 */
	protected synchronized void loadAttributes() {
		// The map is replaced before the query, so any unsaved attributes in it are lost; the
		// methods here call this only while attributes is null. On failure it is set back to null
		// so the next access retries.
		attributes = new Hashtable<String, StorableAttribute>();
		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;

		try {
			cps = context.getStatement("attributes", 
			                 "load",
			                 "select dbid, type, name, value" +
			                 " from storableAttributes" +
			                 " where dbid = ?");
			cps.getStatement().setLong(1, dbid.longValue());
			
			synchronized (context) {
				ResultSet queryResults = context.executeQuery(cps);
				
				while (queryResults.next()) {
					int type = queryResults.getInt(2);
					String name = queryResults.getString(3);
					String svalue = queryResults.getString(4);
					StorableAttribute attribute = new StorableAttribute(name, type, svalue);
					
					attribute.setDirtyMode(0);
					attributes.put(name, attribute);
					attribute.setParent(this);
				}

				queryResults.close();
			}
			
			context.closeStatement(cps);
			cps = null;
			// Freshly loaded attributes match the database, so the dirty flag is cleared.
			bits &= ~ATTRIBUTES_DIRTY;
		} catch (SQLException e) {
			context.closeStatement(cps);
			attributes.clear();
			attributes = null;
			throw error("Unable to load attributes.", cps, e);
		}
	}

	/**
	 * Returns an iterator over the objects of another class whose reference field
	 * points at this object.
	 *
	 * @param referringObjectClassName the name if the referring class
	 * @param collectionFieldName the collection field of this object holding the referring objects
	 * @param referringIdFieldName the referencing field of the referring class
	 * @param sortFieldName the field to order by
	 * @param isAscending ascending: 'true' or descending: 'false'
	 */
	protected StorableIterator<?> getReferringObjectsIterator(String referringObjectClassName,
	                              String collectionFieldName,
	                              String referringIdFieldName,String sortFieldName,boolean isAscending) {
		try {
			String objectClassName = this.getClass().getName();
			String relationshipName = objectClassName + "." + collectionFieldName;
			StorableRelationshipDescriptor rd = StorableObjectUtilities.getRelationship(getClass(), collectionFieldName);
			if (rd == null)
				throw error("Unable to find catalogued relationship for " + relationshipName, null);

			@SuppressWarnings("unchecked")
			Class<? extends StorableObject> referringObjectClass = (Class<? extends StorableObject>) Class.forName(referringObjectClassName, true, classLoader);
			ConnectionContext context = Repository.currentContext();
			CachedPreparedStatement cps = null;

			try {
				String queryName = relationshipName + "Load"+((sortFieldName!=null)?sortFieldName+isAscending:"") +"Iterator";

				//first look if the statement is compiled
				cps = context.getStatement(referringObjectClassName, queryName, null);
				// The table of the referring class is filtered on the column behind its reference
				// field, which must hold this object's dbid.
				if (cps == null) {
					cps = context.getStatement(referringObjectClassName, 
					                   queryName,
					                   "select " + StorableObjectUtilities.getColumnNames(referringObjectClass) +
					                   " from " + StorableObjectUtilities.getTableName(referringObjectClass.getName()) +
					                   " where " + StorableObjectUtilities.getDescriptorColumnName(referringIdFieldName) +
					                   " = ?" +
					                   ((sortFieldName!=null)?
					                    getSortClause(sortFieldName,isAscending?" asc":" desc"):
					                getSortClause(rd.sortFieldName, rd.sortDirection)));
				}

				cps.getStatement().setLong(1, dbid.longValue());
				return(new StorableIterator<>(referringObjectClass, context, cps));
			} catch (SQLException e) {
				context.closeStatement(cps);
				throw error("Unable to get referring objects iterator.", cps, e);
			}
		} catch (ClassNotFoundException e) {
			Repository.panic(e);
		}

		return(null);
	}

	/**
	 * Loads all objects of another class whose reference field points at this object
	 * into the given collection field, setting their reference field to this object.
	 *
	 * @param referringObjectClassName the name if the referring class
	 * @param collectionFieldName the collection field of this object to fill
	 * @param referringIdFieldName the referencing field of the referring class
	 */
	protected void loadReferringObjects(String referringObjectClassName,
	                                    String collectionFieldName,
	                                    String referringIdFieldName ) {
		StorableIterator<?> si = getReferringObjectsIterator(referringObjectClassName,
		                              collectionFieldName,
		                              referringIdFieldName,null,false);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends StorableObject> referringObjectClass = (Class<? extends StorableObject>) Class.forName(referringObjectClassName, true, classLoader);
			Field collectionField = StorableObjectUtilities.getStorableField(getClass(), collectionFieldName);
			Field referringIdField = StorableObjectUtilities.getStorableField(referringObjectClass, referringIdFieldName);

			//load the object and add it to the collection field
			while (si.hasNext()) {
				StorableObject object = si.next();
				referringIdField.setAccessible(true);
				// Each loaded object's reference field is set to this very instance. The
				// collection field must already be non-null, since it is only added to here.
				referringIdField.set(object, this);
				collectionField.setAccessible(true);
				((StorableCollection) collectionField.get(this)).add(object);
			}

			si.close();
		} catch (IllegalAccessException e) { Repository.panic(e);
		} catch (ClassNotFoundException e) { Repository.panic(e); }
	}

	/**
	 * This method loads an object, given its dbid and class name.
	 *
	 * @param objectClassName the name of the object's class
	 * @param dbid the the database key (ID) for this object
	 */
	public static StorableObject load(Dbid dbid, String objectClassName ) {
		Class<? extends StorableObject> objectClass = getObjectClass(objectClassName);
		return(load(dbid, objectClass));
	}

	/**
	 * This method loads an object, given its dbid.
	 *
	 * @param dbid the the database key (ID) for this object
	 */
	public static StorableObject load(Dbid dbid) {
		if ( dbid == null )
		{
			return( null );
		}
		
		StorableObject object = null;
		// The class comes from the dbid. A dbid whose class name is null loads nothing.
		String objectClassName = dbid.getClassName();
		if (objectClassName != null)
		{
			object = load(dbid,objectClassName);
		}
		
		return(object);
	}

	/**
	 * This method loads an object, given its dbid and class.
	 *
	 * @param dbid the the database key (ID) for this object
	 * @param objectClass the class of the object
	 */
	public static <T extends StorableObject> T load(Dbid dbid, Class<T> objectClass) { 
		if (objectClass == null)
			return(null);
		
		if (dbid == null)
			return(null);

		// Always goes through the cache with loading on, so a missing row yields null and a cached
		// object is read again.
		return(getFromCache(dbid, objectClass, null, true));
	}

	/**
	 * Loads all objects of the named class.
	 *
	 * @param objectClassName the class of the object
	 * @return the objects loaded
	 */
	public static Vector<? extends StorableObject> loadAll(String objectClassName ) {
		Class<? extends StorableObject> objectClass = getObjectClass(objectClassName);
		return(loadAll(objectClass));
	}

	/**
	 * Loads all objects of the given class.
	 *
	 * @param objectClass the class of the object
	 * @return the objects loaded, or null if the class is null
	 */
	public static <T extends StorableObject> Vector<T> loadAll(Class<T> objectClass) {
		if (objectClass == null)
			return(null);
		
		// return value
		Vector<T> objects = new Vector<T>();

		//get the statement cache
		ConnectionContext context = Repository.currentContext();
		String objectClassName = objectClass.getName();
		CachedPreparedStatement cps = null;
		StorableIterator<T> si = null;

		try {
			// Load all of the various objects, using the full name of the class to look up the
			// statement in the statement cache.
			cps = context.getStatement(objectClassName, "loadAllIterator", null);
			if (cps == null) {
				cps = context.getStatement(objectClassName, 
								"loadAllIterator", "select " +
				                StorableObjectUtilities.getColumnNames(objectClass) +
				                " from " + StorableObjectUtilities.getTableName(objectClassName));
			}
			
			si = new StorableIterator<T>(objectClass, context, cps);
			while (si.hasNext()) {
				objects.add(si.next());
			}

			si.close();
		} catch (SQLException e) {
			// Once the iterator exists, it is closed instead of the bare statement.
			if (si != null) {
				si.close();
			} else {
				context.closeStatement(cps);
			}

			throw error("Unable to load all " + objectClassName + ".", cps, e, null);
		}

		return(objects);
	}

	/**
	 * Returns an iterator over all objects of the given class.
	 *
	 * @param objectClass get all object of this class
	 * @return A StorableIterator that loads the objects while scrolling forward
	 */
	 public static <T extends StorableObject> StorableIterator<T> loadAllIterator(Class<T> objectClass) {
		if (objectClass == null)
			return null;
		
		ConnectionContext context = Repository.currentContext();
		String objectClassName = objectClass.getName();
		CachedPreparedStatement cps = null;
		
		try {
			// now retrieve the statement from the connection context
			cps = context.getStatement(objectClassName, "loadAllIterator", null);
			if (cps == null) {
				cps = context.getStatement(objectClassName, 
								"loadAllIterator", "select " +
				                StorableObjectUtilities.getColumnNames(objectClass) +
				                " from " + StorableObjectUtilities.getTableName(objectClassName));
			}
			
			return(new StorableIterator<T>(objectClass, context, cps));
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get load all iterator" + objectClassName + ".", cps, e, null);
		}
	}

	/**
	 * Returns an ordered iterator over all objects of the given class.
	 *
	 * @param objectClass get all object of this class
	 * @param sortFieldName the field to order by
	 * @param isAscending ascending: 'true' or descending: 'false'
	 * @return A StorableIterator that loads the objects while scrolling forward
	 */
	 public static <T extends StorableObject> StorableIterator<T> loadAllIterator(Class<T> objectClass,String sortFieldName,boolean isAscending) {
		if (objectClass == null)
			return null;
		
		ConnectionContext context = Repository.currentContext();
		String objectClassName = objectClass.getName();
		CachedPreparedStatement cps = null;

		try {
			// The statement name includes the sort field and direction, for example
			// "loadAllnameAscIterator", so each ordering is cached separately.
			String queryName = "loadAll" + sortFieldName + (isAscending ? "Asc" : "Desc") + "Iterator";
			cps = context.getStatement(objectClassName, queryName, null);
			if (cps == null) {
				cps = context.getStatement(objectClassName, 
				                   queryName, 
				                   "select " +
				                   StorableObjectUtilities.getColumnNames(objectClass) +
				                   " from " + StorableObjectUtilities.getTableName(objectClassName) +
				                   " order by " + sortFieldName +
				                   (isAscending ? " asc" : " desc"));
			}

			return(new StorableIterator<T>(objectClass, context, cps));
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get ordered load all iterator" + objectClassName + ".", cps, e, null);
		}
	}

	/**
	 * This method loads all objects of this class from the persistent
	 * store and/or all cached objects.
	 *
	 * @param objectClassName of objects to load
	 * @param mode STORED_OBJECTS and/or CACHED_OBJECTS
	 * @return objects
	 */
	public static Vector<? extends StorableObject> loadAll(String objectClassName, int mode) {
		Class<? extends StorableObject> objectClass = getObjectClass(objectClassName);
		return(loadAll(objectClass, mode));
	}

	/**
	 * This method loads all objects of this class from the persistent store and/or all 
	 * cached objects.
	 *
	 * @param objectClass of objects to load
	 * @param mode STORED_OBJECTS and/or CACHED_OBJECTS
	 * @return objects
	 */
	public static <T extends StorableObject> Vector<T> loadAll(Class<T> objectClass, int mode) {
		if (objectClass == null)
			return null;
		
		Vector<T> objects;
		// The mode is a bit set; STORED_OBJECTS | CACHED_OBJECTS, which is 3, merges both sources.
		if ((mode & STORED_OBJECTS) != 0) {
			objects = loadAll(objectClass);
		} else {
			objects = new Vector<T>();
		}

		if ((mode & CACHED_OBJECTS) != 0) {
			Iterator<StorableObject> it = Repository.currentContext().getCachedObjects().values().iterator();
			
			while (it.hasNext()) {
				T object = (T) it.next();
				// Only objects of exactly this class are taken from the cache, not subclasses. An
				// object already loaded from the database is not added twice, since equality is by
				// dbid.
				if ((object != null) && object.getClass().equals(objectClass) &&
				   !objects.contains(object)) {
					objects.add(object);
				}
			}
		}

		return(objects);
	}

	/**
	 * Access all objects with a given attribute.
	 *
	 * @param name the attribute name to match
	 * @return the set of objects (could be empty set, not null)
	 */
	public static StorableMap<StorableObject> getByAttribute(String name) {
		return(getByAttribute(name, null));
	}

	/**
	 * Access all objects with a given attribute.
	 *
	 * @param attribute the attribute
	 * @return the set of objects (could be empty set, not null)
	 */
	public static StorableMap<StorableObject> getByAttribute(StorableAttribute attribute) {
		return(getByAttribute(attribute.getName(), attribute.toString()));
	}

	/**
	 * Access all objects with a given attribute.
	 *
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * @return the set of objects (could be empty set, not null)
	 */
	public static StorableMap<StorableObject> getByAttribute(String name, String value) {
		StorableMap<StorableObject> objects = new StorableMap<StorableObject>();
		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;

		try {
			if (value != null) {
				cps = context.getStatement("attributes", 
				                   "loadByAttributeNameAndValue", 
				                   "select dbid, type, name, value" +
				                   " from storableAttributes" +
				                   " where name = ? and value = ?");
			} else {
				cps = context.getStatement("attributes", 
				                   "loadByAttributeName", 
				                   "select dbid, type, name, value" +
				                   " from storableAttributes" +
				                   " where name = ?");
			}

			PreparedStatement statement = cps.getStatement();
			statement.setString(1, name);
			
			if (value != null) {
				statement.setString(2, value);
			}

			synchronized (context) {
				ResultSet queryResults = context.executeQuery(cps);
				
				while (queryResults.next()) {
					Dbid id = new Dbid(queryResults.getLong(1));
					// Get the object given its object class name.
					@SuppressWarnings("unchecked")
					Class<? extends StorableObject> objectClass = (Class<? extends StorableObject>) Class.forName(id.getClassName(), true, classLoader);
					StorableObject object = getFromCache(id, objectClass, null, true);
					if (object != null) {
						objects.add(object);
					} else {
						Repository.trace(Repository.CRITICAL, "Stale attribute entry for object " + id + "; skipping attribute " + name);
					}
				}

				queryResults.close();
			}
			
			context.closeStatement(cps);
			cps = null;
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get objects by attribute.", cps, e, null);
		} catch (ClassNotFoundException e) {
			Repository.panic(e);
		}

		return(objects);
	}

	/**
	 * Delete the given object from the persistent store.
	 *
	 */
	public void delete() {
		ConnectionContext context = Repository.currentContext();
		startTransaction( context );
    		try {
			// Order matters. Members of transient collections go first, then relationship rows,
			// then attribute rows, and the row of this object last. All of it runs in one
			// transaction, begun here unless one is already active.
			deleteDependentObjects();
			deleteRelationships( context );
			deleteAttributes( context );
			deleteObject( context );
			commitTransaction( context );
			setClean( context );
			// The dbid is buried only after the commit, so a rolled-back delete never marks the
			// object as deleted.
			buryObject( this );
	    		} catch (SQLException e) {
	    			rollbackTransaction( context );
	    			throw(error("Unable to delete object.",e));
	    		} catch (RepositoryError e) {
	    			rollbackTransaction( context );
	    			throw e;
	    		}
	}

	protected void deleteObject( ConnectionContext context )
	{
			CachedPreparedStatement cps = null;
			
			try {
				cps = prepareDelete( context );
				context.executeUpdate(cps);
				// The object leaves the cache as soon as its row is deleted, before the commit. A
				// later rollback does not put it back.
				setClean( context );
				removeFromCache(this);
				context.queuePendingEvent(4L, this, null);
			   	context.closeStatement(cps);
				cps = null;

			} catch (SQLException e) {
				context.closeStatement(cps);
				throw error("Unable to delete object.", cps, e);
			}

	}

	/**
	 * Delete the given object from the persistent store recursively.  If the object has
	 * dependent objects to be removed, those will be recursively removed as well.
	 *
	 * @param recursive delete the entire hierarchy of objects
	 */
	public final void delete(boolean recursive) {
		if (!recursive) {
			delete();
		} else {
			ConnectionContext context = Repository.currentContext();
			startTransaction(context);
			try {
				// In order to delete recursively, we scan the object hierarchy to collect the
				// complete set of objects to delete, and then delete them all.
				Set<StorableObject> dependentObjects = new HashSet<StorableObject>();
				// addDependentObjects adds this object itself, so it is deleted as one member of
				// the set. The set holds each object once, by dbid equality.
				addDependentObjects(dependentObjects);

				// Now delete each of the dependent objects (but manage the transaction in
				// a global fashion.
				Iterator<StorableObject> it = dependentObjects.iterator();
				while (it.hasNext()) {
					// Each delete call finds the transaction begun here already active and does
					// not begin its own.
					it.next().delete();
				}

				commitTransaction(context);
			} catch (SQLException e) {
				rollbackTransaction(context);
				throw(error("Unable to delete object hierarchy.",e));
			}
		}
	}

	/**
	 * Add all objects to be deleted to the specified set.  This implementation adds only
	 * this object; subclasses may add their dependents as well.
	 *
	 * @param dependentObjects the set of dependent objects to be deleted.
	 */
	public void addDependentObjects(Set<StorableObject> dependentObjects) {
		dependentObjects.add(this);
	}

	/**
	 * Delete the members of all transient collections of this object.
	 */
	protected void deleteDependentObjects() {
		try {
			Iterator<Field> fields = StorableObjectUtilities.getStorableFields(getClass()).iterator();
			
			while (fields.hasNext()) {
				Field field = fields.next();
				int storageType = StorableObjectUtilities.getStorageType(field);
				field.setAccessible(true);
				
				// Objects need to actually go through the load methods in case the collection has not
				// been loaded yet.
				if (storageType == STORED_AS_TRANSIENT_COLLECTION) {
					StorableCollection<?> collection = (StorableCollection) field.get(this);
					String getMethodName = "load" + StorableObjectUtilities.capitalized(field.getName());
					// getMethod finds only public methods. Each transient collection field
					// therefore needs a public no-argument method named "load" plus
					// StorableObjectUtilities.capitalized(field name). A null result raises an
					// error, which the catch below hands to Repository.panic.
					Method method = getClass().getMethod(getMethodName);
					collection = (StorableCollection) method.invoke(this);

					if (collection != null) {
						Iterator<? extends StorableObject> it = collection.iterator();
						while (it.hasNext()) {
							it.next().delete();
						}
					} else {
						throw error("Unable to delete dependent objects.", null);
					}
				}
			}
			
		} catch (Exception e) {
			Repository.panic(e);
		}
	}

	/**
	 * Looks up a model class by name with the configured class loader.
	 *
	 * @param objectClassName the name of the class
	 * @return the corresponding java class
	 */
	public static Class<? extends StorableObject> getObjectClass(String objectClassName ) {
		// The class is initialized when found. A missing class becomes a NullPointerException
		// carrying the class name rather than a ClassNotFoundException.
		try {
			// Get the object given its object class name.
			@SuppressWarnings("unchecked")
			Class<? extends StorableObject> objectClass = (Class<? extends StorableObject>) Class.forName(objectClassName, true, classLoader);
			return(objectClass);
		} catch (ClassNotFoundException e) {
			throw(new NullPointerException("Reference to class " + objectClassName + " will be null."));
		}
	}

	/**
	 * This method gets the order by clause.
	 *
	 * @param sortFieldName the field to order by
	 * @param sortDirection ascending: 'asc' or descending: 'desc'
	 */
	private String getSortClause(String sortFieldName,String sortDirection) {
		// A null or empty sort field gives no clause; otherwise the result looks like " order by
		// name asc".
		if (sortFieldName != null && sortFieldName.length() > 0)
			return(" order by " + sortFieldName + " " + sortDirection);
		
		return("");
	}

	/**
	 * Sums a column over all objects of this class.
	 *
	 * @param objectFieldName name of the column to sum
	 * @return the sum for the given column
	 */
	public double getSum(String objectFieldName) {
		return(getSum(objectFieldName, null, null));
	}

	/**
	 * Sums a column over the objects of this class that match a filter.
	 *
	 * @param objectFieldName name of the column to sum
	 * @param filterField the object field to filter by
	 * @param filter the value the filter field must have
	 * @return the sum for the given column
	 */
	public double getSum(String objectFieldName, String filterField, Object filter) {
		return(getSum(getClass().getName(), objectFieldName, filterField, filter));
	}

	/**
	 * Sums a column over all objects of a class.
	 *
	 * @param objectClass the object class
	 * @param objectFieldName name of the column to sum
	 * @return the sum for the given column
	 */
	public static <T extends StorableObject> double getSum(Class<T> objectClass, String objectFieldName) {
		return(getSum(objectClass, objectFieldName, null, null));
	}

	/**
	 * Sums a column over the objects of a class that match a filter.
	 *
	 * @param objectClass the object class
	 * @param objectFieldName name of the column to sum
	 * @param filterField the object field to filter by
	 * @param filter the value the filter field must have
	 * @return the sum for the given column
	 */
	public static <T extends StorableObject> double getSum(Class<T> objectClass, String objectFieldName,
	                   String filterField, Object filter) {
		return(getSum(objectClass.getName(), objectFieldName, filterField, filter));
	}

	/**
	 * Sums a column over the objects of a class that match a filter.
	 *
	 * @param objectClassName the object class name
	 * @param objectFieldName name of the column to sum
	 * @param filterField the object field to filter by
	 * @param filter the value the filter field must have
	 * @return the sum for the given column, or -1 if the query returned no row
	 */
	public static double getSum(String objectClassName, String objectFieldName, String filterField, Object filter) {
		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;
		double sum = -1;
		// The statement name is the field plus the filter field plus "Sum"; "amount" filtered by
		// "region" gives "amountregionSum". With a null filter, "null" takes the place of the
		// filter field, giving "amountnullSum".
		String queryName = objectFieldName + ((filter != null) ? filterField : null) + "Sum";

		try {
			//first look if the statement is compiled
			cps = context.getStatement(objectClassName, queryName, null);
			if (cps == null) {
				// The objectFieldName is used as the column name as given.
				String sql = "select sum(" + objectFieldName + ") from " + StorableObjectUtilities.getTableName(objectClassName);
				
				// The filter is bound with setObject, so its Java type decides what the driver
				// receives.
				if (filterField != null && filter != null) {
					sql += " where " + filterField + " = ?";
				}
				
				cps = context.getStatement(objectClassName, queryName, sql);
			}

			if (filterField != null && filter != null) {
				PreparedStatement statement = cps.getStatement();
				statement.setObject(1, filter);
			}

			synchronized (context) {
				ResultSet queryResults = context.executeQuery(cps);
				
				// JDBC reads a null sum, as over no matching rows, as 0. The value -1 remains only
				// if the query returns no row at all.
				if (queryResults.next()) {
					sum = queryResults.getDouble(1);
				}

				queryResults.close();
			}
			
			context.closeStatement(cps);
			cps = null;
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get count.", cps, e, null);
		}

		return(sum);
	}

	/**
	 * Counts the stored objects of this class.
	 *
	 * @return the number of rows in the table of this class
	 */
	public long getCount() {
		return(getCount(getClass().getName()));
	}

	/**
	 * Counts the stored objects of a class.
	 *
	 * @param objectClass the object class
	 * @return the number of rows in the table of the class
	 */
	public static long getCount(Class<? extends StorableObject> objectClass) {
		return(getCount(objectClass.getName()));
	}

	/**
	 * Counts the stored objects of a class.
	 *
	 * @param objectClassName the object class name
	 * @return the number of rows in the table of the class, or -1 if the query returned no row
	 */
	public static long getCount(String objectClassName) {
		ConnectionContext context = Repository.currentContext();
		CachedPreparedStatement cps = null;
		long count = -1;

		try {
			cps = context.getStatement(objectClassName, 
			                 "count",
			                 "select count(*)" +
			                 " from " + StorableObjectUtilities.getTableName(objectClassName));

			synchronized (context) {
				ResultSet queryResults = context.executeQuery(cps);
				// count(*) returns one row, so -1 would mean the query returned none.
				if( queryResults.next() )
				{
					count = queryResults.getLong(1);
				}
				queryResults.close();
			}

			context.closeStatement(cps);
			cps = null;
		} catch (SQLException e) {
			context.closeStatement(cps);
			throw error("Unable to get count.", cps, e, null);
		}

        return(count);
	}

	/**
	 * Generate a comma separated list of the id column names of a relationship table.
	 *
	 * @param peerClassName the other object class
	 * @return a list of column names
	 */
	private String getRelationshipColumnNames(String peerClassName) {
		return(StorableObjectUtilities.getIdColumnName(getClass().getName()) + ", " + StorableObjectUtilities.getIdColumnName(peerClassName));
	}

	/**
	 * Get a comma separated list of the dbids of this and the related object.
	 *
	 * @param relatedObject the related object
	 * @return the string
	 */
	private String getRelationshipColumnValues(StorableObject relatedObject) {
		return(getDbid() + ", " + relatedObject.getDbid());
	}

	/**
	 * 
	 * Set the classloader to use when the Storable classes inflate objects.  By default,
	 * we use the system classloader.  This enables us to use a different classloader
	 * during certain situations.
	 * 
	 * @param classLoader The classloader to use.
	 */
	public static void setClassLoader(ClassLoader classLoader) { StorableObject.classLoader = classLoader; }
	
	/**
	 * Get the class loader used to look up model classes.
	 *
	 * @return the class loader used by this code.
	 */
	public static ClassLoader getClassLoader() {
		return(classLoader);
	}

	/**
	 * Explicitly set a resource bundle to be used for identifier strings.
	 *
	 * @param resourceBundle this object will be queried to map names to strings
	 */
	public static void setResourceBundle(ResourceBundle resourceBundle) {
		StorableObject.resourceBundle = resourceBundle;
	}

	/**
	 * This method returns the resource bundle used by this object.  Use it to retrieve
	 * the human readable name of identifier strings.
	 *
	 * @return resourceBundle the resource bundle to use
	 */
	public static ResourceBundle getResourceBundle() {
		return(resourceBundle);
	}

	/**
	 * Returns a human readable name for a class.  The full class name is looked up in
	 * the resource bundle; if that fails, the short class name is returned.
	 *
	 * @return a human readable string for the object
	 */
	public static String toString(Class<? extends StorableObject> objectClass) {
		try {
			// Any failure, including no bundle set or a missing key, falls back to the short class
			// name.
			return(resourceBundle.getString(objectClass.getName()));
		} catch (Exception e) {
			// Just return the short class name
			return(StorableObjectUtilities.getShortClassName(objectClass.getName()));
		}
	}

	/**
	 * This method is an identity function.
	 *
	 * @param string the string to encode
	 * @return the encoded string
	 */
	public static String encode(String string) {
		return(string);
	}

	/**
	 * This method is an identity function.
	 *
	 * @param string the string to decode
	 * @return the final string
	 */
	public static String decode(String string) {
		return(string);
	}

	/**
	 * Two storable objects are equal if their dbids are equal.
	 *
	 * @param o the object to compare to
	 * @return boolean indicating whether the objects have identical dbids
	 */
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof StorableObject)) {
			StorableObject d = (StorableObject) o;
			// Equality and hashCode depend only on the dbid, not the class. Changing the dbid of
			// an object held in a hash set or map loses it there.
			return(d.dbid.equals(dbid));
		} else {
			return(false);
		}
	}

	/**
	 * Get a hash value for the receiver.
	 *
	 * @return an integer hashcode for the receiver
	 */
	public int hashCode() {
		return(dbid.hashCode());
	}

	/**
	 * Changes the dbid of an object.  Use with great care: the object stays cached
	 * under its old dbid.
	 *
	 * @param object change the dbid of this object
	 * @param testDbid the new value of the dbid
	 */
	public static void settingDbidUnderPenaltyOfDeath(StorableObject object, Dbid testDbid) {
		// The cache still holds the object under its old dbid, and its hash code changes.
		object.dbid = testDbid;
	}

	/**
	 * Delete this object from cache, under penalty of death.
	 */
	public void deleteThisObjectFromCacheUnderPenaltyOfDeath() {
		removeFromCache(this);
	}

	/**
	 * Inner class for sorting fields by name.
	 */
	private static class FieldSorter implements Comparator<Field> {
		public int compare(Field o1, Field o2) {
			// Fields compare by name only. Two fields of the same name from different classes
			// count as equal, and a dirty set keeps just one of them.
			return(o1.getName().compareTo(o2.getName()));
		}
	}

	// Prints a marked debug line to standard output.
	private static void debug(String line) {
		System.out.println("##### " + line);
	}

	/**
	 * Enable or disable the zombie monitor.  While it is active, the dbids of deleted
	 * objects are remembered, and any later attempt to use a deleted object is reported.
	 *
	 * @param yesNo enable the zombie monitor if yes it is true 
	 */
	public static void enableZombieMonitor(boolean yesNo) {
		if (yesNo) {
			// Enabling always starts with an empty record, and disabling discards it.
			buriedObjects = Collections.synchronizedMap(new HashMap<Dbid, Object>());
		} else {
			buriedObjects = null;
		}
	}

	/**
	 * Reports whether an object referenced by another one was already deleted.
	 *
	 * @param object the object in question
	 * @param referringObject the object referencing it
	 * @return true if the object was deleted
	 */
	protected static boolean isZombie(StorableObject object, StorableObject referringObject) {
		// Detection only reports and dumps the stack; the caller carries on with the object.
		if ((buriedObjects != null) && buriedObjects.containsKey(object.dbid)) {
			Repository.trace(Repository.CRITICAL, "Detected reincarnation attempt for object <" + StorableObjectDescriptor.toString(object) + "> by <" + StorableObjectDescriptor.toString(referringObject) + ">");
			System.err.println("Detected reincarnation attempt for object <" + StorableObjectDescriptor.toString(object) + "> by <" + StorableObjectDescriptor.toString(referringObject) + ">");
			Thread.dumpStack();
			return(true);
		}

		return(false);
	}

	/**
	 * Reports whether this object was already deleted.
	 *
	 * @param object this object
	 */
	private static boolean isZombie(StorableObject object) {
		if ((buriedObjects != null) && buriedObjects.containsKey(object.dbid)) {
			Repository.trace(Repository.CRITICAL, "Detected reincarnation attempt for object <" + StorableObjectDescriptor.toString(object) + ">");
			System.err.println("Detected reincarnation attempt for object <" + StorableObjectDescriptor.toString(object) + ">");
			Thread.dumpStack();
			return(true);
		}

		return(false);
	}

	/**
	 * Remember a deleted object while the zombie monitor is enabled.
	 *
	 * @param object the object in question
	 */
	private static void buryObject(StorableObject object) {
		// A dbid already buried is not added again, but the check reports it as a reincarnation.
		if ((buriedObjects != null) && !isZombie(object)) {
			buriedObjects.put(object.getDbid(), null);
		}
	}

	/**
	 * This method loads all classes in the specified jar file (assumed to be a valid model
	 * jar file) and adds the model classes among them to the model class catalogue.
	 *
	 * @param jarFileName the name of the jar file (assumed to exist, etc.)
	 */
	public synchronized static void loadModelClassCatalogue(String jarFileName) throws IOException {
		try (JarFile jar = new JarFile(jarFileName)) {
			Enumeration<JarEntry> entries = jar.entries();

			// The catalogue is created once and extended by each call, so several jars can be
			// catalogued.
			if (modelClassCatalogue == null) {
				modelClassCatalogue = new HashMap<String, Class<? extends StorableObject>>();
			}

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();

				// Only evaluate file entries that end with .class (i.e., should be classes).
				if (name.endsWith(".class")) {
					// Trim off the .class and convert to a java-style dot separated name.
					name = name.substring(0, name.length() - ".class".length());
					// An entry "com/hp/clay/Foo.class" becomes the class name "com.hp.clay.Foo".
					name = name.replace('/', '.');
					// Every class in the jar is loaded and initialized here, model class or not. A
					// class that cannot be found throws through getObjectClass and ends the scan.
					Class<? extends StorableObject> objectClass = getObjectClass(name); 

					if (isModelClass(objectClass)) {
						modelClassCatalogue.put(name, objectClass);
					}
				}
			}
		}
	}

	/**
	 * Is the class one that can be persisted by this package?
	 *
	 * @param objectClass the class in question
	 * @return true if this is an object class
	 */
	public static boolean isModelClass(Class<?> objectClass) {
		return StorableObject.class.isAssignableFrom(objectClass);
	}

	/**
	 * This method returns a copy of the model class catalogue.
	 * 
	 * @return a map of model classes that have been loaded
	 */
	public static Map<String, Class<? extends StorableObject>> getModelClasses() {
		// Returns a copy, so changes to it leave the catalogue untouched.
		return(new HashMap<String, Class<? extends StorableObject>>(modelClassCatalogue));
	}

	/**
	 * This method returns a map of the model classes that are concrete (i.e., not abstract).
	 * 
	 * @return a map of the concrete model classes that have been loaded
	 */
	public static Map<String, Class<? extends StorableObject>> getConcreteModelClasses() {
		Map<String, Class<? extends StorableObject>> concreteClasses = new HashMap<String, Class<? extends StorableObject>>(modelClassCatalogue);
		Iterator<String> classes = concreteClasses.keySet().iterator();
		
		while (classes.hasNext()) {
			Class<? extends StorableObject> objectClass = concreteClasses.get(classes.next());
			
			if ((objectClass.getModifiers() & Modifier.ABSTRACT) != 0) {
				classes.remove();
			}
		}
		
		return(concreteClasses);
	}

	/**
	 * This method returns a map of all abstract model classes.
	 * 
	 * @return a map of all abstract model classes
	 */
	public static Map<String, Class<? extends StorableObject>> getAbstractModelClasses() {
		Map<String, Class<? extends StorableObject>> abstractClasses = new HashMap<String, Class<? extends StorableObject>>(modelClassCatalogue);
		Iterator<String> classes = abstractClasses.keySet().iterator();
		
		while (classes.hasNext()) {
			Class<? extends StorableObject> objectClass = abstractClasses.get(classes.next());

			// If the class modifier is not abstract, remove it.
			if ((objectClass.getModifiers() & Modifier.ABSTRACT) == 0) {
				classes.remove();
			}
		}
		
		return(abstractClasses);
	}
	
	public static <T extends StorableObject> boolean cacheOnly( T object, Class<T> objectClass )
	{
		// True only for an object that is cached but has no row, such as a new one not yet stored.
		// The database check loads every object of the class.
		Vector<T> cachedObjects = loadAll( objectClass, CACHED_OBJECTS );
	
		boolean inCache = false;
		boolean inDb = false;
	
		for( int i = 0; i < cachedObjects.size(); i++ )
		{
			if( cachedObjects.elementAt( i ).equals( object ) == true )
			{
				inCache = true;
				break;
			}
		}
	
		StorableIterator<T> si = loadAllIterator( objectClass );
	
		while( si.hasNext() )
		{
			T testee = si.next();
			if( testee.equals( object ) == true )
			{
				inDb = true;
				break;
			}
		}
	
		si.close();
	
		return( (inDb == false) & inCache );
	}
}
