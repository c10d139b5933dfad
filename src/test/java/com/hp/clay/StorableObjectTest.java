/*
 * Tests the storage life cycle of the example model objects: insert and reload, updates of dirty
 * fields only, queries, deletes with their dependents, transactions, per-object locks, the
 * connection context's cache, and the generated code in the model sources. Objects are cached from
 * creation, so some tests drop them from the cache to force reads from the database. Row counts
 * come from query on a separate connection, which sees only committed rows.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class StorableObjectTest extends RepositoryTestCase {

    /**
     * Stores the author at once, so each helper call adds one row.
     */
    private static Author author(String name, int birthYear, double royalties) {
        Author author = new Author();
        author.setName(name);
        author.setBirthYear(birthYear);
        author.setRoyalties(royalties);
        author.store();
        return author;
    }

    @Test
    public void storeInsertsAndLoadFindsTheCacheThenTheDatabase() throws Exception {
        Author author = new Author();
        author.setName("Mary Shelley");
        author.setBiography("Wrote Frankenstein.");
        author.setBirthYear(1797);
        // Five billion is beyond the int range, so this checks that the full long value survives
        // the round trip.
        author.setFollowers(5000000000L);
        author.setRating(4.5f);
        author.setRoyalties(12.25);
        author.setActive(true);
        author.setJoined(new Date(1234567890L));
        Book book = new Book();
        book.setTitle("Frankenstein");
        book.setAuthor(author);
        author.store();
        book.store();
        assertEquals("Mary Shelley", query("select name from authorTable where authorId = " + author.getDbid()));

        assertSame(author, StorableObject.load(author.getDbid()));
        // Dropping both objects from the cache makes the next loads build new instances from the
        // rows.
        author.deleteThisObjectFromCacheUnderPenaltyOfDeath();
        book.deleteThisObjectFromCacheUnderPenaltyOfDeath();
        Author loaded = StorableObject.load(author.getDbid(), Author.class);
        assertNotSame(author, loaded);
        assertEquals("Wrote Frankenstein.", loaded.getBiography());
        assertEquals(1797, loaded.getBirthYear());
        assertEquals(5000000000L, loaded.getFollowers());
        assertEquals(4.5f, loaded.getRating(), 0);
        assertEquals(12.25, loaded.getRoyalties(), 0);
        assertTrue(loaded.getActive());
        assertEquals(new Date(1234567890L), loaded.getJoined());
        // The reloaded book points to the author instance now cached, not to the original.
        assertSame(loaded, ((Book) StorableObject.load(book.getDbid())).getAuthor());

        // These all load as null: a null dbid, and two dbids with no row, one with low byte 99 and
        // one with Author's low byte 1.
        assertNull(StorableObject.load((Dbid) null));
        assertNull(StorableObject.load(new Dbid(12345L << 8 | 99)));
        assertNull(StorableObject.load(new Dbid(12345L << 8 | 1)));
    }

    @Test
    public void storeUpdatesOnlyTheDirtyFields() throws Exception {
        Author author = author("Old", 1900, 0);
        Author other = author("Other", 1900, 0);
        assertFalse(author.isDirty());
        // Changed outside the object. The later store leaves it as is, because only the dirty name
        // column is written.
        update("update authorTable set biography = 'written elsewhere' where authorId = " + author.getDbid());
        author.setName("New");
        assertTrue(author.isDirty());
        author.store();
        assertFalse(author.isDirty());
        assertEquals("New", query("select name from authorTable where authorId = " + author.getDbid()));
        assertEquals("written elsewhere", query("select biography from authorTable where authorId = " + author.getDbid()));

        author.setBirthYear(1901);
        other.setBirthYear(1902);
        // Stores every dirty object at once, here both authors.
        StorableObject.storeDirtyObjects();
        assertEquals("2", query("select count(*) from authorTable where birthYear > 1900"));
        author.setBirthYear(1903);
        // setClean drops the pending change without writing it.
        author.setClean();
        assertFalse(author.isDirty());
    }

    @Test
    public void queriesLoadIterateCountAndSum() throws Exception {
        Author a = author("A", 1950, 1.5);
        author("B", 1900, 2.5);
        author("C", 1925, 4);
        Author unstored = new Author();

        // By default, and with STORED_OBJECTS, only the three stored authors count. The unstored
        // one shows up only with CACHED_OBJECTS.
        assertEquals(3, StorableObject.loadAll(Author.class).size());
        assertEquals(3, StorableObject.loadAll(Author.class, StorableObject.STORED_OBJECTS).size());
        assertTrue(StorableObject.loadAll(Author.class, StorableObject.CACHED_OBJECTS).contains(unstored));
        assertTrue(StorableObject.cacheOnly(unstored, Author.class));
        assertFalse(StorableObject.cacheOnly(a, Author.class));

        // Descending by birth year the order is A 1950, C 1925, B 1900. After last, previous
        // returns B, and after first, next returns A, so both calls move to an outer end of the
        // rows.
        StorableIterator<Author> it = StorableObject.loadAllIterator(Author.class, "birthYear", false);
        assertEquals(3, it.size());
        assertEquals("A", it.next().getName());
        assertEquals("C", it.next().getName());
        assertEquals("A", it.previous().getName());
        it.last();
        assertEquals("B", it.previous().getName());
        it.first();
        assertEquals("A", it.next().getName());
        it.close();
        it = StorableObject.loadAllIterator(Author.class);
        int count = 0;
        while (it.hasNext()) {
            it.next();
            count++;
        }
        it.close();
        assertEquals(3, count);

        // With royalties above 2 and birth year ascending, the rows are B then C, and starting at
        // position 1 leaves only C. Without a filter, the first row is B, born 1900.
        Vector<Author> page = StorableObject.loadPage(Author.class, "birthYear", true, "royalties > 2", 1, 5);
        assertEquals(1, page.size());
        assertEquals("B", StorableObject.loadPage(Author.class, "birthYear", true, null, 0, 1).get(0).getName());

        assertEquals(3, StorableObject.getCount(Author.class));
        // 1.5 + 2.5 + 4 = 8 over all authors. Limited to birth year 1900, only B's 2.5 remains.
        assertEquals(8, StorableObject.getSum(Author.class, "royalties"), 0);
        assertEquals(2.5, StorableObject.getSum(Author.class, "royalties", "birthYear", 1900), 0);
    }

    @Test
    public void deleteRemovesTheObjectAndItsDependents() throws Exception {
        Author author = author("Parent", 1900, 0);
        Book first = new Book();
        Book second = new Book();
        author.addBook(first);
        author.addBook(second);
        first.store();
        second.store();
        assertEquals("2", query("select count(*) from bookTable"));

        // Passing true removes the author together with its books.
        author.delete(true);
        assertEquals("0", query("select count(*) from authorTable"));
        assertEquals("0", query("select count(*) from bookTable"));

        // With the monitor on, loading a deleted object prints a warning.
        StorableObject.enableZombieMonitor(true);
        try {
            Author doomed = author("Doomed", 1900, 0);
            doomed.delete();
            assertTrue(outputOf(() -> StorableObject.load(doomed.getDbid())).contains("Detected reincarnation attempt"));
        } finally {
            StorableObject.enableZombieMonitor(false);
        }

        // A failed step rolls the whole delete back and leaves no transaction open.
        Author kept = author("Kept", 1900, 0);
        // Dropping the join table makes the next delete fail partway.
        update("drop table authorTable2bookTable");
        try {
            outputOf(kept::delete);
            fail("The delete of a relationship table that is gone must fail.");
        } catch (RepositoryError expected) {
        }
        assertFalse(context.inTransaction());
    }

    @Test
    public void explicitTransactionsCommitOrRollBack() throws Exception {
        context.beginTransaction();
        author("Kept", 1900, 0);
        // The separate connection sees nothing until the commit.
        assertEquals("0", query("select count(*) from authorTable"));
        context.commitTransaction();
        assertEquals("1", query("select count(*) from authorTable"));

        context.beginTransaction();
        author("Dropped", 1900, 0);
        context.rollbackTransaction();
        assertEquals("0", query("select count(*) from authorTable where name = 'Dropped'"));
    }

    @Test
    public void locksKeepOutASecondThread() throws Exception {
        Dbid dbid = new Author().getDbid();
        assertTrue(StorableObject.getLock(dbid));
        boolean[] got = new boolean[2];
        // While the main thread holds the lock, a timed request gives up after 200 ms and an
        // untimed one blocks until the release.
        Thread timed = new Thread(() -> got[0] = StorableObject.getLock(dbid, 200));
        timed.start();
        timed.join();
        assertFalse(got[0]);

        Thread waiting = new Thread(() -> got[1] = StorableObject.getLock(dbid));
        waiting.start();
        waiting.join(300);
        assertTrue(waiting.isAlive());
        StorableObject.releaseLock(dbid);
        waiting.join();
        assertTrue(got[1]);
        // Frees the lock the waiting thread took, so none is left held.
        StorableObject.releaseLock(dbid);
    }

    @Test
    public void cacheCanBeInspected() {
        Author stored = author("Cached", 1900, 0);
        Author dirty = new Author();
        assertSame(stored, context.getCachedObjects().get(stored.getDbid()));
        // At least this test's two authors are cached, and only the unstored one is dirty.
        assertTrue(context.getCacheSize() >= 2);
        assertTrue(context.getDirtyObjects().containsKey(dirty.getDbid()));
        assertFalse(context.getDirtyObjects().containsKey(stored.getDbid()));
        // printCacheByKeys prints each entry as dbid:object.
        assertTrue(outputOf(context::printCacheByKeys).contains(stored.getDbid() + ":" + stored));
        assertTrue(outputOf(context::printCacheByValues).contains(dirty.toString()));

        // What is dropped from the cache, or added to it, after the first look shows in the next one.
        stored.deleteThisObjectFromCacheUnderPenaltyOfDeath();
        Author late = new Author();
        assertFalse(context.getCachedObjects().containsKey(stored.getDbid()));
        assertTrue(outputOf(context::printCacheByValues).contains(late.toString()));
        assertTrue(StorableObject.cacheOnly(late, Author.class));
    }

    @Test
    public void modelClassesHoldTheGeneratedPersistenceMethods() throws Exception {
        for (Class<?> modelClass : new Class<?>[] {Author.class, Book.class}) {
            // The system property basedir names the project root, whose example folder holds the
            // model sources.
            String source = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir"), "example",
                    modelClass.getName().replace('.', '/') + ".java")));
            // The source must contain the prepare methods exactly as the generator produces them
            // now.
            assertTrue(source.contains(StorableObjectUtilities.generatePrepareMethods(modelClass)));
            // The class now has the accessors, so the generator names its own ones "_get..." and "_set...".
            assertTrue(StorableObjectUtilities.generateGetSetMethods(modelClass).contains("private void _set"));
        }
        String schema = StorableObjectUtilities.generateTableSchema(Author.class);
        assertTrue(schema.contains("create table authorTable (") && schema.contains("create table authorTable2bookTable ("));
        // The join table appears only in Author's schema, so it is created with the author table.
        assertFalse(StorableObjectUtilities.generateTableSchema(Book.class).contains("authorTable2bookTable"));
    }
}
