/*
 * Tests the two kinds of relationship between the example classes. The weak favorites link is
 * many-to-many and kept in the authorTable2bookTable join table. The strong link makes an author
 * own its books. The tests also reload the relationship descriptors from a text file built from
 * ExampleSchema.RELATIONSHIPS.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;
import com.hp.clay.example.ExampleSchema;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Test;

public class RelationshipTest extends RepositoryTestCase {

    private static Book book(String title) {
        Book book = new Book();
        book.setTitle(title);
        book.store();
        return book;
    }

    @Test
    public void weakRelationshipIsStoredAndReadBackInANewContext() throws Exception {
        Author reader = new Author();
        reader.store();
        Book b = book("B");
        Book a = book("A");
        reader.addFavorite(b);
        reader.addFavorite(a);
        reader.store();
        // Each favorite is one join table row keyed by the author's id, and a book may be the
        // favorite of several authors.
        assertEquals("2", query("select count(*) from authorTable2bookTable where authorId = " + reader.getDbid()));
        Author newcomer = new Author();
        newcomer.addFavorite(b);
        newcomer.store();
        assertEquals("1", query("select count(*) from authorTable2bookTable where authorId = " + newcomer.getDbid()));

        // Reopening gives a new context, so the load reads the database instead of returning the
        // cached author.
        Repository.close();
        Repository.open(PATH, 5);
        Author again = StorableObject.load(reader.getDbid(), Author.class);
        assertNotSame(reader, again);
        assertEquals(2, again.getFavorites().size());
        // Favorites come back sorted by title. A, added second, is at index 0, while the
        // descending iterator starts with B.
        assertEquals("A", again.getFavorite(0).getTitle());
        StorableIterator<?> descending = again.getFavoritesIterator("title", false);
        assertEquals("B", ((Book) descending.next()).getTitle());
        descending.close();
        Book loadedA = again.getFavorite(0);
        // The book's inverse fans map holds the same loaded author under its dbid.
        assertSame(again, loadedA.getFans().get(again.getDbid()));
        StorableMap<Author> fans = loadedA.getFans();
        Dbid fan = fans.dbids().next();
        assertEquals(again.getDbid(), fan);

        again.removeFavorite(loadedA);
        again.store();
        assertEquals("1", query("select count(*) from authorTable2bookTable where authorId = " + reader.getDbid()));
        // After clearFavorites the list, read again, still has the one stored link, so the join
        // table row stays.
        again.clearFavorites();
        assertEquals(1, again.getFavorites().size());
    }

    @Test
    public void relationshipsCanBeReadFromAFile() throws Exception {
        File file = File.createTempFile("relationships", ".txt");
        file.deleteOnExit();
        try {
            try {
                // A missing file raises a RepositoryError.
                StorableRelationshipDescriptor.loadAll(new File(file.getParent(), "missing.txt").getPath());
                fail("A missing relationship file is an error.");
            } catch (RepositoryError expected) {
            }
            writeRelationships(file, "Liked");
            StorableRelationshipDescriptor.loadAll(file.getPath());
            assertEquals("Liked", StorableRelationshipDescriptor.get(Author.CLASS_NAME, "favorites").getSingularName());
            assertEquals("asc", StorableRelationshipDescriptor.get(Author.CLASS_NAME, "books").getSortDirection());
        } finally {
            // Writing the rows with the usual name restores the descriptors, so later tests see
            // the singular name 'Favorite'.
            writeRelationships(file, "Favorite");
            StorableRelationshipDescriptor.loadAll(file.getPath());
        }
    }

    private static void writeRelationships(File file, String favoriteName) throws Exception {
        try (PrintWriter writer = new PrintWriter(file)) {
            for (String[] relationship : ExampleSchema.RELATIONSHIPS) {
                // Each schema row becomes one comma-separated line, with every 'Favorite' replaced
                // by the given name.
                writer.println(String.join(", ", relationship).replace("Favorite", favoriteName));
            }
        }
    }

    @Test
    public void strongRelationshipSetsTheParentAndDeletesItsDependents() throws Exception {
        Author author = new Author();
        author.store();
        Book second = new Book();
        second.setTitle("Second");
        Book first = new Book();
        first.setTitle("First");
        author.addBook(second);
        author.addBook(first);
        // Adding a book sets its parent at once, before anything is stored.
        assertSame(author, first.getAuthor());
        first.store();
        second.store();
        author.store();

        author.clearBooks();
        // As with favorites, the stored books stay readable after clearing, sorted by title
        // ascending.
        assertEquals("First", author.getBook(0).getTitle());
        StorableIterator<?> books = author.getBooksIterator("title", false);
        assertEquals("Second", ((Book) books.next()).getTitle());
        books.close();

        author.delete();
        // Deleting the parent also deletes its dependent books.
        assertEquals("0", query("select count(*) from bookTable"));
    }
}
