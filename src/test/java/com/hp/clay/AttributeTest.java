/*
 * Tests the named attributes of stored authors. Adding an attribute under a name already held
 * replaces it, and each store brings the storableAttributes rows of the object in line with its
 * attributes. Attributes flushed from memory reload from those rows, and objects can be found by
 * attribute name, value or attribute. A row whose object no longer exists is skipped with a trace.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;

import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

public class AttributeTest extends RepositoryTestCase {

    private static Author storedAuthor(String name) {
        Author author = new Author();
        author.setName(name);
        author.store();
        return author;
    }

    private static String names(Enumeration<StorableAttribute> attributes) {
        return Collections.list(attributes).toString();
    }

    @Test
    public void attributesAreAddedReplacedRemovedAndStored() throws Exception {
        Author author = storedAuthor("Attributed");
        author.addAttribute(new StorableAttribute("color", 0, "red"));
        author.addAttribute(new StorableAttribute("size", 0, "L"));
        author.addAttribute(new StorableAttribute("color", 0, "blue"));
        assertEquals("blue", author.getAttribute("color").toString());
        // The test expects "col" with true to match color, and "ze" with false to match size,
        // which only ends with "ze".
        assertEquals("[blue]", names(author.getAttributesLike("col", true)));
        assertEquals("[L]", names(author.getAttributesLike("ze", false)));
        author.store();
        // Rows are joined in name order, so two attributes read "color=blue,size=L". With no rows,
        // group_concat gives null, which the check after removeAllAttributes relies on.
        String rows = "select group_concat(concat(name, '=', value) order by name) from storableAttributes where dbid = " + author.getDbid();
        assertEquals("color=blue,size=L", query(rows));

        author.addAttribute(new StorableAttribute("color", 0, "green"));
        author.removeAttribute("size");
        author.store();
        assertEquals("color=green", query(rows));

        author.addAttribute(new StorableAttribute("shape", 0, "round"));
        author.removeAttribute(author.getAttribute("color"));
        author.store();
        assertEquals("shape=round", query(rows));
        author.removeAllAttributes();
        author.store();
        assertNull(query(rows));
    }

    @Test
    public void attributesReloadAndFindTheirObjects() throws Exception {
        Author first = storedAuthor("First");
        Author second = storedAuthor("Second");
        StorableAttribute tag = new StorableAttribute("tag", 0, "poet");
        first.addAttribute(tag);
        second.addAttribute(new StorableAttribute("tag", 0, "novelist"));
        // Transient attributes are never written, so only the tag row is counted below.
        first.getTransientAttributes().put("session", new StorableAttribute("session", 0, "only here"));
        first.store();
        second.store();
        assertEquals("1", query("select count(*) from storableAttributes where dbid = " + first.getDbid()));

        first.flushAttributes();
        assertFalse(first.attributesLoaded());
        assertEquals("poet", first.getAttribute("tag").toString());

        assertEquals(2, StorableObject.getByAttribute("tag").size());
        assertTrue(StorableObject.getByAttribute("tag", "novelist").contains(second));
        // Looking up by the attribute object matches its value "poet" as well as its name, so the
        // second author's "novelist" tag is left out.
        assertEquals(1, StorableObject.getByAttribute(tag).size());

        second.flushAttributes();
        StorableObject.loadAllAttributes(Author.class);
        assertTrue(second.attributesLoaded());
        assertEquals("novelist", second.getAttribute("tag").toString());
    }

    @Test
    public void attributeRowsOfMissingObjectsAreSkippedWithATrace() throws Exception {
        storedAuthor("Present").addAttribute(new StorableAttribute("orphan", 0, "x"));
        StorableObject.storeDirtyObjects();
        // The dbid has 1 in its low byte, the class code register gives Author, and 999999 above
        // it, a number no stored author has.
        update("insert into storableAttributes values (" + (999999L << 8 | 1) + ", 1, 0, 'orphan', 'x')");
        String[] found = new String[1];
        // The lambda can only set an element of an array, so the count comes out through found.
        String output = outputOf(() -> found[0] = "" + StorableObject.getByAttribute("orphan").size());
        assertEquals("1", found[0]);
        assertTrue(output.contains("Stale attribute entry for object " + (999999L << 8 | 1)));
    }
}
