/*
 * Tests the code generated into, or produced for, the example model classes. Each test runs
 * against the fresh tables that RepositoryTestCase opens before it. The tests cover lookups by a
 * field value, find-or-create and its shared lock, free-form where clauses and debug dumps,
 * secondary index SQL, the model class catalogue read from a jar, and the repository size. Each
 * test stores the rows it reads.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;
import com.hp.clay.example.ExampleSchema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class GeneratorTest extends RepositoryTestCase {

    /**
     * Stores the author before returning it, so each lookup below can see it.
     */
    private static Author author(String name, int birthYear, boolean active, long followers) {
        Author author = new Author();
        author.setName(name);
        author.setBirthYear(birthYear);
        author.setActive(active);
        author.setFollowers(followers);
        author.store();
        return author;
    }

    @Test
    public void generatedGetByMethodsFindUniqueObjectsAndLists() {
        Author ann = author("Ann", 1900, true, 10);
        Author bob = author("Bob", 1900, false, 20);
        Author cid = author("Cid", 1950, true, 30);
        Book book = new Book();
        book.setTitle("Unique");
        book.store();

        // A lookup on a unique field returns the very instance stored above, or null when nothing
        // matches. Lookups on other fields return lists, e.g. two authors born in 1900 and two
        // active ones.
        assertSame(ann, Author.getAuthorByName("Ann"));
        assertSame(bob, Author.getByName("Bob"));
        assertNull(Author.getAuthorByName("Nobody"));
        assertSame(book, Book.getBookByTitle("Unique"));
        assertEquals(2, Author.getAuthorListByBirthYear(1900).size());
        assertEquals(1, Author.getByBirthYear(1950).size());
        assertEquals(2, Author.getAuthorListByActive(true).size());
        assertSame(cid, Author.getAuthorListByFollowers(30).get(0));
    }

    @Test
    public void findOrCreateFindsOrCreatesUnderTheLock() throws Exception {
        // The first call inserts one row for the pair of values and marks the object as created.
        // The second call returns the same instance and reports it as not created.
        Author created = Author.findOrCreateAuthor("New", 1999);
        assertTrue(created.wasCreated());
        assertEquals("1", query("select count(*) from authorTable where name = 'New' and birthYear = 1999"));
        Author found = Author.findOrCreate("New", 1999);
        assertSame(created, found);
        assertFalse(found.wasCreated());

        // A second thread must take and give back the find-or-create lock within two seconds,
        // which shows the calls above left it free.
        Thread other = new Thread(() -> {
            StorableObject.getFindOrCreateLock();
            StorableObject.releaseFindOrCreateLock();
        });
        other.start();
        other.join(2000);
        assertFalse("the find-or-create lock was left held", other.isAlive());
    }

    @Test
    public void getWhereDebugStringsAndFieldConstants() {
        Author ann = author("Ann", 1900, true, 0);
        Author bob = author("Bob", 1950, true, 0);
        Book book = new Book();
        book.setTitle("Loop");
        book.store();
        ann.addFavorite(book);
        ann.store();

        // The field constants build the clauses. Of the births 1900 and 1950, only Bob's is after
        // 1920.
        StorableList<?> late = Author.getWhere("where " + Author.BIRTHYEAR_FIELD + " > 1920", "order by " + Author.NAME_FIELD);
        assertEquals(1, late.size());
        assertSame(bob, late.get(0));
        assertEquals("authorId", Author.AUTHOR_ID_FIELD);

        // The dump lists the favorite book's fields separated by a tab. The author's own id
        // appears at most once; indexOf equals lastIndexOf also when the id is absent.
        String debug = ann.toDebugString("  ");
        assertTrue(debug.contains("bookId=" + book.getDbid() + "\ttitle=Loop"));
        assertEquals(debug.indexOf("authorId=" + ann.getDbid()), debug.lastIndexOf("authorId=" + ann.getDbid()));
    }

    @Test
    public void secondaryIndexesAreCreatedOnTheModelTable() throws Exception {
        Statement statement = context.getNewStatement();
        // The third argument picks the index kind. The expected rows below show that an empty one
        // gives a plain ascending index, 'unique' clears non_unique, 'descending' gives collation
        // D, and biography gets a 255-character prefix.
        statement.execute(StorableObjectUtilities.generateSecondaryIndex(Author.class, "birthYear", ""));
        statement.execute(StorableObjectUtilities.generateSecondaryIndex(Author.class, "name", "unique"));
        statement.execute(StorableObjectUtilities.generateSecondaryIndex(Author.class, "followers", "ascending"));
        statement.execute(StorableObjectUtilities.generateSecondaryIndex(Author.class, "rating", "descending"));
        statement.execute(StorableObjectUtilities.generateSecondaryIndex(Author.class, "biography", ""));
        statement.close();
        // Folds every authorBy index into name:non_unique:sub_part:collation, sorted by index
        // name, in one string.
        String indexes = "select group_concat(concat(index_name, ':', non_unique, ':', ifnull(sub_part, ''), ':', collation)" +
                         " order by index_name) from information_schema.statistics where table_schema = database()" +
                         " and table_name = 'authorTable' and index_name like 'authorBy%'";
        assertEquals("authorByBiography:1:255:A,authorByBirthYear:1::A,authorByFollowers:1::A," +
                     "authorByName:0::A,authorByRating:1::D", query(indexes));
    }

    @Test
    public void modelClassCatalogueListsTheModelClassesOfAJar() throws Exception {
        // Builds a jar of two model classes, the root class and two other classes, copying each
        // class file from the test class path.
        File jar = File.createTempFile("model", ".jar");
        jar.deleteOnExit();
        Class<?>[] classes = {Author.class, Book.class, StorableObject.class, ExampleSchema.class, ModelEventTest.Recorder.class};
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> jarred : classes) {
                String name = jarred.getName().replace('.', '/') + ".class";
                output.putNextEntry(new JarEntry(name));
                try (InputStream input = getClass().getClassLoader().getResourceAsStream(name)) {
                    input.transferTo(output);
                }
            }
        }
        // Only model classes enter the catalogue: Book as concrete, the root class as abstract,
        // and ExampleSchema not at all.
        StorableObject.loadModelClassCatalogue(jar.getPath());
        assertTrue(StorableObject.getModelClasses().keySet().containsAll(
                java.util.Arrays.asList(Author.CLASS_NAME, Book.CLASS_NAME, StorableObject.ROOT_CLASS_NAME)));
        assertFalse(StorableObject.getModelClasses().containsKey(ExampleSchema.class.getName()));
        assertEquals(Book.class, StorableObject.getConcreteModelClasses().get(Book.CLASS_NAME));
        assertFalse(StorableObject.getConcreteModelClasses().containsKey(StorableObject.ROOT_CLASS_NAME));
        assertEquals(StorableObject.class, StorableObject.getAbstractModelClasses().get(StorableObject.ROOT_CLASS_NAME));
        assertFalse(StorableObject.getAbstractModelClasses().containsKey(Author.CLASS_NAME));
        assertFalse(StorableObject.isModelClass(ExampleSchema.class));
    }

    @Test
    public void solidRepositorySizeAddsUpTheFilesOfSolidIni() throws Exception {
        // The directory is resolved against the working directory. With no solid.ini the size is
        // 0; with one, it is the sum of the listed files, 1000 + 24 = 1024 bytes, whatever sizes
        // follow each name.
        File db = new File("../managementserver/db");
        File ini = new File(db, "solid.ini");
        ini.delete();
        assertEquals(0, StorableObjectUtilities.getSOLIDRepositorySize(), 0);
        db.mkdirs();
        try {
            Files.write(new File(db, "db1.db").toPath(), new byte[1000]);
            Files.write(new File(db, "db2.db").toPath(), new byte[24]);
            Files.write(ini.toPath(), "[IndexFile]\nFileSpec_1=db1.db 100M\nFileSpec_2=db2.db 10M\n".getBytes());
            assertEquals(1024, StorableObjectUtilities.getSOLIDRepositorySize(), 0);
        } finally {
            // Removing the ini file lets a later run start from the zero case again.
            ini.delete();
        }
    }
}
