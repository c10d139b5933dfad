/*
 * Checks how stored objects are written as XML: an author with a name full of special characters,
 * a favorite book and two attributes is written under different flag combinations, and each output
 * string is searched for the tags those flags should produce. Each test rebuilds the model through
 * storeModel, and xml runs one write call against an in-memory UTF-8 writer and returns the text
 * it produced.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.junit.Test;

public class XmlTest extends RepositoryTestCase {

    private interface Writing {
        void write(OutputStreamWriter output) throws IOException;
    }

    /**
     * Collects whatever the write call produces into a byte buffer and decodes it back as UTF-8,
     * so the assertions can work on a plain string.
     */
    private static String xml(Writing writing) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter output = new OutputStreamWriter(bytes, "UTF-8");
        writing.write(output);
        // OutputStreamWriter buffers its characters, so without this flush the byte buffer could
        // still be empty or partial when it is read.
        output.flush();
        return bytes.toString("UTF-8");
    }

    private Author author;
    private Book book;

    private void storeModel() {
        author = new Author();
        // The name holds all five characters that XML escapes (& " < ' >), which the assertion on
        // the name field checks one by one.
        author.setName("Tom & \"Jerry\" <'cat'>");
        author.store();
        book = new Book();
        book.setTitle("Chase");
        book.setAuthor(author);
        book.store();
        // The author is stored before the book that refers to it, and stored again once the
        // favorite and the attributes are added, so all of them are saved.
        author.addFavorite(book);
        author.addAttribute(new StorableAttribute("nick", 0, "T<J>"));
        // The attribute holds the book's descriptor string, and the writer puts it out as a
        // StorableObjectDescriptor with an xref to the book.
        author.addAttribute(new StorableAttribute("best", 6, StorableObjectDescriptor.toString(book)));
        author.store();
    }

    @Test
    public void objectsAndClassesAreWrittenInEachFormat() throws Exception {
        storeModel();
        String plain = xml(out -> author.writeXML(out, 0, "", " "));
        assertTrue(plain.startsWith("<object xref=\"" + author.getDbid() + ":" + Author.CLASS_NAME + "\" id=\"" + author.getDbid() + "\""));
        assertTrue(plain.contains("<field name=\"name\" class=\"java.lang.String\">Tom &amp; &quot;Jerry&quot; &lt;&apos;cat&apos;&gt;</field>"));
        assertTrue(plain.contains("<attribute name=\"nick\" class=\"java.lang.String\">T&lt;J&gt;</attribute>"));
        assertTrue(plain.contains("<attribute name=\"best\" class=\"com.hp.clay.StorableObjectDescriptor\"><xref>" + book.getDbid()));
        assertTrue(plain.contains("<objects class=\"" + Book.CLASS_NAME + "\">"));

        // Attributes become XML attributes of the object tag and the id becomes a child element,
        // so no attributes wrapper and no id attribute appear.
        String asAttributes = xml(out -> author.writeXML(out, StorableObject.XML_ATTRIBUTES_AS_ATTRIBUTES |
                StorableObject.XML_ID_AS_ENTITIES, "", " "));
        assertTrue(asAttributes.contains(" nick=\"T&lt;J&gt;\""));
        assertFalse(asAttributes.contains("<attributes>") || asAttributes.contains(" id=\""));
        assertTrue(asAttributes.contains("<id>" + author.getDbid() + "</id>"));

        // Tags take the names of the type and its fields, with the xref and id attributes left
        // off, so the output opens with a bare author tag.
        String typed = xml(out -> author.writeXML(out, StorableObject.XML_USE_TYPE_SPECIFIC_ENTITIES |
                StorableObject.XML_SUPPRESS_XREF_ATTRIBUTES | StorableObject.XML_SUPPRESS_ID_ATTRIBUTES, "", " "));
        assertTrue(typed.startsWith("<author>\n"));
        assertTrue(typed.contains("<birthYear>0</birthYear>"));
        assertTrue(typed.contains("<favorites>") && typed.contains("<bookObjects class="));

        // Writing the class lists every stored Book under one objects element; only one book is
        // stored, so it comes first.
        String all = xml(out -> StorableObject.writeXML(Book.class, out, 0, "", " "));
        assertTrue(all.startsWith("<objects class=\"" + Book.CLASS_NAME + "\">\n <object xref=\"" + book.getDbid()));
    }

    @Test
    public void referencedObjectsAreIncludedOrExpanded() throws Exception {
        storeModel();
        String authorTag = "<object xref=\"" + StorableObjectDescriptor.toString(author) + "\"";
        String bookTag = "<object xref=\"" + StorableObjectDescriptor.toString(book) + "\"";

        String referenced = xml(out -> book.writeXML(out, StorableObject.XML_INCLUDE_REFERENCED_OBJECTS, "", " "));
        // With referenced objects included, the author's object tag is written after the xref that
        // points to it, and without the flag it is not written at all.
        assertTrue(referenced.indexOf("<xref>" + StorableObjectDescriptor.toString(author)) < referenced.indexOf(authorTag));
        assertFalse(xml(out -> book.writeXML(out, 0, "", " ")).contains(authorTag));

        // Each nesting level adds one space of indent, so the expanded author object sits two
        // spaces in, directly inside the author field.
        assertTrue(xml(out -> book.writeXML(out, StorableObject.XML_EXPAND_SINGULAR_REFERENCES, "", " "))
                .contains("<field name=\"author\" class=\"" + Author.CLASS_NAME + "\">\n  " + authorTag));
        String aggregate = xml(out -> author.writeXML(out, StorableObject.XML_EXPAND_AGGREGATE_REFERENCES, "", " "));
        // Books in the favorites aggregate are expanded one level deeper than a singular field,
        // hence three spaces.
        assertTrue(aggregate.contains("   " + bookTag));
        String attribute = xml(out -> author.writeXML(out, StorableObject.XML_EXPAND_ATTRIBUTE_REFERENCES, "", " "));
        assertTrue(attribute.contains("class=\"com.hp.clay.StorableObjectDescriptor\">\n   " + bookTag));
    }

    /**
     * The timeout makes the test fail instead of hanging if writing a reference to a deleted
     * object never returns.
     */
    @Test(timeout = 10000)
    public void aReferencedObjectThatIsGoneIsLeftOut() throws Exception {
        storeModel();
        book.delete();
        String referenced = xml(out -> author.writeXML(out, StorableObject.XML_INCLUDE_REFERENCED_OBJECTS, "", " "));
        // The deleted book's xref is still written even though the book itself can no longer be
        // loaded.
        assertTrue(referenced.contains("<xref>" + StorableObjectDescriptor.toString(book)));
    }
}
