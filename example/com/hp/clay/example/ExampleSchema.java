package com.hp.clay.example;

import com.hp.clay.Repository;
import com.hp.clay.StorableObjectUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Catalogues the example's model classes in the repository and creates their tables.
 */
public class ExampleSchema {

    /** The rows of StorableRelationships for the relationships of the model classes. */
    public static final String[][] RELATIONSHIPS = {
        {Author.CLASS_NAME, "books", Book.CLASS_NAME, "author", "title", "asc", "Book"},
        {Author.CLASS_NAME, "favorites", Book.CLASS_NAME, "fans", "title", "asc", "Favorite"},
        {Book.CLASS_NAME, "fans", Author.CLASS_NAME, "favorites", "name", "asc", "Fan"},
    };

    /**
     * Register the class codes and the relationships.  Call it before the repository is
     * first opened, which reads them once.
     */
    public static void register(String connectPath) throws SQLException {
        // Uses a connection of its own rather than a repository context, since no context needs to
        // be open yet.
        try (Connection connection = DriverManager.getConnection(connectPath);
             Statement statement = connection.createStatement()) {
            // Class code 1 is the Author class and 2 the Book class; replace rewrites a row that
            // has the same key instead of failing on it.
            statement.execute("replace into classNameCodes (classCode, className) values (1, '" +
                              Author.CLASS_NAME + "'), (2, '" + Book.CLASS_NAME + "')");
            for (String[] relationship : RELATIONSHIPS) {
                // Each row becomes one values list of seven quoted strings, in the column order of
                // StorableRelationships.
                statement.execute("replace into StorableRelationships values ('" +
                                  String.join("', '", relationship) + "')");
            }
        }
    }

    /**
     * Create the tables of the model classes anew, as generateTableSchema gives them, and
     * drop the attributes of their objects.
     */
    public static void createTables() throws SQLException {
        try (Statement statement = Repository.currentContext().getNewStatement()) {
            // Dropping first lets the create statements below run on a database that already holds
            // the tables.
            statement.execute("drop table if exists authorTable, bookTable, authorTable2bookTable");
            // Attribute rows of objects in the dropped tables would otherwise be left behind as
            // stale entries.
            statement.execute("delete from storableAttributes");
            for (Class<?> objectClass : new Class<?>[] {Author.class, Book.class}) {
                // A JDBC execute takes one statement, so the schema is split at each semicolon;
                // blank pieces, such as the one after a trailing semicolon, are skipped.
                for (String ddl : StorableObjectUtilities.generateTableSchema(objectClass).split(";")) {
                    if (!ddl.isBlank()) {
                        statement.execute(ddl);
                    }
                }
            }
        }
    }
}
