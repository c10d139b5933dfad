/*
 * Checks how model events reach listeners registered with ModelEventDispatcher: by class, by class
 * name, by one object's descriptor, or unfiltered, and on the Swing event thread when asked. Each
 * test installs a local event server first, then stores or deletes example objects. Because
 * delivery happens on another thread, the test waits with eventually. Recorder turns each event
 * into a string so whole sequences can be compared. Each registered listener is removed in a
 * finally block, so a failing test leaves none behind.
 */
package com.hp.clay;

import static org.junit.Assert.*;

import com.hp.clay.example.Author;
import com.hp.clay.example.Book;
import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventServer;

import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class ModelEventTest extends RepositoryTestCase {

    /** Records "type:dbid" of each event, with "!" when no object came with it. */
    static class Recorder implements ModelEventListener {
        /**
         * A Vector, because events are added on the delivery thread while the test thread reads
         * the list.
         */
        final List<String> events = new Vector<String>();
        /**
         * Volatile so the test thread sees where the latest event was handled.
         */
        volatile boolean onSwingThread;

        /**
         * All six callbacks end here. The type and dbid come from the event rather than the
         * object, so a delete that brings no object is still recorded.
         */
        private void record(RepositoryEvent e, StorableObject so) {
            onSwingThread = SwingUtilities.isEventDispatchThread();
            events.add(e.getType() + ":" + e.getDescriptor().longValue() + (so == null ? "!" : ""));
        }

        public void modelObjectAdded(RepositoryEvent e, StorableObject so) { record(e, so); }
        public void modelObjectUpdated(RepositoryEvent e, StorableObject so) { record(e, so); }
        public void modelObjectDeleted(RepositoryEvent e, StorableObject so) { record(e, so); }
        public void modelAttributeAdded(RepositoryEvent e, StorableObject so) { record(e, so); }
        public void modelAttributeUpdated(RepositoryEvent e, StorableObject so) { record(e, so); }
        public void modelAttributeDeleted(RepositoryEvent e, StorableObject so) { record(e, so); }
    }

    @Before
    public void setEventServer() {
        // Installs a new local event server before each test.
        RepositoryEvent.setServer(new LocalEventServer(null, null, 0, null,
                new EventDispatcher(null, null, "Test Event Dispatcher"), 0));
    }

    @Test
    public void listenersGetEachEventOfTheirObjectsOnce() throws Exception {
        Author author = new Author();
        Recorder byClass = new Recorder(), byName = new Recorder(), byObject = new Recorder(), all = new Recorder();
        // Four filters: the Author class, Book's class name, one author's descriptor taken before
        // that author is stored, and no filter.
        ModelEventDispatcher.addListener(byClass, Author.class);
        ModelEventDispatcher.addListener(byName, Book.CLASS_NAME);
        ModelEventDispatcher.addListener(byObject, new StorableObjectDescriptor(author));
        ModelEventDispatcher.addListener(all);
        try {
            // Changes to one author: insert, name update, adding an attribute, replacing its value
            // under the same name, removing it, and later the delete. Each change should give
            // exactly one event.
            author.store();
            author.setName("Changed");
            author.store();
            author.addAttribute(new StorableAttribute("a", 0, "1"));
            author.store();
            author.addAttribute(new StorableAttribute("a", 0, "2"));
            author.store();
            author.removeAttribute("a");
            author.store();
            // Delivery is asynchronous: let the listeners load the author before it is deleted.
            assertTrue(eventually(() -> byObject.events.size() == 5));
            Author other = new Author();
            other.store();
            Book book = new Book();
            book.store();
            author.delete();
            // Eight events reach the unfiltered listener: the author's six plus the inserts of the
            // other author and the book.
            assertTrue(eventually(() -> all.events.size() == 8));

            String id = author.getDbid().toString();
            // The author's events come in the order of the changes. The last ends in '!' because
            // the deleted author comes with no object.
            List<String> authorEvents = java.util.Arrays.asList("1:" + id, "2:" + id, "16:" + id, "32:" + id, "64:" + id, "4:" + id + "!");
            assertEquals(authorEvents, byObject.events);
            List<String> authorClassEvents = new Vector<String>(authorEvents);
            // The class listener also sees the other author's insert. It happened just before the
            // delete, so it sits at index 5.
            authorClassEvents.add(5, "1:" + other.getDbid());
            assertEquals(authorClassEvents, byClass.events);
            assertEquals(java.util.Arrays.asList("1:" + book.getDbid()), byName.events);
        } finally {
            ModelEventDispatcher.removeListener(byClass, Author.class);
            ModelEventDispatcher.removeListener(byName, Book.CLASS_NAME);
            // A new descriptor for the same author removes the listener, as its unchanged count of
            // six below shows.
            ModelEventDispatcher.removeListener(byObject, new StorableObjectDescriptor(author));
        }
        Recorder later = new Recorder();
        ModelEventDispatcher.addListener(later, Book.class);
        try {
            new Book().store();
            // Only the new listener and the unfiltered one see the new book; byObject and byName
            // keep their counts.
            assertTrue(eventually(() -> later.events.size() == 1 && all.events.size() == 9));
            assertEquals(6, byObject.events.size());
            assertEquals(1, byName.events.size());
        } finally {
            ModelEventDispatcher.removeListener(later, Book.class);
            // A listener added without a filter is removed under the name 'ALL'.
            ModelEventDispatcher.removeListener(all, "ALL");
        }
    }

    @Test
    public void aRolledBackTransactionFiresNoEvents() throws Exception {
        Recorder recorder = new Recorder();
        ModelEventDispatcher.addListener(recorder, Author.class);
        try {
            // The author stored inside the rolled-back transaction yields no event; only the later
            // insert does.
            context.beginTransaction();
            new Author().store();
            context.rollbackTransaction();
            Author kept = new Author();
            kept.store();
            assertTrue(eventually(() -> recorder.events.size() > 0));
            assertEquals(java.util.Arrays.asList("1:" + kept.getDbid()), recorder.events);
        } finally {
            ModelEventDispatcher.removeListener(recorder, Author.class);
        }
    }

    @Test
    public void swingListenersRunOnTheEventThread() throws Exception {
        Recorder swing = new Recorder();
        // Passing true asks for delivery on the Swing event thread, which the recorder notes.
        ModelEventDispatcher.addListener(true, swing);
        try {
            new Author().store();
            assertTrue(eventually(() -> swing.events.size() == 1));
            assertTrue(swing.onSwingThread);
        } finally {
            ModelEventDispatcher.removeListener(swing, "ALL");
        }
    }

    @Test
    public void delayedDispatchersGroupEventsInCloseSuccession() throws Exception {
        List<Integer> batches = new Vector<Integer>();
        long[] dispatched = new long[1];
        // Events are held until 300 ms pass with none new, and for at most 2000 ms. The upper
        // bound of 2500 ms in the check allows for delivery lag.
        DelayedModelEventDispatcher dispatcher = new DelayedModelEventDispatcher("Delayed", 300, 2000) {
            public void dispatchEvents(List events) {
                dispatched[0] = System.currentTimeMillis();
                batches.add(events.size());
            }
        };
        ModelEventDispatcher.addListener(dispatcher, Author.class);
        try {
            long start = System.currentTimeMillis();
            new Author().store();
            new Author().store();
            new Author().store();
            // Three inserts in quick succession arrive as one batch of three.
            assertTrue(eventually(() -> batches.size() == 1));
            assertEquals(Integer.valueOf(3), batches.get(0));
            long waited = dispatched[0] - start;
            assertTrue("dispatched after " + waited + " ms", waited >= 300 && waited < 2500);

            // While stopped, nothing is dispatched. The event stored then is kept and goes out
            // with the next one after start, giving a batch of two.
            dispatcher.stop();
            new Author().store();
            Thread.sleep(700);
            assertEquals(1, batches.size());
            dispatcher.start();
            new Author().store();
            assertTrue(eventually(() -> batches.size() == 2));
            assertEquals(Integer.valueOf(2), batches.get(1));
        } finally {
            ModelEventDispatcher.removeListener(dispatcher, Author.class);
        }

        // A negative maxDelay sets no maximum: the batch goes once the events stop coming.
        List<Integer> unbounded = new Vector<Integer>();
        DelayedModelEventDispatcher noMaximum = new DelayedModelEventDispatcher("No maximum", 300, -1) {
            public void dispatchEvents(List events) {
                unbounded.add(events.size());
            }
        };
        ModelEventDispatcher.addListener(noMaximum, Author.class);
        try {
            new Author().store();
            // The second insert comes 50 ms after the first, inside the 300 ms quiet time, so both
            // share one batch.
            Thread.sleep(50);
            new Author().store();
            assertTrue(eventually(() -> unbounded.size() == 1));
            assertEquals(Integer.valueOf(2), unbounded.get(0));
        } finally {
            ModelEventDispatcher.removeListener(noMaximum, Author.class);
        }

        List<Object> plain = new Vector<Object>();
        String[] threadName = new String[1];
        // Fully qualified because the event server's EventDispatcher is imported. handleEvent
        // queues events until dispatch hands them over as one list, in the given order, on a
        // thread named after the dispatcher.
        com.hp.clay.EventDispatcher grouping = new com.hp.clay.EventDispatcher("Plain") {
            public void dispatchEvents(List events) {
                threadName[0] = Thread.currentThread().getName();
                plain.add(events);
            }
        };
        grouping.handleEvent("first");
        grouping.handleEvent("second");
        grouping.dispatch();
        assertTrue(eventually(() -> plain.size() == 1));
        assertEquals(java.util.Arrays.asList("first", "second"), plain.get(0));
        assertEquals("Plain", threadName[0]);
    }
}
