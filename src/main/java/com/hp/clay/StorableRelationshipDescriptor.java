/*
 * Describes one named collection field of a container class: the child class that fills it, the
 * child field that links back, an optional sort field and direction, and a singular name. A static
 * table keyed by "containerClass:containerField" holds every descriptor. It is filled either from
 * the StorableRelationships database table or from a comma-separated file, and get reads from it.
 * One of the loadAll methods must therefore run before any lookup.
 */
package com.hp.clay;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StorableRelationshipDescriptor {
   String containerClassName;
   String containerFieldName;
   String childClassName;
   String childFieldName;
   String sortFieldName;
   String sortDirection;
   String singularName;

    /**
     * Normalizes every input as it stores it. Matching on sortDirection is case-sensitive, so
     * "descending" becomes "desc", while "DESC" or null becomes the empty string.
     */
    public StorableRelationshipDescriptor(String containerClassName,
					  String containerFieldName,
					  String childClassName,
					  String childFieldName,
					  String sortFieldName,
					  String sortDirection,
					  String singularName)
    {
	this.containerClassName = containerClassName;
	this.containerFieldName = containerFieldName;
	this.childClassName = childClassName;
	// The literal text "null", an empty string and a real null all become null, so file rows and
	// database rows can spell a missing value the same way.
	this.childFieldName = (childFieldName == null ||
			       childFieldName.length() <= 0 ||
			       childFieldName.equals("null"))?
	    null:
	    childFieldName;
	
	// if the singularName is missing, then 
	// we use the short name of the child class.
	
	this.sortFieldName = (sortFieldName == null ||
			      sortFieldName.length() <= 0 ||
			      sortFieldName.equals("null"))?
	    null:
	    sortFieldName;
 	// For example, a null or "null" singularName with childClassName "com.hp.clay.Item" takes the
 	// value of StorableObjectUtilities.getShortClassName("com.hp.clay.Item") instead.
 	this.singularName = (singularName == null ||
			     singularName.length() <= 0 ||
			     singularName.equals("null"))?
	    StorableObjectUtilities.getShortClassName(childClassName):
	    singularName;

	// Sort direction is modified to accommodate derived forms
	// such as "ascending", "descend", etc.
	if (sortDirection != null && sortDirection.startsWith("asc"))
	    this.sortDirection = "asc";
	else if (sortDirection != null && sortDirection.startsWith("desc"))
	    this.sortDirection = "desc";
	else
	    this.sortDirection = "";

    }

    public String getContainerClassName() {
	return containerClassName;
    }

     public String getContainerFieldName() {
	 return containerFieldName;
     }

     public String getChildClassName() {
	 return childClassName;
     }

     public String getChildFieldName() {
	 return childFieldName;
     }

     public String getSortFieldName() {
	 return sortFieldName;
     }

     public String getSortDirection() {
	 return sortDirection;
     }

     public String getSingularName() {
	 return singularName;
     }

     /**
      * Shared by all lookups. It stays null until a loadAll call succeeds, and each successful
      * load replaces the whole table rather than merging into it.
      */
     static private java.util.Hashtable<String, StorableRelationshipDescriptor> relationships;

     /**
      * Builds the same "class:field" key as getKey and returns null for an unknown pair. It needs
      * a prior loadAll, since the table itself starts out null.
      */
     public static StorableRelationshipDescriptor get(String containerClassName, 
                                                      String containerFieldName) {
         return relationships.get(containerClassName+":"+containerFieldName); 
     }

     private String getKey() {
         return containerClassName+":"+containerFieldName;
     }

    /**
     * Loads only once: after a successful load, later calls return at once. Rows go into a local
     * table that is published only after the loop ends, so a SQLException leaves relationships
     * null and a later call tries again. A repeated key keeps the last row read.
     */
    static synchronized void loadAll()
    {
	if (relationships != null)
	    return;
        String sql = "select containerClassName, containerFieldName, childClassName, childFieldName, sortFieldName, sortDirection, singularName from StorableRelationships";
	java.util.Hashtable<String, StorableRelationshipDescriptor> loaded = new java.util.Hashtable<String, StorableRelationshipDescriptor>();
	try {
	    ConnectionContext context = Repository.currentContext();
	    try (Statement statement = context.getNewStatement()) {
		// The query and the row reads run while holding the context's lock, the same lock
		// StorableIterator takes around its cursor moves.
		synchronized (context) {
		    ResultSet queryResults = statement.executeQuery(sql);
		    while (queryResults.next()) {
			StorableRelationshipDescriptor relationship =
			    new StorableRelationshipDescriptor(queryResults.getString(1),
							       queryResults.getString(2),
							       queryResults.getString(3),
							       queryResults.getString(4),
							       queryResults.getString(5),
							       queryResults.getString(6),
							       queryResults.getString(7));
			loaded.put(relationship.getKey(), relationship);
		    }
		}
	    }
	    relationships = loaded;
	} catch (SQLException e) {
	    throw new RepositoryError("Unable to load relationships: "+
				      sql, e);
	}
    }

    /**
     * Reads one relationship per line as seven comma-separated fields in constructor order, each
     * trimmed. StringTokenizer drops empty fields, so a missing value must be written as null, for
     * example Order,items,Item,order,null,descending,null. A line with fewer than seven fields, or
     * any read error, becomes a RepositoryError naming the file and the failing line. Unlike the
     * database loader, this one runs even when a table is already loaded, and it replaces that
     * table.
     */
    public static void loadAll(String fileName) {
	java.util.Hashtable<String, StorableRelationshipDescriptor> loaded = new java.util.Hashtable<String, StorableRelationshipDescriptor>();
	String line = "";
	try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(fileName))) {
          while ((line = br.readLine()) != null) {
             java.util.StringTokenizer st = new java.util.StringTokenizer(line, ",");
             StorableRelationshipDescriptor relationship =
                 new StorableRelationshipDescriptor(st.nextToken().trim(),
						    st.nextToken().trim(),
						    st.nextToken().trim(),
						    st.nextToken().trim(),
						    st.nextToken().trim(),
						    st.nextToken().trim(),
						    st.nextToken().trim());
             loaded.put(relationship.getKey(), relationship);
          }
          relationships = loaded;
        } catch (Exception e) {
             throw new RepositoryError("Unable to load relationships from file <"+fileName+"> on line <"+line+">: "+e);
        }
    }
}
